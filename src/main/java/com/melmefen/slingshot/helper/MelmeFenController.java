/*
 * Holds one controller's Bluetooth device and GATT handle together with the status, names, zone
 * flags and config values read from it, all as plain mutable fields that are set without any
 * checks. Identity comes only from getAddress, which both equals and hashCode read, so the two
 * stay consistent and an instance can key a HashMap or sit in a HashSet. Because the copy
 * constructor shares the device object, a copy and its source hash alike. Replacing
 * bluetoothDevice on an instance already inside a hashed collection changes its hash, and the
 * collection can then lose it.
 */
package com.melmefen.slingshot.helper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

/**
 * A LED controller and the state read from it. Two controllers are equal when their Bluetooth
 * devices have the same address, whatever their status, names or flags, so a copy still matches
 * the queued instance after that one changed.
 */
public class MelmeFenController {

    /**
     * Offline (queued) -> Connecting (connect called) -> Initializing (GATT connected) -> Ready
     * (config read).
     */
    public enum ConnectionStatus {
        Offline, Connecting, Initializing, Ready
    }

    /**
     * Every new instance starts Offline. Nothing in this class moves it forward; callers move it
     * along the enum's order through setConnectionStatus.
     */
    private ConnectionStatus connectionStatus = ConnectionStatus.Offline;
    /**
     * Source of the address that equals and hashCode use. While it is null (as after the no-arg
     * constructor) the instance equals only itself and hashes to 0.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Stays null until setGatt is called. The copy constructor shares this handle, so a call made
     * on it through one copy acts on the same connection as the others.
     */
    private BluetoothGatt gatt;
    // Advertised device name.
    private String controllerType;
    private String controllerName;
    private String zone1Name;
    private String zone2Name;
    private boolean breakEnabled;
    private boolean autoOff;
    // Config byte 2.
    private int firmwareRevision;
    // Config byte 0: 1 is a colour wheel controller.
    private int controllerTypeCode;
    // Config byte 1: 1 or 2.
    private int totalZone;
    private boolean enableZone1;
    private boolean enableZone2;
    // dBm
    private int rssi;
    private boolean rampModeOn;
    // Epoch ms when ramp mode was turned on, 0 when off.
    private long rampModeOnStartTime;
    private boolean findMyVehicle;

    /**
     * Leaves bluetoothDevice null, so this instance matches no other controller in equals until
     * setBluetoothDevice is called.
     */
    public MelmeFenController() {
    }

    public MelmeFenController(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Shallow copy of every field; the device and gatt objects are shared.
     */
    public MelmeFenController(MelmeFenController controller) {
        // Copies the status as it is now. Later status changes on either object are not mirrored,
        // though the two still compare equal.
        this.connectionStatus = controller.connectionStatus;
        // Sharing the device is what keeps the copy equal to the source and gives it the same
        // hash.
        this.bluetoothDevice = controller.bluetoothDevice;
        this.gatt = controller.gatt;
        this.controllerType = controller.controllerType;
        this.controllerName = controller.controllerName;
        this.zone1Name = controller.zone1Name;
        this.zone2Name = controller.zone2Name;
        this.breakEnabled = controller.breakEnabled;
        this.autoOff = controller.autoOff;
        this.firmwareRevision = controller.firmwareRevision;
        this.controllerTypeCode = controller.controllerTypeCode;
        this.totalZone = controller.totalZone;
        this.enableZone1 = controller.enableZone1;
        this.enableZone2 = controller.enableZone2;
        this.rssi = controller.rssi;
        this.rampModeOn = controller.rampModeOn;
        this.rampModeOnStartTime = controller.rampModeOnStartTime;
        this.findMyVehicle = controller.findMyVehicle;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public void setConnectionStatus(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    /**
     * Changing the device changes hashCode. Remove the instance from any hash-based set or map
     * before calling this, and add it back afterwards.
     */
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public void setControllerType(String controllerType) {
        this.controllerType = controllerType;
    }

    public String getControllerName() {
        return controllerName;
    }

    public void setControllerName(String controllerName) {
        this.controllerName = controllerName;
    }

    public String getZone1Name() {
        return zone1Name;
    }

    public void setZone1Name(String zone1Name) {
        this.zone1Name = zone1Name;
    }

    public String getZone2Name() {
        return zone2Name;
    }

    public void setZone2Name(String zone2Name) {
        this.zone2Name = zone2Name;
    }

    public boolean isBreakEnabled() {
        return breakEnabled;
    }

    public void setBreakEnabled(boolean breakEnabled) {
        this.breakEnabled = breakEnabled;
    }

    public boolean isAutoOff() {
        return autoOff;
    }

    public void setAutoOff(boolean autoOff) {
        this.autoOff = autoOff;
    }

    public int getFirmwareRevision() {
        return firmwareRevision;
    }

    public void setFirmwareRevision(int firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
    }

    public int getControllerTypeCode() {
        return controllerTypeCode;
    }

    public void setControllerTypeCode(int controllerTypeCode) {
        this.controllerTypeCode = controllerTypeCode;
    }

    public int getTotalZone() {
        return totalZone;
    }

    public void setTotalZone(int totalZone) {
        this.totalZone = totalZone;
    }

    public void setEnableZone1(boolean enableZone1) {
        this.enableZone1 = enableZone1;
    }

    public void setEnableZone2(boolean enableZone2) {
        this.enableZone2 = enableZone2;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isRampModeOn() {
        return rampModeOn;
    }

    public void setRampModeOn(boolean rampModeOn) {
        this.rampModeOn = rampModeOn;
    }

    public long getRampModeOnStartTime() {
        return rampModeOnStartTime;
    }

    public void setRampModeOnStartTime(long rampModeOnStartTime) {
        this.rampModeOnStartTime = rampModeOnStartTime;
    }

    public boolean isFindMyVehicle() {
        return findMyVehicle;
    }

    public void setFindMyVehicle(boolean findMyVehicle) {
        this.findMyVehicle = findMyVehicle;
    }

    /**
     * Returns null instead of throwing when no device is set; both equals and hashCode rely on
     * this.
     */
    private String getAddress() {
        return bluetoothDevice == null ? null : bluetoothDevice.getAddress();
    }

    @Override
    public boolean equals(Object o) {
        // The same-instance check comes first, so a controller without a device still equals
        // itself, although the address test below would return false for it.
        if (this == o) return true;
        if (!(o instanceof MelmeFenController)) return false;
        String address = getAddress();
        // Example: two instances whose devices report the same address are equal even when one is
        // Ready and the other Offline. If this side's address is null the result is false, even
        // when the other side also has none.
        return address != null && address.equals(((MelmeFenController) o).getAddress());
    }

    @Override
    public int hashCode() {
        String address = getAddress();
        // Every address-less instance hashes to 0. They share one bucket but stay unequal to each
        // other.
        return address == null ? 0 : address.hashCode();
    }
}
