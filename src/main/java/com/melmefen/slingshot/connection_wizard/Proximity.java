/*
 * Pairs one controller from inside the wizard, either the address passed in the arguments or the
 * candidate with the strongest mean signal after a PROXIMITY_SCAN_PERIOD scan. Scan results feed
 * addRssi, which keeps a short sample list per address. pickNearestRunnable reduces each list to a
 * mean and hands the winner to pair. pair queues the controller through
 * BleActivity.queueController and records pairingAddress. pairingReceiver watches for that address
 * to appear in AppGlobal.melmefenControllers, which finishes the activity, or for it to drop
 * first, which offers a retry.
 */
package com.melmefen.slingshot.connection_wizard;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.MainActivity;
import com.melmefen.slingshot.R;
import com.melmefen.slingshot.ble.BleActivity;
import com.melmefen.slingshot.ble.BluetoothLeService;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.map.DeviceRssiMap;
import com.melmefen.slingshot.tabs.Music;
import com.melmefen.slingshot.util.BluetoothChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Last wizard step: scans, takes the controller with the strongest recent signal (or the one given
 * by the drawer), queues and connects it. BleActivity's receivers run the read chain; once it has
 * made the controller ready the wizard closes.
 */
public class Proximity extends Fragment implements View.OnClickListener {

    private final String TAG = Proximity.class.getSimpleName();
    /* In millisecond */
    public static final long PROXIMITY_SCAN_PERIOD = 5000;
    // RSSI samples kept per address; the nearest controller has the highest mean of these.
    private static final int RECENT_RSSI_COUNT = 5;

