package com.melvitec.birdsong.international;

import android.content.Context;
import android.widget.Toast;

public class Market192163 {

	public Market192163() {
	}

	public void runIntent(final Context context) {
		final String url = context.getApplicationContext().getResources()
				.getString(R.string.Market192163_sublink);

		if (MarketHelper.isAmazonStore()) {
			String amazonSub = MarketHelper.getAmazonAppId(url);
			// An empty Amazon ID shows a toast instead of opening a link; an empty or null Nook
			// link does nothing.
			if (amazonSub.length() > 0) {
				MarketHelper.openMarketLink(context, "amzn://apps/" + amazonSub,
						"http://www.amazon.com/gp/mas/dl/" + amazonSub);
			} else {
				Toast.makeText(context,
						R.string.unable_to_open_market_link, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (MarketHelper.isNookStore()) {
			String nookMetadata = MarketHelper.getNookLink(context, url);
			if (nookMetadata == null || nookMetadata.equals("")) {
			} else {
				MarketHelper.openMarketLink(context, nookMetadata, nookMetadata);
			}
		} else {
			// For the web fallback, "details?" or "developer?" sublinks go under the http apps
			// path, "dev?" under the https apps path, and anything else directly under the store
			// path.
			MarketHelper.openMarketLink(context, "market://" + url, !(url.startsWith("details?")
					|| url.startsWith("developer?")) ? url.startsWith("dev?") ? ("https://play.google.com/store/apps/" + url)
					: ("http://play.google.com/store/" + url)
					: ("http://play.google.com/store/apps/" + url));
		}
	}
}
