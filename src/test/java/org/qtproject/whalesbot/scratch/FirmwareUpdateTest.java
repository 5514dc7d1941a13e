/*
 * Drives firmware updates from the activity's startOTA, and from a BleOTA built directly, against
 * an OadTarget that starts the update when advertise is called. Image files are written to the
 * cache directory with an image ID and length in their header. Each case is judged by the single
 * native_ota_finished call: 0 for a full transfer, 1 for a wrong image, a missing file, a missing
 * OAD service or no advertiser. The success case also checks the bytes the target received and the
 * block progress reports.
 */
package org.qtproject.whalesbot.scratch;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.whalesbot.natives.ShadowBledelegateandroid;
import org.qtproject.whalesbot.oad.OadTarget;
import org.qtproject.whalesbot.smart.LaunchedSmartActivity;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest extends LaunchedSmartActivity {
    private static final String ADDRESS = "00:11:22:33:44:55";

    /** Connects the activity to the target as the native side does: scan, then connectToDevice. */
    private OadTarget connectedTarget(UUID service) throws InterruptedException {
        OadTarget target = new OadTarget(ADDRESS, service, "CC26x2R1", 244);
        scanAndConnect(target.device, 0);
        assertTrue(activity.getBleConnectStates());
        return target;
    }

    /** An image file of the given ID and length, its core header filled in, the rest random. */
    private byte[] writeImage(String imageId, int length, File file) throws IOException {
        // Seeding Random with the length gives the same bytes for the same length on every run.
        byte[] image = new byte[length];
        new Random(length).nextBytes(image);
        ByteBuffer header = ByteBuffer.wrap(image).order(ByteOrder.LITTLE_ENDIAN);
        // The ID fills bytes 0-7 and the length fills the little-endian bytes 24-27, the fields
        // start sends as image ID and image length; putInt with an index does not move the
        // position.
        header.put(imageId.getBytes(StandardCharsets.US_ASCII));
        header.putInt(24, length);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(image);
        }
        return image;
    }

    private int otaResult() throws InterruptedException {
        // Waits for a single native_ota_finished call and returns its first argument.
        List<Object[]> finished = await("native_ota_finished", 1);
        assertEquals(1, finished.size());
        return (int) finished.get(0)[0];
    }

    @Test
    public void imageIsTransferredBlockByBlockAndEnabled() throws Exception {
        OadTarget target = connectedTarget(OadTarget.OAD_SERVICE);
        File file = new File(activity.getCacheDir(), "image.bin");
        byte[] image = writeImage("CC26x2R1", 5000, file);

        activity.startOTA(file.getPath());
        target.advertise();

        assertEquals(0, otaResult());
        assertArrayEquals(image, target.image.toByteArray());
        List<Object[]> progress = ShadowBledelegateandroid.callsOf("native_ota_progress");
        // 20 full blocks of 240 carry 4800 bytes and a 21st carries the last 200, one progress
        // report each.
        assertEquals(21, progress.size()); // 5000 bytes in blocks of 240
        // Progress must never go backwards and must end at exactly 100.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue((int) progress.get(i)[0] >= (int) progress.get(i - 1)[0]);
        }
        assertEquals(100, progress.get(progress.size() - 1)[0]);
    }

    @Test
    public void imageForAnotherDeviceOrNoImageFails() throws Exception {
        OadTarget target = connectedTarget(OadTarget.OAD_SERVICE);
        File file = new File(activity.getCacheDir(), "other.bin");
        writeImage("OTHERIMG", 1000, file);

        activity.startOTA(file.getPath());
        target.advertise();

        assertEquals(1, otaResult());
        // A rejected image is refused before any block, so the target holds no bytes.
        assertEquals(0, target.image.size());

        // A file that was never written fails in the same way, with a second finish call.
        activity.startOTA(new File(activity.getCacheDir(), "missing.bin").getPath());
        target.advertise();
        assertEquals(1, await("native_ota_finished", 2).get(1)[0]);
    }

    @Test
    public void anUpdateThatFoundItsDeviceCanScanAgain() throws Exception {
        OadTarget target = new OadTarget(ADDRESS, OadTarget.OAD_SERVICE, "CC26x2R1", 244);
        // BleOTA is built directly, outside startOTA; its image file is never written.
        BleOTA ota = new BleOTA(new File(activity.getCacheDir(), "image.bin").getPath(), activity);
        ota.scan(ADDRESS);
        target.advertise();

        // The second scan leaves one LE scan callback registered, not two.
        ota.scan(ADDRESS);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
    }

    @Test
    public void deviceWithoutTheOadServiceFails() throws Exception {
        // The target offers the type 0 robot service instead of the OAD service.
        OadTarget target = connectedTarget(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"));

        activity.startOTA(new File(activity.getCacheDir(), "image.bin").getPath());
        target.advertise();

        assertEquals(1, otaResult());
    }

    @Test
    public void nobodyAdvertisingTimesOut() throws Exception {
        // The target never advertises, so the update must end on its own with result 1.
        connectedTarget(OadTarget.OAD_SERVICE);

        activity.startOTA(new File(activity.getCacheDir(), "image.bin").getPath());

        assertEquals(1, otaResult());
    }
}
