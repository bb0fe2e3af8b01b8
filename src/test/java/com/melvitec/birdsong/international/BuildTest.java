package com.melvitec.birdsong.international;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Shows the build works: the R that aapt made resolves through Robolectric's resources. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {

    @Test
    public void appNameResolves() {
        assertEquals("Bird Song International",
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
