/*
 * Main screen after login. It reads userid from the intent extras, schedules a repeating broadcast
 * to TimedUploads, and then either returns to Login (when the id is 0 or no stored user matches)
 * or shows the officer's name, client and ticket count for today. When the stored user's data is
 * not marked as updated, it also opens Updates. The extras bundle pcn is forwarded to every screen
 * opened from here, and onResume refreshes the same fields through Setup.
 */
package uk.co.mivifen.ceo;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;

import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.data.User;
import uk.co.mivifen.ceo.exceptions.UserNotFound;
import uk.co.mivifen.ceo.services.TimedUploads;

public class Home extends Activity {


    /**
     * Set in onCreate only when the database lookup succeeds; Setup, called again from onResume,
     * reads it.
     */
    User user;
    Database db;
    Bundle pcn;
    private ProgressDialog progress;
    int userid;
    ProgressDialog barProgressDialog;
    Handler updateBarHandler;
    private GoogleApiClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        pcn = getIntent().getExtras();

        // A missing userid key reads as 0, which sends the user back to Login below.
        userid =  pcn.getInt("userid");

        db = new Database(this);
        updateBarHandler = new Handler();

        // The alarm is scheduled on every creation, before the user check, so it is set even when
        // the screen goes straight back to Login.
        SetBackGround();
        if(userid==0){
            ReturntoLogin();
        } else {

            EnableBluetooth();
            try {
                user = db.getUser(userid);
            } catch (UserNotFound userNotFound) {
                // Closes the database before leaving; the return skips Setup, which would need a
                // user.
                db.close();
                ReturntoLogin();
                return;
            }

            if(!user.hasData_updated()){
                Intent i = new Intent(this, Updates.class);
                i.putExtras(pcn);
                startActivity(i);

            }

            // Setup runs while the database is still open, because it queries User_LoadedToday;
            // the database is closed only afterwards.
            Setup(user);
            db.close();

        }


    }

    @Override
    public void onResume(){
        super.onResume();

        Setup(user);
    }


    /**
     * Opens the Ticket log activity
     */
    public void ticketlog(View view) {
        Intent i = new Intent(this, TicketLog.class);
        i.putExtras(pcn);
        startActivity(i);
    }

    public void settings(View view) {
        Intent i = new Intent(this, Settings.class);
        i.putExtras(pcn);
        startActivity(i);
    }

    /**
     * finish removes Home from the back stack, so Back from Login does not return here.
     */
    private void ReturntoLogin(){
        Intent intent = new Intent(this, Login.class);
        startActivity(intent);
        finish();
    }

    private void SetBackGround(){
        Log.i("PaymyPCN", "SetBackGround......");
        Intent intent = new Intent(getApplicationContext(), TimedUploads.class);

        // With request code 0 and FLAG_UPDATE_CURRENT, each call matches the same PendingIntent,
        // so repeated scheduling replaces the alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The first delivery is due now, then roughly every fifteen minutes; RTC does not wake the
        // device, so deliveries while it sleeps wait until it wakes.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
    }

    private void Setup(User user){
        TextView txt_name = (TextView)findViewById(R.id.txt_name);
        TextView txt_company = (TextView)findViewById(R.id.txt_company);
        TextView txt_loaded_today = (TextView)findViewById(R.id.txt_loaded_today);

        // Set Name of Officer
        txt_name.setText(user.getName());

        // Set Company name
        txt_company.setText(user.getClientname());

        // Get number of ticket loaded today.
        int loaded = db.User_LoadedToday(user);
        // For example, a count of 3 shows "Issued today: 3".
        txt_loaded_today.setText("Issued today: " + String.valueOf(loaded));

    }

    public void update_app(View view) {
        Intent i = new Intent(this, Updates.class);
        i.putExtras(pcn);
        startActivity(i);
    }

    /**
     * Starts Login without extras and finishes this screen; nothing stored is cleared here.
     */
    public void logout(View view) {
        Intent i = new Intent(this, Login.class);
        startActivity(i);
        finish();
    }

    public void runtest(View view) {
        Intent i = new Intent(this, Sitelist.class);
        i.putExtras(pcn);
        startActivity(i);
    }


    /**
     * Attempts to enable the Bluetooth adapter
     * @return true if the adapter is enabled
     */
    private boolean EnableBluetooth(){
        // enable() is asynchronous, so the check waits a fixed 500 ms; if the adapter is not on by
        // then, the result is false even if it comes up later.
        boolean bt_Status =false;

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter != null){// Device support Bluetooth
            if (mBluetoothAdapter.isEnabled()) {
                // BT already Ready
                bt_Status = true;
            } else {
                mBluetoothAdapter.enable();
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (!mBluetoothAdapter.isEnabled()) {
                    bt_Status = false;
                } else {
                    bt_Status = true;
                    Log.d("PRTLIB", "BTO_EnableBluetooth --> Open OK");
                }
            }
        }
        else{
            bt_Status = false;
            Log.d("PRTLIB", "BTO_EnableBluetooth --> mBluetoothAdapter is null");
        }
        return bt_Status;
    }

}
