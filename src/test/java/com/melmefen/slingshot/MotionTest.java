/*
 * Robolectric tests of the Motion tab and of MelmeFenLocationListener. Each Motion test first
 * calls openMotion, which starts the app, pairs a FakeController and sets the shared fields main
 * and controller. It then feeds location broadcasts, accelerometer events, clicks or touches, and
 * checks the shown text and the colour commands the controller received. Because sender threads
 * write asynchronously, a test records controller.commands().size() before a stimulus and lets
 * zoneColours poll from that index until writes stop. The last test registers its own receiver and
 * replays a table of fixes through the shadow LocationManager.
 */
package com.melmefen.slingshot;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import com.melmefen.slingshot.graphics.MotionView;
import com.melmefen.slingshot.location.service.MelmeFenLocationListener;
import com.melmefen.slingshot.service.LocationUpdateService;
import com.melmefen.slingshot.util.XKGPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    private MainActivity main;
    private FakeController controller;

    /**
     * 10 m/s is 22.37 mph, shown as "22"; 20 m/s is 44.7, shown as "45"; after switching to km/h,
     * 10 m/s is 36 km/h.
     */
    @Test
    public void speedFixesSetTheSpeedAndLightTheZones() {
        openMotion(FakeController.garage(), true);

        // The index is taken before the fix, so zoneColours looks only at commands this fix
        // caused.
        int from = controller.commands().size();
        fix(10f);
        assertEquals("22", text(R.id.currentSpeed));
        assertEquals("mph", text(R.id.lblSpeedUnit));
        int[][] slow = zoneColours(from);

        from = controller.commands().size();
        fix(20f);
        assertEquals("45", text(R.id.currentSpeed));
        int[][] fast = zoneColours(from);
        // A faster speed must light each zone brighter, compared by the sum of r, g and b.
        for (int zone = 0; zone < 2; zone++) assertTrue(sum(fast[zone]) > sum(slow[zone]));

        click(R.id.lblSpeedUnit);
        assertEquals("km/h", text(R.id.lblSpeedUnit));
        fix(10f);
        assertEquals("36", text(R.id.currentSpeed));
    }

    @Test
    public void speedPathRulesUnitSwitchFixWithoutSpeedAndTheServiceOnlyWhileShown() {
        openMotion(FakeController.garage(), true);
        // Built from the start intent the app requested. startedService consumes the shadow's
        // queue of started services, so it is called once here, before building.
        ServiceController<LocationUpdateService> service = Robolectric.buildService(LocationUpdateService.class, startedService()).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification().getSmallIcon());
        SeekBar bar = main.findViewById(R.id.speedSeekBar);
        fix(10f);

        click(R.id.lblSpeedUnit);
        // "35" rather than 36: the expected value is the shown 22 mph times 1.609, which is 35.4,
        // not 10 m/s converted afresh. The bar's maximum goes from 120 mph to 193 km/h in the same
        // way.
        assertEquals("35", text(R.id.currentSpeed));
        assertEquals(193, bar.getMax());
        click(R.id.lblSpeedUnit);
        assertEquals("22", text(R.id.currentSpeed));
        assertEquals(120, bar.getMax());

        int from = controller.commands().size();
        // A Location without setSpeed has no speed; the tab must show 0 and send black to both
        // zones.
        fix(null);
        assertEquals("0", text(R.id.currentSpeed));
        int[][] dark = zoneColours(from);
        assertEquals(0, sum(dark[0]) + sum(dark[1]));

        // Hidden, the tab stops the service and ignores fixes; shown again, it starts it again.
        tab(0);
        // Leaving the Motion tab must request a stop of LocationUpdateService.
        assertEquals(LocationUpdateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        fix(10f);
        assertEquals("0", text(R.id.currentSpeed));
        tab(3);
        // startedService throws if showing the tab again did not request a new start.
        assertNotNull(startedService());
        fix(10f);
        assertEquals("22", text(R.id.currentSpeed));
    }

    @Test
    public void accelerometerSetsTheValueInGAndLightsTheZones() {
        // Accelerometer mode is the tab's default, so openMotion does not click change_mode.
        openMotion(FakeController.garage(), false);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutAccel).getVisibility());

        int from = controller.commands().size();
        accelerate(3f);
        // Below 1 g the shown value has no leading zero.
        assertEquals(".24", text(R.id.currentAcc2));
        int[][] low = zoneColours(from);
        assertTrue(sum(low[0]) > 0 && sum(low[1]) > 0);

        // Readings are taken at most every 100 ms; settle has let that pass. Over 1 g two decimals stay.
        from = controller.commands().size();
        accelerate(20f);
        assertEquals("1.58", text(R.id.currentAcc2));
        // Only zone 1 is compared between the two readings.
        assertTrue(sum(zoneColours(from)[0]) > sum(low[0]));
    }

    @Test
    public void plusButtonOpensThePickersAndAPaletteSendsColoursBetweenItsTwo() {
        openMotion(FakeController.garage(), true);
        MotionView ring = main.findViewById(R.id.motionView);

        // A tap at the ring's bottom-left corner in single-colour mode must open the single-colour
        // picker with the "Motion" type.
        tapCorner(ring);
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(MusicSingleColorPicker.class.getName(), picker.getComponent().getClassName());
        assertEquals("Motion", picker.getStringExtra("SingleColorPickerType"));

        // After switching to multi-colour, the same tap opens the palette dialog. Here a
        // two-colour palette is built from hue 0 and hue 240, saved, and picked from the list,
        // which must close the dialog.
        click(R.id.multi_color_layout);
        tapCorner(ring);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View list = dialog.getWindow().getDecorView();
        list.findViewById(R.id.music_mc_add).performClick();
        SeekBar hue = list.findViewById(R.id.music_mc_hue);
        hue.setProgress(0);
        list.findViewById(R.id.music_mc_add_color).performClick();
        hue.setProgress(240);
        list.findViewById(R.id.music_mc_add_color).performClick();
        ((EditText) list.findViewById(R.id.music_mc_title)).setText("Red blue");
        list.findViewById(R.id.music_mc_save).performClick();
        FakeController.settle();
        shadowOf((ListView) list.findViewById(R.id.music_mc_list)).performItemClick(0);
        FakeController.settle();
        assertFalse(dialog.isShowing());

        // Low on the ring the zones are mostly red, high up mostly blue, always a blend of the two.
        int from = controller.commands().size();
        fix(10f);
        int[] low = zoneColours(from)[0];
        from = controller.commands().size();
        fix(50f);
        int[][] highs = zoneColours(from);
        int[] high = highs[0];
        assertTrue(low[0] > low[2] && low[2] > 0);
        assertTrue(high[2] > high[0] && high[0] > 0);
        // Green stays 0 and red plus blue stays 255 within 2 for each checked colour, so every one
        // is a blend of the palette's two colours.
        for (int[] colour : new int[][]{low, high, highs[1]}) {
            assertEquals(0, colour[1]);
            assertEquals(255, colour[0] + colour[2], 2);
        }
    }

    @Test
    public void draggingTheSpeedBarAndTheRingSetSpeedAndKeepTheMaximum() {
        openMotion(FakeController.garage(), true);
        SeekBar bar = main.findViewById(R.id.speedSeekBar);
        // All touches go along the bar's vertical middle.
        float y = bar.getHeight() / 2f;

        int from = controller.commands().size();
        touch(bar, MotionEvent.ACTION_DOWN, 20, y);
        touch(bar, MotionEvent.ACTION_MOVE, 80, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y);
        FakeController.settle();
        // The bar was dragged to half its width, so progress must be about half the maximum,
        // within 3.
        assertEquals(bar.getMax() / 2f, bar.getProgress(), 3);
        // The speed text shows the bar's progress while it is dragged.
        assertEquals(String.valueOf(bar.getProgress()), text(R.id.currentSpeed));
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
        FakeController.settle();
        int[][] byHand = zoneColours(from);
        assertTrue(sum(byHand[0]) > 0 && sum(byHand[1]) > 0);
        // Released, the bar stops sending.
        int released = controller.commands().size();
        FakeController.settle();
        assertEquals(released, controller.commands().size());

        // Dragging outwards on the ring raises the maximum (kept); the same speed then fills less of it.
        int[] before = zoneColours(fixFrom(20f))[0];
        MotionView ring = main.findViewById(R.id.motionView);
        // in and out lie on the ring's diagonal, 10 and 50 px past the plus-button arc, so the
        // drag moves outwards.
        float[] in = diagonal(ring, ring.plusButtonArcRadius + 10), out = diagonal(ring, ring.plusButtonArcRadius + 50);
        touch(ring, MotionEvent.ACTION_DOWN, in[0], in[1]);
        touch(ring, MotionEvent.ACTION_MOVE, out[0], out[1]);
        touch(ring, MotionEvent.ACTION_UP, out[0], out[1]);
        FakeController.settle();
        assertTrue(ring.maxValue > 120);
        // The raised maximum is kept in preferences under "MotionMaxSpeed" and must equal the
        // ring's value exactly.
        assertEquals(ring.maxValue, app.getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE)
                .getFloat("MotionMaxSpeed", 0), 0);
        // Against the larger maximum, the same 20 m/s must give zone 1 a smaller colour sum, while
        // the text still shows 45.
        assertTrue(sum(zoneColours(fixFrom(20f))[0]) < sum(before));
        assertEquals("45", text(R.id.currentSpeed));
    }

    @Test
    public void nothingIsSentWhileAnMcControllerIsConnected() {
        // This controller differs from garage() only in address, name and the last config byte;
        // with that byte the tab shows its alert.
        openMotion(new FakeController("AA:BB:CC:DD:EE:09", "Ramp", "Front", "Rear", new byte[]{1, 0}, new byte[]{1, 2, 0x19}), true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.mcTypeControllerAlert).getVisibility());
        fix(10f);
        assertEquals("22", text(R.id.currentSpeed));
        // Commands may still be written, but none may match the colour shape that isColour checks.
        for (byte[] command : controller.commands()) assertFalse(isColour(command));
    }

    @Test
    public void locationListenerBroadcastsEachBetterFix() {
        final List<Bundle> heard = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                assertEquals(app.getPackageName(), intent.getPackage());
                heard.add(new Bundle(intent.getExtras()));
            }
        }, new IntentFilter(MelmeFenLocationListener.BROADCAST_ACTION));
        // Started twice: destroyed, it must still stop every update.
        ServiceController<MelmeFenLocationListener> service = Robolectric.buildService(MelmeFenLocationListener.class).create().startCommand(0, 1).startCommand(0, 2);
        // Fix times are offsets from this wall-clock time. Each loop step also moves the shadow
        // clock on by 5 s.
        long now = System.currentTimeMillis();
        String gps = LocationManager.GPS_PROVIDER, network = LocationManager.NETWORK_PROVIDER;
        // {provider, time offset s, accuracy m, broadcast?}
        Object[][] fixes = {
                {gps, 0, 5f, true},          // the first fix
                {network, 1, 50f, false},    // newer, a little less accurate, other provider
                {gps, 2, 50f, true},         // the same, but from the same provider
                {network, -60, 3f, true},    // older but more accurate
                {network, 240, 900f, true},  // over two minutes newer
                {gps, 60, 1f, false},        // over two minutes older
        };
        for (int i = 0; i < fixes.length; i++) {
            int before = heard.size();
            Location location = location((String) fixes[i][0], now + 1000L * (Integer) fixes[i][1], (Float) fixes[i][2], i);
            // The listener asked for fixes at most every 4 s.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            FakeController.settle();
            // Fixes 0, 2, 3 and 4 are broadcast, so four bundles are heard at the end.
            assertEquals("fix " + i, (Boolean) fixes[i][3] ? before + 1 : before, heard.size());
        }
        Bundle first = heard.get(0);
        // The first bundle carries fix 0, whose n of 0 gives latitude 48 and longitude 11.
        assertEquals(48.0, first.getDouble("Latitude"), 1e-9);
        assertEquals(11.0, first.getDouble("Longitude"), 1e-9);
        assertEquals(gps, first.getString("Provider"));

        // After destroy, a newer and very accurate fix must not be broadcast, so the count stays
        // at 4.
        service.destroy();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(gps, now + 600000, 1f, 9));
        FakeController.settle();
        assertEquals(4, heard.size());
    }

    // ---- helpers

    /** Starts the app on a phone with an accelerometer, pairs the controller and opens the Motion tab. */
    private void openMotion(FakeController c, boolean speedMode) {
        // Added before the app starts, so the app can find the accelerometer when it sets up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        main = FakeController.startApp().get();
        controller = c;
        c.pair();
        tab(3);
        if (speedMode) click(R.id.change_mode);
        // layoutSpeed is visible in speed mode and gone in accelerometer mode.
        assertEquals(speedMode ? View.VISIBLE : View.GONE, main.findViewById(R.id.layoutSpeed).getVisibility());
    }

    /** The LocationUpdateService start the app asked for since the last look. */
    private Intent startedService() {
        // Drains started-service intents in order and discards any for other services. A later
        // call sees only starts made after this one.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            if (intent.getComponent().getClassName().equals(LocationUpdateService.class.getName())) return intent;
        }
        throw new AssertionError("LocationUpdateService not started");
    }

    /**
     * Clicks the tab widget's child at index, where 3 is Motion and 0 leaves it, then settles.
     */
    private void tab(int index) {
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(index).performClick();
        FakeController.settle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        FakeController.settle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** A fix as LocationUpdateService broadcasts it; null speed is a fix without speed. */
    private void fix(Float metresPerSecond) {
        // Sent in the form a LocationUpdateService broadcast takes: action "LocationUpdate" with
        // the Location under "location".
        Location location = new Location("fused");
        if (metresPerSecond != null) location.setSpeed(metresPerSecond);
        app.sendBroadcast(new Intent("LocationUpdate").putExtra("location", location));
        FakeController.settle();
    }

    /** Sends a fix and returns the command index it started from. */
    private int fixFrom(float metresPerSecond) {
        // Returns the size before the fix, for passing to zoneColours.
        int from = controller.commands().size();
        fix(metresPerSecond);
        return from;
    }

    private void accelerate(float sideways) {
        // Gravity is along z and the sideways value along x. The timestamp is the current elapsed
        // time, so each event looks new.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{sideways, 0, 9.81f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        FakeController.settle();
    }

    private static Location location(String provider, long time, float accuracy, int n) {
        Location location = new Location(provider);
        // Latitude and longitude are offset by n, so each received bundle can be matched to its
        // fix.
        location.setLatitude(48 + n);
        location.setLongitude(11 + n);
        location.setTime(time);
        location.setAccuracy(accuracy);
        // Elapsed time is the shadow clock's present, which the loop has just advanced.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same, with no meta state; dispatchTouchEvent runs the
        // view's handler synchronously.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void tapCorner(MotionView ring) {
        // 5 px inside the bottom-left corner of the padded area, where the test expects the plus
        // button.
        touch(ring, MotionEvent.ACTION_DOWN, ring.getPaddingLeft() + 5, ring.getHeight() - ring.getPaddingBottom() - 5);
        touch(ring, MotionEvent.ACTION_UP, ring.getPaddingLeft() + 5, ring.getHeight() - ring.getPaddingBottom() - 5);
        FakeController.settle();
    }

    /** The point at distance d from the ring's corner, halfway between its ends. */
    private static float[] diagonal(MotionView ring, float d) {
        // Moving d over root 2 along each axis gives distance d at 45 degrees up and right from
        // the corner. For example, d = 100 gives a step of about 70.7 px.
        float step = (float) (d / Math.sqrt(2));
        return new float[]{ring.getPaddingLeft() + step, ring.getHeight() - ring.getPaddingBottom() - step};
    }

    private static boolean isColour(byte[] command) {
        // The tests treat a 6-byte command with byte 2 equal to 4 as a colour. Byte 1 is the zone,
        // 1 or 2, and bytes 3 to 5 are r, g and b.
        return command.length == 6 && command[2] == 4;
    }

    /**
     * The last colour {r, g, b} each zone (1, 2) was sent since command index from, once the sender
     * thread has gone quiet (no write for 100 ms) and both zones have one; waits at most 3 s.
     */
    private int[][] zoneColours(int from) {
        long end = System.currentTimeMillis() + 3000;
        // Starting at -1 means the first poll never matches, so at least one 100 ms wait passes
        // before results are accepted.
        int seen = -1;
        while (true) {
            List<byte[]> commands = controller.commands();
            // The size equals the previous poll's, so no write happened in the last 100 ms.
            if (commands.size() == seen) {
                int[][] colours = new int[2][];
                for (byte[] command : commands.subList(from, commands.size())) {
                    if (isColour(command)) {
                        // Later commands overwrite earlier ones, so each zone keeps its last
                        // colour. & 0xFF reads the signed bytes as 0 to 255.
                        colours[command[1] - 1] = new int[]{command[3] & 0xFF, command[4] & 0xFF, command[5] & 0xFF};
                    }
                }
                if (colours[0] != null && colours[1] != null) return colours;
            }
            // Fails once 3 s have passed without a quiet moment with colours for both zones.
            assertTrue("no colour for both zones", System.currentTimeMillis() < end);
            seen = commands.size();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Posted main-looper work runs between polls, so writes queued there can still arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static int sum(int[] colour) {
        return colour[0] + colour[1] + colour[2];
    }
}
