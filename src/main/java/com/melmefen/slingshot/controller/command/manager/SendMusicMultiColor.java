package com.melmefen.slingshot.controller.command.manager;

import android.util.Log;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lights every zone in one colour picked from a multicolour palette. Writes go out on a
 * background thread, one every interval ms. Calls that arrive while a batch is being written
 * replace the waiting one, so only the latest colour is sent next.
 */
public class SendMusicMultiColor {
    private final String TAG = SendMusicMultiColor.class.getSimpleName();
    /* In millisecond */
    int interval = 20;

    private List<WheelMarker> pendingMarkers = null;
    private int pendingColor = 0;
    private float pendingProgress = 0;
    private Thread thread = null;

    /**
     * Colour and Kelvin zones get color as it is, since it already follows the value. Mono zones
     * cannot show a colour, so they get progress (0..1) as their level.
     */
    public void setColorForMotion(int color, List<WheelMarker> markers, float progress) {
        if (AppGlobal.mBluetoothLeService == null) {
            Log.e(TAG, "BluetoothLeService object is null");
            return;
        }
        if (markers == null) {
            return;
        }

        // Group markers are expanded into their members, so each zone gets its own write.
        List<WheelMarker> zones = new ArrayList<>();
        for (WheelMarker w : markers) {
            if (w.getGroupMarkers().size() == 0) {
                zones.add(w);
            } else {
                zones.addAll(w.getGroupMarkers());
            }
        }

        synchronized (this) {
            pendingMarkers = zones;
            pendingColor = color;
            pendingProgress = progress;
            if (thread == null) {
                thread = new Thread(new SendRunnable());
                thread.start();
            }
        }
    }

    private class SendRunnable implements Runnable {
        @Override
        public void run() {
            while (true) {
                List<WheelMarker> zones;
                int color;
                float progress;
                synchronized (SendMusicMultiColor.this) {
                    if (pendingMarkers == null) {
                        thread = null;
                        return;
                    }
                    zones = pendingMarkers;
                    color = pendingColor;
                    progress = pendingProgress;
                    pendingMarkers = null;
                }
                try {
                    for (WheelMarker marker : zones) {
                        if (AppGlobal.mBluetoothLeService == null) {
                            break;
                        }
                        byte zone = (byte) marker.getZoneType();
                        if (marker.getWheelType() == XKGColors.WheelType.Mono) {
                            AppGlobal.mBluetoothLeService.writeMonoColors(Math.round(255 * SendMusicSingleColor.clampLevel(progress)), zone, XKGUtil.getBluetoothGatt(marker.getDeviceAddress()));
                        } else {
                            AppGlobal.mBluetoothLeService.writeColors(color, zone, XKGUtil.getBluetoothGatt(marker.getDeviceAddress()));
                        }
                        Thread.sleep(interval);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    synchronized (SendMusicMultiColor.this) {
                        thread = null;
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
