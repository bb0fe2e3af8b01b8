/*
 * Runs each player's playlist-manager IntentService with intents built as a screen builds them,
 * handling each one synchronously through Device.handle. A manager keeps its playlist in a static
 * slot that the tests reach by reflection. It records its outcome as STATUS in its
 * SharedPreferences and sends broadcasts under its own action prefix, and the tests check all
 * three. EXPAND needs the slot to hold a template whose folder is the playlist key, and the four
 * track arrays. LOAD reads back the JSON file that the save wrote.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The 22 playlist managers, started the way a player screen starts them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each number names a manager class, Audio<number>_PlaylistManager, and a set of track arrays.
     */
    private static final String[] PLAYERS = {"233682", "233684", "233685", "233686", "233689", "233699", "233702",
            "233705", "233706", "233707", "233709", "233711", "233712", "233714", "233716", "233717", "233719",
            "233720", "233723", "233727", "233732", "233735"};
    private static final String APP = "com.melvitec.birdsong.international.";
    /**
     * Extra names carry the PlaylistManager class name; actions and broadcasts carry the player's
     * number.
     */
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    private static Class<?> manager(String player) throws Exception {
        return Class.forName(APP + "Audio" + player + "_PlaylistManager");
    }

    /** The manager's static playlist slot (233711's manager names it getPlaylist / setPlaylist). */
    private static Object slot(String player, String verb, Object... args) throws Exception {
        // Invokes, with a null receiver, the first declared method named <verb>CurrentPlaylist or
        // <verb>Playlist, so the method must be static.
        for (Method m : manager(player).getDeclaredMethods()) {
            if (m.getName().equals(verb + "CurrentPlaylist") || m.getName().equals(verb + "Playlist")) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new AssertionError("no " + verb + " playlist in " + player);
    }

    private Intent intent(String player, String action) {
        // FILENAME is the manager's JSON file in app storage; the LOAD test later overwrites that
        // same file to corrupt it.
        return new Intent(APP + "Audio" + player + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", "Audio" + player + "_playlist.json");
    }

    /** As the screen's expandPlaylist(): a template holding the key, then EXPAND with its four arrays. */
    private Intent expand(String player) throws Exception {
        // The template must be in the slot before EXPAND is handled. The expanded playlist's id
        // and folder are expected to equal this folder.
        Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(app);
        template.folder = "Audio" + player + "/playlist_716162_245788_" + player;
        slot(player, "set", template.build());
        // SAVE_AFTER_EXPANDING makes the manager write the file that the later LOAD steps read.
        return intent(player, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(player, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(player, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(player, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(player, "types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private int array(String player, String name) {
        return app.getResources().getIdentifier("Audio" + player + "_track_" + name, "array", app.getPackageName());
    }

    private IntentService create(String player) throws Exception {
        return Robolectric.buildService(manager(player).asSubclass(IntentService.class)).create().get();
    }

    private PlaylistStatus status(String player) {
        // When no STATUS is stored, "UNKNOWN" is read, and valueOf turns it into a PlaylistStatus
        // constant.
        return PlaylistStatus.valueOf(app.getSharedPreferences(APP + "Audio" + player + ".PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", "UNKNOWN"));
    }

    /** The broadcasts sent so far, as "ACTION STATUS". */
    private List<String> broadcasts(String player) {
        // Keeps only this player's broadcasts, written as suffix plus STATUS extra. For example,
        // PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; a
        // broadcast without STATUS gives the suffix alone.
        List<String> sent = new ArrayList<String>();
        String prefix = APP + "Audio" + player + ".PlaylistManager.broadcast.";
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith(prefix)) {
                String status = i.getStringExtra(EXTRA + "STATUS");
                sent.add(i.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
            }
        }
        return sent;
    }

    @Test
    public void everyManagerExpandsItsPlayersTracksSavesThemAndLoadsThemBack() throws Exception {
        // One service instance per player expands, saves, clears the slot and loads back. The
        // recorded broadcasts pile up across the loop, but the prefix filter keeps each player's
        // list to its own three.
        for (String player : PLAYERS) {
            IntentService service = create(player);
            Device.handle(service, expand(player));
            Playlist expanded = (Playlist) slot(player, "get");
            String key = "Audio" + player + "/playlist_716162_245788_" + player;
            assertEquals(player, key, expanded.id);
            assertEquals(player, key, expanded.folder);
            assertEquals(player, 3, expanded.size());
            for (int i = 0; i < 3; i++) {
                AudioItem item = expanded.getItem(i);
                assertEquals("track" + (i + 1) + ".ogg", item.url);
                assertEquals("Track " + (i + 1), item.title);
                assertEquals(AudioItem.Type.ASSET, item.type);
                // openFd throws if no asset exists at folder/url, so each expanded URL is checked
                // against the packaged files.
                app.getAssets().openFd(expanded.folder + "/" + item.url).close();
            }
            assertEquals(player, PlaylistStatus.SAVED, status(player));

            // The cast makes varargs pass one null argument rather than a null array, so the
            // setter really empties the slot.
            slot(player, "set", (Object) null);
            Device.handle(service, intent(player, "LOAD"));
            Playlist loaded = (Playlist) slot(player, "get");
            // A file loaded just after saving is FRESH, and the status replaces the SAVED one.
            assertEquals(player, PlaylistStatus.FRESH, status(player));
            assertEquals(player, key, loaded.folder);
            assertEquals(player, 3, loaded.size());
            for (int i = 0; i < 3; i++) {
                assertEquals(expanded.getItem(i).url, loaded.getItem(i).url);
                assertEquals(expanded.getItem(i).description, loaded.getItem(i).description);
            }
            assertEquals(player, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]",
                    broadcasts(player).toString());
        }
    }

    @Test
    public void loadTellsStaleMissingAndBadFilesApart() throws Exception {
        IntentService service = create("233682");
        // With no file written yet, LOAD gives NOT_FOUND.
        Device.handle(service, intent("233682", "LOAD"));
        assertEquals(PlaylistStatus.NOT_FOUND, status("233682"));

        Device.handle(service, expand("233682"));
        Thread.sleep(20);
        // The file is at least 20 ms old, and the maximum age given is 10 ms, so the load reports
        // STALE.
        Device.handle(service, intent("233682", "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals(PlaylistStatus.STALE, status("233682"));

        // Overwrites the saved file with truncated JSON, so parsing fails and the status becomes
        // ERROR_LOADING.
        FileOutputStream out = app.openFileOutput("Audio233682_playlist.json", Context.MODE_PRIVATE);
        out.write("{\"tracks\": [".getBytes("UTF-8"));
        out.close();
        Device.handle(service, intent("233682", "LOAD"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status("233682"));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, "
                + "PLAYLIST_NOT_LOADED STALE, PLAYLIST_NOT_LOADED ERROR_LOADING]", broadcasts("233682").toString());
    }

    @Test
    public void cancelStopsExpandingAndLoading() throws Exception {
        IntentService service = create("233682");
        Device.handle(service, expand("233682"));
        // Built before the CANCEL: building it puts a fresh empty template in the slot, which is
        // still expected to be empty (size 0) after the cancelled expansion.
        Intent expand = expand("233682");
        // CANCEL is delivered through onStartCommand before the pending EXPAND is handled. That
        // expansion is reported cancelled, and so is the LOAD after it.
        service.onStartCommand(new Intent(APP + "Audio233682.PlaylistManager.action.CANCEL"), 0, 1);
        Device.handle(service, expand);
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status("233682"));
        assertEquals(0, ((Playlist) slot("233682", "get")).size());

        Device.handle(service, intent("233682", "LOAD"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status("233682"));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR CANCELLED_EXPANDING, ERROR CANCELLED_LOADING]",
                broadcasts("233682").toString());
    }

    @Test
    public void everyManagerReportsAnExpansionCancelledBeforeItStartsOnce() throws Exception {
        // Cancelled before any work, each manager must send exactly one broadcast, an ERROR
        // carrying CANCELLED_EXPANDING, and nothing else.
        for (String player : PLAYERS) {
            IntentService service = create(player);
            Intent expand = expand(player);
            service.onStartCommand(new Intent(APP + "Audio" + player + ".PlaylistManager.action.CANCEL"), 0, 1);
            Device.handle(service, expand);
            assertEquals(player, PlaylistStatus.CANCELLED_EXPANDING, status(player));
            assertEquals(player, "[ERROR CANCELLED_EXPANDING]", broadcasts(player).toString());
        }
    }
}
