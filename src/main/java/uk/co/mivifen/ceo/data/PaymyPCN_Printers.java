/*
 * Finds a usable Bluetooth printer among the paired devices and installs it on the application
 * object. AutoConnect returns false without touching Bluetooth when the officer has no printer,
 * and stops at the first paired device whose port opens.
 */
package uk.co.mivifen.ceo.data;

import PRTAndroidSDK.PRTAndroidPrint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import uk.co.mivifen.ceo.PaymyPCN;

public class PaymyPCN_Printers {

    /**
     * Connects the paired Bluetooth printer and hands it to the application
     * @return true when connected
     */
    public static boolean AutoConnect(PaymyPCN application, int printertype) {
        if (printertype == User.NO_PRINTER) return false;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device with no Bluetooth adapter gives null here, and is treated like Bluetooth being
        // switched off.
        if (adapter == null || !adapter.isEnabled()) {
            Log.w("PaymyPCN", "AutoConnect: Bluetooth is off");
            return false;
        }

        // Bonded devices come as a set, so with two printers paired, either one may be the first
        // to open.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            PRTAndroidPrint PRT = new PRTAndroidPrint();
            if (PRT.OpenPort(device.getAddress())) {
                // The old printer is released before the new one is handed over, so the
                // application holds at most one open printer.
                application.KillPrinter();
                application.setPrinter(PRT, device.getName());
                Log.i("PaymyPCN", "AutoConnect: " + device.getName());
                return true;
            }
        }
        Log.w("PaymyPCN", "AutoConnect: no paired printer");
        return false;
    }
}
