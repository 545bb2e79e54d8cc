/*
 * Helper for the sites table. ClearTable deletes every row, and Add inserts one site built from
 * JSON by the inherited SiteValues. The database is closed after each call.
 */
package uk.co.mivifen.ceo.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteDatabase extends Database {

    public SiteDatabase(Context context) {
        super(context);
    }

    public void ClearTable() {
        getWritableDatabase().execSQL("DELETE FROM sites;");
        close();
    }

    public void Add(JSONObject site) throws JSONException {
        getWritableDatabase().insert("sites", null, SiteValues(site));
        close();
    }
}
