/*
 * Holds a whitelist check's outcome; by default the vehicle is not listed and the message is
 * empty.
 */
package uk.co.mivifen.ceo.api;

public class VRM_WhiteList_Result {
    public boolean onList = false;
    public String message = "";
}
