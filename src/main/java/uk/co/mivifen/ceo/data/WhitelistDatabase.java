/*
 * Helper for the whitelist table. ClearTable deletes every entry and closes the database, while
 * Add passes each JSON entry to the inherited addVehicleToWhiteList.
 */
package uk.co.mivifen.ceo.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class WhitelistDatabase extends Database {

    public WhitelistDatabase(Context context) {
        super(context);
    }

    public void ClearTable() {
        getWritableDatabase().execSQL("DELETE FROM whitelist;");
        close();
    }

    public void Add(JSONObject entry) throws JSONException {
        // Unlike ClearTable, no close follows here.
        addVehicleToWhiteList(entry);
    }
}
