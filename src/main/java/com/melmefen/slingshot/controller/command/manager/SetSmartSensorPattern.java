package com.melmefen.slingshot.controller.command.manager;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.EditDeviceInfo;
import com.melmefen.slingshot.helper.WavePatternHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stores the smart-sensor pattern of each zone on a controller, as the last step of saving in
 * EditDeviceInfo. Each pattern's RGB animation payload (built like every pattern payload, from its
 * base animation, speed, brightness and colours) goes out with the store header
 * {zone, 0x06, SMART_SENSOR_SLOT}, zone 1 first, then zone 2 after a pause, on a background thread.
 * When the writes are out the editor screen is closed.
 */
public class SetSmartSensorPattern {
    private final String TAG = SetSmartSensorPattern.class.getSimpleName();

    /**
     * Store slot of the smart-sensor pattern: the next slot after the startup (0) and custom theme
     * (1, 2) defaults.
     */
    public static final byte SMART_SENSOR_SLOT = 0x03;
    /* In millisecond: pause between the two zones, as Pattern spaces its default writes */
    int interval = 300;

    Context context;

    public SetSmartSensorPattern(Context context) {
        this.context = context;
    }

    /**
     * Sends pattern1 and, when not null, pattern2 (each to its own zone number) to the
     * controller, then closes the editor. Patterns without a usable base animation are skipped.
     */
    public void setSmartSensorPattern(WavePatternHolder pattern1, WavePatternHolder pattern2, final BluetoothGatt gatt) {
        final List<WavePatternHolder> patterns = new ArrayList<>();
        // Copies, so edits made on the screen meanwhile do not change what is sent.
        if (pattern1 != null) patterns.add(new WavePatternHolder(pattern1));
        if (pattern2 != null) patterns.add(new WavePatternHolder(pattern2));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    send(patterns, gatt);
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    close();
                }
            }
        }).start();
    }

    private void send(List<WavePatternHolder> patterns, BluetoothGatt gatt) throws InterruptedException {
        if (gatt == null) {
            Log.e(TAG, "BluetoothGatt instance is null");
            return;
        }

        boolean first = true;
        for (WavePatternHolder pattern : patterns) {
            if (AppGlobal.mBluetoothLeService == null) {
                Log.e(TAG, "BluetoothLeService object is null");
                return;
            }

            List<Short> payload;
            try {
                payload = SendRgbAnimation.getPayload(pattern);
            } catch (Exception ex) {
                ex.printStackTrace();
                payload = null;
            }
            if (payload == null) {
                Log.e(TAG, "No animation payload for zone " + pattern.getZoneNo() + " base pattern " + pattern.getBaseName());
                continue;
            }

            if (!first) Thread.sleep(interval);
            first = false;

            ArrayList<Byte> header = new ArrayList<Byte>(Arrays.asList(
                    (byte) pattern.getZoneNo(),
                    (byte) 6,
                    SMART_SENSOR_SLOT));
            AppGlobal.mBluetoothLeService.setRGBDefaultAnimation(header, payload, gatt);
            Log.i(TAG, "Smart sensor pattern sent for zone " + pattern.getZoneNo());

            // Let the packets of this message go out before the next one or the close.
            Thread.sleep(SendRgbAnimation.getMessageTime(payload));
        }
    }

    /**
     * Closes the editor on its UI thread (EditDeviceInfo.close; any other activity is finished).
     */
    private void close() {
        if (!(context instanceof Activity)) return;
        final Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                if (activity instanceof EditDeviceInfo) {
                    ((EditDeviceInfo) activity).close();
                } else {
                    activity.finish();
                }
            }
        });
    }
}
