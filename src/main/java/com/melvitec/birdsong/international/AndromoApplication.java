/*
 * Sets up the application at startup: enables multidex, stores static resources and context, then
 * runs early singletons, analytics setup, ads and late singletons in that order.
 */
package com.melvitec.birdsong.international;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
	/**
	 * Filled in onCreate, so these stay null until the application has been created.
	 */
	private static Resources resources;
	private static Context context;
	private a refWatcher;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Placed right after attaching the base context, so it runs before onCreate and before
		// classes from secondary dex files load.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		refWatcher = a.a;
		resources = this.getResources();
		context = getApplicationContext();
		// reading the instances makes sure the singletons are created
		EarlySingleton early1 = EarlySingleton.Holder.INSTANCE;
		EarlySingleton early2 = EarlySingleton.Holder.INSTANCE;
		EarlySingleton early3 = EarlySingleton.Holder.INSTANCE;
		EarlySingleton early4 = EarlySingleton.Holder.INSTANCE;
		com.flurry.android.a.a("5.0.10");
		com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
		builder.b = false;
		builder.c = 2;
		// Stored in a static field, then passed as the first argument of the setup call below.
		com.flurry.android.a.a_2.a = new FlurrySetupListener();
		com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f, builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");
		// Runs after analytics setup and before the late singletons, keeping the startup order.
		AdManager.initialize();
		LateSingleton late1 = LateSingleton.Holder.INSTANCE;
		LateSingleton late2 = LateSingleton.Holder.INSTANCE;
	}
}
