package org.qtproject.whalesbot.smart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.whalesbot.natives.ShadowBledelegateandroid;
import org.qtproject.whalesbot.scratch.Bledelegateandroid;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The start: does what Android's launcher does for the MAIN/LAUNCHER activity under Robolectric,
 * then prints what came of it. Not named like a test, so that `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        SmartActivity activity = Robolectric.buildActivity(SmartActivity.class).setup().get();
        System.out.println("launched " + activity + ", resumed: " + activity.isResumed());
        System.out.println("Bledelegateandroid.singleton() is the activity: "
                + (Bledelegateandroid.singleton() == activity));
        System.out.println("native calls so far: " + ShadowBledelegateandroid.calls.size());
        for (Object[] call : ShadowBledelegateandroid.calls) {
            System.out.println("  " + Arrays.toString(call));
        }
    }
}
