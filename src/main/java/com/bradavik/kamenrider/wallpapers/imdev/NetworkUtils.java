/*
 * Asks the system connectivity service, through the application instance, for the active network;
 * no active network (null info) and one not yet connected both count as offline.
 */
package com.bradavik.kamenrider.wallpapers.imdev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * True while the device has a connected network; callers need no Context of their own.
     */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }
}
