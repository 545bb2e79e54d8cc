/*
 * Checked exception that only carries a caller-supplied message to its superclass.
 */
package uk.co.mivifen.ceo.exceptions;

public class ObservedNotFound extends Exception {
    public ObservedNotFound(String message) {
        super(message);
    }
}
