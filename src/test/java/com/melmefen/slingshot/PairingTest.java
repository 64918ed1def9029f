/*
 * Exercises pairing a controller through the connection wizard, with FakeController advertising
 * and answering over GATT and the database checked afterwards. One test pre-fills another
 * controller's markers and adds a notifying settings characteristic, to check zone id allocation
 * and notification subscription. Another walks the wizard screens and chooses between two
 * advertising controllers. A third covers an empty scan and a link that drops before the
 * controller is ready, then a successful retry. The click and scan helpers run
 * FakeController.settle after acting.
 */
package com.melmefen.slingshot;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.melmefen.slingshot.ble.BleActivity;
import com.melmefen.slingshot.ble.MelmeFenGattAttributes;
import com.melmefen.slingshot.connection_wizard.ConnectionCancel;
import com.melmefen.slingshot.connection_wizard.ConnectionWizard;
import com.melmefen.slingshot.connection_wizard.Proximity;
import com.melmefen.slingshot.connection_wizard.StepOne;
import com.melmefen.slingshot.connection_wizard.WizardHome;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created per test instance on the application's database.
     */
    private final MelmeFenDBAdapter db = new MelmeFenDBAdapter(app);

    @Test
    public void pairsAControllerThroughTheWizard() {
        FakeController.startApp();
        // Zone ids 1, 2 and 4 are taken by connected zones of another controller.
        for (int zoneId : new int[]{1, 2, 4}) {
            WheelMarker taken = new WheelMarker();
            taken.setZoneId(zoneId);
            taken.setZoneType(zoneId);
            taken.setDeviceAddress("AA:BB:CC:DD:EE:09");
            // Zone type equals zone id for these markers.
            db.addMarkerIfNotExist(taken);
        }
        FakeController garage = FakeController.garage();
        // Its settings characteristic also notifies.
        BluetoothGattCharacteristic settings = garage.service.getCharacteristic(UUID.fromString(MelmeFenGattAttributes.SETTING));
        // A characteristic's properties have no setter, so a copy with PROPERTY_NOTIFY and the
        // same value replaces the original in the service.
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(settings.getUuid(),
                settings.getProperties() | BluetoothGattCharacteristic.PROPERTY_NOTIFY, settings.getPermissions());
        notifying.setValue(settings.getValue());
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to enable notifications.
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE);
        notifying.addDescriptor(config);
        garage.service.getCharacteristics().remove(settings);
        garage.service.addCharacteristic(notifying);
        // Pairing happens after the swap, so the read chain sees the notifying copy.
        garage.pair();

        // The read chain subscribed to it on the device.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(garage.gatt).getLatestWrittenBytes());
        assertTrue(db.isControllerConnectedBefore(garage.address));
        List<WheelMarker> markers = db.getWheelMarkerByDeviceAddress(garage.address);
        assertEquals(2, markers.size());
        for (int zone = 1; zone <= 2; zone++) {
            assertEquals(XKGColors.WheelType.Color, db.getWheelMarkerByDeviceAddressAndZoneType(garage.address, zone).getWheelType());
        }
        // Its zones take the free ids.
        assertEquals(3, db.getWheelMarkerByDeviceAddressAndZoneType(garage.address, 1).getZoneId());
        // With 4 also taken, the second zone skips to 5.
        assertEquals(5, db.getWheelMarkerByDeviceAddressAndZoneType(garage.address, 2).getZoneId());
        // Two wave patterns are stored for the new address, and it is the only controller in
        // AppGlobal.
        assertEquals(2, db.getSmartSensorWavePatterns(garage.address).size());
        assertEquals(1, AppGlobal.melmefenControllers.size());
        assertEquals("Garage", AppGlobal.melmefenControllers.get(0).getControllerName());
    }

    @Test
    public void wizardStepsLeadToTheNearestController() {
        FakeController.startApp();
        // Without fine location the wizard explains, then asks for just that permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectionWizard later = wizard();
        // Accepting the explanation dialog leads to the permission request, which is checked after
        // settling.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FakeController.settle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(later).getLastRequestedPermission().requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Later leads to the cancel screen, whose done button finishes the wizard.
        click(later, R.id.later);
        assertTrue(screen(later) instanceof ConnectionCancel);
        click(later, R.id.cancel_done);
        assertTrue(later.isFinishing());

        // A fresh wizard for the step screens: next, back, then next twice reaches Proximity.
        ConnectionWizard wizard = wizard();
        click(wizard, R.id.next);
        assertTrue(screen(wizard) instanceof StepOne);
        click(wizard, R.id.back);
        assertTrue(screen(wizard) instanceof WizardHome);
        click(wizard, R.id.next);
        click(wizard, R.id.next);
        assertTrue(screen(wizard) instanceof Proximity);

        // Garage is the nearer on its recent signal, though Porch has the strongest last sample.
        FakeController garage = FakeController.garage();
        FakeController porch = new FakeController("AA:BB:CC:DD:EE:02", "Porch", "Left", "Right", new byte[]{0, 0}, new byte[]{1, 2, 0x11});
        // Samples go out in turn: garage -40 and -45, porch -80 and -41.
        garage.advertise(-40);
        porch.advertise(-80);
        garage.advertise(-45);
        porch.advertise(-41);
        endProximityScan();
        assertEquals(garage.address, text(wizard, R.id.proximity_found));
        // Porch never gets a GATT connection.
        assertTrue(shadowOf(porch.device()).getBluetoothGatts().isEmpty());
        // Once the garage accepts, the wizard finishes and only the garage is stored as connected
        // before.
        garage.acceptConnection();
        assertTrue(wizard.isFinishing());
        assertTrue(db.isControllerConnectedBefore(garage.address));
        assertFalse(db.isControllerConnectedBefore(porch.address));
    }

    @Test
    public void nothingFoundAndADropBeforeReadyLetTheUserTryAgain() {
        FakeController.startApp();
        ConnectionWizard wizard = wizard();
        click(wizard, R.id.next);
        click(wizard, R.id.next);
        // Ending the scan with nobody advertising shows the not-found status and the retry button.
        endProximityScan();
        assertEquals(app.getString(R.string.pairing_not_found), text(wizard, R.id.proximity_status));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.proximity_retry).getVisibility());

        FakeController garage = FakeController.garage();
        click(wizard, R.id.proximity_retry);
        // The controller advertises only after retry has started a new scan.
        garage.advertise(-50);
        endProximityScan();
        // The link comes up and drops before the read chain has made the controller ready.
        List<BluetoothGatt> gatts = shadowOf(garage.device()).getBluetoothGatts();
        // The newest GATT object is the one this retry opened; its callback is driven by hand to
        // connect and then disconnect.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        BluetoothGattCallback link = shadowOf(gatt).getGattCallback();
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        link.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        FakeController.settle();
        assertEquals(app.getString(R.string.pairing_failed, garage.address), text(wizard, R.id.proximity_status));
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.proximity_retry).getVisibility());
        // A drop before ready must leave no queued controller, clear the loading flag, close the
        // GATT and store nothing.
        assertTrue(AppGlobal.pairedControllerQueue.isEmpty());
        assertFalse(BleActivity.isLoading);
        assertTrue(shadowOf(gatt).isClosed());
        assertFalse(db.isControllerConnectedBefore(garage.address));

        // A second retry with a full connection then succeeds.
        click(wizard, R.id.proximity_retry);
        garage.advertise(-50);
        endProximityScan();
        garage.acceptConnection();
        assertTrue(wizard.isFinishing());
        assertTrue(db.isControllerConnectedBefore(garage.address));
    }

    private ConnectionWizard wizard() {
        // As the pair dialog opens it.
        ConnectionWizard wizard = Robolectric.buildActivity(ConnectionWizard.class, new Intent(app, ConnectionWizard.class)).setup().get();
        // Settling lets the wizard's startup work run before the test acts.
        FakeController.settle();
        return wizard;
    }

    private static void click(ConnectionWizard wizard, int id) {
        wizard.findViewById(id).performClick();
        FakeController.settle();
    }

    private static Fragment screen(ConnectionWizard wizard) {
        // The wizard uses the framework fragment manager (android.app.Fragment), so the current
        // screen is the fragment in R.id.container.
        return wizard.getFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(ConnectionWizard wizard, int id) {
        return ((TextView) wizard.findViewById(id)).getText().toString();
    }

    private static void endProximityScan() {
        // Advances simulated time by one full scan period so the scan ends, then settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Proximity.PROXIMITY_SCAN_PERIOD));
        FakeController.settle();
    }
}
