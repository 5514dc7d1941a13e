/*
 * Checks that the shared launch step leaves SmartActivity resumed, registered as
 * Bledelegateandroid's singleton, with the keep-screen-on window flag set and the expected package
 * name.
 */
package org.qtproject.whalesbot.smart;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.whalesbot.scratch.Bledelegateandroid;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SmartActivityTest extends LaunchedSmartActivity {
    @Test
    public void launchesKeepingTheScreenOnAsTheSingleton() {
        assertTrue(activity.isResumed());
        assertSame(activity, Bledelegateandroid.singleton());
        // The flag is one bit of the window's flags, so masking it and comparing with zero tests
        // that bit alone.
        assertNotEquals(0, activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("org.qtproject.whalesbot.smart", activity.getPackageName());
    }
}
