/*
 * Car colour entry whose toString returns just the colour name, so list adapters display it.
 * getList opens Database, reads the colours and closes it before returning.
 */
package uk.co.mivifen.ceo.api;

import android.content.Context;

import java.util.ArrayList;

import uk.co.mivifen.ceo.data.Database;

public class CarColour {
    public int id;
    public String colour;

    @Override
    public String toString() {
        return colour;
    }

    //Get list
    public static ArrayList<CarColour> getList(Context context) {
        Database db = new Database(context);
        ArrayList<CarColour> list = db.getCarColour();
        db.close();
        return list;
    }
}
