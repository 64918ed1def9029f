/*
 * Checks the controller editor, EditDeviceInfo, against fake controllers. It covers the sections
 * each firmware shows, which characteristics Save writes and in what order, the zone pattern
 * messages, the smart-sensor pattern editor and the ramp-mode timer service. Tests open the editor
 * as the drawer does, change fields, press Save and wait until the activity finishes. They then
 * read back the writes and commands FakeController recorded. The main and shownEditor fields hold
 * each test's state: open() destroys the previous editor before building the next, so only one
 * editor is alive at a time. Writes are compared by the four-character id inside their UUID.
 */
package com.melmefen.slingshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.service.RampModeService;
import com.melmefen.slingshot.util.XKGUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics lets draw() really render the window, which the number picker needs in order to
 * advance. The fixed screen size gives the picker the same layout and tap points on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The editor and the ramp service read the wall clock; instrumented, they read Robolectric's.
@Config(qualifiers = "w360dp-h900dp", instrumentedPackages = {
        "com.melmefen.slingshot.EditDeviceInfo", "com.melmefen.slingshot.service.RampModeService"})
public class EditorTest {
    // The app activity each test starts; it serves as the context for intents and database
    // adapters and holds the drawer list.
    private MainActivity main;
    // The editor that open() built last, kept so the next open() or the test itself can pause,
    // stop and destroy it.
    private ActivityController<EditDeviceInfo> shownEditor;

