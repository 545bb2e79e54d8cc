/*
 * Shows the summary of one parking charge notice and lets the officer print it, print a warning,
 * add notes or photos, report a drive-off, or save and send it. All of the notice's fields arrive
 * as intent extras in one Bundle, pcn, which is then shown on screen, handed to the printer and
 * stored in the database. onCreate handles two cases. A new notice gets a number from the local
 * database, or a yyMMddHHmm timestamp when no range is found. A notice reopened with the "from_db"
 * extra keeps its number and uses its row id. sendPCN saves the notice only after printpcn has set
 * pcn_printed or confirm_send_without_print has been set. It then moves files from "pcns" to
 * "pcns2upload", stores the record, starts the uploads if the device is online, and returns to
 * OnSite.
 */
package uk.co.mivifen.ceo;

import PRTAndroidSDK.PRTAndroidPrint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.mivifen.ceo.api.PrintPackage;
import uk.co.mivifen.ceo.api.Site;
import uk.co.mivifen.ceo.data.Connection;
import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.data.PrinterTemp;
import uk.co.mivifen.ceo.data.PrinterTemplateMPTiii;
import uk.co.mivifen.ceo.data.User;
import uk.co.mivifen.ceo.exceptions.PCNRangeNotFound;
import uk.co.mivifen.ceo.exceptions.UserNotFound;
import uk.co.mivifen.ceo.services.DriveOff;
import uk.co.mivifen.ceo.services.NoteUpload;
import uk.co.mivifen.ceo.services.ObservedUpload;
import uk.co.mivifen.ceo.services.PCNUpload;
import uk.co.mivifen.ceo.services.PhotoUpload;
import uk.co.mivifen.ceo.services.PrintPCN;
import uk.co.mivifen.ceo.services.PrinterAutoConnect;

public class PCNSummary extends Activity {

    private FirebaseAnalytics mFirebaseAnalytics;
    TextView pcnnumber;
    TextView vrm;
    TextView site;
    TextView car;
    TextView contravention;
    TextView photos;
    EditText notes;
    Button cmd_print;
    Button cmd_reprint;
    Bundle pcn;
    PaymyPCN application;
    /**
     * Copy of the application's printer. It is read in onCreate and again in printpcn, but
     * printWarning uses whatever copy this field holds at the time.
     */
    private PRTAndroidPrint PRT = null;
    /**
     * Row id of a stored notice, set only when the notice is reopened from the database. For a new
     * notice it stays 0, and add_photo, report_drive_off and add_note then pass 0.
     */
    int dbid = 0;
    int userid = 0;
    User user = null;

    /**
     * Bounds passed unchanged to every PRTSetPrintPosition call in PrintWarning.
     */
    private final int normal_print_start = 10;
    private final int normal_print_end = 5631;
    private Context thisCon = null;
    /**
     * Set to true whenever the extras contain "from_db", whatever its value.
     */
    private Boolean from_database = false;
    /**
     * Lets sendPCN save without a print. It is set when printing is not offered, or after the
     * warning dialog is closed with OK.
     */
    private Boolean confirm_send_without_print = false;
    /**
     * Taken from the extras so the printed state survives a trip to PCNPhotos and back.
     */
    private Boolean pcn_printed = false;
    private final int ADD_PHOTO = 900;

