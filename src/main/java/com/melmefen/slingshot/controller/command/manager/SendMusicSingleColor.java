package com.melmefen.slingshot.controller.command.manager;

import android.util.Log;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.List;

/**
 * Lights every zone in its own marker colour at a level from 0 to 1 (music level, motion ring).
 * Writes go out on a background thread, one every interval ms. Calls that arrive while a batch is
 * being written replace the waiting one, so only the latest level is sent next.
 */
public class SendMusicSingleColor {
    private final String TAG = SendMusicSingleColor.class.getSimpleName();
    /* In millisecond */
    int interval = 20;

    private List<WheelMarker> pendingMarkers = null;
    private float pendingProgress = 0;
    private Thread thread = null;

    /**
     * Colour and Kelvin zones get the marker colour scaled by progress; Mono zones get their
     * own brightness scaled by progress.
     */
    public void setColors(List<WheelMarker> markers, float progress) {
        if (AppGlobal.mBluetoothLeService == null) {
            Log.e(TAG, "BluetoothLeService object is null");
            return;
        }
        if (markers == null) {
            return;
        }

        // Group markers are expanded into their members, so each zone gets its own write.
        List<WheelMarker> zones = XKGUtil.getZones(markers);

        synchronized (this) {
            pendingMarkers = zones;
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
                float progress;
                synchronized (SendMusicSingleColor.this) {
                    if (pendingMarkers == null) {
                        thread = null;
                        return;
                    }
                    zones = pendingMarkers;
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
                            AppGlobal.mBluetoothLeService.writeMonoColors(monoLevelFor(marker, progress), zone, XKGUtil.getBluetoothGatt(marker.getDeviceAddress()));
                        } else {
                            AppGlobal.mBluetoothLeService.writeColors(colorFor(marker, progress), zone, XKGUtil.getBluetoothGatt(marker.getDeviceAddress()));
                        }
                        Thread.sleep(interval);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    synchronized (SendMusicSingleColor.this) {
                        thread = null;
                    }
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The colour a Color or Kelvin zone gets: its own colour at the level, clamped to 0..1. E.g.
     * colour (200, 100, 0) at 0.5 gives (100, 50, 0).
     */
    protected int colorFor(WheelMarker marker, float progress) {
        return XKGColors.scaleColor(marker.getColor(), clampLevel(progress));
    }

    /**
     * The level a Mono zone gets: its own brightness (sectors - value) / sectors, as in
     * PatternModel, at the level. With 10 sectors, value 2 and level 0.5 it is
     * round(255 * 0.8 * 0.5) = 102.
     */
    protected int monoLevelFor(WheelMarker marker, float progress) {
        return Math.round(255 * XKGColors.getMonoBrightness(marker.getBaseColorBrightness()) * clampLevel(progress));
    }

    static float clampLevel(float level) {
        if (Float.isNaN(level)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, level));
    }
}
