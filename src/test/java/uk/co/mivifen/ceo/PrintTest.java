/*
 * Checks PCN and warning printing from the PCN summary, and connecting from the printers settings.
 * Each test builds a summary for a fixed plate at site 11. The printer comes from a paired device,
 * from a connection made beforehand, or from none. The tests then watch toasts, the app's printer
 * field and the printed text.
 */
package uk.co.mivifen.ceo;

import android.os.Bundle;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import PRTAndroidSDK.PRTAndroidPrint;

import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.data.PaymyPCN_Printers;
import uk.co.mivifen.ceo.data.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Print
public class PrintTest extends AppRun {

    /**
     * Builds the PCN extras and records an observation of the plate at site 11 before the summary
     * opens, so the ticket has an "Observed From" time. The database is closed before the activity
     * starts.
     */
    private PCNSummary summary() throws Exception {
        Bundle pcn = onSite(signIn("jsmith", "parking1"), 11, "Market Street");
        pcn.putString("vrm", "PR12NTA");
        pcn.putString("contravention", "Parked in a disabled bay");
        pcn.putString("car_make", "Toyota");
        pcn.putString("car_colour", "Red");
        Database db = db();
        db.ObserveVehicle("PR12NTA", "", 11);
        db.close();
        return start(PCNSummary.class, pcn);
    }

    @Test
    public void printsThePCNOnThePairedPrinterItConnects() throws Exception {
        pairPrinter();
        PCNSummary summary = summary();
        // The summary connects to the paired printer by itself. The connected toast and the stored
        // printer name show that it did.
        waitFor(() -> app.getString(R.string.connected).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("MPT-III", ((PaymyPCN) app).getPrintername());

        click(summary, "Print PCN");
        // Waits for text near the end of the ticket, so the whole ticket is there before the other
        // checks run.
        waitFor(() -> printed().contains("1 High Street, Sampletown"));
        String ticket = printed();
        assertTrue(ticket, ticket.contains("Parking Charge Notice\n"));
        // 5000 is the first number of this officer's PCN range.
        assertTrue(ticket, ticket.contains("PCN Number: \n5000\n"));
        assertTrue(ticket, ticket.contains("Vehicle Registration: \nPR12NTA\n"));
        assertTrue(ticket, ticket.contains("Toyota (Red)"));
        assertTrue(ticket, ticket.contains("Observed From: "));
        // The amounts are preceded by char 156 on the ticket, so the expected text is built the
        // same way.
        assertTrue(ticket, ticket.contains("The driver is now required to pay " + (char) 156 + "100.00"));
        assertTrue(ticket, ticket.contains("Reduced to " + (char) 156 + "60.00 if paid within 14 days"));
        assertTrue(ticket, ticket.contains("Issued By: \nCEO101\n"));
        assertTrue(ticket, ticket.contains("Please quote:5000 on all payments."));
        assertTrue(ticket, ticket.contains("Complaints can be escalated to the\nIndependent Appeals Service if the complaint\n"));
    }

    @Test
    public void aPrinterConnectedBeforeTheSummaryOpensPrintsTheWarning() throws Exception {
        pairPrinter();
        // The printer is connected before the summary opens, so the summary has to use the
        // existing connection.
        PaymyPCN_Printers.AutoConnect((PaymyPCN) app, User.BLUETOOTH_PRINTER);
        PCNSummary summary = summary();
        Thread.sleep(500); // a connection started by the summary would have replaced the printer by now
        click(summary, "Print warning");
        String ticket = printed();
        assertTrue(ticket, ticket.contains("This is a WARNING Notice\n"));
        assertTrue(ticket, ticket.contains("Vehicle Registration: \nPR12NTA\n"));
        assertTrue(ticket, ticket.contains("Location: \nMarket Street\n"));
    }

    @Test
    public void withoutAPairedPrinterItSaysSo() throws Exception {
        PCNSummary summary = summary();
        // With nothing paired, the summary's own connection attempt ends in the connecterr toast.
        waitFor(() -> app.getString(R.string.connecterr).equals(ShadowToast.getTextOfLatestToast()));
        click(summary, "Print PCN");
        // showedToast searches every toast shown, because a later toast replaces the latest one.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.no_printer_try_again_1)));
        // A second connecterr after the no-printer toast means Print PCN started a fresh
        // connection attempt, which fails as well. The printer stays null.
        waitFor(() -> app.getString(R.string.connecterr).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((PaymyPCN) app).getPrinter());
    }

    @Test
    public void aPrinterThatIsNotReadyLeavesThePCNToBePrinted() throws Exception {
        PCNSummary summary = summary();
        waitFor(() -> app.getString(R.string.connecterr).equals(ShadowToast.getTextOfLatestToast()));
        // A printer whose status query returns 3, opened on an address and installed straight into
        // the app.
        PRTAndroidPrint paperOut = new PRTAndroidPrint() {
            @Override
            public int PRTGetCurrentStatus() {
                return 3;
            }
        };
        paperOut.OpenPort("00:11:22:33:44:55");
        ((PaymyPCN) app).setPrinter(paperOut, "MPT-III");
        click(summary, "Print PCN");
        assertEquals(app.getString(R.string.PrintIsNotReady), ShadowToast.getTextOfLatestToast());
        // With the print refused, Send shows a dialog and starts no activity.
        click(summary, "Send");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(summary).getNextStartedActivity());
    }

    @Test
    public void settingsConnectTheDefaultPrinter() throws Exception {
        pairPrinter();
        Settings settings = start(Settings.class, signIn("jsmith", "parking1"));
        click(settings, "Printers");
        click(next(settings), "Connect default printer");
        // Connecting runs in the background, so the test polls until a printer is set and then
        // checks that its port is open.
        waitFor(() -> ((PaymyPCN) app).getPrinter() != null);
        assertTrue(((PaymyPCN) app).getPrinter().IsOpen());
    }
}
