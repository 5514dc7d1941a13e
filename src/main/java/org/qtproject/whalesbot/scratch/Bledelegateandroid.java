/*
 * Connects Qt native code with Android Bluetooth LE, motion sensors, audio volume, HTTP downloads,
 * a file picker and firmware updates, all through one activity instance. A BLE session runs
 * connectBluetooth, which picks a UUID set and checks the location permission, then
 * checkBleFeature, then startLeScan; each scan hit reaches native code through native_addDevice.
 * Native code then calls connectToDevice, and the GATT callback discovers the services, enables
 * notifications and reports through OnBleConnectStateChanged. Incoming data is stored in
 * mBluetoothBuffer before recvBleSignal fires, so native code reads it with getBluetoothBuffer.
 * The flags mConnect, mConnecting and mScanning are shared between the callbacks and the public
 * calls, and they gate scans and connects.
 */
package org.qtproject.whalesbot.scratch;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.whalesbot.oad.TIOADEoadDefinitions;

public class Bledelegateandroid extends QtActivity {

    /**
     * Static callbacks into the native library; of these, the ones called in this class are
     * invoked on the UI thread, either through a mainThread_ wrapper, inside runOnUiThread, or
     * from onActivityResult.
     */
    public static native void recvBleSignal();
    public static native void native_progress(long received, long total, long rate);
    public static native void native_finished(long nativeObject);
    public static native void native_addDevice(String devId, String name, int rssi);
    public static native void native_choosedFilePath(String filePath);
    public static native void native_ota_progress(int percentage);
    public static native void native_ota_finished(int result);

    /**
     * Instance callbacks into native code; the shake, acceleration and volume ones are called
     * straight from listener callbacks without being posted to the UI thread.
     */
    public native void sendDeviceLeanMesage(boolean bFront);
    public native void native_DeviceRotationChanged(float x, float y, float z);
    public native void native_AcclerationChanged();
    public native void sendshakeSignal();
    public native void sendVolumChangSignal(float volume);
    public native void OnBleConnectStateChanged();

    /**
     * Set by checkBlePermission; true lets checkBleFeature run at once, false means it waits for
     * onRequestPermissionsResult.
     */
    boolean bACCESS_COARSE_LOCATION = true;

    /**
     * Parallel tables indexed by the type given to connectBluetooth; setType copies entry i of
     * each into SERVICE_ID, READ_CHANNEL_ID and WRITE_CHANNEL_ID, so type 1 selects the second
     * string of all three.
     */
    private String[] SERVICE_LIST = {"6e400001-b5a3-f393-e0a9-e50e24dcca9e","f000fff0-0451-4000-b000-000000000000"};
    private String[] READ_CHANNEL_LIST = {"6e400003-b5a3-f393-e0a9-e50e24dcca9e","f000fff5-0451-4000-b000-000000000000"};
    private String[] WRITE_CHANNEL_LIST = {"6e400002-b5a3-f393-e0a9-e50e24dcca9e","f000fff1-0451-4000-b000-000000000000"};

    /**
     * Fallback service: if the selected service is absent but this one exists,
     * onServicesDiscovered still marks the link connected, though without send or receive
     * characteristics.
     */
    private static String TI_OAD_SERVICE = "f000ffc0-0451-4000-b000-000000000000";

    /**
     * Hold the entries for index 0 until setType replaces them; onServicesDiscovered reads them at
     * discovery time.
     */
    private String SERVICE_ID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e";
    private String READ_CHANNEL_ID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
    private String WRITE_CHANNEL_ID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
    /**
     * Set in onCreate and returned by singleton(), so native code can reach the running activity.
     */
    private static Bledelegateandroid mInstance;

    private Timer mTimer;
    /**
     * Defaults to 0; readValue issues a read only when this is 1.
     */
    private int mType;

    private BluetoothManager mBluetoothManager;
    /**
     * Replaced by every characteristic read or notification and returned by getBluetoothBuffer
     * once recvBleSignal has fired.
     */
    private byte[] mBluetoothBuffer;

    private BluetoothAdapter mbleAdapter;
    private BluetoothDevice mCurrentDevice;
    private BluetoothGatt mbleGatt;
    private String mDeviceAddress;

    private boolean mConnect = false;
    /**
     * True from connectToDevice until discovery succeeds or the link drops; while set, both
     * startLeScan and connectToDevice return early.
     */
    private boolean mConnecting = false;
    private boolean mScanning = false;

