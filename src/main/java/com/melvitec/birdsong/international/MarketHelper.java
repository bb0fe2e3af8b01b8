package com.melvitec.birdsong.international;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Opens store links (Market192163): the device's store app when it has one, else the web page. */
public final class MarketHelper {

	private MarketHelper() {
	}

	/** Amazon devices take their apps from the Amazon store. */
	public static boolean isAmazonStore() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** Nook devices take their apps from the Nook store. */
	public static boolean isNookStore() {
		return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/** The Amazon link for a "details?id=PACKAGE" sublink; "" for other sublinks. */
	public static String getAmazonAppId(String sublink) {
		return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring("details?id=".length()) : "";
	}

	/** The Nook store has no link for a sublink of another store: null. */
	public static String getNookLink(Context context, String sublink) {
		return null;
	}

	/** Opens marketLink in the store app, or webLink when no app answers marketLink. */
	public static void openMarketLink(Context context, String marketLink, String webLink) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setData(Uri.parse(webLink));
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
	}
}
