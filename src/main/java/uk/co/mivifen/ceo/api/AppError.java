/*
 * Plain holder of three string fields describing an app error, each defaulting to empty.
 */
package uk.co.mivifen.ceo.api;

public class AppError {
    public String process = "";
    public String error = "";
    public String entered = "";
}