    @Test
    public void savesTheEditedControllerAndItsSmartSensorPatterns() {
        main = FakeController.startApp().get();
        FakeController garage = FakeController.garage();
        garage.pair();

        ExpandableListView list = main.findViewById(R.id.deviceList);
        main.findViewById(R.id.drawerIcon).performClick();
        idle();
        list.getExpandableListAdapter().getGroupView(0, false, null, list).findViewById(R.id.drawer_edit).performClick();
        // Built from the intent the drawer's edit icon started, so the editor gets exactly the
        // extras the drawer sends.
        EditDeviceInfo editor = Robolectric.buildActivity(EditDeviceInfo.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("Garage", text(editor, R.id.controllerName));
        assertEquals("Front", text(editor, R.id.zone1Name));
        assertEquals("Rear", text(editor, R.id.zone2Name));

        ((EditText) editor.findViewById(R.id.controllerName)).setText("Shed");
        ((EditText) editor.findViewById(R.id.zone1Name)).setText("Left");
        ((EditText) editor.findViewById(R.id.zone2Name)).setText("Right");
        save(editor, garage);

        // Save writes 0002 first and 0003 last; the zone commands on 0009 are left out by chain().
        assertEquals(Arrays.asList("0002", "0006", "0007", "0003"), chain(garage));
        assertEquals("Shed", new String(garage.value(uuid("0002"))));
        assertEquals("Right", new String(garage.value(uuid("0007"))));
        // For this smart-sensor controller, byte 0 of 0003 is the zone mask: 3 with both zone
        // sensors on, and 1 once zone 2's is switched off, as the next test shows.
        assertEquals(3, garage.value(uuid("0003"))[0]);
        // The names were read back into the controller the drawer lists.
        MelmeFenController controller = XKGUtil.getController(garage.address);
        assertEquals("Left", controller.getZone1Name());
        // Each zone also receives a pattern message after Save.
        assertNotNull(sent(garage, 1));
        assertNotNull(sent(garage, 2));
        assertTrue(editor.isFinishing());

        // Looks the list up again and rebuilds the row, which must now show the saved names.
        list = main.findViewById(R.id.deviceList);
        View row = list.getExpandableListAdapter().getGroupView(0, false, null, list);
        assertEquals("Shed", ((TextView) row.findViewById(R.id.drawer_name)).getText().toString());
        assertEquals("Left, Right", ((TextView) row.findViewById(R.id.drawer_zones)).getText().toString());
    }

    @Test
    public void eachFirmwareShowsItsSectionsAndSavesItsSettings() {
        main = FakeController.startApp().get();

        // One zone below 0x10 (no smart-sensor pattern stored): brake, no zone 2; byte 0 is the
        // brake flag (stored on, switched off here) and no pattern is sent.
        FakeController old = paired(1, 1, 1, 0x0F);
        EditDeviceInfo editor = open(old);
        // Only auto shut-down and brake are shown.
        assertEquals("AB....", sections(editor));
        editor.findViewById(R.id.toggleEnableBreak).performClick();
        save(editor, old);
        // The zone-2 name characteristic 0007 is still written for this one-zone unit; below, low
        // nibble 8 drops it.
        assertEquals(Arrays.asList("0002", "0006", "0007", "0003"), chain(old));
        // After the brake is switched off, all seven bytes are 0.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 0, 0}, old.value(uuid("0003")));
        assertTrue(old.commands().isEmpty());
        assertTrue(editor.isFinishing());

        // Type code 2 below 0x10 has no brake.
        assertEquals("A...N.", sections(open(paired(2, 2, 2, 0x0F))));

        // 0x18 shows neither sensor section; low nibble 8 has no zone 2 name to check or write,
        // and byte 0 is always 1.
        FakeController plain = paired(3, 1, 2, 0x18);
        editor = open(plain);
        assertEquals("A...N.", sections(editor));
        ((EditText) editor.findViewById(R.id.zone2Name)).setText("");
        save(editor, plain);
        assertEquals(Arrays.asList("0002", "0006", "0003"), chain(plain));
        assertEquals(1, plain.value(uuid("0003"))[0]);
        assertTrue(editor.isFinishing());

        // Smart sensor: an empty name is refused before anything is written; byte 0 is the zone
        // mask and auto shut-down sets bytes 1 and 2.
        FakeController garage = FakeController.garage();
        garage.pair();
        editor = open(garage);
        assertEquals("A..SNZ", sections(editor));
        // Cleared before both refused saves, so the empty check below covers both of them.
        garage.writes.clear();
        ((EditText) editor.findViewById(R.id.controllerName)).setText("  ");
        editor.findViewById(R.id.save).performClick();
        idle();
        assertEquals("Please enter controller name", ShadowToast.getTextOfLatestToast());
        ((EditText) editor.findViewById(R.id.controllerName)).setText("Shed");
        ((EditText) editor.findViewById(R.id.zone2Name)).setText("");
        editor.findViewById(R.id.save).performClick();
        idle();
        assertEquals("Please enter Zone 2 name", ShadowToast.getTextOfLatestToast());
        assertTrue(garage.writes.isEmpty());
        assertFalse(editor.isFinishing());
        ((EditText) editor.findViewById(R.id.zone2Name)).setText("Rear");
        editor.findViewById(R.id.toggleZone2Sensor).performClick();
        editor.findViewById(R.id.toggleAutoShutDown).performClick();
        save(editor, garage);
        // Switching zone 2's sensor off leaves mask 1 in byte 0, and the stored zone 2 pattern's
        // smart-sensor status becomes false.
        assertArrayEquals(new byte[]{1, 44, 1, 0, 0, 0, 0}, garage.value(uuid("0003")));
        assertFalse(new MelmeFenDBAdapter(main).getSmartSensorWavePatterns(garage.address).get(1).isSmartSensorStatus());
        assertTrue(editor.isFinishing());

        // One zone at a smart-sensor firmware other than 0x11: no zone 2 row, only zone 1's
        // pattern goes out.
        FakeController single = paired(4, 1, 1, 0x12);
        editor = open(single);
        assertEquals("A..S..", sections(editor));
        save(editor, single);
        assertNotNull(sent(single, 1));
        // Uses message() directly, because sent() has already waited for zone 1 and waiting again
        // would only loop.
        assertEquals(null, message(single, 2));
        assertTrue(editor.isFinishing());
    }

    @Test
    public void zonePatternEditorChangesTheStoredAndSentPattern() {
        main = FakeController.startApp().get();
        FakeController garage = FakeController.garage();
        garage.pair();
        EditDeviceInfo editor = open(garage);

        editor.findViewById(R.id.zone1PatternLayout).performClick();
        // The zone's pattern editor is started for a result and built here from that intent.
        Intent opened = shadowOf(editor).getNextStartedActivityForResult().intent;
        SmartSensorPattern patternEditor = Robolectric.buildActivity(SmartSensorPattern.class, opened).setup().get();
        View picker = patternEditor.findViewById(R.id.newpattern_base);
        // line1 -> line2 -> strobe: two taps on the picker's lower row.
        for (int i = 0; i < 2; i++) tapLowerRow(patternEditor, picker);
        patternEditor.findViewById(R.id.newpattern_save).performClick();
        // Hands the pattern editor's result code back to EditDeviceInfo as the system would, with
        // no data.
        shadowOf(editor).receiveResult(opened, shadowOf(patternEditor).getResultCode(), null);

        // Zone 2's editor left by Back keeps its pattern.
        editor.findViewById(R.id.zone2PatternLayout).performClick();
        opened = shadowOf(editor).getNextStartedActivityForResult().intent;
        SmartSensorPattern second = Robolectric.buildActivity(SmartSensorPattern.class, opened).setup().get();
        tapLowerRow(second, second.findViewById(R.id.newpattern_base));
        // Leaving by Back, instead of Save, must keep zone 2's stored pattern.
        second.onBackPressed();
        shadowOf(editor).receiveResult(opened, shadowOf(second).getResultCode(), null);

        save(editor, garage);
        List<WavePatternHolder> stored = new MelmeFenDBAdapter(main).getSmartSensorWavePatterns(garage.address);
        // Zone 1 now stores strobe, while zone 2 keeps line1.
        assertEquals("strobe", stored.get(0).getBaseName());
        assertEquals("line1", stored.get(1).getBaseName());
        List<Integer> colors = Arrays.asList(stored.get(0).getColorPalettes().get(0).getColor());
        // Rebuilds the expected payload from PatternModel using the stored speed, brightness and
        // first palette colors; it must equal the message joined from zone 1's packets.
        List<Short> strobe = new PatternModel().getAnimationPayload("strobe", stored.get(0).getSpeed(), stored.get(0).getBrightness(), colors);
        byte[] expected = new byte[strobe.size()];
        // Casting through short to byte keeps only the low 8 bits; for example 0x01F4 (500)
        // becomes 0xF4 (-12).
        for (int i = 0; i < expected.length; i++) expected[i] = (byte) (short) strobe.get(i);
        assertArrayEquals(expected, sent(garage, 1));
    }

    @Test
    public void anotherControllerAndMissingPatternsLeaveTheEditorToItsOwnSave() {
        main = FakeController.startApp().get();
        FakeController garage = FakeController.garage();
        garage.pair();
        // A second smart-sensor controller, whose reads must not affect the garage's editor.
        FakeController other = paired(5, 1, 2, 0x11);
        // Removes the garage's stored patterns so the editor has none to open.
        new MelmeFenDBAdapter(main).deleteSmartSensorWavePattern(garage.address);
        // The bindings that exist before the editor opens; after it is destroyed, the count must
        // return to this.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        EditDeviceInfo editor = open(garage);
        // Pausing and resuming runs the editor's resume-time setup a second time.
        shownEditor.pause().resume();

        // The other controller's name, read as a refresh does, is not this screen's.
        AppGlobal.mBluetoothLeService.manageReadChracteristic(uuid("0002"), other.gatt);
        FakeController.settle();
        assertFalse(editor.isFinishing());
        assertEquals("Garage", XKGUtil.getController(garage.address).getControllerName());

        // No pattern stored: the zone's pattern opens nothing, and Save still ends.
        editor.findViewById(R.id.zone1PatternLayout).performClick();
        // Nothing is started when the zone has no stored pattern.
        assertEquals(null, shadowOf(editor).getNextStartedActivityForResult());
        save(editor, garage);
        assertEquals(Arrays.asList("0002", "0006", "0007", "0003"), chain(garage));
        assertTrue(editor.isFinishing());
        shownEditor.pause().stop().destroy();
        shownEditor = null;
        // After the editor is destroyed, every binding it made, including those made again on
        // resume, is released.
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void rampModeIsTurnedOffAfterFifteenMinutes() {
        main = FakeController.startApp().get();
        // Firmware 0x19 shows only ramp mode and the zone 2 name.
        FakeController ramp = paired(0, 1, 2, 0x19);
        EditDeviceInfo editor = open(ramp);
        assertEquals("..R.N.", sections(editor));
        editor.findViewById(R.id.toggleRampMode).performClick();
        // Turning ramp mode on asks first; the positive button confirms.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        save(editor, ramp);
        // With ramp mode on, Save also writes 0005 after 0003.
        assertEquals(Arrays.asList("0002", "0006", "0007", "0003", "0005"), chain(ramp));
        assertArrayEquals(new byte[]{0x54, 0x03, 0, 0}, ramp.value(uuid("0005")));
        Intent started = null;
        // Keeps the last started RampModeService intent, so the service can be run from it below.
        for (Intent service : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (service.getComponent().getClassName().equals(RampModeService.class.getName())) started = service;
        }
        assertNotNull(started);

        // The user opens the editor again while ramp mode runs.
        editor = open(ramp);
        ImageView toggle = editor.findViewById(R.id.toggleRampMode);
        // The reopened editor shows the toggle on while the service runs.
        assertTrue(same(toggle, R.drawable.switch_on));
        // Runs the service from the started intent, with flags 0 and start id 1.
        Robolectric.buildService(RampModeService.class, started).create().startCommand(0, 1);
        MelmeFenController controller = XKGUtil.getController(ramp.address);
        // The service checks once a second: at 14 minutes ramp mode stays on.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(14));
        FakeController.settle();
        // Two settles let the service's once-a-second check run at the 14-minute mark.
        FakeController.settle();
        assertTrue(controller.isRampModeOn());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        // At 15 minutes, waits up to 20 settles for the service to turn ramp mode off.
        for (int i = 0; i < 20 && controller.isRampModeOn(); i++) FakeController.settle();
        FakeController.settle();

        assertFalse(controller.isRampModeOn());
        boolean changed = false;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // The service's turn-off must broadcast RAMP_MODE_CHANGED, and the open editor's
            // toggle then switches to off.
            changed |= EditDeviceInfo.RAMP_MODE_CHANGED.equals(sent.getAction());
        }
        assertTrue(changed);
        assertTrue(same(toggle, R.drawable.switch_off));
    }

    // --- helpers ---

    private FakeController paired(int n, int type, int zones, int firmware) {
        // The last address group is "1" plus n, so n must be one digit; for example n=4 gives
        // "AA:BB:CC:DD:EE:14" and "Unit4". The second array is {type, zones, firmware}.
        FakeController device = new FakeController("AA:BB:CC:DD:EE:1" + n, "Unit" + n, "Front", "Rear",
                new byte[]{1, 0}, new byte[]{(byte) type, (byte) zones, (byte) firmware});
        device.pair();
        return device;
    }

    /** Opens the editor with the intent the drawer's edit icon builds; the one before is gone. */
    private EditDeviceInfo open(FakeController device) {
        // Builds the editor from an intent that carries DEVICE_ADDRESS, without using the drawer,
        // and idles once so setup work it posted has run.
        if (shownEditor != null) shownEditor.pause().stop().destroy();
        Intent intent = new Intent(main, EditDeviceInfo.class).putExtra(EditDeviceInfo.DEVICE_ADDRESS, device.address);
        shownEditor = Robolectric.buildActivity(EditDeviceInfo.class, intent).setup();
        idle();
        return shownEditor.get();
    }

    private static void save(EditDeviceInfo editor, FakeController device) {
        // Clears recorded writes first so chain() and value() see only this Save. It waits up to
        // 10 settles for the editor to finish but does not assert it; callers do.
        device.writes.clear();
        editor.findViewById(R.id.save).performClick();
        for (int i = 0; i < 10 && !editor.isFinishing(); i++) FakeController.settle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String uuid(String id) {
        // For example uuid("0003") gives "458A7133-0003-4E37-A4A4-5D8492586977"; chain() cuts the
        // id back out at characters 9 to 13.
        return "458A7133-" + id + "-4E37-A4A4-5D8492586977";
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Shown: auto shut-down, brake, ramp mode, smart sensor, zone 2 name, zone 2 sensor row. */
    private static String sections(EditDeviceInfo editor) {
        // Each view maps to one letter of "ABRSNZ" and a hidden one to '.'; for example "A..SNZ"
        // shows auto shut-down, smart sensor, zone 2 name and the zone 2 sensor row.
        int[] views = {R.id.autoShutDownLayout, R.id.fullEnableBreakSensorLayout, R.id.rampModeLayout,
                R.id.fullSmartSensorLayout, R.id.zone2Name, R.id.zone2SensorLayout};
        StringBuilder seen = new StringBuilder();
        for (int v = 0; v < views.length; v++) seen.append(shown(editor.findViewById(views[v])) ? "ABRSNZ".charAt(v) : '.');
        return seen.toString();
    }

    private static boolean shown(View view) {
        // A view counts as shown only if it and every ancestor are VISIBLE, so a hidden parent
        // layout hides children whose own visibility is VISIBLE.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getVisibility() != View.VISIBLE) return false;
        }
        return true;
    }

    private static boolean same(ImageView view, int drawable) {
        // Compares constant states, because each getDrawable call returns a new Drawable, while
        // drawables from the same resource share their constant state.
        return view.getDrawable().getConstantState().equals(view.getContext().getDrawable(drawable).getConstantState());
    }

    /** The characteristics written, in order, apart from the zone commands. */
    private static List<String> chain(FakeController device) {
        List<String> ids = new ArrayList<>();
        // Locks the list while iterating, so a write recorded by another thread cannot change it
        // during the loop.
        synchronized (device.writes) {
            for (Object[] write : device.writes) {
                // Characters 9 to 13 are the id after "458A7133-", such as "0003"; writes to 0009
                // are skipped.
                String id = ((String) write[0]).substring(9, 13);
                if (!id.equals("0009")) ids.add(id);
            }
        }
        return ids;
    }

    /** The message to a zone once its last packet is out (the packets leave on a timer). */
    private static byte[] sent(FakeController device, int zone) {
        // Waits up to 10 settles for the zone's message to be complete.
        for (int i = 0; i < 10 && message(device, zone) == null; i++) FakeController.settle();
        return message(device, zone);
    }

    /** The payload of the store-default message {zone, 06, slot} sent to a zone, joined from its packets. */
    private static byte[] message(FakeController device, int zone) {
        ByteArrayOutputStream joined = null;
        for (byte[] packet : device.commands()) {
            // The header byte holds the packet index in the low nibble and the last index in the
            // high nibble; for example, a three-packet message is 0x20, 0x21, 0x22.
            int index = packet[0] & 0x0F, last = (packet[0] >> 4) & 0x0F;
            if (index == 0) {
                // A first packet starts collection only if bytes 1 to 3 are the zone, 6 and 3.
                // Otherwise joined becomes null, so continuation packets of other messages are
                // ignored until the next first packet.
                joined = packet[1] == zone && packet[2] == 6 && packet[3] == 3 ? new ByteArrayOutputStream() : null;
                if (joined != null) joined.write(packet, 4, packet.length - 4);
            } else if (joined != null) {
                joined.write(packet, 1, packet.length - 1);
            }
            // Returns the first matching message once complete, so a later one to the same zone is
            // never seen; returns null if none completes.
            if (joined != null && index == last) return joined.toByteArray();
        }
        return null;
    }

    /** A tap on the row below the middle of a number picker moves it one value on. */
    private static void tapLowerRow(Activity activity, View picker) {
        // x is the center and y is five sixths of the height, which lands on the row below the
        // middle. A down and an up at the same point 50 ms apart count as a tap.
        float x = picker.getWidth() / 2f, y = picker.getHeight() * 5 / 6f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The picker's scroller moves on the looper clock and advances the value as it is drawn.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            draw(activity);
        }
    }

    private static Bitmap draw(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // Renders the whole window into a bitmap the size of the decor view, which runs every
        // view's drawing code.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }
}
