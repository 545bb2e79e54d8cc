/*
 * Helper for the contraventions table. ClearTable deletes every row, and Add inserts one row built
 * from JSON by the inherited ContraventionValues. Each call opens the writable database and closes
 * it afterwards.
 */
package uk.co.mivifen.ceo.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ContraventionDatabase extends Database {

    public ContraventionDatabase(Context context) {
        super(context);
    }

    public void ClearTable() {
        getWritableDatabase().execSQL("DELETE FROM contraventions;");
        close();
    }

    public void Add(JSONObject contravention) throws JSONException {
        // A JSONException from building the values is thrown on to the caller and no row is
        // inserted.
        getWritableDatabase().insert("contraventions", null, ContraventionValues(contravention));
        close();
    }
}
