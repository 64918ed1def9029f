/*
 * Exercises the device drawer of MainActivity and the pairing, reconnection and unpairing it
 * starts, using FakeController devices on Robolectric's Bluetooth shadows. Each test starts the
 * app and pairs one or more fake controllers. It then checks the drawer's rows, the intents the
 * drawer starts, the database through a MelmeFenDBAdapter, and the static state in AppGlobal and
 * BleActivity. FakeController.settle() follows each action because the app's replies, polling and
 * writes happen later, some on other threads. Several checks call settle() a bounded number of
 * times until the wanted state appears. Connection attempts are counted as the GATT objects the
 * shadow device holds.
 */
package com.melmefen.slingshot;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melmefen.slingshot.ble.BleActivity;
import com.melmefen.slingshot.connection_wizard.ConnectionWizard;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    /**
     * The application the activities run in, so the broadcasts, started services and shared
     * preferences read here are the app's own.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the app's database through the app's own adapter, so the assertions see the rows the
     * app wrote.
     */
    private final MelmeFenDBAdapter db = new MelmeFenDBAdapter(app);

    @Test
    public void drawerListsPairedAndFoundControllersAndPairsAFoundOne() {
        MainActivity main = FakeController.startApp().get();
        FakeController garage = FakeController.garage();
        garage.pair();
        // The RSSI the shadow reports when the app reads the signal; the drawer must show it as
        // "-61 dBm".
        shadowOf(garage.gatt).setRssi(-61);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ((TabHost) main.findViewById(R.id.tabhost)).setCurrentTab(1);
        FakeController.settle();

        main.findViewById(R.id.drawerIcon).performClick();
        FakeController.settle();
        ExpandableListView list = main.findViewById(R.id.deviceList);
        // Before any refresh only the paired controller is listed, and its row hides the pair
        // button.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        View row = row(list, 0);
        assertEquals("Garage", text(row, R.id.drawer_name));
        assertEquals("Front, Rear", text(row, R.id.drawer_zones));
        assertEquals(View.GONE, row.findViewById(R.id.drawer_pair).getVisibility());
        // The open drawer polls the signal of the paired controllers.
        for (int i = 0; i < 20 && !"-61 dBm".equals(text(row(list, 0), R.id.drawer_signal)); i++) FakeController.settle();
        assertEquals("-61 dBm", text(row(list, 0), R.id.drawer_signal));

        // Pull to refresh: a second, unknown controller answers the scan.
        FakeController porch = new FakeController("AA:BB:CC:DD:EE:02", "Porch", "Left", "Right", new byte[]{0, 0}, new byte[]{1, 2, 0x11});
        main.onRefresh();
        porch.advertise(-60);
        // Moves the main looper 11 seconds on so that work the refresh posted with a delay runs
        // before the rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        FakeController.settle();
        // The paired row stays at index 0 and the found one follows it at index 1.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Garage", text(row(list, 0), R.id.drawer_name));
        View found = row(list, 1);
        // A found, unpaired controller is shown by its address, since no name has been read yet;
        // once paired, the same row shows "Porch".
        assertEquals(porch.address, text(found, R.id.drawer_name));
        assertEquals(View.VISIBLE, found.findViewById(R.id.drawer_pair).getVisibility());
        assertEquals(View.GONE, found.findViewById(R.id.drawer_unpair).getVisibility());

        found.findViewById(R.id.drawer_pair).performClick();
        // The pair button does not connect by itself; it starts ConnectionWizard with the address,
        // the pairing flag and the tab chosen earlier (1).
        Intent wizard = shadowOf(main).getNextStartedActivity();
        assertEquals(ConnectionWizard.class.getName(), wizard.getComponent().getClassName());
        assertTrue(wizard.getBooleanExtra("PairGivenDevice", false));
        assertEquals(porch.address, wizard.getStringExtra("DeviceAddress"));
        assertEquals(1, wizard.getIntExtra("SelectedTab", -1));
        // Builds the wizard from the captured intent, as the system would; the wizard only
        // finishes after the controller accepts the connection.
        ActivityController<ConnectionWizard> pairing = Robolectric.buildActivity(ConnectionWizard.class, wizard).setup();
        FakeController.settle();
        porch.acceptConnection();
        assertTrue(pairing.get().isFinishing());
        // Opening the drawer again rebuilds the rows from what pairing stored, so the new row now
        // has its name and zones.
        main.findViewById(R.id.drawerIcon).performClick();
        FakeController.settle();
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        assertEquals("Porch", text(row(list, 1), R.id.drawer_name));
        assertEquals("Left, Right", text(row(list, 1), R.id.drawer_zones));
    }

    @Test
    public void pairedRowEditsSwitchesAZoneAndUnpairs() {
        MainActivity main = FakeController.startApp().get();
        FakeController garage = FakeController.garage();
        garage.pair();
        main.findViewById(R.id.drawerIcon).performClick();
        FakeController.settle();
        ExpandableListView list = main.findViewById(R.id.deviceList);

        row(list, 0).findViewById(R.id.drawer_edit).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditDeviceInfo.class.getName(), edit.getComponent().getClassName());
        EditDeviceInfo editor = Robolectric.buildActivity(EditDeviceInfo.class, edit).setup().get();
        assertEquals("Garage", ((TextView) editor.findViewById(R.id.controllerName)).getText().toString());
        editor.finish();

        main.findViewById(R.id.drawerIcon).performClick();
        FakeController.settle();
        // Expanding group 0 shows one child per zone; child 1 is the second zone, "Rear".
        list.expandGroup(0);
        FakeController.settle();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        View zone2 = adapter.getChildView(0, 1, true, null, list);
        assertEquals("Rear", text(zone2, R.id.drawer_zone_name));
        // Commands recorded before the tap are skipped, so only those caused by the switch are
        // checked.
        int before = garage.commands().size();
        zone2.findViewById(R.id.drawer_zone_switch).performClick();
        FakeController.settle();
        // Only zone 2 is told, and it goes dark (the writes run on the tab's sender thread).
        byte[] dark = {0, 2, 4, 0, 0, 0};
        List<byte[]> sent = garage.commands().subList(before, garage.commands().size());
        // Waits up to 20 settles for the last new command to equal the dark one; if it never
        // arrives, the assertions below fail.
        for (int i = 0; i < 20 && (sent.isEmpty() || !Arrays.equals(dark, sent.get(sent.size() - 1))); i++) {
            FakeController.settle();
            sent = garage.commands().subList(before, garage.commands().size());
        }
        // Byte 1 of every command carries the zone, so each must be 2. The stored brightness of
        // zone 2 drops to 0 and zone 1's does not.
        for (byte[] command : sent) assertEquals(2, command[1]);
        assertArrayEquals(dark, sent.get(sent.size() - 1));
        assertEquals(0f, db.getWheelMarkerByDeviceAddressAndZoneType(garage.address, 2).getBrightness(), 0f);
        assertNotEquals(0f, db.getWheelMarkerByDeviceAddressAndZoneType(garage.address, 1).getBrightness(), 0f);
        assertTrue(sent(MainActivity.ZONE_SWITCH));

        // Kept before unpairing so the link's state can still be checked afterwards.
        BluetoothGatt link = garage.gatt;
        row(list, 0).findViewById(R.id.drawer_unpair).performClick();
        FakeController.settle();
        // Unpairing clears every stored record of the controller (connected-before flag, markers,
        // smart-sensor patterns) and the in-memory controller list.
        assertFalse(db.isControllerConnectedBefore(garage.address));
        assertFalse(db.isMarkersExist(garage.address));
        assertTrue(db.getSmartSensorWavePatterns(garage.address).isEmpty());
        assertTrue(AppGlobal.melmefenControllers.isEmpty());
        assertTrue(shadowOf(link).isClosed());
        assertFalse(shadowOf(link).isConnected());
        // The link's end is expected, so nothing connects it again.
        assertTrue(AppGlobal.pairedControllerQueue.isEmpty());
        // Still a single GATT, the one from pairing, so no reconnection attempt followed the
        // unpair.
        assertEquals(1, tries(garage));
        assertEquals(0, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void aDroppedControllerIsMarkedDisconnectedAndComesBack() {
        ActivityController<MainActivity> main = FakeController.startApp();
        FakeController garage = FakeController.garage();
        garage.pair();
        // Each resume registers the receivers again: a drop must still be handled once.
        main.pause().resume();
        FakeController.settle();
        // Clears earlier broadcasts so that sent() below sees only those caused by the drop.
        shadowOf(app).clearBroadcastIntents();

        garage.drop();
        assertTrue(db.getWheelMarkerByDeviceAddress(garage.address).isEmpty());
        assertTrue(AppGlobal.melmefenControllers.isEmpty());
        assertTrue(app.getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE)
                .getString("DisconnectedControllerDeviceAddress", "").contains(garage.address));
        for (String action : new String[]{"NotifyAdapterMarkers", "PatternMarkersUpdate", "MusicBroadcast", "UpdateMarkersMotion"}) {
            assertTrue(action, sent(action));
        }
        // The app connects it again at once, but it is away: the attempt fails and it is looked for.
        List<BluetoothGatt> gatts = shadowOf(garage.device()).getBluetoothGatts();
        // Two GATTs: one from pairing and the immediate reconnection attempt, which is also the
        // one entry in the queue.
        assertEquals(2, gatts.size());
        assertEquals(1, AppGlobal.pairedControllerQueue.size());
        BluetoothGatt attempt = gatts.get(1);
        // Status 133 with STATE_DISCONNECTED, delivered straight to the app's callback, fails the
        // attempt and empties the queue.
        shadowOf(attempt).getGattCallback().onConnectionStateChange(attempt, 133, BluetoothProfile.STATE_DISCONNECTED);
        FakeController.settle();
        assertTrue(AppGlobal.pairedControllerQueue.isEmpty());
        // The scan must be seen to stop and then start again, so the check below is made against a
        // newly started scan.
        waitForScan(false);
        waitForScan(true);
        garage.advertise(-50);
        // Answering the new scan's advertisement leads to a third GATT.
        assertEquals(3, tries(garage));
        garage.acceptConnection();
        assertEquals(2, db.getWheelMarkerByDeviceAddress(garage.address).size());
        assertEquals(1, AppGlobal.melmefenControllers.size());
        assertTrue(AppGlobal.pairedControllerQueue.isEmpty());
        // The default "?" tells a missing key from a stored empty one; after reconnection the app
        // must have stored "".
        assertEquals("", app.getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE)
                .getString("DisconnectedControllerDeviceAddress", "?"));
    }

    @Test
    public void storedControllersFoundOnStartAreReconnectedOneAtATime() {
        ActivityController<MainActivity> before = FakeController.startApp();
        FakeController garage = FakeController.garage();
        FakeController porch = new FakeController("AA:BB:CC:DD:EE:02", "Porch", "Left", "Right", new byte[]{0, 0}, new byte[]{0, 1, 0x10});
        garage.pair();
        porch.pair();
        // Ends the first run completely, so the next start has to find the stored controllers
        // again.
        before.pause().stop().destroy();
        // Attempts made while pairing, subtracted so the counts below cover only the new start.
        int triesBefore = tries(garage) + tries(porch);

        // The next start finds both (their advertisements are still on air) and reads one at a time.
        FakeController.startApp();
        assertTrue(db.getWheelMarkerByDeviceAddress(garage.address).isEmpty());
        // Only one new attempt: the head of the queue is connected while the other controller
        // waits.
        assertEquals(triesBefore + 1, tries(garage) + tries(porch));
        assertTrue(BleActivity.isLoading);
        // The test does not fix the queue order, so the head's address picks which fake answers
        // first.
        FakeController first = AppGlobal.pairedControllerQueue.get(0).getBluetoothDevice().getAddress().equals(garage.address) ? garage : porch;
        first.acceptConnection();
        // The second attempt starts only after the first controller has accepted.
        assertEquals(triesBefore + 2, tries(garage) + tries(porch));
        (first == garage ? porch : garage).acceptConnection();
        assertEquals(2, AppGlobal.melmefenControllers.size());
        assertEquals(2, db.getWheelMarkerByDeviceAddress(garage.address).size());
        assertEquals(XKGColors.WheelType.Mono, db.getWheelMarkerByDeviceAddressAndZoneType(porch.address, 1).getWheelType());
        assertTrue(AppGlobal.pairedControllerQueue.isEmpty());
        assertFalse(BleActivity.isLoading);
    }

    /**
     * Counts the GATT objects the shadow device holds; the tests treat each one as a connection
     * attempt.
     */
    private static int tries(FakeController controller) {
        return shadowOf(controller.device()).getBluetoothGatts().size();
    }

    /**
     * Steps the main looper one second at a time, up to 30 times, until the default adapter's LE
     * scanner has a scan callback (running) or none (not running), then asserts that state.
     */
    private static void waitForScan(boolean running) {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (int i = 0; i < 30 && shadowOf(scanner).getScanCallbacks().isEmpty() == running; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals(running, !shadowOf(scanner).getScanCallbacks().isEmpty());
    }

    /**
     * Builds a fresh group view from the adapter, so the row reflects the adapter's current data
     * even if the list has not been laid out again.
     */
    private static View row(ExpandableListView list, int group) {
        return list.getExpandableListAdapter().getGroupView(group, false, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Searches every broadcast recorded since the last clear, so an action sent at any earlier
     * point in the test counts.
     */
    private boolean sent(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }
}
