/*
 * Checked exception that only carries a caller-supplied message to its superclass.
 */
package uk.co.mivifen.ceo.exceptions;

public class PCNRangeNotFound extends Exception {

    public PCNRangeNotFound(String message) {
        super(message);
    }
}
