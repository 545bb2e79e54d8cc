/*
 * Printer settings screen. Its button looks up the user named by the "userid" extra and starts
 * PrinterAutoConnect on a background thread for that user.
 */
package uk.co.mivifen.ceo;

import PRTAndroidSDK.PRTAndroidPrint;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.data.User;
import uk.co.mivifen.ceo.exceptions.UserNotFound;
import uk.co.mivifen.ceo.services.PrinterAutoConnect;

public class Printers extends Activity {

    Bundle pcn;
    PaymyPCN application;
    private String ConnectType = "";
    private Context thisCon = null;
    private String strBTAddress = "";
    private PRTAndroidPrint PRT = null;
    int userid = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printers);
        thisCon = getApplicationContext();
        pcn = getIntent().getExtras();

        application = (PaymyPCN) getApplicationContext();
        PRT = application.getPrinter();

        // The extras must contain "userid"; a missing key reads as 0.
        userid = pcn.getInt("userid");


    }

    public void cmd_connect_default(View view) {

        Database base = new Database(thisCon);

        User user = null;

        try {
            // On UserNotFound the user stays null and is still passed to the connect task.
            user = base.getUser(userid);
        } catch (UserNotFound userNotFound) {
            Log.e("PaymyPCN","PCNSummary::UserNotFound");
        }

        base.close();

        // A final copy that the anonymous Runnable can capture.
        final User defaultUser = user;

        new Thread(new Runnable() {
            public void run() {
                Log.d("PaymyPCN", "PrinterAutoConnect - Running" );
                PrinterAutoConnect connect = new PrinterAutoConnect();
                connect.application = (PaymyPCN) getApplicationContext();
                connect.user = defaultUser;
                connect.execute();
            }
        }).start();

    }
}
