/*
 * Checks the database rules that the screens rely on, by calling Database directly: how PCN
 * numbers advance, whitelist dates, check-in coordinates, linking an observation to its PCN, and
 * that uploads mark as sent only what the back office accepted.
 */
package uk.co.mivifen.ceo;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import org.junit.Test;

import java.util.ArrayList;

import backoffice.BackOffice;
import uk.co.mivifen.ceo.api.SiteCheckIn;
import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.services.DriveOff;
import uk.co.mivifen.ceo.services.NoteUpload;
import uk.co.mivifen.ceo.services.PCNUpload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules that the jobs rest on
public class DatabaseTest extends AppRun {

    /**
     * Adds a PCN for user 101 with number 5000 + siteid and no photos, and returns its local id.
     */
    private static long addPCN(Database db, int siteid, String vrm) {
        Bundle pcn = new Bundle();
        pcn.putInt("userid", 101);
        pcn.putInt("siteid", siteid);
        pcn.putString("pcnnumber", String.valueOf(5000 + siteid));
        pcn.putString("vrm", vrm);
        return db.addPCN(pcn, new ArrayList<String>(), "");
    }

    @Test
    public void pcnNumbersComeFromTheRangeAdvanceAndNeverGoBack() throws Exception {
        Database db = db();
        db.setPCNRange(101, 5000);
        db.updatePCNNumber(101, db.getPCNNumber(101));
        assertEquals(5001, db.getPCNNumber(101));
        db.setPCNRange(101, 4000);
        assertEquals(5001, db.getPCNNumber(101));
        db.setPCNRange(101, 6000);
        assertEquals(6000, db.getPCNNumber(101));
    }

    @Test
    public void theWhitelistHoldsAVehicleOnlyWithinItsDates() throws Exception {
        // The whitelist comes from the data downloaded at sign-in. AB12CDE is listed for site 11
        // but not site 12. EX99PRD, FU70URE and ZZ99ZZZ must not count at site 11, and EX99PRD
        // must also be left out of the fast list.
        signIn("jsmith", "parking1");
        Database db = db();
        assertTrue(db.checkWhiteList("AB12CDE", 11).onList);
        assertFalse(db.checkWhiteList("AB12CDE", 12).onList);
        assertEquals("Staff permit 1", db.checkWhiteList("AB12CDE", 11).message);
        assertFalse(db.checkWhiteList("EX99PRD", 11).onList);
        assertFalse(db.checkWhiteList("FU70URE", 11).onList);
        assertFalse(db.checkWhiteList("ZZ99ZZZ", 11).onList);
        assertFalse(db.getFastWhiteList(11).toString().contains("EX99PRD"));
    }

    @Test
    public void aSiteCheckInKeepsItsLatitudeAndLongitude() {
        Database db = db();
        // The longitude is passed before the latitude, as the two assertions read them back.
        db.SiteLogin(-0.1278, 51.5074, 101, 11, true);
        SiteCheckIn checkIn = db.getunsetSiteCheckIn().get(0);
        assertEquals(51.5074, checkIn.lat, 0.0001);
        assertEquals(-0.1278, checkIn.lng, 0.0001);
    }

    @Test
    public void anObservationIsLinkedToThePCNOfItsSiteAndVehicle() throws Exception {
        Database db = db();
        // The plate is stored spaced and in lower case, while setLastObserved is given the
        // normalised form. A PCN at site 12 must not take the site 11 observation; one at site 11
        // must take it, removing it from getObserved.
        db.ObserveVehicle("ab12 xyz", "", 11);
        db.setLastObserved(11, "AB12XYZ");
        addPCN(db, 12, "AB12XYZ");
        assertEquals(1, db.getObserved(11).size());
        long pcnid = addPCN(db, 11, "AB12XYZ");
        assertTrue(db.getObserved(11).isEmpty());
        // The single observation row must now hold the local id of the site 11 PCN.
        Cursor linked = db.getReadableDatabase().rawQuery("SELECT pcnid FROM vrm_observed", null);
        linked.moveToFirst();
        assertEquals(pcnid, linked.getLong(0));
        linked.close();
    }

    @Test
    public void aPCNIsSentInTheBackgroundWithItsTextAsItStands() throws Exception {
        Database db = db();
        Bundle pcn = new Bundle();
        pcn.putInt("siteid", 11);
        pcn.putString("pcnnumber", "5000");
        pcn.putString("vrm", "AB12XYZ");
        // The &, % and + characters are special in form encoding, and they must reach the back
        // office unchanged.
        pcn.putString("sitename", "Shops & Offices, 50% +1");
        long pcnid = db.addPCN(pcn, new ArrayList<String>(), "");
        PCNUpload upload = new PCNUpload(pcnid, app);
        // Building the upload sends nothing; only execute does.
        assertTrue(BackOffice.uploads("pcns").isEmpty());
        upload.execute();
        waitFor(() -> db.getUnsentPCNs().isEmpty());
        assertEquals("Shops & Offices, 50% +1", BackOffice.uploads("pcns").get(0).getString("sitename"));
    }

    @Test
    public void uploadsMarkSentOnlyWhatTheBackOfficeAccepted() throws Exception {
        Database db = db();
        long pcnid = addPCN(db, 11, "AB12XYZ");
        new PCNUpload(app).execute();
        waitFor(() -> db.getUnsentPCNs().isEmpty());

        // Restarting BackOffice makes it forget the PCN, so the note and the drive-off it rejects
        // must both stay unsent.
        BackOffice.start(); // the back office no longer knows the PCN
        db.addNote(pcnid, "Driver returned");
        db.reportDriveOff((int) pcnid);
        new NoteUpload(pcnid, app).execute();
        DriveOff driveoff = new DriveOff(app);
        driveoff.execute();
        waitFor(() -> driveoff.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, db.getUnsentNotes(pcnid).size());
        assertEquals(1, db.getDriveOffs().size());
        assertTrue(BackOffice.uploads("notes").isEmpty());
    }
}
