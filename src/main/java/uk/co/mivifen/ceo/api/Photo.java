/*
 * Holds one photo record and uploads it to the server. setPath fixes the file under the app's
 * private files folder, and it must run before exists or PostPhoto, because both read path and
 * photofile. PostPhoto resizes that file in place, re-encodes it as JPEG and then Base64, and
 * hashes the Base64 text. It then posts the text with the record fields as a URL-encoded form and
 * reads the JSON reply, which decides the result: the server's photo id when status is 1,
 * otherwise 0. toJson serialises the object's fields with Gson.
 */
package uk.co.mivifen.ceo.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

import uk.co.mivifen.ceo.services.Errors;
import uk.co.mivifen.ceo.services.TimedUploads;

public class Photo {
    /**
     * Used in the shown code only as a label in log messages.
     */
    public int id;
    /**
     * Sent to the server as the pmpid form field.
     */
    public long pmp_dbid;
    public long pcnid;
    public String entered;
    /**
     * Set together with path by setPath; both stay null until it is called.
     */
    private File photofile;
    private String path;
    private String hash;
    private String TAG;

    public String getPath() {
        return path;
    }

    /**
     * Builds the path as filesDir/FOLDER_NAME/FILE_NAME without creating the folder or the file.
     * For example, "photos" and "a.jpg" give <filesDir>/photos/a.jpg.
     */
    public void setPath(final Context context, final String FOLDER_NAME, final String FILE_NAME) {
        final File DIR = new File(context.getFilesDir(), FOLDER_NAME);
        photofile = new File(DIR, FILE_NAME);
        path = photofile.getPath();
    }

