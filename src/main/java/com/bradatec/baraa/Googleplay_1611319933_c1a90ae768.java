/*
 * Opens a store page named by a string resource, choosing the link form by which market
 * MarketHelper reports, and logs each opened link as a Market analytics event.
 */
package com.bradatec.baraa;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1611319933_c1a90ae768 {

    public void runIntent(Context context) {
        final String sublink = context
                .getApplicationContext()
                .getResources()
                .getString(R.string.Googleplay_1611319933_c1a90ae768_sublink);
        String link, fallbackLink;
        if (MarketHelper.isAmazon()) {
            // Amazon App Store
            String amazonId = MarketHelper.resolveAmazonId(sublink);
            // An empty id means the sublink could not be resolved, so a toast is shown instead of
            // opening anything.
            if (amazonId.length() > 0) {
                link = "amzn://apps/" + amazonId;
                fallbackLink = "http://www.amazon.com/gp/mas/dl/" + amazonId;
                MarketHelper.openLink(context, link, fallbackLink);
                Analytics.trackEvent("Market", link, null);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketHelper.isAlternateMarket()) {
            link = MarketHelper.resolveMarketId(context, sublink);
            // A null or empty resolved link opens nothing and shows no message.
            if (link != null && !link.equals("")) {
                MarketHelper.openLink(context, link, link);
                Analytics.trackEvent("Market", link, null);
            }
        } else {
            // Google Play
            link = "market://" + sublink;
            fallbackLink = "http://play.google.com/store/";
            // For example, a sublink starting with details? or developer? gets apps/ inserted
            // after the store base, one starting with dev? switches to the https apps base, and
            // any other sublink is appended to the base as is.
            if (sublink.startsWith("details?") || sublink.startsWith("developer?"))
                fallbackLink += "apps/";
            else if (sublink.startsWith("dev?"))
                fallbackLink = "https://play.google.com/store/apps/";
            fallbackLink += sublink;
            MarketHelper.openLink(context, link, fallbackLink);
            Analytics.trackEvent("Market", link, null);
        }
    }

}
