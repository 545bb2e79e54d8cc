/*
 * Checked exception that only carries a caller-supplied message to its superclass.
 */
package uk.co.mivifen.ceo.exceptions;

public class UserNotFound extends Exception {
    public UserNotFound(String message) {
        super(message);
    }
}
