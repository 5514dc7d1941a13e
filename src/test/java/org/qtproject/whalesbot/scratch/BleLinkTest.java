/*
 * Runs the launched activity's Bluetooth LE link under Robolectric and checks each step against
 * the adapter and GATT shadows and the native calls collected through await. Scanning needs the LE
 * feature and the coarse location grant, switches the adapter on, and reports both already
 * connected and scanned devices. connect offers a scripted service through a connection
 * interceptor and returns the GATT the activity opened, so the remaining tests can check service
 * matching by type, writes without response, notifications, reads and disconnects.
 */
package org.qtproject.whalesbot.scratch;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.whalesbot.natives.ShadowBledelegateandroid;
import org.qtproject.whalesbot.smart.LaunchedSmartActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets the activity and the grant, await and scanAndConnect helpers from
 * LaunchedSmartActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class BleLinkTest extends LaunchedSmartActivity {
    private static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * One row per connection type, in the order service, notify (read) characteristic, write
     * characteristic; the row index is the type passed to scanAndConnect.
     */
    private static final String[][] TYPES = {
            {"6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400003-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e"},
            {"f000fff0-0451-4000-b000-000000000000", "f000fff5-0451-4000-b000-000000000000", "f000fff1-0451-4000-b000-000000000000"}};

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);

    /** The robot's service of a type: its read (notify, with its client configuration) and write characteristics. */
    private static BluetoothGattService robotService(int type) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(TYPES[type][0]),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.fromString(TYPES[type][1]),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The descriptor is needed for the activity's notification switch-on write that
        // notificationsAreSwitchedOnAndReachTheNativeSide checks.
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(TYPES[type][2]),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return service;
    }

    /** Scans and connects with the given type to a robot that offers the service; returns its GATT. */
    private BluetoothGatt connect(int type, final BluetoothGattService offered) throws InterruptedException {
        // Clearing first means await counts only native calls made by this connection.
        ShadowBledelegateandroid.calls.clear();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        // Each GATT opened for the device discovers the offered service. The connection event is
        // posted to the main looper instead of being raised inside the connect call.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(offered);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
        });
        scanAndConnect(device, type);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The device keeps every GATT opened for it, and a test may connect twice, so the newest
        // one is this connection's.
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void scanSwitchesTheAdapterOnAndReportsConnectedAndScannedDevices() throws InterruptedException {
        // Both preconditions of a scan are met here, so only the adapter state and the device
        // reports are under test.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothDevice connected = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(connected).setName("connected");
        shadowOf((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, connected);
        BluetoothDevice scanned = adapter.getRemoteDevice(ADDRESS);
        shadowOf(scanned).setName("robot");
        // Starting with the adapter off shows that connectBluetooth switches it on.
        shadowAdapter.setEnabled(false);

        activity.connectBluetooth(0);
        // The scan result arrives through the single registered LE scan callback, with an RSSI of
        // -60 and an empty scan record.
        shadowAdapter.getSingleLeScanCallback().onLeScan(scanned, -60, new byte[0]);

        assertTrue(adapter.isEnabled());
        // The already connected device is reported before the scanned one; their third values are
        // 120 and 40.
        List<Object[]> added = await("native_addDevice", 2);
        assertArrayEquals(new Object[]{"AA:BB:CC:DD:EE:02", "connected", 120}, added.get(0));
        assertArrayEquals(new Object[]{ADDRESS, "robot", 40}, added.get(1));

        // Stopping removes the registered scan callback.
        activity.stopScan();
        assertTrue(shadowAdapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanWaitsForTheLocationPermission() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        activity.connectBluetooth(0);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        activity.onRequestPermissionsResult(1, new String[0], new int[0]); // the dialog was interrupted
        assertTrue(shadowAdapter.getLeScanCallbacks().isEmpty());

        // The grant comes before the result, so the activity sees the permission when it handles
        // the result.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowAdapter.getLeScanCallbacks().size());
    }

    @Test
    public void scanWithoutBleSaysSo() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);

        activity.connectBluetooth(0);

        assertEquals("not support Ble", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowAdapter.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectsToTheServiceOfItsTypeOrToTheOadService() throws InterruptedException {
        BluetoothGatt gatt = connect(0, robotService(0));
        assertTrue(shadowOf(gatt).isConnected());
        assertTrue(activity.getBleConnectStates());
        // Disconnecting first lets the second connection start from a disconnected state.
        activity.disconnectBluetooth();

        connect(0, new BluetoothGattService(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        assertTrue(activity.getBleConnectStates());
    }

    @Test
    public void deviceWithoutEitherServiceIsDisconnected() throws InterruptedException {
        BluetoothGatt gatt = connect(0, robotService(1));

        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(activity.getBleConnectStates());
    }

    @Test
    public void messageIsWrittenWithoutResponse() throws InterruptedException {
        // The message goes to the type 0 write characteristic, and that characteristic's write
        // type is checked as well as the bytes.
        BluetoothGatt gatt = connect(0, robotService(0));

        activity.sendblemessage(new byte[]{1, 2, 3});

        assertArrayEquals(new byte[]{1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        BluetoothGattCharacteristic write = gatt.getService(UUID.fromString(TYPES[0][0]))
                .getCharacteristic(UUID.fromString(TYPES[0][2]));
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, write.getWriteType());
    }

    @Test
    public void notificationsAreSwitchedOnAndReachTheNativeSide() throws InterruptedException {
        BluetoothGatt gatt = connect(0, robotService(0));
        // The last write made while connecting is the notification switch-on value, written to the
        // client configuration descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        BluetoothGattCharacteristic read = gatt.getService(UUID.fromString(TYPES[0][0]))
                .getCharacteristic(UUID.fromString(TYPES[0][1]));
        byte[] value = {9, 8, 7};
        read.setValue(value);

        // Delivering the notification through the GATT callback reaches the native side once and
        // fills the activity's buffer.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read, value);

        assertEquals(1, await("recvBleSignal", 1).size());
        assertArrayEquals(value, activity.getBluetoothBuffer());
        // For type 0, readValue leaves the characteristic unread.
        activity.readValue();
        assertNull(shadowOf(gatt).getLatestReadBytes());
    }

    @Test
    public void readValueReadsTheCharacteristicOfTypeOne() throws InterruptedException {
        // For type 1, readValue reads the notify characteristic and reports its value just as a
        // notification would.
        BluetoothGatt gatt = connect(1, robotService(1));
        gatt.getService(UUID.fromString(TYPES[1][0])).getCharacteristic(UUID.fromString(TYPES[1][1]))
                .setValue(new byte[]{5, 6});

        activity.readValue();

        assertEquals(1, await("recvBleSignal", 1).size());
        assertArrayEquals(new byte[]{5, 6}, activity.getBluetoothBuffer());
    }

    @Test
    public void disconnectClosesTheLink() throws InterruptedException {
        BluetoothGatt gatt = connect(0, robotService(0));
        // Clearing after connecting means the state change awaited below comes from the
        // disconnect.
        ShadowBledelegateandroid.calls.clear();

        activity.disconnectBluetooth();

        assertFalse(shadowOf(gatt).isConnected());
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(await("OnBleConnectStateChanged", 1).isEmpty());
        assertFalse(activity.getBleConnectStates());
    }

    @Test
    public void bluetoothStateSwitchesTheAdapterOn() {
        // getBluetoothState answers true and switches the adapter on when it was off.
        shadowAdapter.setEnabled(false);

        assertTrue(activity.getBluetoothState());
        assertTrue(adapter.isEnabled());
    }
}
