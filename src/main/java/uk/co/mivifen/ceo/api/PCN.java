/*
 * Penalty notice record that toJson serialises whole with Gson and toBundle copies key by key into
 * a Bundle for the next screen. sent starts as false.
 */
package uk.co.mivifen.ceo.api;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;

public class PCN {
    public int id;
    public int siteid;
    public int driveoff;
    public String pcnnumber;
    public int clientid;
    public Boolean foreign;
    public String vrm;
    public String datetime;
    public String car_make;
    public String car_colour;
    public String contravention;
    public String sitename;
    public int photocount;
    public int userid;
    public Boolean sent = false;
    public String entered;


    //Serialise this PCN to JSON
    public String toJson(){
        Gson gson = new Gson();
        // foreign must be set before calling, since toString is called on it before serialising.
        Log.e("CeoApp", "foreign:" + foreign.toString());
        return gson.toJson(this);
    }

    //Returns this PCN as a Bundle for the next step
    public void toBundle(Bundle extras){
        // Overwrites datetime with entered, so after the call both fields match and the "datetime"
        // key carries the entered value.
        datetime = entered;
        extras.putInt("id", id);
        extras.putString("pcnnumber", pcnnumber);
        extras.putString("vrm", vrm);
        extras.putString("datetime", datetime);
        extras.putString("car_make", car_make);
        extras.putString("car_colour", car_colour);
        extras.putString("contravention", contravention);
        extras.putString("sitename", sitename);
        // putBoolean unboxes foreign, so it must be non-null here as well.
        extras.putBoolean("foreign", foreign);
        extras.putInt("siteid", siteid);
        extras.putInt("driveoff", driveoff);
        // clientid is stored under the key "vclientidrm", so readers of the bundle must use that
        // key.
        extras.putInt("vclientidrm", clientid);
        extras.putInt("photocount", photocount);
        extras.putBoolean("sent", sent);
    }
}
