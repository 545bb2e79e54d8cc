/*
 * Checks the ticket log with one sent and one unsent PCN. It then opens the sent one in the
 * summary and, from there, adds notes, reports a drive-off and adds a photo. The last checks
 * confirm that every upload carries the PCN's back-office id.
 */
package uk.co.mivifen.ceo;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import backoffice.BackOffice;
import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.services.ActionUploads;
import uk.co.mivifen.ceo.services.PCNUpload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

// The ticket log
public class TicketLogTest extends AppRun {

    /**
     * Stores a PCN for site 11 with no photos and an empty note, and returns its row id.
     */
    private long addPCN(Bundle officer, String number, String vrm) {
        Bundle pcn = onSite(officer, 11, "Market Street");
        pcn.putString("pcnnumber", number);
        pcn.putString("vrm", vrm);
        pcn.putString("contravention", "Parked in a disabled bay");
        Database db = db();
        long id = db.addPCN(pcn, new ArrayList<String>(), "");
        db.close();
        return id;
    }

    /**
     * Reads a row's status label, so the list's items must be populated first.
     */
    private static String status(ListView list, int row) {
        return ((android.widget.TextView) list.getChildAt(row).findViewById(R.id.txt_status)).getText().toString();
    }

    @Test
    public void listsTodaysPCNsAndAddsANotePhotoAndDriveOffToOne() throws Exception {
        installCamera();
        Bundle officer = signIn("jsmith", "parking1");
        new java.io.File(app.getFilesDir(), "pcns2upload").mkdirs(); // made by PCNSummary's send
        addPCN(officer, "5000", "AA11AAA");
        // Uploads the first PCN and waits until none are unsent, so only the second stays unsent.
        new PCNUpload(app).execute();
        waitFor(() -> db().getUnsentPCNs().isEmpty());
        addPCN(officer, "5001", "BB22BBB");

        TicketLog log = start(TicketLog.class, officer);
        ListView list = log.getListView();
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        // The later PCN is listed first, as Unsent, and the uploaded one second, as Sent.
        assertEquals("Unsent", status(list, 0));
        assertEquals("Sent", status(list, 1));

        shadowOf(list).performItemClick(1);
        PCNSummary summary = (PCNSummary) next(log);
        assertEquals("AA11AAA", text(summary, R.id.txt_vrm));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.lay_log).getVisibility());

        click(summary, "Add note");
        // An empty note is refused with a toast and not sent.
        assertEquals("Please enter note.", ShadowToast.getTextOfLatestToast());
        ((EditText) summary.findViewById(R.id.txt_pcn_notes)).setText("Driver returned");
        click(summary, "Add note");
        waitFor(() -> BackOffice.uploads("notes").size() == 1);
        assertEquals("Driver returned", BackOffice.uploads("notes").get(0).getString("note"));
        ((EditText) summary.findViewById(R.id.txt_pcn_notes)).setText("Paid 50% & left + café");
        click(summary, "Add note");
        waitFor(() -> BackOffice.uploads("notes").size() == 2);
        assertEquals("Paid 50% & left + café", BackOffice.uploads("notes").get(1).getString("note"));

        click(summary, "Report drive off");
        waitFor(() -> BackOffice.uploads("driveoffs").size() == 1);
        // After a drive-off is reported, its button is disabled.
        assertFalse(summary.findViewById(R.id.cmd_drive_off).isEnabled());

        click(summary, "Add photo");
        SummaryAddPhoto photo = (SummaryAddPhoto) next(summary);
        answerCamera(photo, true);
        click(photo, "Save photo");
        // The saved photo is queued, and UploadAll is called directly to send it.
        ActionUploads.UploadAll(app);
        waitFor(() -> BackOffice.uploads("photos").size() == 1);
        // The photo and the drive-off both refer to the pcnid the back office gave the uploaded
        // PCN.
        long pmpid = BackOffice.uploads("pcns").get(0).getLong("pcnid");
        assertEquals(pmpid, BackOffice.uploads("photos").get(0).getLong("pmpid"));
        assertEquals(pmpid, BackOffice.uploads("driveoffs").get(0).getLong("pcnid"));
    }
}
