package com.talvalia.anna.All.fayrouz2018;

import android.content.Context;
import android.widget.Toast;

public class Market204352  {
	
	public void runIntent(Context context)
	{
		String subLink=context.getApplicationContext().getResources().getString(R.string.Market204352_sublink);
		if (MarketHelper.isAmazonMarket()) {
            String asin = MarketHelper.getAmazonAppId(subLink);
            // An empty ASIN means no Amazon id could be found, so only a toast is shown.
            if (asin.length() > 0) {
                String marketUrl = "amzn://apps/" + asin;
                String fallbackUrl = "http://www.amazon.com/gp/mas/dl/" + asin;
                MarketHelper.openMarketLink(context, marketUrl, fallbackUrl);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else {
            if (MarketHelper.isSecondaryMarket()) {
                String storeUrl = MarketHelper.getSecondaryMarketUrl(context, subLink);
                // A null or empty URL opens nothing, and the method returns without showing a
                // message.
                if (storeUrl != null && !storeUrl.equals("")) {
                    MarketHelper.openMarketLink(context, storeUrl, storeUrl);
                }
                return;
            }

            String marketUrl = "market://" + subLink;
            String fallbackUrl;

            if (!subLink.startsWith("details?") && !subLink.startsWith("developer?")) {
                if (subLink.startsWith("dev?")) {
                    fallbackUrl = "https://play.google.com/store/apps/" + subLink;
                } else {
                    fallbackUrl = "http://play.google.com/store/" + subLink;
                }
            } else {
                fallbackUrl = "http://play.google.com/store/apps/" + subLink;
            }

            MarketHelper.openMarketLink(context, marketUrl, fallbackUrl);
        }
	}
}