    private BluetoothGattCharacteristic sendCharacteristic;
    private BluetoothGattCharacteristic recvCharacteristic;

    /**
     * Address-to-device map filled by scan hits and addConnectedDevice; connectToDevice only finds
     * addresses added since the last clear by startLeScan, stopLeScan or disconnectBluetooth.
     */
    private Hashtable<String, BluetoothDevice> mDevices;
    private byte[] mOutput;

    //android api level 23
    private static String []PERMISSION_AUDIO = {
            Manifest.permission.RECORD_AUDIO
    };
    /**
     * Has the same value as GET_RECODE_AUDIO, so onRequestPermissionsResult tells the requests
     * apart by permission name, not by code.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    //audio
    private AudioManager mAudioManager;
    /**
     * Created by initAudio once RECORD_AUDIO is granted.
     */
    private AudioRecordHelper mAudioRecord;
    private SensorManagerHelper mSensorHelper;
    /**
     * Written by the sensor listener just before native_AcclerationChanged, so native code reads
     * the values that belong to that notification.
     */
    public float accleratioX,accleratioY,accleratioZ;

    //file chooser
    private static final int FILE_SELECT_CODE = 0;

    //audio record
    private static final int GET_RECODE_AUDIO = 1;
    public float volume = 0.0f;

    /**
     * Replaced by each httpRequest; getOutput and NativeObject always refer to the latest request.
     */
    private HttpDownload mHttpDownload = null;

