package com.melmefen.slingshot.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

/**
 * Whether the device's location service is on (BLE scans and the Motion speed need it).
 */
public class LocationServiceChecker {

    private LocationServiceChecker() {
    }

    /**
     * True when location is switched on: the system switch from Android 9, before that GPS or the
     * network provider being enabled.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        if (context == null) return false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }

        boolean gps = false;
        boolean network = false;
        try {
            gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            // provider missing on this device
        }
        try {
            network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
            // provider missing on this device
        }
        return gps || network;
    }
}
