/*
 * Background task that disables a button while it fetches a fixed URL over plain HTTP, then
 * re-enables the button. setButton must be called before execute, because onPreExecute and
 * onPostExecute both use the button on the UI thread. doInBackground ignores its string arguments
 * and calls download, which reads the whole body through convertStreamToString. Any failure gives
 * an empty string as the task result.
 */
package uk.co.mivifen.ceo.restfulwebservice;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class servertest extends AsyncTask<String,Void,String> {
    /**
     * Stays null until setButton is called; executing without it makes onPreExecute throw
     * NullPointerException.
     */
    private Button button;
    private static final String TAG="TESTURL";
    public void setButton(Button b){
        button=b;
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts, so the button stays disabled for the
        // whole download.
        if(button.isEnabled()){
            button.setEnabled(false);
        }

    }

    @Override
    protected String doInBackground(String... strings) {
        String response;
        // The varargs passed to execute are never read; the address is fixed inside download.
        response=download();

        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        // Runs on the UI thread when the task completes normally, including when download returned
        // an empty string, so the button is enabled again after a failed fetch too.
        if(!button.isEnabled()){
            button.setEnabled(true);
        }
    }
    private String download(){
        // Starts empty, so an exception before the body is read leaves the result as "".
        String jsonreturn="";
        URL url=null;
        HttpURLConnection urlConnection=null;
        try {
            url =new URL("http://androidexample.com/media/webservice/JsonReturn.php");
            urlConnection=(HttpURLConnection)url.openConnection();
            InputStream in=new BufferedInputStream(urlConnection.getInputStream());
            jsonreturn=convertStreamToString(in);
            // The connection is disconnected on the success path here and on the failure path in
            // the catch.
            urlConnection.disconnect();
        } catch (Exception e) {
            Log.w(TAG,"ERROR:"+e.getMessage());
            e.printStackTrace();
            if (urlConnection!=null) urlConnection.disconnect();
        }

        return jsonreturn;
    }


    private String convertStreamToString(InputStream is) {

        // The reader decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try
        {
            // readLine strips each line terminator and the loop appends '\n' instead. For example,
            // the body "a\r\nb" becomes "a\nb\n".
            while ((line = reader.readLine()) != null)
                sb.append(line).append('\n');
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // A read error discards any partial text and returns "". The finally block still
            // closes the stream.
            return "";
        } finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return sb.toString();

    }
}
