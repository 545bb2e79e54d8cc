/*
 * Sends the device's diagnostics to the back office on a background thread. It reads the stored
 * error list, turns it into JSON with Gson, and posts it as a form body together with the device
 * id and the database name and version. The task reports true only when the server answers HTTP
 * 200 with a JSON status of 1. The outcome is then written to the error log on the main thread.
 */
package uk.co.mivifen.ceo.services;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import uk.co.mivifen.ceo.data.Database;
import uk.co.mivifen.ceo.data.DeviceID;

public class SendTechnical extends AsyncTask<Void, Void, Boolean> {
    Context context;

    public SendTechnical(Context context) {
        this.context = context;
    }

    //Post the error log, the device id and the database name and version
    @Override
    protected Boolean doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            // The database is closed as soon as the error list has been read, before any network
            // work.
            Database db = new Database(context);
            String errors = new Gson().toJson(db.ErrorList());
            db.close();

            URL url = new URL("https://api.ticketportal.example/api/android/technical.php");
            // Only the errors value is URL-encoded; the device id, name and version are added as
            // they are.
            String parameters = "did=" + DeviceID.getDeviceID(context)
                    + "&db=" + Database.GetDatabaseName()
                    + "&version=" + Database.GetDatabaseVersion()
                    + "&errors=" + URLEncoder.encode(errors, "UTF-8");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(parameters);
            wr.flush();
            wr.close();

            // Any other response code, or a body without a status of 1, ends in false, as does any
            // exception thrown along the way.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String response = TimedUploads.convertStreamToString(new BufferedInputStream(conn.getInputStream()));
                conn.disconnect();
                return new JSONObject(response).getInt("status") == 1;
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.w("PaymyPCN", "SendTechnical: " + e.getMessage());
            if (conn != null) conn.disconnect();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // Records only whether the send worked, as "(Sent)" or "(Failed)".
        Errors.LogError(context, -1, "SendTechnical", sent ? "(Sent)" : "(Failed)");
    }
}
