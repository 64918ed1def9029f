package com.melmefen.slingshot.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.MainActivity;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.tabs.Motion;
import com.melmefen.slingshot.tabs.Music;
import com.melmefen.slingshot.tabs.Pattern;
import com.melmefen.slingshot.util.BasicPattern;
import com.melmefen.slingshot.util.XKGPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of MainActivity: keeps BluetoothLeService bound for the activity's whole life, scans for
 * controllers, connects the known ones one at a time and drives the read chain of
 * ManageServiceData. The receivers stay registered until onDestroy, so the chain also runs while
 * the connection wizard is in front.
 */
public class BleActivity extends AppCompatActivity {

    private final String TAG = BleActivity.class.getSimpleName();

    // True while a queued controller is being connected and read. ManageServiceData clears it when
    // the queue empties.
    public static boolean isLoading = false;

    /* In millisecond */
    private static final long SCAN_PERIOD = 10000;

    private static final String DISCONNECTED_CONTROLLERS = "DisconnectedControllerDeviceAddress";

    ManageServiceData manageServiceData;
    MelmeFenDBAdapter db;
    private boolean isServiceBound = false;
    private boolean isServiceConnected = false;
    private boolean isStarted = false;
    private boolean isReceiversRegistered = false;
    // Set while a scan runs.
    private BluetoothLeScanner scanner = null;
    // Addresses seen by the running scan; unpaired controllers not seen again are dropped at its end.
    private final Set<String> scannedAddresses = new HashSet<>();
    private final Handler scanHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BluetoothLeService bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            if (!bluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            AppGlobal.mBluetoothLeService = bluetoothLeService;
            isServiceConnected = true;
            // Controllers queued before the service was there are connected now.
            connectNextInQueue();
            startScanTimer();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // The static reference is kept: the tabs use it from worker threads without checks.
            isServiceConnected = false;
            Log.i(TAG, "BluetoothLeService disconnected");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new session: nothing is connected yet, so the shared lists and the markers' connected
        // state start empty. Base patterns are loaded after the reset, which empties them.
        AppGlobal.initiateGlobals();
        BasicPattern.initiateBasicPatterns();
        isLoading = false;
        db = new MelmeFenDBAdapter(this);
        db.ungroupAllMarkers();
        // Drops of an earlier session are not waited for; every stored controller is found by scan.
        getSharedPreferences(XKGPreference.MelmeFenPreference, MODE_PRIVATE).edit()
                .putString(DISCONNECTED_CONTROLLERS, "").apply();
        manageServiceData = new ManageServiceData(this);

        isServiceBound = bindService(new Intent(this, BluetoothLeService.class), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
        if (isServiceConnected && !getPendingReconnects().isEmpty()) {
            startScanTimer();
        }
    }

    @Override
    protected void onStop() {
        // Dropped controllers are looked for only while the activity is visible.
        isStarted = false;
        scanHandler.removeCallbacks(rescanRunnable);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown at most once per process, and only while no controller is stored.
        AppGlobal.showDialogPair(this);
    }

    @Override
    protected void onDestroy() {
        stopScan();
        scanHandler.removeCallbacksAndMessages(null);
        if (isReceiversRegistered) {
            unregisterReceiver(gattUpdateReceiver);
            isReceiversRegistered = false;
        }
        // The next session starts with empty lists, so every link of this one is released here;
        // close() covers the ready controllers, the loop the ones still queued.
        if (AppGlobal.mBluetoothLeService != null) {
            AppGlobal.mBluetoothLeService.close();
        }
        for (MelmeFenController controller : AppGlobal.pairedControllerQueue) {
            if (controller.getGatt() != null && !AppGlobal.melmefenControllers.contains(controller)) {
                controller.getGatt().close();
            }
        }
        if (isServiceBound) {
            unbindService(mServiceConnection);
            isServiceBound = false;
        }
        super.onDestroy();
    }

    /**
     * Scans for controllers for SCAN_PERIOD and then sends "NotifyAdapter". A scan already running
     * is not started again; its end stops the refresh spinner.
     */
    public void startScanTimer() {
        if (scanner != null) {
            return;
        }
        scannedAddresses.clear();
        scanner = startControllerScan(scanCallback);
        if (scanner == null) {
            sendBroadcast(new Intent(MainActivity.NOTIFY_ADAPTER));
            return;
        }
        scanHandler.postDelayed(endScanRunnable, SCAN_PERIOD);
        Log.i(TAG, "Scan started");
    }

    private void stopScan() {
        scanHandler.removeCallbacks(endScanRunnable);
        stopControllerScan(scanner, scanCallback);
        scanner = null;
    }

    /**
     * Starts a low-latency LE scan for the controller service. Returns the scanner, or null when
     * Bluetooth is off or the scan is not permitted.
     */
    public static BluetoothLeScanner startControllerScan(ScanCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            Log.w(BleActivity.class.getSimpleName(), "Bluetooth is off or not supported, no scan");
            return null;
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder()
                .setServiceUuid(ParcelUuid.fromString(MelmeFenGattAttributes.CONTROLLER_SERVICE)).build());
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, callback);
        } catch (SecurityException e) {
            Log.e(BleActivity.class.getSimpleName(), "Scan not permitted : " + e.getMessage());
            return null;
        }
        return scanner;
    }

    /**
     * Ends a scan started by startControllerScan; a null scanner (none running) is ignored.
     */
    public static void stopControllerScan(BluetoothLeScanner scanner, ScanCallback callback) {
        if (scanner == null) {
            return;
        }
        try {
            scanner.stopScan(callback);
        } catch (Exception e) {
            Log.e(BleActivity.class.getSimpleName(), "Stop scan failed : " + e.getMessage());
        }
    }

    private final Runnable endScanRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            // Unpaired controllers that did not answer this scan are gone, except one being paired.
            List<MelmeFenController> gone = new ArrayList<>();
            for (MelmeFenController controller : AppGlobal.unpairedControllers) {
                String address = controller.getBluetoothDevice().getAddress();
                if (!scannedAddresses.contains(address) && findController(AppGlobal.pairedControllerQueue, address) == null) {
                    gone.add(controller);
                }
            }
            AppGlobal.unpairedControllers.removeAll(gone);
            sendBroadcast(new Intent(MainActivity.NOTIFY_ADAPTER));
            Log.i(TAG, "Scan finished");
            // A dropped controller is looked for again until it comes back.
            if (isStarted && !getPendingReconnects().isEmpty()) {
                scanHandler.postDelayed(rescanRunnable, SCAN_PERIOD);
            }
        }
    };

    private final Runnable rescanRunnable = new Runnable() {
        @Override
        public void run() {
            startScanTimer();
        }
    };

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onControllerFound(result.getDevice(), result.getRssi());
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed : " + errorCode);
            endScanRunnable.run();
        }
    };

    /**
     * A stored controller is queued and connected; an unknown one is listed as unpaired. Connected
     * or queued controllers only get the new signal value.
     */
    private void onControllerFound(BluetoothDevice device, int rssi) {
        if (device == null) {
            return;
        }
        String address = device.getAddress();
        scannedAddresses.add(address);

        MelmeFenController known = findController(AppGlobal.melmefenControllers, address);
        if (known == null) {
            known = findController(AppGlobal.pairedControllerQueue, address);
        }
        if (known != null) {
            known.setRssi(rssi);
            return;
        }

        // Listed unpaired controllers are unknown: the read chain stores a controller and takes it
        // off that list together.
        MelmeFenController unpaired = findController(AppGlobal.unpairedControllers, address);
        if (unpaired != null) {
            unpaired.setRssi(rssi);
        } else if (db.isControllerConnectedBefore(address)) {
            MelmeFenController controller = new MelmeFenController(device);
            controller.setRssi(rssi);
            Log.i(TAG, "Known controller found : " + address);
            queueController(controller);
        } else {
            MelmeFenController controller = new MelmeFenController(device);
            controller.setRssi(rssi);
            controller.setConnectionStatus(MelmeFenController.ConnectionStatus.Offline);
            AppGlobal.unpairedControllers.add(controller);
            Log.i(TAG, "Unpaired controller found : " + address);
        }
    }

    /**
     * Queues the controller (once) and connects it unless another one is being connected; then
     * ManageServiceData connects it when the one before it is ready.
     */
    public static void queueController(MelmeFenController controller) {
        if (findController(AppGlobal.pairedControllerQueue, controller.getBluetoothDevice().getAddress()) == null) {
            controller.setConnectionStatus(MelmeFenController.ConnectionStatus.Offline);
            AppGlobal.pairedControllerQueue.add(controller);
        }
        connectNextInQueue();
    }

    private static void connectNextInQueue() {
        if (AppGlobal.mBluetoothLeService == null) {
            return;
        }
        for (MelmeFenController controller : AppGlobal.pairedControllerQueue) {
            if (controller.getConnectionStatus() == MelmeFenController.ConnectionStatus.Connecting
                    || controller.getConnectionStatus() == MelmeFenController.ConnectionStatus.Initializing) {
                isLoading = true;
                return;
            }
        }
        List<MelmeFenController> failed = new ArrayList<>();
        for (MelmeFenController controller : AppGlobal.pairedControllerQueue) {
            if (controller.getConnectionStatus() != MelmeFenController.ConnectionStatus.Offline) {
                continue;
            }
            controller.setConnectionStatus(MelmeFenController.ConnectionStatus.Connecting);
            BluetoothGatt gatt = AppGlobal.mBluetoothLeService.connect(controller.getBluetoothDevice().getAddress());
            if (gatt != null) {
                controller.setGatt(gatt);
                isLoading = true;
                break;
            }
            failed.add(controller);
        }
        AppGlobal.pairedControllerQueue.removeAll(failed);
        if (AppGlobal.pairedControllerQueue.isEmpty()) {
            isLoading = false;
        }
    }

    public static MelmeFenController findController(List<MelmeFenController> controllers, String address) {
        if (address == null) {
            return null;
        }
        for (MelmeFenController controller : controllers) {
            if (controller.getBluetoothDevice() != null && address.equals(controller.getBluetoothDevice().getAddress())) {
                return controller;
            }
        }
        return null;
    }

    /**
     * The name read from the controller, else the advertised name, else the address.
     */
    public static String getDisplayName(MelmeFenController controller) {
        if (controller.getControllerName() != null && !controller.getControllerName().trim().equals("")) {
            return controller.getControllerName().trim();
        }
        BluetoothDevice device = controller.getBluetoothDevice();
        if (device == null) {
            return "";
        }
        try {
            if (device.getName() != null && !device.getName().trim().equals("")) {
                return device.getName().trim();
            }
        } catch (SecurityException e) {
            Log.w(BleActivity.class.getSimpleName(), "Device name not readable : " + e.getMessage());
        }
        return device.getAddress();
    }

    /**
     * Registers the GATT receivers once; later calls (MainActivity calls this on every resume)
     * change nothing. They are unregistered in onDestroy.
     */
    public void registerAllReceivers() {
        if (isReceiversRegistered) {
            return;
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        registerReceiver(gattUpdateReceiver, intentFilter);
        isReceiversRegistered = true;
    }

    private final BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String address = intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS);
            if (action == null || address == null) {
                return;
            }
            switch (action) {
                case BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED:
                    MelmeFenController controller = findController(AppGlobal.pairedControllerQueue, address);
                    if (controller != null) {
                        manageServiceData.startCharRead(controller.getGatt());
                    }
                    break;
                case BluetoothLeService.ACTION_DATA_AVAILABLE:
                    manageServiceData.manageData(address, intent);
                    break;
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    onControllerDisconnected(address);
                    break;
            }
        }
    };

    /**
     * A controller in the list BluetoothLeService copied just before the broadcast dropped
     * unexpectedly: its markers are disconnected and it is connected again. One that is absent was
     * unpaired on purpose. A queued one dropped before it was ready: the queue moves on.
     */
    private void onControllerDisconnected(String address) {
        MelmeFenController paired = findController(AppGlobal.tempControllersBeforeUpdate, address);
        MelmeFenController queued = findController(AppGlobal.pairedControllerQueue, address);

        if (paired != null && AppGlobal.melmefenControllers.contains(paired)) {
            Log.i(TAG, "Controller disconnected : " + address);
            AppGlobal.melmefenControllers.remove(paired);
            db.disconnectWheelMarkerByDeviceAddress(address);
            addPendingReconnect(address);
            if (paired.getGatt() != null) {
                paired.getGatt().close();
                paired.setGatt(null);
            }
            notifyControllersChanged();
            queueController(paired);
        } else if (queued != null) {
            Log.i(TAG, "Controller dropped before it was ready : " + address);
            AppGlobal.pairedControllerQueue.remove(queued);
            queued.setConnectionStatus(MelmeFenController.ConnectionStatus.Offline);
            if (queued.getGatt() != null) {
                queued.getGatt().close();
                queued.setGatt(null);
            }
            connectNextInQueue();
            if (getPendingReconnects().contains(address)) {
                startScanTimer();
            }
        }
    }

    private void notifyControllersChanged() {
        sendBroadcast(new Intent(MainActivity.NOTIFY_ADAPTER_AND_MARKERS));
        sendBroadcast(new Intent(Pattern.UPDATE_MARKERS));
        sendBroadcast(new Intent(Music.MusicBroadCastReceiver).putExtra(Music.BROADCAST_ACTION, Music.UPDATE_MARKERS));
        sendBroadcast(new Intent(Motion.UPDATE_MARKERS));
    }

    private void addPendingReconnect(String address) {
        SharedPreferences pref = getSharedPreferences(XKGPreference.MelmeFenPreference, MODE_PRIVATE);
        String stored = pref.getString(DISCONNECTED_CONTROLLERS, "");
        List<String> addresses = new ArrayList<>();
        if (!stored.equals("")) {
            Collections.addAll(addresses, stored.split(","));
        }
        if (!addresses.contains(address)) {
            addresses.add(address);
        }
        pref.edit().putString(DISCONNECTED_CONTROLLERS, android.text.TextUtils.join(",", addresses)).apply();
    }

    /**
     * Dropped controllers still stored and not connected or queued again.
     */
    private List<String> getPendingReconnects() {
        SharedPreferences pref = getSharedPreferences(XKGPreference.MelmeFenPreference, MODE_PRIVATE);
        String stored = pref.getString(DISCONNECTED_CONTROLLERS, "");
        List<String> pending = new ArrayList<>();
        if (stored.equals("")) {
            return pending;
        }
        for (String address : stored.split(",")) {
            if (findController(AppGlobal.melmefenControllers, address) == null
                    && findController(AppGlobal.pairedControllerQueue, address) == null
                    && db.isControllerConnectedBefore(address)) {
                pending.add(address);
            }
        }
        return pending;
    }
}
