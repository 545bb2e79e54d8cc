/*
 * Signs a user in on a background thread. doInBackground calls RemoteUserLogin, which posts the
 * client id, username, password and a Base64 form of fbToken as a URL-encoded form and returns the
 * reply body. A non-200 reply or any thrown exception gives an empty string, so callers see "" for
 * every kind of failure. The four public fields must be set before execute, and a null fbToken
 * also ends as "".
 */
package uk.co.mivifen.ceo.api;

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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import uk.co.mivifen.ceo.exceptions.UserNotFound;

public class UserBackOffice extends AsyncTask<String, Void, String> {

    public String username;
    public String password;
    public String clientid; //Client id
    public String fbToken; //Firebase token

    @Override
    protected String doInBackground(String... params) {
        String ceo;
        try {
            ceo = RemoteUserLogin();
        } catch (UserNotFound userNotFound) {
            userNotFound.printStackTrace();
            ceo = "";
        }
        return ceo;
    }

    private String RemoteUserLogin() throws UserNotFound {
        HttpURLConnection conn = null;
        try {
            //Base64 encode token
            String bt= Base64.getEncoder().encodeToString(fbToken.getBytes());

            URL url = new URL("https://www.paymypcn.net/api/android/auth.php");
            // String.valueOf turns a null username or password into the text "null" rather than
            // failing.
            String messageFields = "cid=" + clientid + "&username=" + URLEncoder.encode(String.valueOf(username), "UTF-8") + "&password=" + URLEncoder.encode(String.valueOf(password), "UTF-8") + "&tkn=" + URLEncoder.encode(bt, "UTF-8");
            byte[] postData = messageFields.getBytes(StandardCharsets.UTF_8);

            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false); //http redirects
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //Specifies the content type of the data
            conn.setRequestProperty("charset", "utf-8");
            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
            conn.setUseCaches(false);
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.writeBytes(messageFields);
            wr.flush();
            wr.close();
            // Sends the request and blocks for the reply, which AsyncTask keeps off the main
            // thread.
            int responseCode = conn.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {

                String response = convertStreamToString(new BufferedInputStream(conn.getInputStream()));
                conn.disconnect();
                return response;
            } else {
                Log.d("Output Response", Integer.toString(responseCode));
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.w("UserBackOffice", "ERROR:" + e.getMessage());
            e.printStackTrace();
            if (conn != null) conn.disconnect();
        }
        return "";
    }

    /**
     * Joins the body line by line and puts a newline after each line, so the result ends in a
     * newline even when the body did not. It reads with the platform default charset, returns ""
     * on a read error, and always closes the stream in finally.
     */
    private String convertStreamToString(InputStream is) {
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
