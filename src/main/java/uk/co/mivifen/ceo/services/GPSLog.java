/*
 * Broadcast receiver that reads the current position on each broadcast and stores it in the local
 * Database. The position is stored against the CEO user id held by the application object. When no
 * location is available it only logs. All of this runs synchronously inside onReceive.
 */
package uk.co.mivifen.ceo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import uk.co.mivifen.ceo.PaymyPCN;
import uk.co.mivifen.ceo.data.Database;

public class GPSLog extends BroadcastReceiver {
    Bundle con;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PaymyPCN", "GPS Service!");
        // The cast requires the app's Application class to be PaymyPCN; otherwise this throws
        // ClassCastException.
        int ceoid = ((PaymyPCN) context.getApplicationContext()).getCeoUserId();
        GPSTracker gps = new GPSTracker(context);
        if (gps.canGetLocation() == true) {
            Database db = new Database(context);
            // The argument order is longitude first, then latitude.
            db.logGPS(ceoid,gps.getLongitude(), gps.getLatitude());
            db.close();
            Log.w("PaymyPCN","Lat:" + String.valueOf(gps.getLatitude()));
            Log.w("PaymyPCN","Lng:" + String.valueOf(gps.getLongitude()));
        } else {
            Log.w("PaymyPCN","No GPS!!");
        }
    }
}
