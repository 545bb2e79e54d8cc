/*
 * Note text linked to a pcnid and a pmp_dbid, serialised whole to JSON by Gson.
 */
package uk.co.mivifen.ceo.api;

import com.google.gson.Gson;

public class Note {
    public int id;
    public long pcnid;
    public long pmp_dbid;
    public String note;
    public String entered;

    public String toJson(){
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
