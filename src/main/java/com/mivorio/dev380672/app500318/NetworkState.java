/*
 * Reports the device's connection state from the ConnectivityManager's active network. A Context
 * is kept in one static field. init must run before any query; until then appContext is null and
 * every query throws NullPointerException.
 */
package com.mivorio.dev380672.app500318;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers from the active network. The callers have no Context at hand, so the application
 * context is handed over once by AudioCacheService.onCreate, before any of them asks.
 */
public class NetworkState {
    private static Context appContext;

    static void init(Context context) {
        // The application context lives as long as the process, so keeping it in a static field
        // keeps no screen alive.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        // No active network counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isOnWifi() {
        NetworkInfo info = getActiveNetwork();
        // Connected over a non-Wi-Fi network, such as mobile data, gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
