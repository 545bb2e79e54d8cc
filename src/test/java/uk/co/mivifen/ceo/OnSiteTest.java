/*
 * Drives the on-site screen through its buttons: observing a plate, observing with a photo,
 * issuing a PCN, and opening the whitelist, ticket log and site information. Each test signs in,
 * opens the screen for a site and types a plate. The test then follows the started intents,
 * toasts, dialogs and the back-office upload lists. Site 11 has a whitelist and site 12 does not.
 * Site 12 is also the one whose Observe button goes through the camera.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backoffice.BackOffice;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// On site, and the site information that it opens
public class OnSiteTest extends AppRun {

    /**
     * Signs in, opens the on-site screen for the given site and fills the plate box. The plate is
     * typed as given, so the tests can check how the screen tidies spacing and case.
     */
    private OnSite onsite(int siteid, String sitename, String vrm) throws Exception {
        OnSite onsite = start(OnSite.class, onSite(signIn("jsmith", "parking1"), siteid, sitename));
        ((EditText) onsite.findViewById(R.id.txt_vrm)).setText(vrm);
        return onsite;
    }

    /**
     * Presses Issue PCN and polls for the next started activity, because the whitelist check runs
     * before the contravention list opens.
     */
    private Intent issued(OnSite onsite) throws Exception {
        click(onsite, "Issue PCN");
        Intent[] next = new Intent[1];
        // A one-element array lets the lambda keep the intent it found, so the intent is not
        // consumed by a second poll.
        waitFor(() -> (next[0] = shadowOf(onsite).getNextStartedActivity()) != null);
        assertEquals(ContraventionList.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void observesTheVehicleAndSaysWhenItWasLastSeen() throws Exception {
        OnSite onsite = onsite(11, "Market Street", "ab12 xyz");
        assertEquals("Market Street", text(onsite, R.id.txt_sitename));
        click(onsite, "Observe");
        // The toast shows the plate as typed, "ab12 xyz", in upper case with the space removed.
        assertEquals("AB12XYZ observed", ShadowToast.getTextOfLatestToast());
        click(onsite, "Observe");
        // A second Observe of the same plate reports the earlier sighting instead of recording a
        // fresh one.
        assertEquals("AB12XYZ last observed 1 minute ago", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void observePhotoSiteTakesAPhotoThatUploadsWithThePCN() throws Exception {
        installCamera();
        OnSite onsite = onsite(12, "Station Road", "OB51 PHO");
        click(onsite, "Observe");
        // A cancelled camera result leaves nothing stored for the site.
        answerCamera(onsite, false);
        assertTrue(db().getObserved(12).isEmpty());
        click(onsite, "Observe");
        answerCamera(onsite, true);
        assertEquals("OB51PHO observed", ShadowToast.getTextOfLatestToast());

        click(onsite, "Issue PCN");
        // Walks through contravention, car make and colour by picking the first row of each list,
        // which lands on the photos screen.
        PCNPhotos photos = (PCNPhotos) pick(pick(pick(next(onsite), R.id.lv_contraventions), R.id.lv_car_makes), R.id.lv_car_colour);
        click(photos, "Next");
        PCNSummary summary = (PCNSummary) next(photos);
        click(summary, "Send");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        click(summary, "Send");

        // The test waits on the observed upload, then checks that it and the photo carry the same
        // id as the uploaded PCN.
        waitFor(() -> BackOffice.uploads("observed").size() == 1);
        long pmpid = BackOffice.uploads("pcns").get(0).getLong("pcnid");
        assertEquals(pmpid, BackOffice.uploads("observed").get(0).getLong("pcnid"));
        JSONObject photo = BackOffice.uploads("photos").get(0);
        assertEquals(pmpid, photo.getLong("pmpid"));
        // The photo's file name must come from the ObservedPhotos folder, not the ordinary PCN
        // photo folder.
        assertTrue(photo.getString("fn"), photo.getString("fn").contains("ObservedPhotos/"));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRebuiltIsKeptWithTheObservation() throws Exception {
        installCamera();
        // Uses a controller instead of start so the activity can be recreated between the camera
        // request and its result.
        ActivityController<OnSite> controller = controller(OnSite.class, onSite(signIn("jsmith", "parking1"), 12, "Station Road")).setup();
        ((EditText) controller.get().findViewById(R.id.txt_vrm)).setText("OB51 PHO");
        click(controller.get(), "Observe");
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        controller.recreate();
        // The camera intent's output URI names the file. Its last path segment is resolved under
        // the app's ObservedPhotos folder.
        File photo = new File(new File(app.getFilesDir(), "ObservedPhotos"), ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // A real 320x240 JPEG is written there, since no camera produces one.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The result goes to the recreated activity, which must still know which file and plate
        // the photo belongs to.
        shadowOf(controller.get()).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), db().getObserved(12).get(0).photo);
    }

    @Test
    public void issuePCNChecksTheWhitelistThenOpensTheContraventions() throws Exception {
        Intent contraventions = issued(onsite(11, "Market Street", "ZZ99 ZZZ"));
        Bundle pcn = contraventions.getExtras();
        assertEquals("ZZ99ZZZ", pcn.getString("vrm"));
        assertEquals(11, pcn.getInt("siteid"));
        assertEquals("Market Street", pcn.getString("sitename"));
        // 101 and 1 are the officer and client ids that this sign-in produces.
        assertEquals(101, pcn.getInt("userid"));
        assertEquals(1, pcn.getInt("clientid"));
        assertTrue(!pcn.getBoolean("foreign") && !pcn.getBoolean("onwhitelist"));
    }

    @Test
    public void whitelistedVehicleAsksFirstAndNoClearsTheBox() throws Exception {
        OnSite onsite = onsite(11, "Market Street", "AB12CDE");
        click(onsite, "Issue PCN");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Answering no clears the plate box and starts nothing.
        assertEquals("", text(onsite, R.id.txt_vrm));
        assertNull(shadowOf(onsite).getNextStartedActivity());

        ((EditText) onsite.findViewById(R.id.txt_vrm)).setText("AB12CDE");
        click(onsite, "Issue PCN");
        // The latest dialog is still the dismissed first one, so the test waits for a different
        // instance.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent contraventions = shadowOf(onsite).getNextStartedActivity();
        // Answering yes carries whitelist_override into the contravention list.
        assertTrue(contraventions.getBooleanExtra("whitelist_override", false));
    }

    @Test
    public void siteWithoutAWhitelistIssuesAtOnce() throws Exception {
        // The same plate that asks on site 11 goes straight through on site 12.
        assertEquals("AB12CDE", issued(onsite(12, "Station Road", "AB12CDE")).getStringExtra("vrm"));
    }

    @Test
    public void opensTheWhitelistAndTicketLogOfTheSite() throws Exception {
        OnSite onsite = onsite(11, "Market Street", "");
        click(onsite, "Whitelist");
        Intent whitelist = shadowOf(onsite).getNextStartedActivity();
        assertEquals(WhitelistFastSearch.class.getName(), whitelist.getComponent().getClassName());
        assertEquals(11, whitelist.getIntExtra("siteid", 0));
        click(onsite, "Ticket log");
        Intent log = shadowOf(onsite).getNextStartedActivity();
        assertEquals(TicketLog.class.getName(), log.getComponent().getClassName());
        // The ticket log is told it was opened from the on-site screen.
        assertTrue(log.getBooleanExtra("fromOnSite", false));
    }

    @Test
    public void siteInformationShowsThePageOfThisSiteAndOfficer() throws Exception {
        OnSite onsite = onsite(11, "Market Street", "");
        click(onsite, "Site information");
        Site_Information information = (Site_Information) next(onsite);
        String page = shadowOf((WebView) information.findViewById(R.id.webView)).getLastLoadedUrl();
        // The site information page is chosen by site id 11 and officer id 101 in its query
        // string.
        assertTrue(page, page.endsWith("info.php?sid=11&uid=101"));
    }
}
