/*
 * Location fix for a user with float coordinates, serialised whole to JSON by Gson using the
 * public field names.
 */
package uk.co.mivifen.ceo.api;

import com.google.gson.Gson;

public class GPS {
    public int id;
    public int userid;
    public float lat;
    public float lng;
    public String entered;

    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
