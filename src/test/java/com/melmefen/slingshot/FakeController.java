package com.melmefen.slingshot;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.melmefen.slingshot.ble.MelmeFenGattAttributes;
import com.melmefen.slingshot.connection_wizard.ConnectionWizard;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * The LED controller as the tests play it with Robolectric's Bluetooth shadows: it advertises its
 * service in LE scans, answers the app's connection and characteristic reads from its own values
 * (a write changes what a later read returns, as on the device) and keeps every write in order.
 */
final class FakeController {
    final String address;
    final BluetoothGattService service;
    BluetoothGatt gatt;
    /** Every write, as {characteristic UUID, bytes}, in the order the app made them. */
    final List<Object[]> writes = Collections.synchronizedList(new ArrayList<Object[]>());

    FakeController(String address, String name, String zone1, String zone2, byte[] settings, byte[] config) {
        this.address = address;
        service = new BluetoothGattService(UUID.fromString(MelmeFenGattAttributes.CONTROLLER_SERVICE),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(MelmeFenGattAttributes.CONTROLLER_NAME, name.getBytes());
        add(MelmeFenGattAttributes.ZONE_1_NAME, zone1.getBytes());
        add(MelmeFenGattAttributes.ZONE_2_NAME, zone2.getBytes());
        add(MelmeFenGattAttributes.SETTING, settings);
        add(MelmeFenGattAttributes.CONTROLLER_CONFIG, config);
        add(MelmeFenGattAttributes.TIME_CHARACTERISTIC, new byte[]{0});
        add(MelmeFenGattAttributes.ZONE_COMMAND, new byte[]{0});
    }

    /** The controller of the issues: "Garage", zones "Front" and "Rear", colour wheel, 2 zones, firmware 0x11. */
    static FakeController garage() {
        return new FakeController("AA:BB:CC:DD:EE:01", "Garage", "Front", "Rear", new byte[]{1, 0}, new byte[]{1, 2, 0x11});
    }

    private void add(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(value);
        service.addCharacteristic(c);
    }

    BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Its advertisement, carrying the controller service UUID, is seen by running and later LE scans. */
    void advertise(int rssi) {
        UUID uuid = service.getUuid();
        ByteBuffer adv = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        adv.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        adv.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        ScanResult result = new ScanResult(device(), ScanRecord.parseFromBytes(adv.array()), rssi, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        settle();
    }

    /** Accepts the app's latest connection attempt: the link comes up and the service can be discovered. */
    void acceptConnection() {
        List<BluetoothGatt> gatts = shadowOf(device()).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                writes.add(new Object[]{c.getUuid().toString().toUpperCase(), c.getValue().clone()});
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }
        });
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        settle();
    }

    /** The link drops without the app asking. */
    void drop() {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        settle();
    }

    byte[] value(String uuid) {
        return service.getCharacteristic(UUID.fromString(uuid)).getValue();
    }

    /** The zone commands (characteristic 0009) written so far. */
    List<byte[]> commands() {
        List<byte[]> commands = new ArrayList<>();
        synchronized (writes) {
            for (Object[] write : writes) {
                if (write[0].equals(MelmeFenGattAttributes.ZONE_COMMAND)) commands.add((byte[]) write[1]);
            }
        }
        return commands;
    }

    /** Pairs it as a user does from the drawer's unpaired row: the wizard for this address, then the read chain. */
    void pair() {
        advertise(-50);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionWizard.class)
                .putExtra("PairGivenDevice", true).putExtra("DeviceAddress", address).putExtra("SelectedTab", 0);
        ActivityController<ConnectionWizard> wizard = Robolectric.buildActivity(ConnectionWizard.class, intent).setup();
        settle();
        acceptConnection();
        wizard.pause().stop().destroy();
        settle();
    }

    /** Starts the app as its launcher does, on a phone with Bluetooth and location on and the permission given. */
    static ActivityController<MainActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(true);
        ShadowBluetoothDevice.reset();
        TestHost.bindBluetoothLeService();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        return main;
    }

    /** Runs the main looper and gives the app's sender threads time to finish their spaced writes. */
    static void settle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
