package uk.co.mivifen.ceo;

import android.database.sqlite.SQLiteDatabase;
import android.database.DatabaseUtils;
import android.os.Bundle;

import org.junit.Test;

import uk.co.mivifen.ceo.data.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Job 3: the data update
public class UpdatesTest extends AppRun {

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
}
