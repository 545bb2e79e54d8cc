/*
 * Background task that posts the user id, update code, device id and whitelist stage as a form
 * body and returns the response text. It returns null when there is nothing to do, on a non-200
 * response, or on any exception. The caller passes a Context to execute, and it is used only to
 * read the device id. The three-argument constructor also sets the whitelist stage, which
 * otherwise stays 0.
 */
package uk.co.mivifen.ceo.api;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import uk.co.mivifen.ceo.data.DeviceID;

public class DataUpdates extends AsyncTask<Context, Void, String> {
    /**
     * An update code of 0 means no request is sent and doInBackground returns null.
     */
    private int RunUpdate = 0;
    private int Userid = 0;
    private int WhitelistStage = 0;


    //Specify user id and update code
    public DataUpdates(int UserID, int DoUpdate) {
        this.RunUpdate = DoUpdate;
        this.Userid = UserID;
    }

    //Specify user id, update code and the stage the whitelist update has got to
    public DataUpdates(int UserID, int DoUpdate, int FastWhitelistStage) {
        this.RunUpdate = DoUpdate;
        this.Userid = UserID;
        this.WhitelistStage = FastWhitelistStage;
    }

    @Override
    protected String doInBackground(Context... context) {
        if (RunUpdate == 0) return null;
        if (Userid == 0) return null;

        // Stays empty if getDeviceID throws IOException, and the request is still sent with an
        // empty did.
        String deviceID = "";

        try {
            // execute must be given at least one Context, because only the first one is read.
            deviceID = DeviceID.getDeviceID(context[0]);
        } catch (IOException e) {
            //Do nothing
        }

        HttpURLConnection conn = null;
        try {
                URL url = new URL("https://www.ticketportal.example/api/android/updates.php");

                // For userid 7, code 3, device "abc" and stage 0, this builds
                // "userid=7&code=3&did=abc&stage=0".
                String urlParameters  = "userid=" + Integer.toString(Userid) + "&code=" + Integer.toString(RunUpdate) + "&did=" + deviceID + "&stage=" + Integer.toString(WhitelistStage);
                Log.d("URL", urlParameters);
                byte[] postData       = urlParameters.getBytes( StandardCharsets.UTF_8 );
                // Taken from the UTF-8 bytes; the example body above gives 31.
                int    postDataLength = postData.length;
                Log.d("URL Length", Integer.toString(postDataLength));

                //Send Data
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput( true );
                conn.setUseCaches(false );
                conn.setDoInput(true);
                // Redirects are not followed, so a 3xx reply falls into the non-OK branch and
                // yields null.
                conn.setInstanceFollowRedirects( false );
                conn.setRequestMethod( "POST" );
                conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty( "charset", "utf-8");
                conn.setRequestProperty( "Content-Length", Integer.toString( postDataLength ));
                conn.setUseCaches( false );
                DataOutputStream wr = new DataOutputStream( conn.getOutputStream());
                wr.writeBytes( urlParameters );
                wr.flush();
                wr.close();

                //Get status
                int responseCode = conn.getResponseCode();

                // Only HTTP 200 returns a body; every other status is logged and gives null.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    //Return Data
                    InputStream in = new BufferedInputStream(conn.getInputStream());
                    String Data = convertStreamToString(in);
                    conn.disconnect();
                    Log.d("OUTPUT", Data);

                    return Data;
                } else {
                    Log.d("Output Response", Integer.toString(responseCode));
                    conn.disconnect();
                    return null;
                }
            } catch (Exception e) {
                // Any failure while connecting, writing or reading ends here, disconnecting a
                // connection if one was opened.
                Log.w("UserBackOffice","ERROR:" + e.getMessage());
                e.printStackTrace();
                if (conn != null) conn.disconnect();
                return null;
            }
    }

    //Convert Input stream to string
    private String convertStreamToString(InputStream is) {
        // Reads with the platform default charset and appends '\n' after every line, so "a\r\nb"
        // becomes "a\nb\n". An IOException mid-read discards the partial text and returns "", and
        // the stream is closed either way.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            e.printStackTrace();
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
