/*
 * Keeps the application context passed to init, so no activity is held, and asks
 * ConnectivityManager for the active network on each call. isConnected needs init to have run
 * first, because the context is null until then.
 */
package com.bradatec.baraa;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. The app hands it its context once.
 */
public class ConnectivityChecker {

    private static Context context;

    static void init(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
