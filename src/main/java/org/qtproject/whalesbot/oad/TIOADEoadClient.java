/*
 * Carries one firmware image to a peripheral's OAD service over a GATT connection, in steps each
 * set off by the target's answer to the one before. Connecting leads to service discovery, which
 * stores the identify, block and control characteristics and switches on notifications for all
 * three, one descriptor write at a time. The last of those writes asks for the block size, and its
 * answer reports ready. start must wait for that, since it writes through mGatt and mIdentify. A
 * success notification on identify sends the start command; the target then asks for blocks by
 * number until download-complete, which leads to the enable command. Every outcome after ready
 * goes through finish.
 */
package org.qtproject.whalesbot.oad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import static org.qtproject.whalesbot.oad.TIOADEoadDefinitions.*;
import static org.qtproject.whalesbot.oad.TIOADEoadDefinitions.oadStatusEnumeration.*;

/**
 * Programs one image into a TI OAD target over BLE: connects and asks the block size, reports
 * ready, then, once start hands it the image, identifies it and answers each block request.
 */
public class TIOADEoadClient {
    private static final String TAG = TIOADEoadClient.class.getSimpleName();

    private final Context mContext;
    /**
     * Set by initializeTIOADEoadProgrammingOnDevice. It gets one progress call per block sent and
     * the status calls.
     */
    private TIOADEoadClientProgressCallback mCallback;
    private BluetoothGatt mGatt;
    /**
     * The three characteristics stay null until onServicesDiscovered finds the OAD service, so
     * write and start depend on discovery having run.
     */
    private BluetoothGattCharacteristic mIdentify;
    private BluetoothGattCharacteristic mBlock;
    private BluetoothGattCharacteristic mControl;
    /**
     * Client configuration descriptors queued by onServicesDiscovered and drained one per
     * onDescriptorWrite; when it runs dry, the block-size request goes out.
     */
    private final Queue<BluetoothGattDescriptor> mNotificationsToEnable = new LinkedList<>();
    /**
     * The target's whole block length, 4-byte block number included; it stays zero until the
     * get-block-size answer arrives.
     */
    private int mBlockSize;
    private byte[] mImage;
    /**
     * Set by finish before it disconnects, so the disconnect event that follows is not taken for a
     * lost link and reported a second time.
     */
    private boolean mFinished;

    public TIOADEoadClient(Context context) {
        mContext = context;
    }

    public void initializeTIOADEoadProgrammingOnDevice(BluetoothDevice device,
                                                       TIOADEoadClientProgressCallback callback) {
        mCallback = callback;
        // autoConnect false asks for a direct connection; everything after this happens in
        // mGattCallback as the events arrive.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
    }

    /**
     * Hands over the image once the client is ready: its header identifies it to the target.
     */
    public void start(Uri imageUri) {
        mImage = readImage(imageUri);
        if (mImage == null || mImage.length < TI_OAD_IMAGE_HEADER_LENGTH) {
            finish(tiOADClientHeaderFailed);
            return;
        }
        // The payload is 22 bytes (8+2+4+4+4); header bytes 8-11, 14-15, 20-23 and 28-31 are not
        // sent.
        ByteArrayOutputStream identify = new ByteArrayOutputStream();
        identify.write(mImage, 0, 8);   // image ID
        identify.write(mImage, 12, 2);  // BIM and header versions
        identify.write(mImage, 16, 4);  // image info
        identify.write(mImage, 24, 4);  // image length
        identify.write(mImage, 32, 4);  // software version
        write(mIdentify, identify.toByteArray());
    }

    private byte[] readImage(Uri imageUri) {
        // Going through the content resolver lets content: as well as file: URIs be read; the
        // stream is closed on both exits.
        try (InputStream in = mContext.getContentResolver().openInputStream(imageUri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "image not readable: " + imageUri, e);
            // A null result makes start fail with tiOADClientHeaderFailed.
            return null;
        }
    }

    private void write(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        mGatt.writeCharacteristic(characteristic);
    }

