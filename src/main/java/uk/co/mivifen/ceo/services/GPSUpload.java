/*
 * Uploads GPS points that are not yet sent. doInBackground stops early when Connection reports no
 * network. Otherwise Upload reads the unset points from the local Database, posts each one's JSON,
 * and flags a point as uploaded only when PostGPS returns true. PostGPS returns true only for an
 * HTTP 200 reply whose JSON status is 1. Status -1, any other status, an empty body, a non-200
 * code or an exception all give false and leave the point unflagged.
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

import uk.co.mivifen.ceo.api.GPS;
import uk.co.mivifen.ceo.data.Connection;
import uk.co.mivifen.ceo.data.Database;

public class GPSUpload extends AsyncTask<Void, Void, Void> {
    Context context;

    public GPSUpload(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Sanity Check
        if (!Connection.isConnected(context)) {
            Log.i("PaymyPCN", "GPSUpload - NO CONNECTION !!!");
            // Returning here means no Database is opened and no point is touched while offline.
            return null;
        }

        Upload();
        return null;
    }


    private void Upload() {
        Database db = new Database(context);
        ArrayList<GPS> gpslist = db.getunsetGPS();

        // Points are posted one at a time on this background thread. A failure for one point does
        // not stop the rest of the loop.
        for (int i = 0;i< gpslist.size();i++){
            if (PostGPS(gpslist.get(i).toJson())) {
                db.gps_uploaded(gpslist.get(i).id);
            }
        }
        db.close();
    }

    private Boolean PostGPS(String gps) {
        boolean complete = false;
        int response_code = 0;

        // Empty JSON is rejected before any connection is opened.
        if (gps.isEmpty()) return false;

        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://api.ticketportal.example/api/android/gps.php");
            String parameters = "gps=" + gps;
            byte[] postData = parameters.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
            conn.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(parameters);
            wr.flush();
            wr.close();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String jsonreturn = "";
                InputStream in = new BufferedInputStream(conn.getInputStream());
                jsonreturn = TimedUploads.convertStreamToString(in);
                conn.disconnect();
                if (!jsonreturn.isEmpty()) {
                    JSONObject my_json = new JSONObject(jsonreturn);
                    response_code = my_json.getInt("status");

                    // -1 is checked on its own, but it returns false exactly like every other
                    // status except 1.
                    if (response_code == -1){
                        // not created.
                        return false;
                    }

                    if (response_code == 1) complete = true;
                    // Returns from inside the try; the connection was already disconnected after
                    // the body was read.
                    return complete;
                }
            }else{
                Log.d("Output Response", Integer.toString(responseCode));
            }
            // Reached after a non-200 reply or an empty 200 body; both end in false.
            conn.disconnect();
        } catch (Exception e) {
            Log.w("UserBackOffice", "ERROR:" + e.getMessage());
            e.printStackTrace();
            if (conn != null) conn.disconnect();
        }
        return  false;
    }


}
