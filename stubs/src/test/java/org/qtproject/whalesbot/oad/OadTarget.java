/*
 * Each new GATT connection resets the notification set and the received image and offers the
 * configured service, with three write-and-notify characteristics only for the OAD one. It also
 * interposes a callback that forwards connection, discovery, descriptor and write events to the
 * client's callback and then answers writes. Replies go through notify, which drops a value unless
 * the client enabled notification on that characteristic through its descriptor, and otherwise
 * posts it to the main looper, as the connection itself is. An identify write sets the expected
 * length from the little-endian int at byte 14; a block write appends the bytes after its 4-byte
 * number and requests the next.
 */
package org.qtproject.whalesbot.oad;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a robot's OAD target, a device that is not rebuilt here. It gives a BluetoothDevice
 * of Robolectric's adapter a GATT offering one service; when that is the OAD service, it answers
 * the client's writes as shared/oad-protocol.md says, from the main looper as a device answers
 * later, and keeps the image bytes it receives. It can advertise to the adapter's LE scans.
 */
public class OadTarget implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    private static final UUID IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    private static final UUID BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    private static final UUID CONTROL = UUID.fromString("f000ffc5-0451-4000-b000-000000000000");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** The image bytes received, in the order of the blocks. */
    public final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final UUID service;
    private final String acceptedImageId;
    private final int blockSize;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<UUID> notifying = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;
    private int imageLength;

    public OadTarget(String address, UUID service, String acceptedImageId, int blockSize) {
        this.service = service;
        this.acceptedImageId = acceptedImageId;
        this.blockSize = blockSize;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** Calls each LE scan callback registered on the adapter with this device. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback scan
                : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, new byte[0]);
        }
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying.clear();
        image.reset();
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService offered = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (OAD_SERVICE.equals(service)) {
            for (UUID uuid : new UUID[]{IDENTIFY, BLOCK, CONTROL}) {
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                offered.addCharacteristic(characteristic);
            }
        }
        shadow.addDiscoverableService(offered);
        client = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, descriptor.getValue())) {
                    notifying.add(descriptor.getCharacteristic().getUuid());
                }
                client.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                client.onCharacteristicWrite(g, characteristic, status);
                answer(characteristic.getUuid(), characteristic.getValue());
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    private void answer(UUID written, byte[] value) {
        ByteBuffer in = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        if (IDENTIFY.equals(written)) {
            imageLength = in.getInt(14);
            String imageId = new String(value, 0, 8, StandardCharsets.US_ASCII);
            notify(IDENTIFY, new byte[]{(byte) (imageId.equals(acceptedImageId) ? 0x00 : 0x01)});
        } else if (BLOCK.equals(written)) {
            image.write(value, 4, value.length - 4);
            requestBlock(in.getInt() + 1);
        } else if (CONTROL.equals(written) && value[0] == 0x01) {
            notify(CONTROL, new byte[]{0x01, (byte) blockSize, (byte) (blockSize >> 8)});
        } else if (CONTROL.equals(written) && value[0] == 0x03) {
            requestBlock(0);
        } else if (CONTROL.equals(written) && value[0] == 0x04) {
            notify(CONTROL, new byte[]{0x04, 0x00});
        }
    }

    private void requestBlock(int number) {
        byte status = (byte) (image.size() >= imageLength ? 0x0E : 0x00);
        notify(CONTROL, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0x12).put(status).putInt(number).array());
    }

    private void notify(UUID uuid, final byte[] value) {
        if (!notifying.contains(uuid)) {
            return;
        }
        final BluetoothGattCharacteristic characteristic = gatt.getService(OAD_SERVICE).getCharacteristic(uuid);
        handler.post(new Runnable() {
            @Override
            public void run() {
                characteristic.setValue(value);
                client.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }
}
