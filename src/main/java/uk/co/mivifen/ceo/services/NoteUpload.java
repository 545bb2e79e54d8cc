/*
 * Uploads unsent notes. The constructor chooses the scope: a given PCN id, or 0 from the
 * context-only constructor, and getUnsentNotes receives that value. The task aborts when
 * Connection reports no network. Notes then posts each note's JSON, URL-encoded, and marks the
 * note uploaded when PostNote returns a positive server note id. PostNote returns 0 for every
 * failure: empty input, a non-200 reply, an empty body, a status other than 1, or any exception.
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONObject;

import uk.co.mivifen.ceo.api.Note;
import uk.co.mivifen.ceo.data.Connection;
import uk.co.mivifen.ceo.data.Database;

public class NoteUpload extends AsyncTask<Void, Void, Void> {
    Context context;
    /**
     * Passed unchanged to getUnsentNotes; the context-only constructor sets it to 0.
     */
    long pcnid;

    public NoteUpload(long pcnid, Context context) {
        this.context = context;
        this.pcnid = pcnid;
    }
    public NoteUpload(Context context) {
        this.context = context;
        pcnid = 0;
    }
 @Override
    protected Void doInBackground(Void... params) {
        // Sanity Check
        if (!Connection.isConnected(context)) {
            Log.i("PaymyPCN", "NoteUpload - NO CONNECTION !!!");
            return null;
        }

        Notes();
        return null;
    }


    private void Notes() {
        Database db = new Database(context);
        ArrayList<Note> unsentNotes = db.getUnsentNotes(pcnid);
        for (int i = 0;i< unsentNotes.size();i++){
            // The returned server id only signals success here; NOTE_Uploaded receives just the
            // local note id.
            if (PostNote(unsentNotes.get(i).toJson()) > 0) {
                db.NOTE_Uploaded(unsentNotes.get(i).id);
            }
        }
        db.close();
    }

    private long PostNote(String note) {
        long complete = 0;
        int response_code = 0;

        if (note.isEmpty()) return 0;

        HttpURLConnection conn = null;
        try {
            URL url = new URL("https://api.ticketportal.example/api/android/notes.php");
            // URL encoding makes the body pure ASCII, so postDataLength matches what writeBytes
            // sends. For example, {"a":1} becomes %7B%22a%22%3A1%7D.
            String parameters = "note=" + URLEncoder.encode(note, "UTF-8");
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

                    if (response_code == -1){
                        // -1 gives 0, the same result as any status other than 1.
                        return 0;
                    }

                    if (response_code == 1)
                        return my_json.getLong("noteid");

                }
            }else{
                Log.d("Output Response", Integer.toString(responseCode));
            }
            // Reached after a non-200 reply or an empty 200 body.
            conn.disconnect();
        } catch (Exception e) {
            Log.w("UserBackOffice", "ERROR:" + e.getMessage());
            e.printStackTrace();
            if (conn != null) conn.disconnect();
        }
        return  0;
    }

}