    /**
     * Builds a log string with one line per frame of the current thread, each prefixed by its
     * index in the trace; startLeScan logs it.
     */
    private String stackTrace() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        String out = "";
        for(int i = 0; i < trace.length; i++) {
            out +=  String.format("\r\n[%d] ClassName[%s] MethodName[%s] LineNumber[%d]",i,trace[i].getClassName(),trace[i].getMethodName(),trace[i].getLineNumber());
        }
        return out;
    }

    /**
     * Clears mConnecting on the calling thread before posting, so scans and connects are unblocked
     * before native code handles the change.
     */
    public void mainThread_OnBleConnectStateChanged(){
        mConnecting = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                OnBleConnectStateChanged();
            }
        });
    }

    /**
     * Posts to the UI thread; the final parameter is captured by the Runnable, and the other
     * mainThread_ wrappers below follow the same pattern.
     */
    public void mainThread_sendDeviceLeanMesage(final boolean bFront){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendDeviceLeanMesage(bFront);
            }
        });
    }

    public void mainThread_native_DeviceRotationChanged(final float x,final float y,final float z){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                native_DeviceRotationChanged(x,y,z);
            }
        });
    }

    public void mainThread_recvBleSignal(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recvBleSignal();
            }
        });
    }

    public void mainThread_native_finished(final long    p_nativeObject){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                native_finished(p_nativeObject);
            }
        });
    }

    public void mainThread_native_addDevice(final String p_devId, final String p_name, final int p_rssi){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                native_addDevice(p_devId,p_name,p_rssi);
            }
        });
    }

    /**
     * Lookup table from a 4-bit value 0..15 to its uppercase hex digit, used by bytesToHex.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * 初始化
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this activity's window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Log.i("java", " thread onCreate " + String.valueOf(Thread.currentThread().getId()));
        mTimer = new Timer();
        // Stored after super.onCreate so singleton() returns a fully created activity; mDevices is
        // created here as well, before any scan can add to it.
        mInstance = this;
        mOutput = new byte[10];
        mDevices = new Hashtable<String, BluetoothDevice>();
        // Used by getVolume.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread before the activity is torn down.
        mTimer.cancel();
        super.onDestroy();
    }
    public static Bledelegateandroid singleton(){
        return mInstance;
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi , byte[] scanRecord) {
            Log.i("java","scan one Name: " + device.getName() + "address:" + device.getAddress());
            // Shifts the signal strength by 100, so a reading of -60 is reported as 40; connected
            // devices from addConnectedDevice use 120 instead.
            addDevice(device,rssi+100);
        }
    };

    /**
     * A repeated address replaces the map entry, but native_addDevice is called again for each
     * report, so native code can see the same device many times.
     */
    private void addDevice(BluetoothDevice device,int rssi) {
        mDevices.put(device.getAddress(),device);
        mainThread_native_addDevice(device.getAddress(),device.getName(),rssi);
    }

    /**
     * Only requests the audio permission; initAudio runs now if it is already granted, or later
     * from onRequestPermissionsResult.
     */
    public void initService(){
        //android api level 23
        verifyAudioPermissions();
    }

    private void setType(int type){
        Log.i("java"," setType " + type);
        // An out-of-range type leaves mType and all three IDs as they were.
        if(type >= 0 && type < SERVICE_LIST.length){
            mType = type;
            SERVICE_ID = SERVICE_LIST[type];
            READ_CHANNEL_ID = READ_CHANNEL_LIST[type];
            WRITE_CHANNEL_ID = WRITE_CHANNEL_LIST[type];

            Log.i("java","SERVICE_ID: " + SERVICE_ID + "READ_CHANNEL_ID: " + READ_CHANNEL_ID + " WRITE_CHANNEL_ID: " + WRITE_CHANNEL_ID);
        }
    }

    //android api level 23
    public void verifyAudioPermissions() {
        // If the permission is already granted, audio starts at once; otherwise the grant result
        // comes back through onRequestPermissionsResult with code GET_RECODE_AUDIO.
        int permission = ActivityCompat.checkSelfPermission(this,Manifest.permission.RECORD_AUDIO);
        if(permission != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,PERMISSION_AUDIO,GET_RECODE_AUDIO);
        }
        else
        {
            initAudio();
        }

    }

    public boolean verifyStoragePermissions(){
        boolean bRet = false;
        try{
            int permission = ActivityCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Returns true only when write access is already granted; after a request it returns
            // false, and no callback case reacts to the storage grant, so the caller has to check
            // again.
            bRet = (permission == PackageManager.PERMISSION_GRANTED ? true : false);
            if(bRet == false){
                ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE,REQUEST_EXTERNAL_STORAGE);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return  bRet;
    }


    private void initAudio(){
        // Registers the sensor listeners first, then the volume listener, which stores each value
        // in volume before forwarding it.
        initListener();

        mAudioRecord = new AudioRecordHelper();
        mAudioRecord.setListener(new AudioRecordHelper.VolumeListener() {
            @Override
            public void changed(double volum) {
                volume = (float)volum;
                sendVolumChangSignal(volume);
            }
        });
    }


    public void checkBlePermission() {
        // Below API 23 the location permission is granted at install time, so it is treated as
        // present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int permission = ContextCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION);
            if (permission != PackageManager.PERMISSION_GRANTED)
            {
                // Uses the audio request code, so the result lands in the same branch of
                // onRequestPermissionsResult and is told apart by permission name.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},GET_RECODE_AUDIO);
                bACCESS_COARSE_LOCATION = false;
            }else
            {
                bACCESS_COARSE_LOCATION = true;
            }
        }
        else
        {
            bACCESS_COARSE_LOCATION = true;
        }

        if(true == bACCESS_COARSE_LOCATION){
            checkBleFeature();
        }
    }
    /***************************android6.0 ***/// 系统权限管理页面的参数
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only a grant of the first requested permission triggers follow-up work; a denial does
        // nothing, so neither BLE scanning nor audio starts.
        if(requestCode == GET_RECODE_AUDIO){//处理权限申请结果
            if( grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ){
                //用户同意，执行操作
                switch (permissions[0])
                {
                    case Manifest.permission.ACCESS_COARSE_LOCATION:
                        checkBleFeature();
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        initAudio();
                        break;
                }

            }
        }
    }


    public void checkBleFeature() {
        // Use this check to determine whether BLE is supported on the device.  Then
        // you can selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "not support Ble", Toast.LENGTH_SHORT).show();
            return;
        }
        // Fetches the manager and adapter each time; startLeScan, stopLeScan and
        // addConnectedDevice all depend on these fields being set here first.
        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mbleAdapter = mBluetoothManager.getAdapter();
        if (mbleAdapter == null) {
            // Device does not support Bluetooth
            Toast.makeText(this, "error support Ble", Toast.LENGTH_SHORT).show();
            return;
        }

        // enable() returns true once switching on has started, and the intent is shown only when
        // it returns false. A scan fails until the adapter is on, so it is started again then.
        if (!mbleAdapter.isEnabled()) {
            // Registered only while the adapter is off, so the receiver restarts the scan once the
            // state becomes on.
            registerReceiver(mBluetoothOnReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        if (!mbleAdapter.enable()) {
            //If Bluetooth is not enabled, leads the user to turn Bluetooth on.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent , GET_RECODE_AUDIO);
        }

        //查找使用的 Ble设备
        startLeScan();

    }

    /**
     * Ignores every state but on, and unregisters itself on the first on, so later toggles of
     * Bluetooth do not restart scanning.
     */
    private final BroadcastReceiver mBluetoothOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
                unregisterReceiver(this);
                startLeScan();
            }
        }
    };

    private void startLeScan() {
        // Returns early while connecting or while a scan is already running, so repeated calls do
        // not restart the scan.
        if (mConnecting == true){
            return ;
        }

        if( mScanning == true){
            Log.i("java"," startLeScan : mScanning " );
            return ;
        }

        Log.i("java"," startLeScan : mScanning "  + stackTrace());
        // Clears old results and connection flags before a new scan, so connectToDevice only sees
        // devices found in this round.
        mDevices.clear();
        mConnect = false;
        mConnecting =false;
        if(mbleAdapter.isEnabled() ||  mbleAdapter.enable()){
            // Devices that are already connected over GATT may not advertise, so they are added
            // before scanning begins.
            addConnectedDevice();
            mScanning = mbleAdapter.startLeScan(mLeScanCallback);
            // When the scan fails to start, native code is notified so it can query
            // getBleConnectStates, which is false at this point.
            if(false == mScanning){
                mainThread_OnBleConnectStateChanged();
            }
        }
        else
        {
            Toast.makeText(this, "adapter not enabled", Toast.LENGTH_SHORT).show();
        }
    }
    private void stopLeScan()
    {
        Log.i("stopLeScan","stopLeScan begin");
        // Also clears mDevices, so an address seen before stopping cannot be connected until a new
        // scan reports it.
        mScanning = false;
        mDevices.clear();
        mbleAdapter.stopLeScan(mLeScanCallback);
    }

    /**
     * Runs stopLeScan on the UI thread for callers on other threads.
     */
    private void mainThread_stopLeScan(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopLeScan();
            }
        });
    }
    private void addConnectedDevice(){
        List<BluetoothDevice> devices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        Log.i("java", "addConnectedDevice size: " + String.valueOf(devices.size()));
        for (final BluetoothDevice device : devices) {
            // Reported with 120, above what the +100 shift gives scan hits with negative readings.
            addDevice(device,120);
        }
    }

    public void connectToDevice(String address){
        Log.i("java", "connectToDevice start : " + address);
        mCurrentDevice = mDevices.get(address);
        if (mConnecting == true){
            return ;
        }
        // An unknown address does nothing and leaves mConnecting false.
        if(mCurrentDevice != null){
            mConnecting = true;
            mDeviceAddress = mCurrentDevice.getAddress();
            // Closes any earlier client first, so only one GATT connection is held; autoConnect
            // false below asks for a direct connection attempt.
            if(mbleGatt != null){
                mbleGatt.close();
            }
            mbleGatt = mCurrentDevice.connectGatt(this, false, mGattCallback);
        }
    }

    public void readValue(){
        // Reads are only issued for type 1; the value arrives in onCharacteristicRead.
        if(mType == 1){
            if(mbleGatt!= null && recvCharacteristic!=null){
                mbleGatt.readCharacteristic(recvCharacteristic);

            }

        }
    }
    // 连接蓝牙
    public void connectBluetooth(int type)
    {
        // Selects the UUIDs before the permission check, so they are in place before any discovery
        // can run.
        setType(type);
        checkBlePermission();

    }
    // 断开蓝牙
    public void disconnectBluetooth()
    {
        // Clears state and notifies at once; the later STATE_DISCONNECTED callback then closes the
        // client and notifies a second time.
        Log.i("java", "disconnectBluetooth begin mConnecting:" + String.valueOf(mConnecting));
        mDevices.clear();
        mCurrentDevice = null;
        if(mbleGatt!= null){
            mbleGatt.disconnect();
        }
        mConnect = false;
        mConnecting =false;
        mainThread_OnBleConnectStateChanged();
    }

    public void stopScan(){
        stopLeScan();
    }

    /**
     * Each byte is masked to 0..255 and split into its high and low nibble; for example {0x0A,
     * (byte)0xFF} yields "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    public void sendblemessage(byte[] buffer){
        // A disconnect callback may null mbleGatt meanwhile, so this send keeps its own reference.
        BluetoothGatt gatt = mbleGatt;
        // Sends are dropped without notice until discovery has set the write characteristic on a
        // live client.
        if( gatt == null){
            return ;
        }
        if( sendCharacteristic == null){
            return ;
        }
        Log.i("Bluetooth","sendblemessage : " + bytesToHex(buffer));
        gatt.setCharacteristicNotification(sendCharacteristic,true);
        sendCharacteristic.setValue(buffer);
        // Write without response, so onCharacteristicWrite gives no confirmation from the device.
        sendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        gatt.writeCharacteristic(sendCharacteristic);
    }
    public boolean  getBleConnectStates(){
        // True only after a successful service discovery and while the client has not been closed.
        if(mConnect == true && mbleGatt != null){
            return true;
        }else{
            return false;
        }
    }
    public boolean  getBluetoothState(){
        BluetoothManager bluetoothManager =(BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null){
            return false;
        }
        // Also tries to switch the adapter on; returns true if it is on or if switching on has
        // started.
        return (bluetoothAdapter.isEnabled() || bluetoothAdapter.enable()) ? true:false;
    }
    /**
     * Returns the stored array itself; the next read or notification replaces the field with a new
     * value.
     */
    public byte[]  getBluetoothBuffer(){
        return mBluetoothBuffer;
    }

    /**
     * The Bluetooth stack calls these methods on a background thread, which is why native
     * notifications go through the mainThread_ wrappers.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i("java", " vvvvvvvvvv state_Changed \r\n status: " +String.valueOf(status) + "\r\n newState:" + String.valueOf(newState));
            switch (newState){
                case BluetoothProfile.STATE_CONNECTED:
                    // Starts discovery on the client kept by connectToDevice; the result arrives
                    // in onServicesDiscovered.
                    mbleGatt.discoverServices();

                    break;

                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i("STATE_DISCONNECTED", " onConnectionStateChange " );
                    // Closing releases the client, and setting it to null makes
                    // getBleConnectStates false and sendblemessage drop data.
                    if(mbleGatt!= null){
                        mbleGatt.close();
                        mbleGatt = null;
                    }
                    mConnect = false;
                    mConnecting = false;
                    mainThread_OnBleConnectStateChanged();
                    break;

                default:break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i("BluetoothGattCallback ", "onServicesDiscovered  " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Looks up the service chosen by setType.
                BluetoothGattService bleService = gatt.getService(UUID.fromString(SERVICE_ID));

                if(bleService != null )
                {
                    sendCharacteristic = bleService.getCharacteristic(UUID.fromString(WRITE_CHANNEL_ID));
                    recvCharacteristic = bleService.getCharacteristic(UUID.fromString(READ_CHANNEL_ID));

                    // Enables local delivery of changes to onCharacteristicChanged.
                    mbleGatt.setCharacteristicNotification(recvCharacteristic,true);
                    // The device sends notifications only once its client configuration says so.
                    BluetoothGattDescriptor cccd = recvCharacteristic == null ? null
                            : recvCharacteristic.getDescriptor(TIOADEoadDefinitions.CLIENT_CHARACTERISTIC_CONFIGURATION);
                    if(cccd != null){
                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mbleGatt.writeDescriptor(cccd);
                    }

                    // The link counts as connected only from here on, after the characteristics
                    // are stored.
                    mConnect = true;
                    mConnecting = false;
                    mainThread_OnBleConnectStateChanged();
                }
                else
                {
                    // Accepts a device that only offers the fallback service, with no send or
                    // receive characteristics set from this discovery.
                    bleService = gatt.getService(UUID.fromString(TI_OAD_SERVICE));
                    if(bleService != null){
                        mConnect = true;
                        mConnecting = false;
                        mainThread_OnBleConnectStateChanged();
                    }
                    else
                    {
                        Log.i("ble delegate ", "not found service  " );
                        // Neither service was found, so the link is dropped and native code is
                        // told.
                        disconnectBluetooth();
                    }
                }
            } else {
                Log.i("ble delegate ", " service discovered failed  " + String.valueOf(status) );
                disconnectBluetooth();
            }

        }
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // The value is kept before native code is signalled, so getBluetoothBuffer returns it
            // when recvBleSignal runs.
            mBluetoothBuffer = characteristic.getValue();
            mainThread_recvBleSignal();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Notifications from the receive characteristic follow the same path as reads.
            mBluetoothBuffer = characteristic.getValue();
            mainThread_recvBleSignal();
        }
    };

    /**
     * Shake and acceleration events reach native code directly; rotation events are posted to the
     * UI thread.
     */
    public void initListener(){
        mSensorHelper = new SensorManagerHelper(this);
        mSensorHelper.setOnShakeListener(new SensorManagerHelper.SensorsListener() {
            @Override
            public void onShake() {

                sendshakeSignal();
            }

            @Override
            public void onAcclerationChanged(float x, float y, float z) {
                accleratioX = x;
                accleratioY = y;
                accleratioZ = z;
                native_AcclerationChanged();

            }

            @Override
            public void onRotationChanged(float x, float y, float z){
                mainThread_native_DeviceRotationChanged(x,y,z);
            }
        });
    }

    public float getVolume(){

        //返回当前音量
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        // Uses 100.0 so the division is done in floating point; max 7 and current 3 gives about
        // 42.86 percent.
        float percent = (float)(100.0*current/max);
        Log.e("service","系统音量值："+max+"-"+current+"---"+percent);
        return percent;
    }

    //http
    public void httpRequest(String url,long nativeobject){
        // Each call replaces the previous download, and the progress callback is left empty.
        mHttpDownload = new HttpDownload();
        mHttpDownload.mNativeObject = nativeobject;
        mHttpDownload.setListener(new HttpDownload.HttpListener() {
            @Override
            public void progress(final long object, final long downLoaded, final long totalSize) {
            }

            @Override
            public void finished(final long    p_nativeObject) {
                // native_finished receives 0L; the stored native object stays available through
                // NativeObject().
                mainThread_native_finished(0L);

            }
        });
        mHttpDownload.httpRequest(url);
    }

    public byte[] getOutput(){
        // Needs a prior httpRequest, because mHttpDownload is null until then.
        return mHttpDownload.getOutput();
    }

    public long  NativeObject(){
        // Returns 0 before the first request.
        if(mHttpDownload == null)
            return 0L;
        return mHttpDownload.mNativeObject;
    }

    //file chooser
    public void showFileChooser(){
        // Accepts any openable type; the pick comes back to onActivityResult with
        // FILE_SELECT_CODE.
        Intent  intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try{
            startActivityForResult(Intent.createChooser(intent,"Select a File to Upload"),FILE_SELECT_CODE);
        }catch (ActivityNotFoundException e){
            Toast.makeText(this,"Please install a File Manager.",Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the file pick is handled here; the Bluetooth enable request uses code 1 and goes
        // straight to super.
        switch (requestCode){
            case FILE_SELECT_CODE:
                if(resultCode == RESULT_OK){
                    Uri uri = data.getData();
                    Log.d("file", "File Uri: " + uri.toString());
                    // Get the path
                    String path = getPath(this, uri);
                    Log.d("file", "File Path: " + path);
                    // A URI that gives no path is only logged, and native code is not called.
                    if(path != null){
                        native_choosedFilePath(path);
                    }
                }
                break;

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public String getPath(Context context, Uri uri) {
        // For content URIs the path is read from the _data column of the first row; any exception,
        // and any scheme other than content or file, yields null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {"_data"};
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow("_data");
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
                // Eat it
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }


    private BleOTA mOTA;
    /**
     * Maps terminal statuses to a result code: 0 for CompleteFeedbackOK and 1 for the listed
     * failures and a file not meant for the device; other statuses are ignored.
     */
    private BleOTA.OTAListener mOTAListener = new BleOTA.OTAListener() {
        @Override
        public void otaProgressUpdate(final float finalPercent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("java", "Default Listener otaProgressUpdate: " + finalPercent);
                    // The cast truncates, so 42.9 is reported as 42.
                    native_ota_progress((int)finalPercent);
                }
            });
        }
        @Override
        public void otaStatusUpdate(final BleOTA.otaStatusEnum finalStatus) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("java", "Default Listener otaStatusUpdate: " + String.valueOf(finalStatus));
                    switch (finalStatus){
                        case OTA_Status_FileIsNotForDevice:
                            native_ota_finished(1);
                            break;
                        case OTA_Status_CompleteFeedbackOK:
                            native_ota_finished(0);
                            break;
                        case OTA_Status_Timeout:
                        case OTA_Status_Failed:
                        case OTA_Status_ImageTransferFailed:
                        case OTA_Status_HeaderFailed:
                            native_ota_finished(1);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    };

    public  void startOTA(String filePath){
        Log.i("java","startOTA : " + filePath );
        // A new updater is built for each call; mDeviceAddress is null until connectToDevice has
        // found a device.
        mOTA = new BleOTA(filePath,this);
        mOTA.setListener(mOTAListener);
        mOTA.scan(mDeviceAddress);
    }

    public void setSystemConfig(){
    }

}
