/*
 * Tests issuing a PCN from end to end: from OnSite through the contravention, make and colour
 * lists, photos and summary, to what the back office received and what the local database keeps.
 * Further tests cover asking for the storage permission again, a PCN number taken from the time
 * when there is no range, and Back from the summary.
 */
package uk.co.mivifen.ceo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import backoffice.BackOffice;
import uk.co.mivifen.ceo.data.Database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Issue a PCN
public class IssuePCNTest extends AppRun {

    @Test
    public void issuesAPCNWithPhotosANoteAndAnObservationAndSendsIt() throws Exception {
        installCamera();
        // akhan at site 21; the PCN numbers asserted below come from this officer's downloaded
        // range.
        OnSite onsite = start(OnSite.class, onSite(signIn("akhan", "parking2"), 21, "Riverside Retail Park"));
        ((EditText) onsite.findViewById(R.id.txt_vrm)).setText("XY12ABC");
        // Observing first means the observation exists and is later linked to this PCN.
        click(onsite, "Observe");
        click(onsite, "Issue PCN");
        Intent[] contraventions = new Intent[1];
        // Polls because, with a whitelist, the next screen is started after a background check
        // rather than straight from the click.
        waitFor(() -> (contraventions[0] = shadowOf(onsite).getNextStartedActivity()) != null);

        // Each pick takes the first row, which gives the contravention, make and colour asserted
        // later.
        Activity makes = pick(org.robolectric.Robolectric.buildActivity(ContraventionList.class, contraventions[0]).setup().get(), R.id.lv_contraventions);
        Activity colours = pick(makes, R.id.lv_car_makes);
        PCNPhotos photos = (PCNPhotos) pick(colours, R.id.lv_car_colour);

        click(photos, "Take photo");
        // The sleeps make later captures start in different seconds, so their second-based file
        // names differ.
        Thread.sleep(1000); // photos are named by the second they are taken
        answerCamera(photos, true);
        Thread.sleep(1000);
        // Each answer is followed by a new capture request, which the next answerCamera takes. The
        // fourth is refused, leaving three photos.
        answerCamera(photos, true);
        answerCamera(photos, true);
        answerCamera(photos, false);
        ListView list = photos.getListView();
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.car_photo)).getDrawable());
        // Deleting the first row must remove its file from files/pcns, leaving two.
        list.getChildAt(0).findViewById(R.id.cmd_delete_photos).performClick();
        assertEquals(2, new File(app.getFilesDir(), "pcns").list().length);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        for (int row = 0; row < 2; row++) {
            assertNotNull(((ImageView) list.getChildAt(row).findViewById(R.id.car_photo)).getDrawable());
            assertNotNull(list.getChildAt(row).findViewById(R.id.cmd_delete_photos));
        }

        click(photos, "Next");
        PCNSummary summary = (PCNSummary) next(photos);
        // The first number from the range is 7000, and after Send the next number for user 102
        // must be 7001.
        assertEquals("7000", text(summary, R.id.txt_pcnno));
        assertEquals("XY12ABC", text(summary, R.id.txt_vrm));
        assertEquals("Ford (Black)", text(summary, R.id.txt_car));
        ((EditText) summary.findViewById(R.id.txt_pcn_notes)).setText("Blocking the fire exit");
        click(summary, "Send");

        Intent back = shadowOf(summary).getNextStartedActivity();
        assertEquals(OnSite.class.getName(), back.getComponent().getClassName());
        // Send returns to the existing OnSite screen, clearing the screens above it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        Database db = db();
        assertEquals(7001, db.getPCNNumber(102));

        // Waits for both photos and the observation. The PCN, its note, its photos and the
        // observation must all carry the same back-office id.
        waitFor(() -> BackOffice.uploads("photos").size() == 2 && BackOffice.uploads("observed").size() == 1);
        JSONObject pcn = BackOffice.uploads("pcns").get(0);
        assertEquals(1, BackOffice.uploads("pcns").size());
        assertEquals("7000", pcn.getString("pcnnumber"));
        assertEquals("Parked without a valid permit", pcn.getString("contravention"));
        long pmpid = pcn.getLong("pcnid");
        assertEquals("Blocking the fire exit", BackOffice.uploads("notes").get(0).getString("note"));
        assertEquals(pmpid, BackOffice.uploads("notes").get(0).getLong("pmp_dbid"));
        assertEquals(pmpid, BackOffice.uploads("photos").get(1).getLong("pmpid"));
        assertEquals(pmpid, BackOffice.uploads("observed").get(0).getLong("pcnid"));

        // Once no observation is left unsent, its local row must hold the id that was sent with
        // the PCN.
        waitFor(() -> db.getUnsentObserved(0).isEmpty());
        Cursor observed = db.getReadableDatabase().rawQuery("SELECT pcnid FROM vrm_observed", null);
        observed.moveToFirst();
        assertEquals(pcn.getInt("id"), observed.getInt(0));
        observed.close();
    }

    @Test
    public void storagePermissionIsAskedForUntilTheCameraCanStart() throws Exception {
        installCamera();
        // With only the storage permission denied, the first click must ask for that permission
        // alone.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Bundle pcn = new Bundle();
        pcn.putString("vrm", "XY12ABC");
        PCNPhotos photos = start(PCNPhotos.class, pcn);
        click(photos, "Take photo");
        ShadowActivity.PermissionsRequest asked = shadowOf(photos).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, asked.requestedPermissions);

        // refused once: the app asks again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        click(photos, "Take photo");
        ShadowActivity.PermissionsRequest again = shadowOf(photos).getLastRequestedPermission();
        // A second request object shows the app asked again rather than giving up.
        assertNotSame(asked, again);

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Granting and then delivering the result must start the camera.
        photos.onRequestPermissionsResult(again.requestCode, again.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(shadowOf(photos).getNextStartedActivityForResult());
    }

    @Test
    public void withoutAPCNRangeTheNumberIsTheTimeOfIssue() throws Exception {
        Bundle pcn = onSite(signIn("akhan", "parking2"), 21, "Riverside Retail Park");
        pcn.putString("vrm", "XY12ABC");
        // With pcn_range empty, the summary number is the issue time as yyMMddHHmm. It is checked
        // to fall between the minute read before the screen started and the minute read after.
        db().getWritableDatabase().execSQL("DELETE FROM pcn_range");
        SimpleDateFormat minute = new SimpleDateFormat("yyMMddHHmm", Locale.UK);
        long before = Long.parseLong(minute.format(new Date()));
        PCNSummary summary = start(PCNSummary.class, pcn);
        long number = Long.parseLong(text(summary, R.id.txt_pcnno));
        assertTrue(before <= number && number <= Long.parseLong(minute.format(new Date())));

        click(summary, "Send");
        waitFor(() -> BackOffice.uploads("pcns").size() == 1);
        // The number shown on the summary is the one sent.
        assertEquals(String.valueOf(number), BackOffice.uploads("pcns").get(0).getString("pcnnumber"));
    }

    @Test
    public void backFromTheSummaryReturnsToThePhotos() throws Exception {
        Bundle pcn = onSite(signIn("akhan", "parking2"), 21, "Riverside Retail Park");
        pcn.putString("vrm", "XY12ABC");
        PCNSummary summary = start(PCNSummary.class, pcn);
        // Back from the summary must open the photos screen and finish the summary.
        summary.onBackPressed();
        assertEquals(PCNPhotos.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
        assertTrue(summary.isFinishing());
    }
}
