package com.melmefen.slingshot.controller.command.manager;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;
import com.melmefen.slingshot.ble.BluetoothLeService;
import com.melmefen.slingshot.ble.MelmeFenGattAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Splits an animation payload into numbered packets. It writes one packet every 20 ms to the
 * characteristic through BluetoothLeService.
 */
public class AnimationPayloadManager {
    BluetoothLeService mBluetoothLeService;
    BluetoothGatt mBluetoothGatt;
    Timer animationTimer = null;
    AnimationTimerTask animationTimerTask = null;
    public List<byte[]> payLoadList = new ArrayList<>();

    public AnimationPayloadManager(BluetoothLeService mBluetoothLeService, BluetoothGatt mBluetoothGatt) {
        this.mBluetoothLeService = mBluetoothLeService;
        this.mBluetoothGatt = mBluetoothGatt;
        payLoadList = new ArrayList<>();
    }

    /**
     * Appends the low 8 bits of each payload value to message, so the caller's list grows too;
     * e.g. 0x1FF is sent as 0xFF.
     */
    public void managePayload(List<Byte> message, List<Short> payLoad){

        List<Byte> lowBytes = new ArrayList<>();

        for(int i=0;i<payLoad.size();i++){
            lowBytes.add((byte)((short)payLoad.get(i)));
        }

        message.addAll(lowBytes);

        if(mBluetoothLeService == null){
            Log.e(AnimationPayloadManager.class.getSimpleName(),"BluetoothLeService object is null");
            return;
        }

        // Each packet holds up to 19 data bytes plus a header byte. E.g. 40 bytes give parts of
        // 19, 19 and 2, so lastPartIndex is 2 and the headers are 0x20, 0x21 and 0x22. Only 16
        // parts fit the nibbles.
        List<List<Byte>> parts = Lists.partition(message, 19);
        int lastPartIndex = (parts.size() - 1);

        payLoadList = new ArrayList<>();
        int i = 0;
        for(List<Byte> payload : parts){
            // header byte: last part index in the high nibble, this part's index below it
            byte header = (byte)((lastPartIndex << 4) | i);
            List<Byte> tempPayLoad = new ArrayList<Byte>(payload);
            tempPayLoad.add(0,header);
            byte[] buffer = new byte[tempPayLoad.size()];
            buffer = Bytes.toArray(tempPayLoad);
            payLoadList.add(buffer);
            i++;
        }
        startAnimationTimer();
    }

    public void startAnimationTimer() {
        try {
            // A timer still sending an earlier payload is cancelled first.
            stopAnimationtimer();
            animationTimer = new Timer();
            animationTimerTask = new AnimationTimerTask();
            // The first packet goes out at once, then one per 20 ms tick. The tick after the last
            // packet stops the timer.
            animationTimer.schedule(animationTimerTask, 0, 20);
        } catch (Exception ex) {
            ex.printStackTrace();
            stopAnimationtimer();
        }
    }

    private class AnimationTimerTask extends TimerTask {

        @Override
        public void run() {

            try {
                // Packets leave in list order. A write that throws stops the timer and leaves that
                // packet and the rest queued.
                if (payLoadList.size() > 0) {
                    byte[] data = payLoadList.get(0);
                    mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_COMMAND, data,mBluetoothGatt);
                    payLoadList.remove(0);

                } else {
                    stopAnimationtimer();
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                stopAnimationtimer();
            }

        }
    }

    private void stopAnimationtimer() {

        try {

            if (animationTimer != null) {
                animationTimer.cancel();
                animationTimer = null;
                animationTimerTask.cancel();
                animationTimerTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
