/*
 * Handles the repeating alarm broadcast: on each one it logs the position through GPSLog and then
 * starts ActionUploads.UploadAll. It also gives other code convertStreamToString for reading HTTP
 * response bodies.
 */
package uk.co.mivifen.ceo.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TimedUploads extends BroadcastReceiver {

    //Every 15 minutes (Home's alarm): log the position and send what is waiting
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("PaymyPCN", "TimedUploads......");
        new GPSLog().onReceive(context, intent);
        ActionUploads.UploadAll(context);
    }

    //Convert Input stream to string
    public static String convertStreamToString(InputStream is) {
        // Decodes with the platform's default charset. Every line gets a trailing '\n', so any
        // non-empty result ends in a newline.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A read error throws away what was read so far and returns "". The finally block
            // still closes the stream.
            return "";
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
}
