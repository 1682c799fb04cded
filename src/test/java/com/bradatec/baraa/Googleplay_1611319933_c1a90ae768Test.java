/*
 * Checks which store link Googleplay_1611319933_c1a90ae768.runIntent opens for each manufacturer
 * set through ShadowBuild. Google devices get the market scheme, or the web page when no app
 * handles it, and the Amazon and HUAWEI stores get their own schemes. A sublink with no Amazon
 * page shows a toast instead. openedLink reads the data of the next activity the application was
 * asked to start.
 */
package com.bradatec.baraa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Googleplay_1611319933_c1a90ae768Test {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns null when runIntent started no activity; the manufacturer set here stays in force
     * for the rest of the test.
     */
    private String openedLink(String manufacturer) {
        ShadowBuild.setManufacturer(manufacturer);
        new Googleplay_1611319933_c1a90ae768().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void googleDeviceOpensTheAppsPageOnGooglePlay() {
        assertEquals("market://details?id=com.bradatec.baraa", openedLink("Google"));
    }

    @Test
    public void withNoMarketAppTheWebPageOpens() {
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // market link cannot open and only the registered page can.
        shadowOf(app).checkActivities(true);
        String page = "http://play.google.com/store/apps/details?id=com.bradatec.baraa";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // The browser is registered for this exact web-page intent only.
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), browser);
        assertEquals(page, openedLink("Google"));
    }

    @Test
    public void otherStoresOpenTheirOwnLinks() {
        assertEquals("amzn://apps/android?p=com.bradatec.baraa", openedLink("Amazon"));
        assertEquals("appmarket://details?id=com.bradatec.baraa", openedLink("HUAWEI"));
    }

    @Test
    public void sublinkWithNoAmazonPageShowsAToastOnAmazon() {
        ShadowBuild.setManufacturer("Amazon");
        Resources appResources = app.getResources();
        // This Resources subclass answers only the sublink id with a developer path; every other
        // id goes to the real resources.
        Resources resources = new Resources(appResources.getAssets(), appResources.getDisplayMetrics(),
                appResources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1611319933_c1a90ae768_sublink
                        ? "developer?id=Bradatec" : super.getString(id);
            }
        };
        // The wrapper returns itself as the application context, so code that calls
        // getApplicationContext still gets the replaced resources.
        Context context = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
        new Googleplay_1611319933_c1a90ae768().runIntent(context);
        // No activity is started; the only result is the toast with the unable_to_open_market_link
        // text.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
