/*
 * Takes a single snapshot of the device position when built, from the last known GPS fix or else
 * the last network fix; it never listens for updates. Callers must check canGetLocation before
 * reading latitude or longitude, since both read the stored Location.
 */
package uk.co.mivifen.ceo.services;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

public class GPSTracker {
    private Location location = null;

    //The last known position of the device
    public GPSTracker(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        } catch (SecurityException e) {
            Log.w("PaymyPCN", "GPSTracker: no location permission");
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }
}
