package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the analytics SDK (not rebuilt): it records nothing and sends nothing. Its start
 * call tells the app's listener that the session has started, as the SDK does.
 */
public final class a {

	/** The app's analytics listener. */
	public interface Listener {
		void onSessionStarted();
	}

	/** The start options. */
	public static final class a_2 {
		public static Listener a;
		public boolean b, e, f, g;
		public int c, h;
		public long d;
	}

	private a() {
	}

	/** The SDK version the app was written for. */
	public static void a(String version) {
	}

	public static void a(Listener listener, boolean logEnabled, int logLevel, long continueSessionMillis,
			boolean captureUncaughtExceptions, boolean pulseEnabled, boolean performanceMetrics,
			int versionCode, Context context, String apiKey) {
		if (listener != null) {
			listener.onSessionStarted();
		}
	}
}