    @Override
    public void onBackPressed() {
        // A reopened notice just closes. A new notice goes back to PCNPhotos with the same bundle.
        if(from_database) super.onBackPressed();
        else
        {
            Intent cr = new Intent(getApplicationContext(), PCNPhotos.class);
            if(pcn_printed)
            {
                // The flags are added only after a print. Otherwise the bundle goes back exactly
                // as it arrived.
                pcn.putBoolean("pcn_photo",true);
                pcn.putBoolean("pcn_printed", pcn_printed);
            }
            cr.putExtras(pcn);
            this.startActivity(cr);
            // Finishing stops this summary from staying under the photos screen on the back stack.
            this.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pcnsummary);

        thisCon = getApplicationContext();

        application = (PaymyPCN) getApplicationContext();
        PRT = application.getPrinter();

        // The extras must not be null. Every later read comes from this bundle, and the generated
        // number and dates are written into it.
        pcn = getIntent().getExtras();

        //Check if from DB
        if(pcn.containsKey("from_db")) from_database = true;

        // A missing key means the notice has not been printed.
        if(pcn.containsKey("pcn_printed"))
        {
            pcn_printed = pcn.getBoolean("pcn_printed");
        }
        else
        {
            pcn_printed = false;
        }

        //Load User From Database
        userid = pcn.getInt("userid");
        // One Database instance serves the user lookup and the number generation, and it is closed
        // once both are done.
        Database base = new Database(thisCon);

        try {
            // On UserNotFound, user stays null. Printing is then treated as allowed, but no
            // automatic connect is attempted.
            user = base.getUser(userid);
        } catch (UserNotFound userNotFound) {
            Log.e("PaymyPCN","PCNSummary::UserNotFound");
        }

        // The site decides whether notices go by post and whether the warning and camera panels
        // are shown.
        Site s = Site.LoadSite(pcn.getInt("siteid"), thisCon);

        //Generate a PCN Number (from local database)
        if(!from_database) {

            // d produces the sortable "contradate" value, and r produces the display "datetime"
            // value that PrintWarning also prints.
            SimpleDateFormat d = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.UK);
            SimpleDateFormat r = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
            Date dt = new Date();
            long number = 0;


            try {
                // The user's next number comes from the database. If no range exists, the current
                // time is used instead: ten digits made of two each for year, month, day, hour and
                // minute, so a 14:05 issue ends in 1405.
                number = base.getPCNNumber(pcn.getInt("userid"));
            } catch (PCNRangeNotFound pcnNotFound)  {
                //Use Time Stamp For Number
                SimpleDateFormat t = new SimpleDateFormat("yyMMddHHmm", Locale.UK);
                number = Long.parseLong(t.format(dt));
            }

            // The number is stored as a string. sendPCN later parses it back with Long.parseLong
            // to advance the user's counter.
            pcn.putString("pcnnumber", String.valueOf(number));
            pcn.putString("contradate", d.format(dt));
            pcn.putString("datetime", r.format(dt));
        }
        else
        {
            // A reopened notice keeps its stored number and dates; only its row id is read.
            dbid = pcn.getInt("id");
        }
        base.close();

        //get screen items
        pcnnumber = (TextView) findViewById(R.id.txt_pcnno);
        vrm = (TextView) findViewById(R.id.txt_vrm);
        site = (TextView) findViewById(R.id.txt_site);
        car = (TextView) findViewById(R.id.txt_car);
        contravention = (TextView) findViewById(R.id.txt_contravention);
        photos = (TextView) findViewById(R.id.txt_photos);
        notes = (EditText) findViewById(R.id.txt_pcn_notes);
        cmd_print = (Button) findViewById(R.id.cmd_print_pcn);
        cmd_reprint = (Button) findViewById(R.id.cmd_reprint_pcn);

        // The suffix is added to the registration shown on screen and never stored.
        String f = (pcn.getBoolean("foreign") ? " (Foreign)" : "") ;

        //Set screen
        pcnnumber.setText(pcn.getString("pcnnumber"));
        photos.setText(String.valueOf(pcn.getInt("photo_count")));
        // The registration is upper-cased for display only. The bundle keeps the value as entered,
        // and that value is what gets printed and saved.
        vrm.setText(pcn.getString("vrm").toUpperCase() + f);
        site.setText(pcn.getString("sitename"));
        contravention.setText(pcn.getString("contravention"));
        car.setText(pcn.getString("car_make") + " (" + pcn.getString("car_colour")+")");

