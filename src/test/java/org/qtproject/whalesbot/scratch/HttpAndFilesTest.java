/*
 * Checks the activity's HTTP requests, HttpDownload and file chooser, its storage permission
 * request and its volume reading. A JDK HttpServer on a free local port serves a fixed random
 * body, a redirect, a 404 for any other path, and a slow path held open by a latch, so the tests
 * can stop a download partway. Native results are read back through await and
 * ShadowBledelegateandroid.callsOf. A content provider registered by the chooser test turns
 * content: URIs into _data paths.
 */
package org.qtproject.whalesbot.scratch;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.whalesbot.natives.ShadowBledelegateandroid;
import org.qtproject.whalesbot.smart.LaunchedSmartActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpAndFilesTest extends LaunchedSmartActivity {
    /**
     * Refilled before each test from seed 1, so every test sees the same 10000 bytes.
     */
    private static final byte[] BODY = new byte[10000];
    /**
     * Holds /slow after its first 4096 bytes; only stoppedDownloadEndsEarlyAndFinishes releases
     * it.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private String base;

    /**
     * A server on this machine: /body answers BODY, /slow too but halts after its first 4096 bytes
     * until resumed, /moved redirects to /body, the rest is 404.
     */
    @Before
    public void startServer() throws IOException {
        new Random(1).nextBytes(BODY);
        // Port 0 lets the system pick a free port, which base then records; a backlog of 0 uses
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/moved")) {
                exchange.getResponseHeaders().add("Location", base + "/body");
                // A length of -1 sends no body, for both the redirect and the 404.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/body") || path.equals("/slow")) {
                // The full length is declared up front, so a client can report progress against
                // 10000 bytes.
                exchange.sendResponseHeaders(200, BODY.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(BODY, 0, 4096);
                    // Flushing sends the first 4096 bytes at once, so a download of /slow reports
                    // progress before it stalls.
                    out.flush();
                    if (path.equals("/slow")) {
                        // The wait ends after 10 seconds at most, so a test that never releases
                        // the latch still lets the server finish.
                        resume.await(10, TimeUnit.SECONDS);
                    }
                    out.write(BODY, 4096, BODY.length - 4096);
                } catch (InterruptedException e) {
                    // The handler may throw only IOException, so the interruption is wrapped.
                    throw new IOException(e);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void requestHandsTheBodyToTheNativeSide() throws InterruptedException {
        // The 77 passed with the request must come back from NativeObject, while native_finished
        // receives 0L.
        activity.httpRequest(base + "/body", 77L);

        assertArrayEquals(new Object[]{0L}, await("native_finished", 1).get(0));
        assertArrayEquals(BODY, activity.getOutput());
        assertEquals(77L, activity.NativeObject());
    }

    @Test
    public void requestFollowsARedirectAndFinishesWithoutOutputOnAMissingPageOrServer() throws InterruptedException {
        // The redirect is followed, so the output is the body of /body.
        activity.httpRequest(base + "/moved", 1L);
        assertEquals(1, await("native_finished", 1).size());
        assertArrayEquals(BODY, activity.getOutput());

        // A 404 still finishes, with no output.
        activity.httpRequest(base + "/missing", 1L);
        assertEquals(2, await("native_finished", 2).size());
        assertNull(activity.getOutput());

        // With the server stopped, the request cannot connect and still finishes, with no output.
        server.stop(0);
        activity.httpRequest(base + "/body", 1L);
        assertEquals(3, await("native_finished", 3).size());
        assertNull(activity.getOutput());
    }

    @Test
    public void downloadReplacesTheFileAndReportsProgress() throws Exception {
        File file = new File(activity.getCacheDir(), "download.bin");
        // The existing file is twice the body's length; matching BODY afterwards shows the file
        // was replaced, not written over in place.
        Files.write(file.toPath(), new byte[20000]);

        HttpDownload download = new HttpDownload();
        download.mNativeObject = 42L;
        download.download(base + "/body", file.getPath());

        assertArrayEquals(new Object[]{42L}, await("HttpDownload.native_finished", 1).get(0));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        List<Object[]> progress = ShadowBledelegateandroid.callsOf("HttpDownload.native_progress");
        // The last progress report carries the native object, then 10000 bytes received out of
        // 10000.
        assertArrayEquals(new Object[]{42L, (long) BODY.length, (long) BODY.length}, progress.get(progress.size() - 1));

        // A failed download removes the file and still reports finished.
        download.download(base + "/missing", file.getPath());
        assertEquals(2, await("HttpDownload.native_finished", 2).size());
        assertFalse(file.exists());
    }

    @Test
    public void stoppedDownloadEndsEarlyAndFinishes() throws Exception {
        File file = new File(activity.getCacheDir(), "stopped.bin");
        HttpDownload download = new HttpDownload();
        download.mNativeObject = 7L;
        download.download(base + "/slow", file.getPath());
        // Waiting for the first progress report means the 4096 flushed bytes have arrived and the
        // server is now held.
        await("HttpDownload.native_progress", 1);

        download.stop();
        // Releasing the server after stop means the finish call and the short file come from
        // stopping, not from the body running out.
        resume.countDown();

        assertArrayEquals(new Object[]{7L}, await("HttpDownload.native_finished", 1).get(0));
        assertTrue(file.length() < BODY.length);
    }

    /** A provider of content: URIs that answers each with a _data path. */
    public static class DataProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{"/storage" + uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void chosenFilesReachTheNativeSideAsPaths() {
        // Registering the provider under files.test lets the activity resolve the content: choice.
        ShadowContentResolver.registerProviderInternal("files.test", new DataProvider());
        ShadowActivity shadow = shadowOf(activity);

        // A file: URI, a content: URI and an http URI are chosen in turn; only the first two reach
        // the native side as paths.
        for (String chosen : new String[]{"file:///sdcard/robot.sb3", "content://files.test/robot2.sb3", "http://127.0.0.1/x"}) {
            activity.showFileChooser();
            ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
            Intent content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());
            // Each choice comes back as a successful result for the chooser intent.
            shadow.receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(chosen)));
        }

        List<Object[]> paths = ShadowBledelegateandroid.callsOf("native_choosedFilePath");
        assertEquals(2, paths.size());
        assertArrayEquals(new Object[]{"/sdcard/robot.sb3"}, paths.get(0));
        assertArrayEquals(new Object[]{"/storage/robot2.sb3"}, paths.get(1));
    }

    @Test
    public void fileChooserWithoutAFileManagerSaysSo() {
        // Starting an intent that no activity resolves now fails, as on a device with no file
        // manager.
        shadowOf(activity.getApplication()).checkActivities(true);

        activity.showFileChooser();

        assertEquals("Please install a File Manager.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void storagePermissionIsRequestedUntilGranted() {
        // Without the grant it answers false and asks for both storage permissions.
        assertEquals(false, activity.verifyStoragePermissions());
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granting the write permission alone is enough for it to answer true.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(activity.verifyStoragePermissions());
    }

    @Test
    public void systemVolumeIsAPercentOfItsMaximum() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);

        // A system volume of 5 out of a maximum of 15 reads as 5 / 15 * 100 = 33.33 percent.
        assertEquals(33.33f, activity.getVolume(), 0.01f);
    }
}
