/*
 * Reports whether the device has a network that is connected right now.
 */
package uk.co.mivifen.ceo.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connection {
    //Is a network connected
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, so null counts as not
        // connected.
        return info != null && info.isConnected();
    }
}
