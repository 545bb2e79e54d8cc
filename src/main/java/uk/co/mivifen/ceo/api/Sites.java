/*
 * Reads the site list for a user from the app Database and closes the database helper before
 * returning the list it produced.
 */
package uk.co.mivifen.ceo.api;

import android.content.Context;

import java.util.ArrayList;

import uk.co.mivifen.ceo.data.Database;

public class Sites {
    public static ArrayList<Site> getSiteList(int userid, final Context context) {
        Database ceodb = new Database(context);
        ArrayList<Site> list = ceodb.getSites(userid);
        ceodb.close();
        return list;
    }
}