        //Re-arrange Screen
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.lay_log);
        LinearLayout ll = (LinearLayout) findViewById(R.id.lay_onsite);

        // Without a user record, printing is offered by default.
        Boolean print_user = (user == null ? true : user.getPrinter_user());


        if (user != null) {
            // A background connect starts only when the notice is issued on site (not by post) and
            // no printer is open.
            if(!s.getPcn_by_post() && (PRT == null || !PRT.IsOpen())) AutoConnectPrinter();
        }

        // When printing is not offered, the print buttons are hidden and sending is pre-confirmed,
        // so sendPCN never shows its dialog.
        if (!print_user || s.getPcn_by_post()) {

            confirm_send_without_print = true;
            //Hide Printer Buttons
            cmd_print.setVisibility(View.GONE);
            cmd_reprint.setVisibility(View.GONE);
        }

        // A reopened notice shows the log layout and hides the on-site layout; a new notice shows
        // the reverse.
        if (from_database) {
            rl.setVisibility(View.VISIBLE);
            ll.setVisibility(View.GONE);

            //Disable Drive off button
            if(pcn.getInt("driveoff")>0)
            {
                Button cmd = (Button) findViewById(R.id.cmd_drive_off);
                cmd.setEnabled(false);
                LinearLayout ld = (LinearLayout) findViewById(R.id.lay_drive_off);
                ld.setVisibility(View.VISIBLE);
            }
            // Stored records use the key "photocount", not "photo_count", so this replaces the
            // count set earlier.
            photos.setText(String.valueOf(pcn.getInt("photocount")));
        }
        else {
            rl.setVisibility(View.GONE);
            ll.setVisibility(View.VISIBLE);

            // The warning and camera panels are hidden when the site does not allow them.
            if(!s.hasWarnings()) findViewById(R.id.lay_warning).setVisibility(View.GONE);
            if(!s.isCameraAllowed()) findViewById(R.id.lay_pcn_by_camera).setVisibility(View.GONE);
        }
    }

    /**
     * Button handler that only starts the automatic connect. printpcn calls it too when no printer
     * is usable.
     */
    public void ConnectPrinter(View view)
    {
        AutoConnectPrinter();
    }

    /**
     * Prints a warning notice instead of a charge notice. Each failed check shows a toast, starts
     * a reconnect and returns, so the user must press again once connected.
     */
    public void printWarning(View view) {


        if (PRT == null)
        {
            Toast.makeText(thisCon, getString(R.string.no_printer_try_again_1) + " (0x01)", Toast.LENGTH_LONG).show();
            AutoConnectPrinter();
            return;
        }
        else
            if  (!PRT.IsOpen())
        {
            Toast.makeText(thisCon, getString(R.string.no_printer_try_again_2) + " (0x03)", Toast.LENGTH_LONG).show();
            AutoConnectPrinter();
            return;
        }

        try {
            // Here the reset comes before the status check, the opposite order to printpcn.
            PRT.PRTReset();

            int PrinterStatus = PRT.PRTGetCurrentStatus();

            // Status 3 is treated as not ready and stops the print.
            if(PrinterStatus == 3)
            {
                Toast.makeText(thisCon, getString(R.string.PrintIsNotReady) + " (0x03)", Toast.LENGTH_SHORT).show();
                AutoConnectPrinter();
                return;
            }

            // A short pause after the reset, before any data is written.
            Thread.sleep(100);

            ArrayList<PrinterTemplateMPTiii> template = PrinterTemp.getTemplate();

            PrintWarning(PRT, template, pcn);


        }

        catch(Exception e)
        {
            // Any failure, including an unsupported encoding, is logged, shown and followed by a
            // reconnect attempt.
            Log.d("Printer", "ERROR:"+ e.getMessage());
            Toast.makeText(thisCon, e.getMessage(), Toast.LENGTH_LONG).show();
            AutoConnectPrinter();
        }




    }

    /**
     * Reads the user from the database again on each call and updates the field, setting it to
     * null on failure. printpcn later passes that field to the print task.
     */
    private void AutoConnectPrinter() {

        Database base = new Database(thisCon);

        try {
            user = base.getUser(userid);
        } catch (UserNotFound userNotFound) {
            Log.e("PaymyPCN","PCNSummary::UserNotFound");
            user = null;
        }

        base.close();

        if (user != null) {

            // Users who are not printer users never trigger a connect.
            if(user.getPrinter_user()) {

                Log.d("PaymyPCN", "User Printer: " + user.getPrinter());
                // The connect task is started from a new plain thread and not awaited, so callers
                // return before any printer is available.
                new Thread(new Runnable() {
                    public void run() {
                        Log.d("PaymyPCN", "PrinterAutoConnect - Running" );
                        PrinterAutoConnect connect = new PrinterAutoConnect();
                        connect.application = (PaymyPCN) getApplicationContext();
                        connect.user = user;
                        connect.execute();
                    }
                }).start();
            }
        }
        else
        {
          Log.d("PaymyPCN", "User Printer: NULL!!" );
        }
    }

    public void add_photo(View view)
    {
        // Passes dbid, which is 0 for a notice that has not been saved.
        Intent intent = new Intent(this, SummaryAddPhoto.class);
        intent.putExtra("dbid", dbid);
        startActivity(intent);
    }

    public void report_drive_off(View view) {

        // The drive-off is recorded locally first, then the DriveOff task is started to upload it.
        Database base = new Database(getApplicationContext());
        base.reportDriveOff(dbid);
        base.close();

        //Upload Data
        new DriveOff(getApplicationContext()).execute();

        // The confirmation appears once the upload task has been started, without waiting for its
        // outcome.
        Toast.makeText(getApplicationContext(), "Drive Off Reported - OK!", Toast.LENGTH_LONG).show();


        //Disable Button
        Button cmd = (Button) findViewById(R.id.cmd_drive_off);
        // The button is disabled so the same drive-off is not reported twice from this screen.
        cmd.setEnabled(false);

    }

    public void add_note(View view) {

        String thenote = notes.getText().toString();

        // Empty notes are rejected; whitespace-only text is not.
        if (thenote.isEmpty()) {
            //Show Error Processing
            Toast.makeText(getApplicationContext(), "Please enter note.", Toast.LENGTH_SHORT).show();
            return;
        }

        Database base = new Database(getApplicationContext());
        // The note is stored against dbid and the NoteUpload task is started; the field is then
        // cleared for the next note.
        base.addNote(dbid, thenote);
        base.close();

        //update database and attempt a upload
        new NoteUpload(dbid,this).execute();

        Toast.makeText(getApplicationContext(), "Note saved!", Toast.LENGTH_LONG).show();
        notes.setText("", TextView.BufferType.EDITABLE);

    }

    /**
     * Saves the notice locally, queues its files and uploads, then returns to the on-site screen.
     */
    public void sendPCN(View view) {

        //Send To Firebase - Send PCN
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        //Validate the pcn has been printed
        if (!pcn_printed && !confirm_send_without_print) {
            // On the first press without a print, only this dialog is shown and nothing is saved.
            // Pressing OK sets the confirm flag, so the next press goes through.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("You have not printed this PCN yet, press send again to confirm send")
                    .setTitle("Print PCN");

            builder .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    dialog.dismiss();
                    confirm_send_without_print = true;
                }
            });

            // Create and display the dialog
            AlertDialog dialog = builder.create();

            dialog.show();
            return;
        }

        String note = notes.getText().toString();
        ArrayList<String> photo_names = new ArrayList<String>();

        Database base = new Database(this);
        // Photos taken for this notice wait in "pcns" and are moved into "pcns2upload" under the
        // same names.
        File mediaStorageDir = new File(getApplicationContext().getFilesDir(), "pcns");
        File sendFolder = new File(getApplicationContext().getFilesDir(), "pcns2upload");

        // Both folders are created if missing before the source folder is listed.
        if (!mediaStorageDir.exists()) mediaStorageDir.mkdir();
        if (!sendFolder.exists()) sendFolder.mkdir();

        //Set last Observed
        base.setLastObserved(pcn.getInt("siteid"),pcn.getString("vrm"));

        //MAKE FILES READY TO UPLOAD
        for (File f : mediaStorageDir.listFiles()) {

            String name = f.getName();

                // Subfolders are skipped. Only files whose rename succeeds are listed with the
                // record; the others are logged and left where they are.
                if (!f.isDirectory()) {

                    File nf = new File(sendFolder.getAbsolutePath() +"/"+name);
                    if (f.renameTo(nf)) {
                        Log.d("Photos", "Move Photo Saved:" + f.getAbsolutePath() + " to " + nf.getAbsolutePath() );
                        photo_names.add(nf.getName());
                    } else Log.e("Photos", "Unable to Move Photo Saved:" + f.getAbsolutePath() + " to " + nf.getAbsolutePath());
                }
        }

        //send log to firebase
        Bundle params = new Bundle();
        // The analytics event carries the site name, the user id and the registration.
        params.putString("location", pcn.getString("sitename"));
        params.putInt("origin", pcn.getInt("userid"));
        params.putString("content", "Save PCN");
        params.putString("index", pcn.getString("vrm"));
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

        //Save in local database
        long id = base.addPCN(pcn, photo_names, note);

        // update the user through the pcn numbers........
        base.updatePCNNumber(pcn.getInt("userid"), Long.parseLong(pcn.getString("pcnnumber")));
        // At this point the record is stored and the user's number counter has been advanced past
        // this notice.
        base.close();

        // addPCN returns the new row id. The four upload tasks are started with that id only when
        // it is positive and the device is connected; otherwise nothing is sent from here.
        if ((id > 0) && (Connection.isConnected(this))) {

            new PCNUpload(id, this).execute();
            new NoteUpload(id,this).execute();
            new PhotoUpload(id,this).execute();
            new ObservedUpload(id,this).execute();
        }

        // The activity finishes before OnSite is started; startActivity still runs on the
        // finishing activity.
        finish();

        Intent intent = new Intent(this, OnSite.class);
        // Only the user, site, client and site name are carried forward, and the notice bundle is
        // dropped.
        Bundle bundle = new Bundle();
        bundle.putInt("userid", pcn.getInt("userid"));
        bundle.putInt("siteid", pcn.getInt("siteid"));
        bundle.putInt("clientid", pcn.getInt("clientid"));
        bundle.putString("sitename", pcn.getString("sitename"));
        intent.putExtras(bundle);
        pcn = null;
        // CLEAR_TOP brings an existing OnSite back to the front and removes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Prints the charge notice. The last-observed entry is recorded before any printer check, so
     * it is updated even when printing fails.
     */
    public void printpcn(View view) {

        //load connected printer
        Database base = new Database(getApplicationContext());
        base.setLastObserved(pcn.getInt("siteid"),pcn.getString("vrm"));
        base.close();

        // Read again because the background connect may have stored a new printer since onCreate.
        PRT = application.getPrinter();

        if (PRT == null)
        {
            Toast.makeText(thisCon, R.string.no_printer_try_again_1, Toast.LENGTH_SHORT).show();
            ConnectPrinter(view);
            return;
        }
        else
        if  (!PRT.IsOpen())
        {
            // A printer that is not open is closed and dropped from the application before
            // reconnecting.
            Toast.makeText(thisCon, R.string.no_printer_try_again_2, Toast.LENGTH_SHORT).show();
            application.KillPrinter();
            PRT = null;
            ConnectPrinter(view);
            return;
        }

        try {

            int PrinterStatus = PRT.PRTGetCurrentStatus();

            // Status 3 stops the print here before the reset, and no reconnect is attempted.
            if(PrinterStatus == 3)
            {
                Toast.makeText(thisCon, R.string.PrintIsNotReady, Toast.LENGTH_SHORT).show();
               return;
            }

            PRT.PRTReset();

            Thread.sleep(100);

           ArrayList<PrinterTemplateMPTiii> template = PrinterTemp.getTemplate();

            //send to asynctask
            PrintPackage pp = new PrintPackage();
            pp.context = thisCon;
            pp.pcn = pcn;
            pp.Printer = PRT;
            pp.template = template;
            pp.user = user;
            pp.printer_type = application.getPrintername();
            Toast.makeText(thisCon, "Printing PCN.....", Toast.LENGTH_LONG).show();
            new PrintPCN(user).execute(pp);

            //set printed to true
            pcn_printed = true;
        }
        catch(Exception e)
        {
            Log.d("Printer", "ERROR:"+ e.getMessage());
            Toast.makeText(thisCon, e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Prints a fixed warning layout built from the notice bundle. Each block resets the printer,
     * sets the print position, prints a label in one format and the value in another, and then
     * feeds lines.
     */
    private void PrintWarning(PRTAndroidPrint PRT, ArrayList<PrinterTemplateMPTiii> template, Bundle pcn) throws UnsupportedEncodingException {

        // The language and the three-byte sequence are sent before any text, so the pound sign
        // below is encoded with this setting.
        PRT.Language ="iso-8859-15";
        byte[] Characterset = new byte []{0x1b,'t', 0x17};
        PRT.WriteData(Characterset, 3);

        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, true, true, false,false);
        PRT.PRTSendString("This is a WARNING Notice");
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTSendString("==========================================-");
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false,false);
        PRT.PRTSendString("Vehicle Registration: ");
        PRT.PRTFormatString(false, false, false, false,false);
        PRT.PRTSendString(pcn.getString("vrm"));
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false,false);
        PRT.PRTSendString("Make/Colour: ");
        PRT.PRTFormatString(false, false, false, false,false);
        PRT.PRTSendString(pcn.getString("car_make") + " (" + pcn.getString("car_colour")+")");
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false,false);
        PRT.PRTSendString("Location: ");
        PRT.PRTFormatString(false, false, false, false,false);
        PRT.PRTSendString(pcn.getString("sitename"));
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false,false);
        PRT.PRTSendString("Date/Time: ");
        PRT.PRTFormatString(false, false, false, false,false);
        PRT.PRTSendString(pcn.getString("datetime"));
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false,false);
        PRT.PRTSendString("Contravention: ");
        PRT.PRTFormatString(false, false, false, false,false);
        PRT.PRTSendString(pcn.getString("contravention"));
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, true, false,false);
        PRT.PRTSendString("Issued By: ");
        PRT.PRTFormatString(false, false, false, false,false);
        PRT.PRTSendString(String.valueOf(pcn.getInt("userid")));
        PRT.PRTFeedLines(5);

        PRT.PRTReset();
        // This rule line is sent after a reset without setting the print position.
        PRT.PRTSendString("==============================================-");
        PRT.PRTFeedLines(10);

        PRT.PRTReset();
        PRT.PRTSetPrintPosition(normal_print_start, normal_print_end);
        PRT.PRTFormatString(false, false, false, false,false);
        PRT.PRTSendString("If would have received a Parking Charge Notice for \u00A3100.00 due to parking event:");
        PRT.PRTSendString(pcn.getString("contravention"));
        PRT.PRTFeedLines(10);

        PRT.PRTReset();
        // A final reset and 120-line feed after the last text.
        PRT.PRTFeedLines(120);

    }


}