    /**
     * Resizes the file on disk first, so the stored photo is overwritten even if encoding then
     * fails. It decodes the file again and recompresses it at JPEG quality 100. Base64.DEFAULT
     * wraps lines, so the text holds line breaks. Any failure returns an empty string, which
     * PostPhoto treats as a blank photo.
     */
    private String getBase64Data(final Context context) {
        if (path.isEmpty()) return "";
        // The boolean result is ignored; encoding goes on from whatever file is on disk.
        Resize(context, photofile);
        try {
            Bitmap bm = BitmapFactory.decodeFile(photofile.getPath());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] b = baos.toByteArray();
            return Base64.encodeToString(b, Base64.DEFAULT);
        } catch (NullPointerException e) {
            Errors.LogError(context, -1, "Photo::getBase64Data", "NullPointerException::" + e.getMessage());
            return "";
        } catch (Exception e) {
            Errors.LogError(context, -1, "Photo::getBase64Data", "Exception::" + e.getMessage());
            return "";
        }
    }

    /**
     * Scales the image to fit inside 1520x1140, keeps the aspect ratio, and writes it back over
     * the same file. Smaller images are scaled up too. For example, 3000x4000 takes the factor
     * min(1520/3000, 1140/4000) = 0.285 and becomes 855x1140, and 760x570 is doubled to 1520x1140.
     */
    private Boolean Resize(final Context context, final File f) {
        Errors.LogError(context, -1, "Resize", "Started....");
        Bitmap bmp = BitmapFactory.decodeFile(f.getPath());
        try {
            Matrix matrix = new Matrix();
            matrix.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(0, 0, 1520, 1140), Matrix.ScaleToFit.CENTER);
            //TODO Potential Hue loss by using a compressed image
            Bitmap scaled = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            // Opening the stream truncates the original file, so the source image is replaced by
            // the scaled copy.
            FileOutputStream out = new FileOutputStream(f.getPath());
            scaled.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            return true;
        } catch (NullPointerException e) {
            Errors.LogError(context, -1, "Resize", "NullPointerException::" + e.getMessage());

        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
        return false;
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters. The input is Base64 text, so
     * data.length() in chars equals its byte count.
     */
    private String getHash(String data) {
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        m.update(data.getBytes(), 0, data.length());
        String hash = new BigInteger(1, m.digest()).toString(16);
        // BigInteger drops leading zero digits, so a digest starting with byte 0x0a would print 31
        // characters. This loop restores the leading 0.
        while (hash.length() < 32) {
            hash = "0" + hash;
        }
        return hash;
    }

    /**
     * Returns false for an empty path; otherwise it reports whether the file is present. setPath
     * must have run first, because path is null until then.
     */
    public Boolean exists(final Context context) {
        if (path.isEmpty()) {
            Log.d("PaymyPCN", "Photo Path is empty");
            return false;
        }
        Log.d("PaymyPCN", "1: " + photofile.getAbsolutePath());
        Log.d("PaymyPCN", "2: " + photofile.getPath());
        if (photofile.exists()) {
            Log.d("PaymyPCN", "Exists");
        } else {
            Log.d("PaymyPCN", "NOT Exists");
        }

        Log.d("PaymyPCN", "Photo Exists:" + photofile.exists());

        return photofile.exists();
    }

    public String toJson() {
        return new Gson().toJson(this);
    }

    /**
     * Returns the server's photo id, or 0 on every failure. Errors are logged through
     * Errors.LogError and never thrown to the caller.
     */
    public long PostPhoto(final Context context) {
        String logid = String.valueOf(id);
        String code;
        Errors.LogError(context, -1, "Photo::PostPhoto", "Uploading Photo:" + logid);
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // The app's version name is sent as the version field; it is an empty string if the
            // package lookup fails.
            code = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            Log.d("PaymyPCN", e1.getMessage());
            code = "";
        }
        HttpURLConnection urlConnection = null;
        try {

            URL url_server = new URL("https://www.paymypcn.net/api/android/photos.php");
            String photoData = getBase64Data(context);
            if (photoData.isEmpty()) {
                Log.e("PaymyPCN", "Photo data is blank!");
                Log.e("PaymyPCN", "Photo:" + path);
                // Throwing sends control to the catch below, which logs the message and returns 0.
                throw new Exception("Photo data is blank!");
            }
            String messagefields = "";
            messagefields += "&pmpid=" + pmp_dbid;
            // The hash covers the Base64 text, not the JPEG bytes and not the URL-encoded value.
            messagefields += "&hash=" + getHash(photoData);
            messagefields += "&fn=" + getPath();
            messagefields += "&entered=" + entered;
            // Base64 holds +, / and = and line breaks, which a form body would misread unless they
            // are percent-encoded.
            messagefields += "&data=" + URLEncoder.encode(photoData, "UTF-8");
            messagefields += "&version=" + code;

            Log.d("Photos", messagefields);
            // Content-Length is the UTF-8 byte count of the whole form body.
            byte[] data = messagefields.getBytes(StandardCharsets.UTF_8);
            String contentLength = Integer.toString(data.length);
            urlConnection = (HttpURLConnection) url_server.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setDoInput(true);
            // Redirects are not followed, so a redirect shows up as a non-200 code and is logged
            // as an error.
            urlConnection.setInstanceFollowRedirects(false); //http redirects
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"); //Specifies the content type of the data
            urlConnection.setRequestProperty("charset", "utf-8");
            urlConnection.setRequestProperty("Content-Length", contentLength);
            urlConnection.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            wr.writeBytes(messagefields);
            wr.flush();
            wr.close();
            // getResponseCode sends the request and blocks until the reply arrives, so this method
            // must run off the Android main thread.
            int responseCode = urlConnection.getResponseCode();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = TimedUploads.convertStreamToString(new BufferedInputStream(urlConnection.getInputStream()));
                urlConnection.disconnect();
                if (response.isEmpty()) {
                    Errors.LogError(context, -1, logid + ":Photo::PostPhoto", "ResponseCode 200 - EMPTY DATA!!!!");
                } else {
                    // The reply must be a JSON object with an int "status". If the key is missing,
                    // a JSONException is thrown, caught below, and the method returns 0.
                    final JSONObject photojson = new JSONObject(response);
                    //Check status code
                    int status = photojson.getInt("status");
                    if (status == -1) {
                        Errors.LogError(context, -1, logid + ":Photo::PostPhoto", pmp_dbid + ": ResponseCode 200 (ERROR -1)");
                    } else if (status == 1) {
                        return photojson.getLong("photoid");
                    }
                }
            } else {
                Errors.LogError(context, -1, logid + ":Photo::PostPhoto", "ResponseCode Error Code Returned:" + responseCode);
                Log.d("Output Response", Integer.toString(responseCode));
            }
            urlConnection.disconnect();
            // A 0 result does not say which step failed; only the log tells the cases apart.
            return 0;
        } catch (Exception e) {
            Errors.LogError(context, -1, logid + ":Photo::PostPhoto", "ERROR:" + e.getMessage());
            if (urlConnection != null) urlConnection.disconnect();
        }
        return 0;
    }
}
