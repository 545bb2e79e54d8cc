/*
 * Checks the data download that follows sign-in. It covers what one officer receives, what
 * survives when the back office cannot be reached, and a locally registered officer finishing the
 * update. Row counts come from the database helper and from a raw table count.
 */
package uk.co.mivifen.ceo;

import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;

import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.data.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// The data update
public class UpdatesTest extends AppRun {

    /**
     * Counts rows in a table through a readable database, which is closed afterwards.
     */
    private long count(String table) {
        SQLiteDatabase db = db().getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return n;
    }

    @Test
    public void downloadsTheOfficersDataEveryWhitelistRoundAndThePCNRange() throws Exception {
        Bundle officer = signIn("jsmith", "parking1");
        Database db = db();
        // Two sites, two contraventions at site 11, three makes, four colours, a site 11 template,
        // 13 whitelist rows and a range starting at 5000 come from this officer's download.
        assertEquals(2, db.getSites(101).size());
        assertEquals(2, db.getContraventions(101, 11).size());
        assertEquals(3, db.getCarMakes().size());
        assertEquals(4, db.getCarColour().size());
        assertTrue(db.getTemplate(11).has("title"));
        assertEquals(13, count("whitelist"));
        assertEquals(5000, db.getPCNNumber(101));
        assertTrue(db.getUser(101).hasData_updated());
        assertEquals(101, officer.getInt("userid"));
    }

    @Test
    public void anUpdateWithoutTheBackOfficeClosesAndKeepsWhatIsStored() throws Exception {
        Bundle officer = signIn("jsmith", "parking1");
        // Port 1 is used to make the back office unreachable. The old port is put back in finally
        // so later tests can connect.
        String port = System.getProperty("backoffice.port");
        System.setProperty("backoffice.port", "1");
        try {
            Updates updates = start(Updates.class, officer);
            waitFor(updates::isFinishing);
        } finally {
            System.setProperty("backoffice.port", port);
        }
        // The failed update leaves the rows from sign-in in place.
        assertEquals(13, count("whitelist"));
        assertEquals(3, db().getCarMakes().size());
        assertEquals(4, db().getCarColour().size());
    }

    @Test
    public void anOfficerWhoseRangeCannotBeReadStillFinishesTheUpdate() throws Exception {
        // Officer 7 is registered only by this local login, with no download made for it
        // beforehand.
        User.RemoteLogin("local", "secret", new JSONObject(
                "{\"userid\":7,\"name\":\"Local Officer\",\"clientid\":3,\"client\":\"Acme\",\"badgeid\":\"B7\",\"printer_user\":0}"), app);
        Bundle officer = new Bundle();
        officer.putInt("userid", 7);
        Updates updates = start(Updates.class, officer);
        waitFor(updates::isFinishing);
        // The update still ends and marks the officer's data as updated.
        assertTrue(db().getUser(7).hasData_updated());
    }
}
