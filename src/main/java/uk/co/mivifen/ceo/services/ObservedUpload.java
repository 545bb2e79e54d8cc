/*
 * Uploads unsent observation records for one PCN id, or for pcnid 0 with the context-only
 * constructor. For each record it first posts any attached photo: it builds a Photo pointing at
 * the bare file name under "ObservedPhotos" and calls PostPhoto. It then posts the observation's
 * server id and two time strings. The record is marked uploaded only when PostObserved returns 1;
 * the photo upload result is not checked. The task aborts without opening the Database when
 * offline.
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

import uk.co.mivifen.ceo.api.Observed;
import uk.co.mivifen.ceo.api.Photo;
import uk.co.mivifen.ceo.data.Connection;
import uk.co.mivifen.ceo.data.Database;

public class ObservedUpload extends AsyncTask<Void, Void, Void> {

    Context context;
    /**
     * Opened and closed within Observed for each run.
     */
    Database db;
    /**
     * Stays 0 when the context-only constructor is used.
     */
    long pcnid = 0;

    public ObservedUpload(long pcnid, Context context) {
        this.context = context;
        this.pcnid = pcnid;
    }

    public ObservedUpload(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (!Connection.isConnected(context)) {
            Log.i("PaymyPCN", "ObservedUpload - NO CONNECTION !!!");
            return null;
        }
        Observed();
        return null;
    }

    private void Observed() {
        db = new Database(context);
        Observed o;

        ArrayList<Observed> observeds = db.getUnsentObserved(pcnid);
        for (int i = 0; i < observeds.size(); i++) {

            o = observeds.get(i);
            // first upload the photo.
            if (!o.photo.isEmpty()){
                // Keeps only the text after the last '/', so "a/b/c.jpg" becomes "c.jpg". This
                // changes o.photo on the loaded record.
                if (o.photo.contains("/"))
                    o.photo=o.photo.substring(o.photo.lastIndexOf("/") + 1);
                Photo photo = new Photo();
                photo.pcnid=o.pcnid;
                photo.pmp_dbid = o.pmpid;
                photo.entered = o.observed;
                photo.setPath(context,"ObservedPhotos",o.photo );
                photo.PostPhoto(context);
            }

            // Only 1 marks the local row, using its dbid. The failure value 0 leaves the row
            // unmarked.
            if (PostObserved(o.pmpid,o.observed,o.observed_last) == 1){
                db.setObservedUploaded(o.dbid);
            }
        }
        db.close();
    }

    private long PostObserved(int pmpid,String observed,String observed_last) {
        int result = 0;

        try {
            URL url = new URL("https://api.ticketportal.example/api/android/observed.php");
            // The body starts with '&'. For example, pmpid 77 gives "&dbid=77&obf=" followed by
            // the first time string, then "&obt=" and the second. The time strings are appended as
            // they are.
            String parameters = "&dbid=" + pmpid;
            parameters += "&obf=" + observed;
            parameters += "&obt=" + observed_last;

            byte[] postData = parameters.getBytes(StandardCharsets.UTF_8);
            int postDataLength = postData.length;
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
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
                    result = my_json.getInt("status");
                    // -1 gives 0, like any status other than 1.
                    if (result == -1) {
                        return 0;
                    }
                    if (result == 1)
                        return 1;

                }
            } else {
                Log.d("Output Response", Integer.toString(responseCode));
            }
            // Reached after a non-200 reply or an empty 200 body; the method then returns 0.
            conn.disconnect();
        } catch (Exception e) {
            Log.w("UserBackOffice", "ERROR:" + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }
}
