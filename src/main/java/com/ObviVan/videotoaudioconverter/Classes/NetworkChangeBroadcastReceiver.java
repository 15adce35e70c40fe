/*
 * Logs whether the device can reach a network each time a broadcast arrives. onReceive hands the
 * check to isOnline, which asks the ConnectivityManager system service. Any NullPointerException
 * along the way is printed and read as offline.
 */
package com.ObviVan.videotoaudioconverter.Classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {
    private String TAG = "NetworkChangeBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (isOnline(context)) {
                Log.i(TAG, "Network Available");
            } else {
                Log.i(TAG, "Internet Turned Off ---");
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public boolean isOnline(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wi-Fi or mobile being available is enough here, even with no active network. The
            // active network is looked at only when both report unavailable. A null from any of
            // the three lookups jumps to the catch and returns false, even if another network is
            // up.
            if (wifiNetworkInfo.isAvailable() || mobileNetworkInfo.isAvailable()) {
                Log.i(TAG, " Network Available");
                return true;
            } else if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
                Log.i(TAG, " Network Available");
                return true;
            } else {
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }
}
