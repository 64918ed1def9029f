/*
 * Sends the same six-byte layout as ColorPayloadManager to ZONE_COMMAND. Here a single value fills
 * all three colour slots. The int is cast to byte, so only its low 8 bits survive; for example,
 * 300 becomes 44 (0x2C) in each slot.
 */
package com.melmefen.slingshot.controller.command.manager;

import android.bluetooth.BluetoothGatt;
import android.util.Log;

import com.melmefen.slingshot.ble.BluetoothLeService;
import com.melmefen.slingshot.ble.MelmeFenGattAttributes;

public class MonoColorPayloadManager {
    BluetoothLeService mBluetoothLeService;
    public MonoColorPayloadManager(BluetoothLeService mBluetoothLeService) {
        this.mBluetoothLeService = mBluetoothLeService;
    }

    public void manageColorPayload(int color, byte zone, BluetoothGatt mBluetoothGatt) {
        // Without the service the command is dropped after logging.
        if(mBluetoothLeService == null){
            Log.e(MonoColorPayloadManager.class.getSimpleName(),"BluetoothLeService object is null");
            return;
        }
        byte[] value = new byte[]{
                (byte) 0x00,
                zone,
                (byte) 0x04,
                (byte) color,
                (byte) color,
                (byte) color
        };

        mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_COMMAND,value,mBluetoothGatt);
    }

}
