/*
 * Pairs a return code, default -1, with an error text, default empty.
 */
package uk.co.mivifen.ceo.api;

public class URL_Return {
    public int returncode = -1;
    public String error = "";
    URL_Return() {

    }
}
