package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The screen whose track info for a file only toasts the track's title. */
@RunWith(RobolectricTestRunner.class)
public class Audio233723Test {

    @Test
    public void trackInfoOfAFileToastsItsTitle() throws Exception {
        Audio233723 screen = (Audio233723) new Device().open(Audio233723.class.getName());

        Device.contextMenu(Device.row(screen, 1), R.string.audio_context_menu_track_info);
        // the tags are read in the background, then the toast is shown on the main thread
        Device.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Track 2", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertFalse(screen.showingTrackInfo);
    }
}