    private void sendBlock(int blockNumber) {
        // With a block size of 244 the payload is 240, so block 20 of a 5000-byte image starts at
        // offset 4800.
        int payload = mBlockSize - TI_OAD_BLOCK_NUMBER_LENGTH;
        int offset = blockNumber * payload;
        // The last block is shorter: for that block 20, min(240, 5000 - 4800) gives 200 bytes, and
        // the write is 204 bytes.
        int length = Math.min(payload, mImage.length - offset);
        ByteBuffer block = ByteBuffer.allocate(TI_OAD_BLOCK_NUMBER_LENGTH + length)
                .order(ByteOrder.LITTLE_ENDIAN);
        block.putInt(blockNumber).put(mImage, offset, length);
        write(mBlock, block.array());
        // Ceiling division: (5000 + 239) / 240 = 21 blocks, so block 20 reports 100 * 21 / 21 =
        // 100 percent and 21 blocks.
        int blocks = (mImage.length + payload - 1) / payload;
        mCallback.oadProgressUpdate(100f * (blockNumber + 1) / blocks, blockNumber + 1);
    }

    private void onControl(ByteBuffer answer) {
        // The buffer sits at the opcode, the first byte of each control notification; the bytes
        // that follow depend on it.
        switch (answer.get()) {
            case TI_OAD_CONTROL_GET_BLOCK_SIZE:
                // The size is two bytes, read unsigned; the mask keeps, for example, 0x8000 as
                // 32768 rather than a negative value.
                mBlockSize = answer.getShort() & 0xFFFF;
                mCallback.oadStatusUpdate(tiOADClientReady);
                break;
            case TI_OAD_CONTROL_BLOCK_REQUEST:
                // A block request carries a status byte and then a 4-byte block number; any status
                // other than the two handled ends the transfer.
                byte status = answer.get();
                if (status == TI_OAD_STATUS_SUCCESS) {
                    sendBlock(answer.getInt());
                } else if (status == TI_OAD_STATUS_DOWNLOAD_COMPLETE) {
                    write(mControl, new byte[]{TI_OAD_CONTROL_ENABLE_IMAGE});
                } else {
                    finish(tiOADClientImageTransferFailed);
                }
                break;
            case TI_OAD_CONTROL_ENABLE_IMAGE:
                finish(answer.get() == TI_OAD_STATUS_SUCCESS
                        ? tiOADClientCompleteFeedbackOK : tiOADClientCompleteFeedbackFailed);
                break;
            // Opcodes other than these three are ignored.
            default:
                break;
        }
    }

    private void finish(oadStatusEnumeration status) {
        // The flag must be set before disconnect, since the disconnect event checks it to tell an
        // ended transfer from a lost link.
        mFinished = true;
        mGatt.disconnect();
        mGatt.close();
        mCallback.oadStatusUpdate(status);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && !mFinished) {
                // The link was lost before the transfer ended.
                finish(tiOADClientImageTransferFailed);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(TI_OAD_SERVICE);
            if (service == null) {
                finish(tiOADClientOADServiceMissingOnPeripheral);
                return;
            }
            mIdentify = service.getCharacteristic(TI_OAD_IMAGE_IDENTIFY);
            mBlock = service.getCharacteristic(TI_OAD_IMAGE_BLOCK);
            mControl = service.getCharacteristic(TI_OAD_CONTROL);
            // Block writes wait for no acknowledgement; the target's next block request paces the
            // transfer.
            mBlock.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            for (BluetoothGattCharacteristic characteristic
                    : new BluetoothGattCharacteristic[]{mIdentify, mBlock, mControl}) {
                // This only lets the phone deliver the characteristic's notifications; the
                // descriptor write queued below tells the target to send them.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mNotificationsToEnable.add(cccd);
            }
            // One GATT operation at a time: each next CCCD is written once the last is answered.
            gatt.writeDescriptor(mNotificationsToEnable.poll());
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattDescriptor next = mNotificationsToEnable.poll();
            if (next != null) {
                gatt.writeDescriptor(next);
            } else {
                // Every descriptor has been written, so notifications are on and the control
                // answer to this request will arrive.
                write(mControl, new byte[]{TI_OAD_CONTROL_GET_BLOCK_SIZE});
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            UUID uuid = characteristic.getUuid();
            byte[] value = characteristic.getValue();
            // Identify answers with a status in its first byte; a mismatch means the target
            // rejected the image header. Notifications on the block characteristic reach neither
            // branch.
            if (TI_OAD_IMAGE_IDENTIFY.equals(uuid)) {
                if (value[0] == TI_OAD_STATUS_SUCCESS) {
                    write(mControl, new byte[]{TI_OAD_CONTROL_START_OAD});
                } else {
                    finish(tiOADClientFileIsNotForDevice);
                }
            } else if (TI_OAD_CONTROL.equals(uuid)) {
                // Control answers are little-endian, which getShort and getInt in onControl rely
                // on.
                onControl(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN));
            }
        }
    };
}
