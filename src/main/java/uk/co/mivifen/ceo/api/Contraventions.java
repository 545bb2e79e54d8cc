/*
 * Contravention entry whose toString returns its text for display. getContraventionList opens
 * Database, reads the entries for the given user and site, and closes it before returning.
 */
package uk.co.mivifen.ceo.api;

import android.content.Context;

import java.util.ArrayList;

import uk.co.mivifen.ceo.data.Database;

public class Contraventions {

    public int id;
    public String contravention;

    @Override
    public String toString() {
        return contravention;
    }

    public static ArrayList<Contraventions> getContraventionList(int userid, int siteid, Context c) {
        Database db = new Database(c);
        ArrayList<Contraventions> contravention = db.getContraventions(userid, siteid);
        db.close();
        return contravention;
    }
}
