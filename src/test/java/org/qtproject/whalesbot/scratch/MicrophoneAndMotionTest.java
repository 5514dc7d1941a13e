/*
 * Drives SmartActivity's microphone and motion handling under Robolectric and checks what reaches
 * the recorded native calls. Before each test, a fake audio source answers reads with a square
 * wave and counts them. The tests set the wave's amplitude through a shared volatile field. After
 * each test, the source is swapped for one that fails, and the test sleeps so the recording thread
 * can end. The audio tests grant or withhold RECORD_AUDIO before initService and then poll the
 * native record with await; the motion test registers fake sensors and pushes events to their
 * listeners.
 */
package org.qtproject.whalesbot.scratch;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.whalesbot.natives.ShadowBledelegateandroid;
import org.qtproject.whalesbot.smart.LaunchedSmartActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MicrophoneAndMotionTest extends LaunchedSmartActivity {
    /** The microphone hears a square wave of this amplitude. */
    private static volatile short amplitude;
    /**
     * Counts reads of the fake source since the last reset, so a test can tell whether recording
     * has started; it is atomic because the recording thread increments it.
     */
    private static final AtomicInteger reads = new AtomicInteger();

    @Before
    public void microphone() {
        reads.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                reads.incrementAndGet();
                for (int i = 0; i < size; i++) {
                    // Samples alternate between +amplitude and −amplitude, so each one has
                    // magnitude amplitude: 100 gives 100, −100, 100 and so on; returning size
                    // reports every requested sample as read.
                    audioData[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
                }
                return size;
            }
        });
    }

    @After
    public void stopRecording() throws InterruptedException {
        // A failing read ends the recording thread.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                return AudioRecord.ERROR;
            }
        });
        // Gives a still-running recording thread time to read the error; otherwise it could read
        // the next test's source and raise reads after that test has reset it to 0.
        Thread.sleep(300);
    }

    @Test
    public void loudnessInDecibelsReachesTheNativeSide() throws InterruptedException {
        grant(Manifest.permission.RECORD_AUDIO);
        amplitude = 10000;
        activity.initService();

        // The expected levels fit 20·log10 of the amplitude: 10000 gives 80 dB and, below, 100
        // gives 40 dB.
        assertEquals(80f, (float) await("sendVolumChangSignal", 1).get(0)[0], 0.01f);
        amplitude = 100;
        float quiet;
        // Reports measured before the amplitude dropped may still say 80, so each pass waits for
        // one call beyond those already recorded and reads that newest one, stopping once a value
        // is at most 79.
        do {
            List<Object[]> volumes = ShadowBledelegateandroid.callsOf("sendVolumChangSignal");
            quiet = (float) await("sendVolumChangSignal", volumes.size() + 1).get(volumes.size())[0];
        } while (quiet > 79f);
        assertEquals(40f, quiet, 0.01f);
        // The test expects the activity's volume field to hold exactly the level just reported,
        // with no tolerance.
        assertEquals(quiet, activity.volume, 0f);
    }

    @Test
    public void recordingWaitsForTheAudioPermission() throws InterruptedException {
        activity.initService();
        Thread.sleep(200);

        // After 200 ms without the permission, the activity must have asked for RECORD_AUDIO
        // alone, and no read may have happened.
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, reads.get());

        grant(Manifest.permission.RECORD_AUDIO);
        // Answers the permission request as the system would once the user allows it; recording
        // should then start and report a first level.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, await("sendVolumChangSignal", 1).size());
    }

    @Test
    public void shakesAboveFifteenAndGravityReachTheNativeSide() throws InterruptedException {
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor acceleration = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        // sendSensorEventToListeners reaches listeners registered for these sensors, so both are
        // added to the shadow manager before the activity registers any.
        sensors.addSensor(acceleration);
        sensors.addSensor(gravity);
        new SensorManagerHelper(activity); // its listener is not set yet
        grant(Manifest.permission.RECORD_AUDIO);
        activity.initService();

        // (14, −14, 0) has a length of about 19.8 yet must not count as a shake, while (0, 0, −16)
        // must: the test expects the limit of 15 to apply to the size of a single axis, not to the
        // vector length.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acceleration, new float[]{14f, -14f, 0f}).build());
        assertTrue(ShadowBledelegateandroid.callsOf("sendshakeSignal").isEmpty());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(acceleration, new float[]{0f, 0f, -16f}).build());
        assertEquals(1, ShadowBledelegateandroid.callsOf("sendshakeSignal").size());

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[]{1f, 2f, 9.5f}).build());
        // Gravity values are expected to reach the native side unchanged, as floats in x, y, z
        // order.
        assertArrayEquals(new Object[]{1f, 2f, 9.5f}, await("native_DeviceRotationChanged", 1).get(0));
    }
}
