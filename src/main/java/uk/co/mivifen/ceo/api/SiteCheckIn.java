/*
 * Carries one site check-in (site, user, position, entry time, GPS state) and turns its public
 * fields into JSON with Gson.
 */
package uk.co.mivifen.ceo.api;

import com.google.gson.Gson;

public class SiteCheckIn {
    public int id;
    public int siteid;
    public float lat;
    public float lng;
    public int userid;
    public String entered;
    public Boolean gps_enabled;

    public String toJson() {
        return new Gson().toJson(this);
    }
}
