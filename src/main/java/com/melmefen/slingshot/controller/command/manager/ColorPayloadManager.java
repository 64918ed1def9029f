/*
 * Builds a six-byte colour command and writes it to the ZONE_COMMAND characteristic through the
 * BLE service. The bytes are 0x00, the zone, 0x04, then the red, green and blue channels of an
 * Android colour int. For example, 0xFF336699 sends 0x33, 0x66 and 0x99; alpha is dropped.
 */
package com.melmefen.slingshot.controller.command.manager;

import android.bluetooth.BluetoothGatt;
import android.graphics.Color;
import android.util.Log;

import com.melmefen.slingshot.ble.BluetoothLeService;
import com.melmefen.slingshot.ble.MelmeFenGattAttributes;

public class ColorPayloadManager {

    BluetoothLeService mBluetoothLeService;
    BluetoothGatt mBluetoothGatt;
    int color;
    byte zone;

    public ColorPayloadManager(BluetoothLeService mBluetoothLeService) {
        this.mBluetoothLeService = mBluetoothLeService;
    }

    public void manageColorPayload(int color, byte zone, BluetoothGatt mBluetoothGatt) {
        // A null service means nothing is sent; the failure is only logged.
        if(mBluetoothLeService == null){
            Log.e(ColorPayloadManager.class.getSimpleName(),"BluetoothLeService object is null");
            return;
        }
        // The GATT passed to this method is used for the write, not the mBluetoothGatt field.
        byte[] value = new byte[]{
                (byte) 0x00,
                zone,
                (byte) 0x04,
                (byte) Color.red(color),
                (byte) Color.green(color),
                (byte) Color.blue(color)
        };

        mBluetoothLeService.manageWriteChar(MelmeFenGattAttributes.ZONE_COMMAND,value,mBluetoothGatt);
    }

}
