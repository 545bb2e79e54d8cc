// Stand-in for the Bluetooth receipt printer's SDK (PRTAndroidSDK): the printer is a device.
// It opens a "port" for a valid Bluetooth address and writes what it is sent to the log, tag PRTAndroidPrint.
package PRTAndroidSDK;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.util.Log;

public class PRTAndroidPrint {
    private static final String TAG = "PRTAndroidPrint";
    public String Language = "";
    private boolean open = false;

    public boolean OpenPort(String address) {
        open = BluetoothAdapter.checkBluetoothAddress(address);
        Log.i(TAG, "OpenPort " + address + ": " + open);
        return open;
    }

    public boolean IsOpen() {
        return open;
    }

    public void ClosePort() {
        open = false;
    }

    // 0: ready, 3: not ready
    public int PRTGetCurrentStatus() {
        return open ? 0 : 3;
    }

    /**
     * Logs only the length; the SDK sends these bytes to the printer.
     */
    public void WriteData(byte[] data, int length) {
        Log.i(TAG, "data: " + length + " bytes");
    }

    public void PRTReset() {
    }

    public void PRTSetPrintPosition(int start, int end) {
    }

    public void PRTFormatString(boolean small, boolean big, boolean bold, boolean underline, boolean reverse) {
    }

    public void PRTSendString(String text) {
        Log.i(TAG, text);
    }

    public void PRTFeedLines(int lines) {
    }

    public void PRTPrintBitmap(Bitmap bitmap) {
        Log.i(TAG, "bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
