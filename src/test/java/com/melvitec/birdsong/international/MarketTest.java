/*
 * Tests which store link Market192163 opens for each form of sublink. Each run feeds the sublink
 * in through overridden resources and reads the data URI of the next activity started. No store
 * app is installed under the test runner, so the expected links are the web forms.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Market192163's store links (no store app installed, so the web link opens). */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs Market192163 with the given sublink; returns the link it opened, or null. */
    private String open(final String sublink) {
        final Resources base = app.getResources();
        // Only R.string.Market192163_sublink is replaced; every other id goes to the real
        // resources. The wrapper hands these resources out only through
        // getApplicationContext().getResources().
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market192163_sublink ? sublink : base.getString(id);
            }
        };
        new Market192163().runIntent(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return new ContextWrapper(app) {
                    @Override
                    public Resources getResources() {
                        return resources;
                    }
                };
            }
        });
        // Null means runIntent started no activity.
        android.content.Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void playLinkFormsBySublink() {
        assertEquals("http://play.google.com/store/apps/details?id=a.b", open("details?id=a.b"));
        assertEquals("http://play.google.com/store/apps/developer?id=Dev", open("developer?id=Dev"));
        // The dev?id= form is expected over https; the other three are expected over http.
        assertEquals("https://play.google.com/store/apps/dev?id=123", open("dev?id=123"));
        assertEquals("http://play.google.com/store/search?q=birds", open("search?q=birds"));
    }

    @Test
    public void amazonStoreOpensAppLinksAndRefusesOthers() {
        // With this manufacturer, an app-details sublink maps to another store's web link. A
        // developer sublink starts nothing and shows the unable_to_open_market_link toast.
        ShadowBuild.setManufacturer("Amazon");
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=a.b", open("details?id=a.b"));
        assertNull(open("developer?id=Dev"));
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
