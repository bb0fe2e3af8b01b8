/*
 * Launches MainActivity under Robolectric and checks its launcher list against the launcher_titles
 * and launcher_classes arrays, both read in list order. A tap on each entry is checked through the
 * activity shadow's next started intent. The store entry is tried twice. With no handler for the
 * market link on the package manager it opens the web page, and once a handler is registered it
 * opens the market link.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the Application, the launcher's list and what a tap on an entry opens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The store test registers a handler for this link on the package manager shadow and then
     * expects this same string as the started intent's data.
     */
    private static final String MARKET_LINK = "market://details?id=com.melvitec.birdsong.international";

    private static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so the list is filled
        // before it is read.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ListView findList(MainActivity activity) {
        // The list is taken as the first child of the content frame, so the activity's content
        // view must be the ListView itself.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launcherListsItsEntries() {
        // Robolectric must have created the manifest's Application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        MainActivity activity = launch();
        String[] titles = activity.getResources().getStringArray(R.array.launcher_titles);
        ListView list = findList(activity);
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list.getAdapter().getItem(i));
        }
    }

    @Test
    public void tapOnAPlayerEntryStartsThatScreen() {
        MainActivity activity = launch();
        String[] classes = activity.getResources().getStringArray(R.array.launcher_classes);
        ListView list = findList(activity);
        for (int i = 0; i < classes.length; i++) {
            if (!classes[i].equals(Market192163.class.getName())) {
                // Position and id are both i, so classes[i] has to match the entry at list
                // position i; the store entry is skipped because it opens a link, not a screen.
                list.performItemClick(null, i, i);
                assertEquals(classes[i], shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    @Test
    public void storeEntryOpensTheStoreAppOrElseTheWebPage() {
        MainActivity activity = launch();
        ListView list = findList(activity);
        int store = Arrays.asList(activity.getResources().getStringArray(R.array.launcher_classes))
                .indexOf(Market192163.class.getName());
        list.performItemClick(null, store, store);
        // No handler is registered for the market link yet, so the web address is expected.
        assertEquals("http://play.google.com/store/apps/details?id=com.melvitec.birdsong.international",
                shadowOf(activity).getNextStartedActivity().getDataString());

        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store.app";
        storeApp.activityInfo.name = "store.app.Details";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_LINK)), storeApp);
        list.performItemClick(null, store, store);
        assertEquals(MARKET_LINK, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
