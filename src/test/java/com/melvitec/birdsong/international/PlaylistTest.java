/*
 * Builds small playlists of asset tracks and checks how Playlist moves its current index.
 * Sequential order stops at both ends, repeat-all wraps, repeat-one holds a track only when it
 * completes, and shuffle visits each track once starting from the current one. A fresh list has no
 * current track (index -1), so the first forward step lands on 0. The walk helper turns a run of
 * next or previous calls into one string of reached indexes. The file also checks lookups by
 * index, item and URL, and the resource check for expandable player arrays.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist rules the player screens and the playback service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Track i gets file "track<i>.ogg", the same "Track <i>" text for both text arrays, and type
     * "asset", so getUrl and indexOfUrl can be checked against known names.
     */
    private static Playlist playlist(int tracks) {
        String[] files = new String[tracks], texts = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".ogg";
            texts[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Audio1/list", "List").addTracks(files, texts, texts, types).build();
    }

    /**
     * Each step appends the index reached, or "-" when next or previous returns false; the later
     * characters of each trace show that a refused step leaves the index where it was.
     */
    private static String walk(Playlist list, int steps, boolean forward) {
        StringBuilder visited = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            boolean moved = forward ? list.next(Playlist.AdvanceReason.MANUAL) : list.previous();
            visited.append(moved ? String.valueOf(list.getCurrentIndex()) : "-");
        }
        return visited.toString();
    }

    @Test
    public void sequentialStopsAtTheEndsUnlessRepeatingAll() {
        Playlist list = playlist(3);
        // From -1 the list moves to 0, 1 and 2, then refuses two steps at the end.
        assertEquals("012--", walk(list, 5, true));
        assertEquals("10--", walk(list, 4, false));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Going backward from 0 with repeat-all wraps to 2, then moves to 1 and 0, and wraps to 2
        // again.
        assertEquals("2102", walk(list, 4, false));
        assertEquals("01", walk(list, 2, true));
    }

    @Test
    public void repeatOneTrackRepeatsACompletedTrackButNotAManualNext() {
        Playlist list = playlist(3);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        list.setCurrentIndex(1);
        // Under ONE_TRACK a COMPLETED advance returns true but keeps index 1; the MANUAL steps
        // below still move to 2 and then stop at the end.
        assertTrue(list.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, list.getCurrentIndex());
        assertEquals("2-", walk(list, 2, true));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist list = playlist(8);
        list.setCurrentIndex(5);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle mode is set before shuffle(), and the new order is expected to start with
        // current track 5, since seven steps back from the end return to it.
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(list.getCurrentIndex());
        while (list.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(8, played.size());
        for (int i = 0; i < 7; i++) {
            assertTrue(list.previous());
        }
        assertEquals(5, list.getCurrentIndex());
        assertFalse(list.previous());

        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // Back in sequential mode, moves follow track numbers again from 5: 6, 7, then the end.
        assertEquals("67-", walk(list, 3, true));
    }

    @Test
    public void indexChecksAndLookups() {
        Playlist list = playlist(2);
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        assertNull(list.getItem(2));
        assertNull(list.getItem(-1));
        assertFalse(list.isValidIndex(2));
        list.setCurrentIndex(1);
        assertTrue(list.isCurrentIndex(1));
        assertFalse(list.isCurrentIndex(0));
        assertEquals("track1.ogg", list.getUrl(1));
        assertNull(list.getUrl(5));

        Playlist other = playlist(2);
        // An item from another list built the same way is found, so matching goes by the item's
        // content and not by its instance.
        assertEquals(1, list.indexOf(other.getItem(1)));
        assertEquals(-1, list.indexOf(AudioItem.empty()));
        assertEquals(0, list.indexOfUrl("track0.ogg"));
        assertEquals(-1, list.indexOfUrl("nothing.ogg"));
        assertTrue(AudioItem.isSameTrack(list.getItem(0), other.getItem(0)));
        assertFalse(AudioItem.isSameTrack(null, other.getItem(0)));
        // Two empty items do not count as the same track.
        assertFalse(AudioItem.empty().isSameTrack(AudioItem.empty()));

        assertTrue(list.isSamePlaylist(other));
        assertFalse(list.isSameInstance(other));
    }

    @Test
    public void aPlayersArraysAreExpandableOnlyWhenEachFileHasAType() {
        Context context = RuntimeEnvironment.getApplication();
        // A player's own track-type array paired with its file array passes; an unrelated
        // framework string array used as the types fails.
        assertTrue(Playlist.isExpandable(context, R.array.Audio233682_track_types, R.array.Audio233682_track_files));
        assertFalse(Playlist.isExpandable(context, android.R.array.emailAddressTypes, R.array.Audio233682_track_files));
    }
}
