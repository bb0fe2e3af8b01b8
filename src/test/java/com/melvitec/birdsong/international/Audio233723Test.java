package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The screen whose track info for a file is read through its own listener. */
@RunWith(RobolectricTestRunner.class)
public class Audio233723Test {

    @Test
    public void trackInfoOfAFileShowsTheTrackInfoDialog() throws Exception {
        Audio233723 screen = (Audio233723) new Device().open(Audio233723.class.getName());

        Device.contextMenu(Device.row(screen, 1), R.string.audio_context_menu_track_info);
        // the tags are read in the background, then the dialog is shown on the main thread
        Device.await(() -> screen.showingTrackInfo);

        assertTrue(screen.showingTrackInfo);
        assertEquals("Track 2", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText());
    }
}