    TextView status, found, back, retry;
    ProgressBar progress;
    /**
     * Address to its most recent RSSI samples, oldest first; start() empties it so every attempt
     * ranks only what its own scan saw.
     */
    DeviceRssiMap deviceRssiMap = new DeviceRssiMap();
    // Set while a scan runs.
    BluetoothLeScanner scanner = null;
    boolean isReceiverRegistered = false;
    // Address of the controller being paired, null while none is.
    String pairingAddress = null;
    /**
     * Bound to the main looper so pickNearestRunnable runs on the UI thread, where it may update
     * the views directly.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The framework recreates fragments through this no-argument constructor.
     */
    public Proximity() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.proximity, container, false);
        status = (TextView) view.findViewById(R.id.proximity_status);
        found = (TextView) view.findViewById(R.id.proximity_found);
        progress = (ProgressBar) view.findViewById(R.id.proximity_progress);
        back = (TextView) view.findViewById(R.id.proximity_back);
        retry = (TextView) view.findViewById(R.id.proximity_retry);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        back.setOnClickListener(this);
        retry.setOnClickListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MainActivity.NOTIFY_ADAPTER_AND_MARKERS);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        // Registered before start(), so a ready broadcast triggered by the first queueController
        // call cannot arrive before the receiver is listening.
        getActivity().registerReceiver(pairingReceiver, intentFilter);
        isReceiverRegistered = true;
        start();
    }

    @Override
    public void onDestroyView() {
        // The pending pick is cancelled along with the scan; otherwise pickNearestRunnable could
        // fire after the views are gone and write to them.
        stopScan();
        handler.removeCallbacksAndMessages(null);
        if (isReceiverRegistered) {
            getActivity().unregisterReceiver(pairingReceiver);
            isReceiverRegistered = false;
        }
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.proximity_back:
                // Proximity is the first screen when the drawer asked for a given device.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
                break;
            case R.id.proximity_retry:
                start();
                break;
        }
    }

    /**
     * Clearing pairingAddress first makes pairingReceiver ignore events still arriving from an
     * earlier attempt when Retry is pressed.
     */
    private void start() {
        pairingAddress = null;
        deviceRssiMap.clear();
        retry.setVisibility(View.GONE);
        found.setVisibility(View.GONE);
        progress.setVisibility(View.VISIBLE);
        Bundle args = getArguments();
        // With PairGivenDevice set there is no scan; the address from the arguments is paired
        // directly.
        if (args != null && args.getBoolean("PairGivenDevice", false)) {
            pairGivenDevice(args.getString("DeviceAddress"));
        } else {
            startScan();
        }
    }

    private void pairGivenDevice(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            showMessage(getString(R.string.pairing_bluetooth_off));
            return;
        }
        // The address is validated before getRemoteDevice, which throws IllegalArgumentException
        // on a malformed address.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            showMessage(getString(R.string.pairing_not_found));
            return;
        }
        // Reusing a listed entry keeps unpairedControllers free of a second object for the same
        // address.
        MelmeFenController controller = BleActivity.findController(AppGlobal.unpairedControllers, address);
        if (controller == null) {
            controller = new MelmeFenController(adapter.getRemoteDevice(address));
            AppGlobal.unpairedControllers.add(controller);
        }
        pair(controller);
    }

    private void startScan() {
        scanner = BleActivity.startControllerScan(scanCallback);
        if (scanner == null) {
            // A null scanner means either Bluetooth is off or the scan was refused; the adapter
            // state picks which of the two messages is shown.
            showMessage(getString(BluetoothChecker.isBluetoothEnabled() ? R.string.pairing_not_found : R.string.pairing_bluetooth_off));
            return;
        }
        status.setText(R.string.pairing_searching);
        handler.postDelayed(pickNearestRunnable, PROXIMITY_SCAN_PERIOD);
    }

    private void stopScan() {
        // Also called from onScanFailed and onDestroyView, so removing the pending pick here
        // prevents a second result after failure or teardown.
        handler.removeCallbacks(pickNearestRunnable);
        BleActivity.stopControllerScan(scanner, scanCallback);
        scanner = null;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            addRssi(result.getDevice(), result.getRssi());
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.e(TAG, "Scan failed : " + errorCode);
            stopScan();
            showMessage(getString(R.string.pairing_not_found));
        }
    };

    /**
     * Controllers already connected or being connected are not candidates.
     */
    private void addRssi(BluetoothDevice device, int rssi) {
        if (device == null) {
            return;
        }
        String address = device.getAddress();
        // A controller already connected or waiting in the queue cannot be paired again, so it
        // never becomes a candidate.
        if (BleActivity.findController(AppGlobal.melmefenControllers, address) != null
                || BleActivity.findController(AppGlobal.pairedControllerQueue, address) != null) {
            return;
        }
        List<Integer> recent = deviceRssiMap.get(address);
        if (recent == null) {
            recent = new ArrayList<>();
        }
        recent.add(rssi);
        // Only the last RECENT_RSSI_COUNT samples count: with -70, -72, -68, -75, -71 stored, a
        // new -60 pushes out -70.
        while (recent.size() > RECENT_RSSI_COUNT) {
            recent.remove(0);
        }
        deviceRssiMap.put(address, recent);
    }

    private final Runnable pickNearestRunnable = new Runnable() {
        @Override
        public void run() {
            stopScan();
            String nearest = null;
            // RSSI values are negative, so a start of 0 would never be beaten; the nearest == null
            // test lets the first address set the baseline.
            float nearestRssi = 0;
            for (String address : deviceRssiMap.keySet()) {
                List<Integer> recent = deviceRssiMap.get(address);
                float sum = 0;
                for (int rssi : recent) {
                    sum += rssi;
                }
                // Every stored list has at least one sample because addRssi adds before it puts,
                // so there is no division by zero. Example: A with -60 and -64 has mean -62, B
                // with a single -55 has mean -55, and B wins because -55 > -62.
                float mean = sum / recent.size();
                if (nearest == null || mean > nearestRssi) {
                    nearest = address;
                    nearestRssi = mean;
                }
            }
            if (nearest == null) {
                showMessage(getString(R.string.pairing_not_found));
                return;
            }
            MelmeFenController controller = BleActivity.findController(AppGlobal.unpairedControllers, nearest);
            if (controller == null) {
                controller = new MelmeFenController(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(nearest));
                AppGlobal.unpairedControllers.add(controller);
            }
            // The mean is rounded to the int the controller stores, e.g. -62.4 becomes -62.
            controller.setRssi(Math.round(nearestRssi));
            pair(controller);
        }
    };

    private void pair(MelmeFenController controller) {
        String name = BleActivity.getDisplayName(controller);
        found.setText(name);
        found.setVisibility(View.VISIBLE);
        pairingAddress = controller.getBluetoothDevice().getAddress();
        // A controller that is already connected and ready needs no queueing; the wizard closes at
        // once.
        if (BleActivity.findController(AppGlobal.melmefenControllers, pairingAddress) != null) {
            onPaired();
            return;
        }
        status.setText(getString(R.string.pairing_connecting, name));
        BleActivity.queueController(controller);
        // queueController removes a controller whose connect call returned no GATT, so its absence
        // from the queue right afterwards means the connection could not be started.
        if (BleActivity.findController(AppGlobal.pairedControllerQueue, pairingAddress) == null) {
            // Not queued: the service could not start a connection.
            pairingAddress = null;
            showMessage(getString(R.string.pairing_failed, name));
        }
    }

    private void onPaired() {
        Log.i(TAG, "Controller paired : " + pairingAddress);
        pairingAddress = null;
        Bundle args = getArguments();
        // Only the Music tab reads the pairing: it restores its player state afterwards.
        if (args != null && args.getInt("SelectedTab", 0) == 2) {
            Music.isPairDevice = true;
        }
        getActivity().finish();
    }

    /**
     * Every failure path ends here: the spinner stops and Retry becomes visible, which calls
     * start() again.
     */
    private void showMessage(String message) {
        progress.setVisibility(View.GONE);
        status.setText(message);
        retry.setVisibility(View.VISIBLE);
    }

    private final BroadcastReceiver pairingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No attempt is running while pairingAddress is null, so adapter and disconnect
            // broadcasts for other controllers are ignored.
            if (pairingAddress == null || intent.getAction() == null) {
                return;
            }
            // Readiness is judged by membership in melmefenControllers, which the read chain fills
            // when a controller is ready, not by the action received.
            boolean isReady = BleActivity.findController(AppGlobal.melmefenControllers, pairingAddress) != null;
            switch (intent.getAction()) {
                case MainActivity.NOTIFY_ADAPTER_AND_MARKERS:
                    if (isReady) {
                        onPaired();
                    }
                    break;
                case BluetoothLeService.ACTION_GATT_DISCONNECTED:
                    // Only a drop of the controller being paired, before it was ready, counts as a
                    // failure. Clearing pairingAddress afterwards stops any later broadcast from
                    // acting on the abandoned attempt.
                    if (!isReady && pairingAddress.equals(intent.getStringExtra(BluetoothLeService.DEVICE_ADDRESS))) {
                        showMessage(getString(R.string.pairing_failed, found.getText()));
                        pairingAddress = null;
                    }
                    break;
            }
        }
    };
}
