package org.qtproject.whalesbot.smart;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Before;
import org.qtproject.whalesbot.natives.ShadowBledelegateandroid;
import org.robolectric.Robolectric;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A SmartActivity launched as Android's launcher does, with the native side's record emptied.
 */
public abstract class LaunchedSmartActivity {
    protected SmartActivity activity;

    @Before
    public void launch() {
        ShadowBledelegateandroid.calls.clear();
        activity = Robolectric.buildActivity(SmartActivity.class).setup().get();
    }

    protected void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    /**
     * Connects to the device as the native side does: connectBluetooth(type) with the BLE feature
     * and the location permission, the device seen by the scan, then connectToDevice.
     */
    protected void scanAndConnect(BluetoothDevice device, int type) throws InterruptedException {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.connectBluetooth(type);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        activity.connectToDevice(device.getAddress());
        await("OnBleConnectStateChanged", 1);
    }

    /**
     * Runs the main looper until the named native method has been called count times, for 10 s at
     * the most, and returns the arguments of its calls.
     */
    protected List<Object[]> await(String name, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        List<Object[]> found;
        while ((found = ShadowBledelegateandroid.callsOf(name)).size() < count
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return found;
    }
}
