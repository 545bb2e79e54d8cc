/*
 * Keeps a random per-install UUID in a file in the app's private files directory; the file name
 * comes from the application object. getDeviceID creates the file on first use and then reads it
 * back. Later calls return the same value until writeDeviceID replaces it.
 */
package uk.co.mivifen.ceo.data;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import uk.co.mivifen.ceo.PaymyPCN;

public class DeviceID {

    private static File getFile(Context context) {
        // The cast needs the application context to be PaymyPCN.
        return new File(context.getFilesDir(), ((PaymyPCN) context.getApplicationContext()).getUUIDFilename());
    }

    //Create / update the UUID of this install
    public static void writeDeviceID(Context context) throws IOException {
        FileOutputStream out = new FileOutputStream(getFile(context));
        out.write(UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
        out.close();
    }

    public static String getDeviceID(Context context) throws IOException {
        File file = getFile(context);
        // Writing first means the length read below is that of a fresh UUID string: 36 bytes in
        // UTF-8.
        if (!file.exists()) writeDeviceID(context);
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        int read = in.read(data);
        in.close();
        // Only the bytes actually read are decoded.
        return new String(data, 0, read, StandardCharsets.UTF_8);
    }
}
