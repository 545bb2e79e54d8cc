/*
 * Uploads PCN records and stores the server-assigned id locally. With pcnid 0, left at its default
 * by the context-only constructor, doInBackground posts every record from getUnsentPCNs. Otherwise
 * it posts only the record for that id. PostPCN sends each record's JSON URL-encoded and returns
 * the server's pcnid when the status is 1, or 0 for any failure. Only a positive id triggers
 * PCN_Uploaded. Neither constructor stops the task when offline; both only log, and the
 * context-only one also sends an analytics event.
 */
package uk.co.mivifen.ceo.services;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.mivifen.ceo.R;
import uk.co.mivifen.ceo.api.PCN;
import uk.co.mivifen.ceo.data.Connection;
import uk.co.mivifen.ceo.data.Database;

public class PCNUpload extends AsyncTask<String, Void, Void > {
    Context context;
    Database db;
    /**
     * Held as an int; the long constructor narrows with a cast. An id above Integer.MAX_VALUE
     * wraps, e.g. 2147483648 becomes -2147483648, and is non-zero, so it takes the single-record
     * path.
     */
    private int pcnid;
    private String TAG;

    public PCNUpload(long pcnid, Context context){
        TAG = context.getResources().getString(R.string.app_name);
        this.context = context;
        this.pcnid = (int) pcnid;

        // Both early returns only end the constructor, since nothing follows them.
        if (pcnid==0) return;


        if (!Connection.isConnected(context)) {
            Log.e("PaymyPCN", "No Connection");
            return;
        }

    }

    public PCNUpload(Context context) {
        TAG=context.getResources().getString(R.string.app_name);
        this.context = context;

        // The analytics instance is fetched either way. An event is logged only when offline,
        // under SELECT_CONTENT with the key "PCNUpload".
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        if (!Connection.isConnected(context)) {
            Log.e("PCNUpload", "No Connection");

            Bundle bundle = new Bundle();
            bundle.putString("PCNUpload", "No Connection");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }else{
            Log.e("PCNUpload", "Has Connection");
        }
    }

    private void PCNs() {
        Log.i("PCNUpload","Unsent PCNS");

        db = new Database(context);
        ArrayList<PCN> pcNs = db.getUnsentPCNs();
        Log.i("PCNUpload","Unsent PCNS:" + pcNs.size());
        for (int i = 0;i< pcNs.size();i++){
            // toJson is called twice per record: once for this log line and once for the post.
            Log.i("PCNUpload",pcNs.get(i).toJson());
            long pmp_db_id = PostPCN(pcNs.get(i).toJson());
            if (pmp_db_id > 0) {
                // Stores the server id against the local record id.
                db.PCN_Uploaded(pcNs.get(i).id, pmp_db_id);
            }
        }
        db.close();
    }

    private long PostPCN(String RawPCN) {
        Log.e("PCNUpload","Posting PCN...");
        long pcnid = 0;
        try {
            URL url = new URL("https://api.ticketportal.example/api/android/pcns.php");
            // URL encoding keeps the body ASCII, so postDataLength matches the bytes writeBytes
            // sends.
            String parameters = "pcn=" + URLEncoder.encode(RawPCN, "UTF-8");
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
                    int response_code = my_json.getInt("status");

                    if (response_code == -1){
                        // -1 gives 0, and any status other than 1 falls through to return the
                        // local pcnid, which is still 0.
                        return 0;
                    }

                    if (response_code == 1) {
                        // A missing "pcnid" key throws JSONException, which is caught and gives 0.
                        return my_json.getLong("pcnid");
                    }

                }
            }
            // Reached after a non-200 reply or an empty 200 body; a non-200 code is not logged
            // here.
            conn.disconnect();
        } catch (Exception e) {
            Log.w("PCNUpload", "ERROR:" + e.getMessage());
        }

        // This local pcnid shadows the field and is never reassigned, so every failure returns 0.
        return pcnid;
    }


    @Override
    protected Void doInBackground(String... voids) {
        Log.e("PCNUpload","doInBackground");
        try {
            if (pcnid==0) {
                Log.e("PCNUpload", "Running..");
                PCNs();
            }else{
                Log.e("PCNUpload", "Running PCNID:" + pcnid);
                // A local Database shadows the db field for the single-record path.
                Database db = new Database(context);
                // Any exception here, including one from getPCN or toJson, goes to the catch
                // below, which logs it and ends the task.
                long pmp_db_id = PostPCN(db.getPCN(pcnid).toJson());
                if (pmp_db_id > 0) db.PCN_Uploaded(pcnid, pmp_db_id);
                db.close();
            }
        } catch (Exception e) {
            Log.e("PCNUpload", e.toString());
            e.printStackTrace();
        }

        return null;
    }

}
