/*
 * Picks a store by comparing Build.MANUFACTURER with fixed names, ignoring case. It maps sublinks
 * of the form details?id=PKG to each store's own form, and openLink starts a view intent that
 * falls back to a second link.
 */
package com.bradatec.baraa;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Finds the store that the device uses and opens links to it.
 */
public class MarketHelper {

    private static final String DETAILS = "details?id=";

    /**
     * True on Amazon's devices, whose store is the Amazon Appstore.
     */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * True on Huawei's devices, whose store is AppGallery.
     */
    public static boolean isAlternateMarket() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The Amazon id of a Google Play sublink: "details?id=PKG" gives "android?p=PKG"; a sublink
     * with no Amazon page gives "".
     */
    public static String resolveAmazonId(String sublink) {
        return sublink.startsWith(DETAILS) ? "android?p=" + sublink.substring(DETAILS.length()) : "";
    }

    /**
     * AppGallery's link for a Google Play sublink, or null where it has no page for it.
     */
    public static String resolveMarketId(Context context, String sublink) {
        return sublink.startsWith(DETAILS) ? "appmarket://" + sublink : null;
    }

    /**
     * Views link, or fallbackLink where no app can open link.
     */
    public static void openLink(Context context, String link, String fallbackLink) {
        try {
            context.startActivity(viewIntent(context, link));
        } catch (ActivityNotFoundException e) {
            // If no app can open fallbackLink either, the ActivityNotFoundException from this call
            // reaches the caller.
            context.startActivity(viewIntent(context, fallbackLink));
        }
    }

    private static Intent viewIntent(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or the platform throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
