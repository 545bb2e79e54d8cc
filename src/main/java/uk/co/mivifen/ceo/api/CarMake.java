/*
 * Car make entry whose toString returns just the make name for display in adapters. getList opens
 * Database, reads the makes and closes it before returning.
 */
package uk.co.mivifen.ceo.api;

import android.content.Context;

import java.util.ArrayList;

import uk.co.mivifen.ceo.data.Database;

public class CarMake {
    public int id;
    public String make;

    @Override
    public String toString() {
        return make;
    }

    public static ArrayList<CarMake> getList(Context context) {
        Database db = new Database(context);
        ArrayList<CarMake> list = db.getCarMakes();
        db.close();
        return list;
    }
}
