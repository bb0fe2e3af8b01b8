/*
 * Checks that the Audio233711 screen's track info for an asset that cannot be opened still shows a
 * dialog with the playlist item's title and description and no artist row.
 */
package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screen whose track info used to stall when its asset can't be opened. */
@RunWith(RobolectricTestRunner.class)
public class Audio233711Test {

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedShowsTheItemsTitleAndDescription() throws Exception {
        Audio233711 screen = (Audio233711) new Device().open(Audio233711.class.getName());
        // The playlist item itself is edited after the screen opens, so the track-info request
        // uses the missing file.
        Audio233711_PlaylistManager.getPlaylist().getItem(0).url = "missing.ogg";

        Device.contextMenu(Device.row(screen, 0), R.string.audio_context_menu_track_info);

        // No waiting is done, so the dialog must already be showing once the context-menu call
        // returns.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Track 1", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Song of track 1", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // the progress dialog (3) is removed
        assertNull(shadowOf(screen).getDialogById(3));
    }
}
