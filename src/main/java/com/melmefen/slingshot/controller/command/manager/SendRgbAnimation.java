package com.melmefen.slingshot.controller.command.manager;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.PatternModel;
import com.melmefen.slingshot.helper.PatternColorPalettes;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.BasicPattern;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays a saved light pattern on zones: the RGB animation payload PatternModel builds from the
 * pattern's base animation, speed, brightness and palette colours goes to every zone as
 * {zone, 0x05, 0xFF, 0x80|n, ...}. The payload is built when called; the writes go out on a
 * background thread, one zone after another. Each message is split into 20 ms packets, so the next
 * zone waits until the previous message is out. Nothing is ever thrown to the caller (Pattern calls
 * from its Timer thread).
 */
public class SendRgbAnimation {
    private final String TAG = SendRgbAnimation.class.getSimpleName();
    /* In millisecond: packet period of AnimationPayloadManager */
    static final int PACKET_INTERVAL = 20;
    /* In millisecond: pause after a whole message */
    int interval = 20;

    // Writes of every instance go through one queue, so two screens never interleave packets.
    private static final List<Job> queue = new ArrayList<>();
    private static Thread thread = null;

    private static class Job {
        final List<WheelMarker> markers;
        final List<Short> payload;

        Job(List<WheelMarker> markers, List<Short> payload) {
            this.markers = markers;
            this.payload = payload;
        }
    }

    /**
     * Sends the pattern's animation to each of the markers (single zones). Group markers are
     * expanded into their members.
     */
    public void setRgbAnimation(List<WheelMarker> markers, WavePatternHolder pattern) {
        try {
            if (AppGlobal.mBluetoothLeService == null) {
                Log.e(TAG, "BluetoothLeService object is null");
                return;
            }
            if (markers == null || markers.size() == 0 || pattern == null) {
                return;
            }

            List<WheelMarker> zones = XKGUtil.getZones(markers);

            List<Short> payload = getPayload(pattern);
            if (payload == null) {
                Log.e(TAG, "No animation payload for base pattern " + pattern.getBaseName());
                return;
            }

            synchronized (queue) {
                queue.add(new Job(zones, payload));
                if (thread == null) {
                    thread = new Thread(new SendRunnable());
                    thread.start();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The animation payload of a pattern, or null when it has no base pattern.
     */
    static List<Short> getPayload(WavePatternHolder pattern) {
        if (pattern.getBaseName() == null || !BasicPattern.isBasePattern(pattern.getBaseName())) {
            return null;
        }
        // Base patterns are only loaded by the Theme tab; senders may run before it.
        BasicPattern.ensureBasicPatterns();

        List<Integer> colors = new ArrayList<>();
        if (pattern.getColorPalettes() != null) {
            for (PatternColorPalettes palette : pattern.getColorPalettes()) {
                colors.add(palette.getColor());
            }
        }
        return new PatternModel().getAnimationPayload(pattern.getBaseName(), pattern.getSpeed(), pattern.getBrightness(), colors);
    }

    /**
     * Time the packets of a message take to go out: three header bytes plus the payload, 19 bytes
     * per packet, one packet per 20 ms.
     */
    static long getMessageTime(List<Short> payload) {
        int bytes = 3 + payload.size();
        int packets = (bytes + 18) / 19;
        return (long) packets * PACKET_INTERVAL;
    }

    private class SendRunnable implements Runnable {
        @Override
        public void run() {
            while (true) {
                Job job;
                synchronized (queue) {
                    if (queue.size() == 0) {
                        thread = null;
                        return;
                    }
                    job = queue.remove(0);
                }
                try {
                    send(job);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        private void send(Job job) throws InterruptedException {
            for (WheelMarker marker : job.markers) {
                if (AppGlobal.mBluetoothLeService == null) {
                    Log.e(TAG, "BluetoothLeService object is null");
                    return;
                }
                BluetoothGatt bluetoothGatt = XKGUtil.getBluetoothGatt(marker.getDeviceAddress());
                if (bluetoothGatt == null) {
                    Log.e(TAG, "BluetoothGatt instance is null");
                    continue;
                }
                AppGlobal.mBluetoothLeService.setRGBAnimation((byte) marker.getZoneType(), job.payload, bluetoothGatt);
                Thread.sleep(getMessageTime(job.payload) + interval);
            }
        }
    }
}
