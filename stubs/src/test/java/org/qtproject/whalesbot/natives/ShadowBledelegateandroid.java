/*
 * Replaces each native method of Bledelegateandroid with a call to record, which stores the method
 * name followed by its arguments as one array in a shared thread-safe list; callsOf later filters
 * that list by name and drops the name. Tests clear the list before launching.
 */
package org.qtproject.whalesbot.natives;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.qtproject.whalesbot.scratch.Bledelegateandroid;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the Qt app's native (C++) side, which implements Bledelegateandroid's native
 * methods: each call is recorded, with its name and arguments, in {@link #calls} and printed.
 * It computes nothing.
 */
@Implements(Bledelegateandroid.class)
public class ShadowBledelegateandroid extends ShadowActivity {

    /** Every native call of Bledelegateandroid and HttpDownload, in order. */
    public static final List<Object[]> calls = new CopyOnWriteArrayList<>();

    static void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        System.out.println("native " + Arrays.toString(call));
    }

    /** The arguments of each recorded call of the named native method, in order. */
    public static List<Object[]> callsOf(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return found;
    }

    @Implementation
    protected static void recvBleSignal() {
        record("recvBleSignal");
    }

    @Implementation
    protected static void native_progress(long received, long total, long rate) {
        record("native_progress", received, total, rate);
    }

    @Implementation
    protected static void native_finished(long nativeObject) {
        record("native_finished", nativeObject);
    }

    @Implementation
    protected static void native_addDevice(String devId, String name, int rssi) {
        record("native_addDevice", devId, name, rssi);
    }

    @Implementation
    protected static void native_choosedFilePath(String filePath) {
        record("native_choosedFilePath", filePath);
    }

    @Implementation
    protected static void native_ota_progress(int percentage) {
        record("native_ota_progress", percentage);
    }

    @Implementation
    protected static void native_ota_finished(int result) {
        record("native_ota_finished", result);
    }

    @Implementation
    protected void sendDeviceLeanMesage(boolean bFront) {
        record("sendDeviceLeanMesage", bFront);
    }

    @Implementation
    protected void native_DeviceRotationChanged(float x, float y, float z) {
        record("native_DeviceRotationChanged", x, y, z);
    }

    @Implementation
    protected void native_AcclerationChanged() {
        record("native_AcclerationChanged");
    }

    @Implementation
    protected void sendshakeSignal() {
        record("sendshakeSignal");
    }

    @Implementation
    protected void sendVolumChangSignal(float volume) {
        record("sendVolumChangSignal", volume);
    }

    @Implementation
    protected void OnBleConnectStateChanged() {
        record("OnBleConnectStateChanged");
    }
}
