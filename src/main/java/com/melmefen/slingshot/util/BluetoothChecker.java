package com.melmefen.slingshot.util;

import android.bluetooth.BluetoothAdapter;

/**
 * Bluetooth availability, safe to call from any thread and on devices without Bluetooth.
 */
public class BluetoothChecker {

    private BluetoothChecker() {
    }

    /** True when the device has a Bluetooth adapter. */
    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    /** True when the device has a Bluetooth adapter and it is switched on. */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        try {
            return adapter.isEnabled();
        } catch (SecurityException ex) {
            return false;
        }
    }
}
