/*
 * Chooses between store variants through the fixed MARKET constant. It builds the secondary
 * store's page from the id in a sublink, and opens a store link with a web fallback.
 */
package com.talvalia.anna.All.fayrouz2018;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens store links for the store that this build is published in. */
final class MarketHelper {
    /** The store this build is for: "play", "amazon", or "secondary" (the store that R.string.secondary_market_url names). */
    static final String MARKET = "play";

    private MarketHelper() {
    }

    static boolean isAmazonMarket() {
        // With MARKET fixed at "play", this and isSecondaryMarket are both false.
        return "amazon".equals(MARKET);
    }

    static boolean isSecondaryMarket() {
        return "secondary".equals(MARKET);
    }

    /** The app id that a sublink such as "details?id=..." names, or "" when it names none. */
    static String getAmazonAppId(String subLink) {
        // The sublink is parsed as a market URI to read its id; for example, "details?id=abc"
        // gives "abc".
        Uri uri = Uri.parse("market://" + subLink);
        String id = uri.getQueryParameter("id");
        return id == null ? "" : id;
    }

    /** The secondary store's page for the app that the sublink names, or null without an app id. */
    static String getSecondaryMarketUrl(Context context, String subLink) {
        String id = getAmazonAppId(subLink);
        // No id gives null; otherwise the id fills the secondary_market_url string.
        return id.length() == 0 ? null : context.getString(R.string.secondary_market_url, id);
    }

    /** Opens the store's own link, or the web page when no app takes it. */
    static void openMarketLink(Context context, String marketUrl, String fallbackUrl) {
        try {
            // NEW_TASK allows a context that is not an activity; when no app handles the market
            // link, the web fallback opens instead.
            context.startActivity(viewIntent(marketUrl));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(fallbackUrl));
        }
    }

    private static Intent viewIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
