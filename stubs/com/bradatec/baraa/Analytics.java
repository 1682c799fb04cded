package com.bradatec.baraa;

import android.util.Log;

/**
 * Stand-in for the app's analytics service, which can't be had here: it only writes each event
 * to the log.
 */
public class Analytics {

    public static void trackEvent(String category, String action, String label) {
        Log.i("Analytics", category + ": " + action + (label != null ? " (" + label + ")" : ""));
    }
}
