package com.melmefen.slingshot.controller.command.manager;

import android.util.Log;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.List;

/**
 * Stops the animation running on wheel marker zones, so that solid colour writes (Music, Motion)
 * take effect. Each stop is the four-byte command {0x00, zone, 0x05, 0x00}.
 */
public class StopAnimation {
    private final String TAG = StopAnimation.class.getSimpleName();
    /* In millisecond */
    int interval = 15;

    /**
     * Stops one zone with a single write on the calling thread.
     */
    public void stopAnimation(WheelMarker marker) {
        if (AppGlobal.mBluetoothLeService == null) {
            Log.e(TAG, "BluetoothLeService object is null");
            return;
        }
        AppGlobal.mBluetoothLeService.stopAnimation((byte) marker.getZoneType(), XKGUtil.getBluetoothGatt(marker.getDeviceAddress()));
    }

    /**
     * Flattens groups into their zones and stops each zone on a background thread, one write
     * every interval ms.
     */
    public void stopAnimation(List<WheelMarker> markers) {
        if (AppGlobal.mBluetoothLeService == null) {
            Log.e(TAG, "BluetoothLeService object is null");
            return;
        }

        final List<WheelMarker> zones = XKGUtil.getZones(markers);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (WheelMarker marker : zones) {
                        stopAnimation(marker);
                        Thread.sleep(interval);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }
}
