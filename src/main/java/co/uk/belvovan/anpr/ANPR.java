/*
 * Reads an image through a content URI, re-encodes it as a full-quality JPEG, Base64-encodes those
 * bytes and POSTs them to a plate-recognition web endpoint. It then prints either the response
 * body or a failure message to standard output. Search is the entry point and calls
 * convertImageToByte for the image step, stopping early when that yields null. Nothing is returned
 * to the caller and no state is kept between calls.
 */
package co.uk.belvovan.anpr;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ANPR {

    /**
     * Decoding and then recompressing sends any format BitmapFactory can read as a JPEG at quality
     * 100. Returns null when opening or closing the stream throws an IOException, and Search
     * checks for that null.
     */
    private byte[] convertImageToByte(Uri uri, Context context){
        byte[] data = null;
        try {
            ContentResolver cr = context.getContentResolver();
            InputStream inputStream = cr.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            data = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return data;
    }


    public void Search(String apitoken, Uri imageuri, Context context){

        byte[] image = convertImageToByte(imageuri, context);
        if (image == null) {
            System.out.println("Failed to read image");
            return;
        }
        // The request body is the Base64 text, not the raw JPEG bytes; the DEFAULT flag also
        // inserts line breaks into that text.
        byte[] imageBytes = Base64.encode(image, Base64.DEFAULT);

        try {

            // The query asks for vehicle recognition with country gb and appends the token as the
            // key parameter.
            HttpURLConnection connection = (HttpURLConnection) new URL("https://api.openalpr.com/v2/recognize_bytes?recognize_vehicle=1&country=gb&secret_key=" + apitoken).openConnection();
            connection.setRequestMethod("POST");
            // The length is declared before any data is sent, so the write below must produce
            // exactly this many bytes; a mismatch makes the connection throw an IOException.
            connection.setFixedLengthStreamingMode(imageBytes.length);
            connection.setDoOutput(true);
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(imageBytes);
            }

            // Reading the response code completes the request if it has not already been sent.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuilder contents = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    contents.append(line);
                }
                reader.close();
                System.out.println(contents.toString());
            } else {
                System.out.println("Got non-200 response: " + connection.getResponseCode());
            }

        } catch (MalformedURLException badUrlExceptionurl) {
            System.out.println("Bad URL");
        } catch (IOException badIOException) {
            // This catches any IOException from connecting, writing or reading, not only from
            // opening the connection.
            System.out.println("Failed to open connection");
        }

    }
}
