/*
 * Fills the upload queues, then presses Send data and Send technical on the settings screen. It
 * checks what reaches the back office and what is cleared locally. The queues hold a PCN with one
 * waiting photo and a note, a GPS fix, and an observation backdated past the clear-out age.
 */
package uk.co.mivifen.ceo;

import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import backoffice.BackOffice;
import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.data.DeviceID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// Send data and send technical
public class SettingsTest extends AppRun {

    @Test
    public void sendDataSendsWhatIsWaitingAndClearsOldObservations() throws Exception {
        Bundle officer = signIn("jsmith", "parking1");
        Bundle pcn = onSite(officer, 11, "Market Street");
        pcn.putString("pcnnumber", "5000");
        pcn.putString("vrm", "AA11AAA");
        // Waiting photos are looked up by file name in pcns2upload, so the JPEG must exist there
        // under the name given to addPCN.
        File waiting = new File(app.getFilesDir(), "pcns2upload");
        waiting.mkdirs();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, 1), "jpg", new File(waiting, "20261210090000.jpg"));
        File oldPhoto = new File(app.getFilesDir(), "old.jpg");
        // An empty file stands for the observation's photo, so the test can check that the file is
        // deleted.
        oldPhoto.createNewFile();
        Database db = db();
        db.addPCN(pcn, new ArrayList<>(Collections.singletonList("20261210090000.jpg")), "Note");
        // The arguments are officer, longitude and latitude. The upload sends them back as lng
        // -0.1278 and lat 51.5074.
        db.logGPS(101, -0.1278, 51.5074);
        db.ObserveVehicle("CC33CCC", oldPhoto.getPath(), 11);
        // Backdating every observation by 13 hours makes Send data treat it as old. Its photo file
        // and its row are both removed.
        db.getWritableDatabase().execSQL("UPDATE vrm_observed SET observed=datetime('now','-13 hour')");

        Settings settings = start(Settings.class, officer);
        click(settings, "Send data");
        // All four uploads are sent separately, so the test waits until each list has its single
        // entry.
        waitFor(() -> BackOffice.uploads("pcns").size() == 1 && BackOffice.uploads("photos").size() == 1
                && BackOffice.uploads("notes").size() == 1 && BackOffice.uploads("gps").size() == 1);
        JSONObject gps = BackOffice.uploads("gps").get(0);
        assertEquals(51.5074, gps.getDouble("lat"), 0.0001);
        assertEquals(-0.1278, gps.getDouble("lng"), 0.0001);
        assertFalse(oldPhoto.exists());
        assertTrue(db.getObserved(11).isEmpty());

        click(settings, "Send technical");
        waitFor(() -> BackOffice.uploads("technical").size() == 1);
        JSONObject technical = BackOffice.uploads("technical").get(0);
        assertEquals(DeviceID.getDeviceID(app), technical.getString("did"));
        assertEquals("paymypcn", technical.getString("db"));
        // The technical report carries the device id, the database name and the logged errors,
        // which are expected to mention ActionUploads::UploadAll.
        assertTrue(technical.getJSONArray("errors").toString().contains("ActionUploads::UploadAll"));
    }
}
