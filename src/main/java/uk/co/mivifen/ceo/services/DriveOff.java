/*
 * Uploads pending drive-off records. doInBackground reads them from the local Database and posts
 * each record's pmp_dbid to the drive-off endpoint. A record is marked sent only when the server's
 * JSON status is 1. Records with a null pmp_dbid are skipped and left unmarked. The connectivity
 * check in the constructor only logs, so the task still runs offline. Post returns the server
 * status, or 0 for any HTTP, parse or I/O failure.
 */
package uk.co.mivifen.ceo.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.mivifen.ceo.data.Connection;
import uk.co.mivifen.ceo.data.Database;

public class DriveOff extends AsyncTask<Void, Void, Void> {
    Context context;
    Database db;

    public DriveOff(Context context) {
        this.context = context;

        // Sanity Check
        if (!Connection.isConnected(context)) {
            Log.i("PaymyPCN", "DriveOff - NO CONNECTION !!!");
        }
    }


    @Override
    protected Void doInBackground(Void... params) {

        Log.i("PaymyPCN", "DriveOff Running");

        DriveOffs();

        return null;
    }

    private void DriveOffs() {
        Database db = new Database(context);

        ArrayList<uk.co.mivifen.ceo.api.DriveOff> driveoffs = db.getDriveOffs();

        Log.i("PaymyPCN", "Drive Offs: " + driveoffs.size());

        for (uk.co.mivifen.ceo.api.DriveOff d : driveoffs)
            if (d.pmp_dbid != null) {
                if (Post(d.pmp_dbid) == 1) {
                    // Only status 1 marks the row. A 0 from a failure, or any other server status,
                    // leaves it unmarked.
                    db.DriveOffSent(d.id);
                }

            }

        db.close();
    }

    private int Post(int pcn) {
        Log.e("PaymyPCN", "DriveOff::Post::" + pcn);
        URL url = null;
        String jsonresponse;
        HttpURLConnection urlConnection = null;
        int status = 0;
        try {
            url = new URL("https://api.ticketportal.example/api/android/drive.off.php");
            // The body is just the number, for example pmp_dbid 4521 gives "pcn=4521", which needs
            // no URL encoding.
            String parameters = "pcn=" + pcn;
            byte[] postData = parameters.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // A 3xx reply is not followed; it falls to the non-200 branch and Post returns 0.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("charset", "utf-8");
            // The length comes from the UTF-8 bytes. It matches what writeBytes sends because this
            // body is ASCII digits.
            urlConnection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            urlConnection.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(parameters);
            wr.flush();
            wr.close();

            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                jsonresponse = TimedUploads.convertStreamToString(in);
                urlConnection.disconnect();

                // An empty 200 body leaves status at 0.
                if (!jsonresponse.isEmpty()) {
                    JSONObject my_json = new JSONObject(jsonresponse);
                    // A missing "status" key throws JSONException, which the catch turns into a
                    // return of 0.
                    status = my_json.getInt("status");
                }
            } else {
                Log.d("Output Response", Integer.toString(responseCode));

                urlConnection.disconnect();
            }

        } catch (Exception e) {
            Log.w("UserBackOffice", "ERROR:" + e.getMessage());
            e.printStackTrace();
            if (urlConnection != null) urlConnection.disconnect();
        }
        return status;
    }
}
