/*
 * Checks the whitelist search for a site. It covers live filtering as the officer types, plates
 * that arrive by local broadcast while the screen is open, and issuing a PCN only when nothing
 * matches. A whitelisted plate typed with a space asks before issuing, and a site without a
 * whitelist shows its empty state.
 */
package uk.co.mivifen.ceo;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Whitelist fast search
public class WhitelistFastSearchTest extends AppRun {

    @Test
    public void filtersAsTheOfficerTypesAndIssuesOnlyWithoutAMatch() throws Exception {
        WhitelistFastSearch search = start(WhitelistFastSearch.class, onSite(signIn("jsmith", "parking1"), 11, "Market Street"));
        ListView list = search.findViewById(R.id.list);
        Button issue = search.findViewById(R.id.cmd_issue_pcn);
        EditText box = search.findViewById(R.id.textBox);
        // Site 11 starts with 12 whitelist entries.
        assertEquals(12, list.getAdapter().getCount());

        // A WhitelistEntry broadcast adds a plate for the site given as a string, raising the
        // count to 13.
        LocalBroadcastManager.getInstance(search).sendBroadcast(new Intent("WhitelistEntry").putExtra("vrm", "NE22WVR").putExtra("siteid", "11"));
        waitFor(() -> list.getAdapter().getCount() == 13);

        box.setText("AB12");
        // "AB12" matches one entry, and issuing stays disabled while anything matches.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(issue.isEnabled());

        box.setText("ZZ99 ZZZ");
        waitFor(() -> list.getAdapter().getCount() == 0);
        // No match enables the issue button.
        assertTrue(issue.isEnabled());

        issue.performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(search).getNextStartedActivity()) != null);
        assertEquals(ContraventionList.class.getName(), next[0].getComponent().getClassName());
        // The plate reaches the contravention list with its space removed.
        assertEquals("ZZ99ZZZ", next[0].getStringExtra("vrm"));
    }

    @Test
    public void aPlateSentAfterTheOfficerTypedIsFoundByTheSearch() throws Exception {
        WhitelistFastSearch search = start(WhitelistFastSearch.class, onSite(signIn("jsmith", "parking1"), 11, "Market Street"));
        ListView list = search.findViewById(R.id.list);
        EditText box = search.findViewById(R.id.textBox);
        box.setText("AB12");
        waitFor(() -> list.getAdapter().getCount() == 1);
        LocalBroadcastManager.getInstance(search).sendBroadcast(new Intent("WhitelistEntry").putExtra("vrm", "NE22WVR").putExtra("siteid", "11"));
        // The plate arrives while a filter is active. Draining the looper delivers it before the
        // search changes, and the new search finds it.
        shadowOf(getMainLooper()).idle();
        box.setText("NE22");
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertFalse(search.findViewById(R.id.cmd_issue_pcn).isEnabled());
    }

    @Test
    public void aClosedSearchNoLongerTakesPlates() throws Exception {
        ActivityController<WhitelistFastSearch> controller = controller(WhitelistFastSearch.class, onSite(signIn("jsmith", "parking1"), 11, "Market Street")).setup();
        ListView list = controller.get().findViewById(R.id.list);
        // The screen is destroyed before the broadcast, which is sent through the app context. The
        // list keeps its 12 entries.
        controller.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("WhitelistEntry").putExtra("vrm", "NE22WVR").putExtra("siteid", "11"));
        shadowOf(getMainLooper()).idle();
        assertEquals(12, list.getAdapter().getCount());
    }

    @Test
    public void spacedWhitelistedPlateAsksAndNoStaysHere() throws Exception {
        WhitelistFastSearch search = start(WhitelistFastSearch.class, onSite(signIn("jsmith", "parking1"), 11, "Market Street"));
        ListView list = search.findViewById(R.id.list);
        ((EditText) search.findViewById(R.id.textBox)).setText("AB12 CDE");
        // The spaced plate matches no row in the list, yet issuing still recognises it as
        // whitelisted and asks.
        waitFor(() -> list.getAdapter().getCount() == 0);
        search.findViewById(R.id.cmd_issue_pcn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(search.getMainLooper()).idle();
        // Answering no closes the dialog and keeps the search open without starting anything.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(search.isFinishing());
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    @Test
    public void siteWithoutAWhitelistSaysSo() throws Exception {
        WhitelistFastSearch search = start(WhitelistFastSearch.class, onSite(signIn("jsmith", "parking1"), 12, "Station Road"));
        // Site 12 shows the no-data view and hides the issue button.
        assertEquals(View.VISIBLE, search.findViewById(R.id.no_data_found).getVisibility());
        assertEquals(View.GONE, search.findViewById(R.id.cmd_issue_pcn).getVisibility());
    }
}
