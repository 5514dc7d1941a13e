/*
 * Finds one BLE device by its MAC address and runs an image update on it through TIOADEoadClient,
 * reporting progress and outcome through an OTAListener. scan starts a low-energy scan with a 5000
 * ms timeout. The scan callback stops scanning on the first matching address and hands the device
 * to start, which creates the client. The client's status callback starts the transfer with the
 * file once the client reports ready, and maps its later statuses onto otaStatusEnum. The client
 * field is set in start and read by that callback, so start must run before any status arrives.
 */
package org.qtproject.whalesbot.scratch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.whalesbot.oad.TIOADEoadClient;
import org.qtproject.whalesbot.oad.TIOADEoadClientProgressCallback;
import org.qtproject.whalesbot.oad.TIOADEoadDefinitions;

public class BleOTA {
    /**
     * Path of the update image; it is turned into a file URI only when the client reports ready,
     * not at construction.
     */
    private String mFilePath;
    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mbleAdapter;
    private Timer mTimer;
    private TIOADEoadClient client;
    private String mMacAddress;
    private static final String TAG = BleOTA.class.getSimpleName();

    /**
     * Receives outcome codes and progress. A timeout is delivered from the scan timer's thread.
     */
    public interface OTAListener {
        public void otaStatusUpdate(otaStatusEnum status);

        public void otaProgressUpdate(float progress);
    }

    /**
     * OTA_Status_Timeout comes from the scan timer; the other values used here are mapped from
     * client statuses.
     */
    public enum otaStatusEnum {
        OTA_Status_Timeout,
        OTA_Status_Ready,
        OTA_Status_FileIsNotForDevice,
        OTA_Status_CompleteFeedbackOK,
        OTA_Status_Failed,
        OTA_Status_ImageTransferFailed,
        OTA_Status_HeaderFailed
    }

    private OTAListener mListener;


    /**
     * mDefaultListener is already non-null here because field initializers run before the
     * constructor body, even those declared further down.
     */
    public BleOTA(String filePath, Context _context) {
        mFilePath = filePath;
        mContext = _context;
        mTimer = new Timer();
        setListener(mDefaultListener);
    }

    /**
     * set Listener to  BleOTA
     *
     * @param listener: if listener is null ,use default listener.
     */
    public void setListener(OTAListener listener) {
        // A null argument falls back to the logging default, so mListener is never null and no
        // callback needs a null check.
        if (listener != null)
            mListener = listener;
        else
            mListener = mDefaultListener;
    }


    /**
     * 开始搜索
     *
     * @param macAddress 蓝牙设备的mac地址
     */
    public void scan(String macAddress) {
        Log.d(TAG, "scan .... " + macAddress);
        mMacAddress = macAddress;
        mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        mbleAdapter = mBluetoothManager.getAdapter();

        // The 5000 ms timeout runs on the Timer's own thread, so the listener may be called off
        // the main thread. A found device cancels the timer, so each scan takes a new one.
        mTimer.cancel();
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopScan();
                mListener.otaStatusUpdate(otaStatusEnum.OTA_Status_Timeout);
            }
        }, 5000);
        mbleAdapter.startLeScan(mLeScanCallback);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            Log.d(TAG, "onLeScan callback .... [" + bluetoothDevice.getAddress() + "]" +
                    " [" + mMacAddress + "]" + Boolean.toString(bluetoothDevice.getAddress() != mMacAddress));
            // This comparison is exact and case-sensitive, so the stored address must match the
            // device's address letter for letter. Otherwise only the timeout ends the scan.
            if (mMacAddress.compareTo(bluetoothDevice.getAddress()) != 0) {
                return;
            }
            // The scan is stopped and the timer cancelled before start, so the timeout is not
            // reported after a match.
            mbleAdapter.stopLeScan(mLeScanCallback);
            mTimer.cancel();
            Log.i("java", "scan 2222 Name: " + bluetoothDevice.getName()
                    +"address:"+bluetoothDevice.getAddress() );
            start(bluetoothDevice);
        }
    };

    public void stopScan() {
        mbleAdapter.stopLeScan(mLeScanCallback);
    }


    /**
     * 开启升级
     */
    public void start(BluetoothDevice device) {
        Log.d(TAG, "OTA start : ");
        // Each call makes a new client and replaces the field that the status callback uses when
        // ready arrives.
        client = new TIOADEoadClient(mContext);
        client.initializeTIOADEoadProgrammingOnDevice(device, mClientProgressCallback);
    }

    private OTAListener mDefaultListener = new OTAListener() {
        @Override
        public void otaStatusUpdate(otaStatusEnum otaStatusEnum) {
            Log.i("java", "Default Listener otaStatusUpdate: " + otaStatusEnum);
        }

        @Override
        public void otaProgressUpdate(float progress) {
            Log.i("java", "Default Listener otaProgressUpdate: " + progress);
        }
    };

    private TIOADEoadClientProgressCallback mClientProgressCallback = new TIOADEoadClientProgressCallback() {
        @Override
        public void oadProgressUpdate(float progress, int blocksTransfered) {
            // Progress is forwarded unchanged; the log line treats it as a percentage.
            mListener.otaProgressUpdate(progress);
            Log.d(TAG, "Progress update : " + progress + "%");
        }

        @Override
        public void oadStatusUpdate(final TIOADEoadDefinitions.oadStatusEnumeration statusCode) {
            Log.d(TAG, "OAD Status update : " + statusCode);
            switch (statusCode) {
                // The image file is handed over only after the client reports ready, so the
                // transfer always follows the initialization begun in start.
                case tiOADClientReady://准备更新
                    client.start(Uri.fromFile(new File(mFilePath)));
                    break;
                case tiOADClientFileIsNotForDevice: //升级文件不对
                    mListener.otaStatusUpdate(otaStatusEnum.OTA_Status_FileIsNotForDevice);
                    break;
                case tiOADClientCompleteFeedbackOK://升级完成
                    mListener.otaStatusUpdate(otaStatusEnum.OTA_Status_CompleteFeedbackOK);
                    break;
                // A missing OAD service and failed completion feedback both map to the generic
                // failure code.
                case tiOADClientOADServiceMissingOnPeripheral:
                case tiOADClientCompleteFeedbackFailed:  //升级失败
                    mListener.otaStatusUpdate(otaStatusEnum.OTA_Status_Failed);
                    break;
                case tiOADClientImageTransferFailed://image传送失败
                    mListener.otaStatusUpdate(otaStatusEnum.OTA_Status_ImageTransferFailed);
                    break;
                case tiOADClientHeaderFailed:    //header传送失败
                    mListener.otaStatusUpdate(otaStatusEnum.OTA_Status_HeaderFailed);
                    break;
                // Any other status is only logged and the listener hears nothing for it.
                default:
                    break;
            }
        }
    };


    public void showDialog() {
    }

    public void runMainThread(){
    }
}
