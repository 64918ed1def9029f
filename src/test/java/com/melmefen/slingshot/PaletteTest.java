/*
 * Robolectric tests that drive the Palette tab's colour wheel with synthetic touches and check two
 * results: the wheel markers the app stores in its database, and the hex commands the fake
 * controllers record. start launches the app, pairs the given controllers and finds the wheel.
 * spot, touch, drag and tap turn wheel coordinates into dispatched view events and then settle the
 * app. Each test notes the command count before acting, and since, last and sent look only at
 * commands written after it; last polls because the app sends from its own threads.
 */
package com.melmefen.slingshot;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melmefen.slingshot.controller.command.manager.SendBaseAnimation;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.db.TableFavoriteCircles;
import com.melmefen.slingshot.graphics.ColorWheel;
import com.melmefen.slingshot.helper.FavoriteCircle;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.tabs.Palette;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// A phone-sized screen: on the small default one the wheel shrinks until the two markers overlap.
@Config(qualifiers = "w360dp-h640dp")
public class PaletteTest {
    /**
     * The launched activity, its colour wheel and a database adapter; start sets all three, so
     * each test calls it before any other helper.
     */
    private MainActivity main;
    private ColorWheel wheel;
    private MelmeFenDBAdapter db;

    /** Starts the app with these controllers paired; the Palette tab is showing. */
    private void start(FakeController... controllers) {
        main = FakeController.startApp().get();
        for (FakeController controller : controllers) controller.pair();
        // A second adapter on the application context, used to read back what the app stored and,
        // in one test, to add a favourite.
        db = new MelmeFenDBAdapter(RuntimeEnvironment.getApplication());
        wheel = main.findViewById(R.id.palette_color_wheel);
        // Precondition for every touch helper: events go to this view, so it must be on screen in
        // the Palette tab.
        assertTrue(wheel.isShown());
    }

    /**
     * Reads the marker fresh from the database on each call, so after a drag it reflects what the
     * app saved rather than an earlier object.
     */
    private WheelMarker marker(FakeController controller, int zone) {
        return db.getWheelMarkerByDeviceAddressAndZoneType(controller.address, zone);
    }

    /** The spot of the wheel at angle fraction f (0 = x axis, 1 = 90 degrees) and saturation s. */
    private PointF spot(float f, float s) {
        // The radius runs linearly from the plus button's arc (s = 0) to the wheel's rim (s = 1).
        // With an arc radius of 40 and a wheel radius of 140, s = 0.6 gives r = 40 + 0.6 * 100 =
        // 100, and f = 0.5 puts the point at 45 degrees, about (70.7, 70.7).
        double r = wheel.getPlusButtonArcRadius() + s * (wheel.getWheelRadius() - wheel.getPlusButtonArcRadius());
        return new PointF((float) (r * Math.cos(f * Math.PI / 2)), (float) (r * Math.sin(f * Math.PI / 2)));
    }

    private void touch(int action, long downTime, PointF wheelPoint) {
        // Wheel coordinates are relative to the wheel's centre; toViewPoint maps them to the
        // view's own pixels before the event is built.
        PointF p = wheel.toViewPoint(wheelPoint);
        // Every event of one gesture shares downTime, so the view sees them as a single gesture;
        // the trailing 0 is the meta state.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
        wheel.dispatchTouchEvent(event);
        // MotionEvent.obtain takes events from a pool, so each is recycled once dispatched.
        event.recycle();
    }

    private void drag(PointF from, PointF to) {
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, downTime, from);
        // Five even steps so the view sees movement before the up. From (0, 0) to (50, 100) the
        // moves land on (10, 20), (20, 40), (30, 60), (40, 80) and (50, 100).
        for (int i = 1; i <= 5; i++) {
            touch(MotionEvent.ACTION_MOVE, downTime, new PointF(from.x + (to.x - from.x) * i / 5, from.y + (to.y - from.y) * i / 5));
        }
        touch(MotionEvent.ACTION_UP, downTime, to);
        // Lets the app finish the work the drop starts before the test reads the database or the
        // commands.
        FakeController.settle();
    }

    private void tap(PointF at) {
        long downTime = SystemClock.uptimeMillis();
        // Down and up at the same point with no move between them make a tap rather than a drag.
        touch(MotionEvent.ACTION_DOWN, downTime, at);
        touch(MotionEvent.ACTION_UP, downTime, at);
        FakeController.settle();
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        // Each byte becomes two upper-case hex digits and a space, with the last space trimmed, so
        // {0, 1, 4} gives "00 01 04" and byte n starts at character 3 * n.
        for (byte b : bytes) s.append(String.format("%02X ", b));
        return s.toString().trim();
    }

    private static String rgb(int color) {
        // Alpha is left out, so the result matches the RGB tail of a command string built by hex.
        return String.format("%02X %02X %02X", Color.red(color), Color.green(color), Color.blue(color));
    }

    /** The zone commands written since the given count, as hex. */
    private static List<String> since(FakeController controller, int from) {
        List<String> all = new ArrayList<>();
        for (byte[] command : controller.commands()) all.add(hex(command));
        // Capping from at the list size yields an empty list instead of an exception when fewer
        // commands exist than the count passed in.
        return all.subList(Math.min(from, all.size()), all.size());
    }

    /** The last command since from that starts with prefix, waiting (bounded) for the app's sender threads. */
    private static String last(FakeController controller, int from, String prefix) {
        String found = null;
        // At most 20 rounds with a settle between them; if no match ever appears the result is
        // null, which the callers' assertions then report.
        for (int i = 0; i < 20 && found == null; i++) {
            // The inner loop keeps overwriting found, so the latest matching command wins, not the
            // first.
            for (String command : since(controller, from)) if (command.startsWith(prefix)) found = command;
            if (found == null) FakeController.settle();
        }
        return found;
    }

    /** Whether a command starting with prefix was written since from (checked once the awaited ones came). */
    private static boolean sent(FakeController controller, int from, String prefix) {
        // No polling here: a single pass over what has been recorded so far.
        for (String command : since(controller, from)) if (command.startsWith(prefix)) return true;
        return false;
    }

    private static void assertNear(int expected, int actual) {
        // Shifts 0, 8 and 16 compare blue, green and red in turn with a tolerance of 2, so 0x7A
        // against 0x7C passes and 0x7A against 0x7D fails; alpha is never compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertTrue(rgb(expected) + " vs " + rgb(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) <= 2);
        }
    }

    @Test
    public void draggingMarkerOneLightsZoneOneWithTheColourUnderIt() {
        FakeController garage = FakeController.garage();
        start(garage);
        WheelMarker one = marker(garage, 1);
        // Commands written during start-up and pairing fall before this count and are ignored.
        int before = garage.commands().size();

        PointF target = spot(0.5f, 0.6f);
        drag(one.getCenter(), target);

        // Hue 60 + 0.5 * 360 degrees (from yellow), saturation 0.6: a light blue.
        WheelMarker stored = marker(garage, 1);
        assertNear(Color.HSVToColor(new float[]{240, 0.6f, 1}), stored.getColor());
        // The stored centre lies within one unit of the release point on both axes.
        assertEquals(target.x, stored.getCenter().x, 1);
        assertEquals(target.y, stored.getCenter().y, 1);
        // The zone 1 colour command must carry exactly the stored colour's RGB, not merely a near
        // one.
        assertEquals("00 01 04 " + rgb(stored.getColor()), last(garage, before, "00 01 04"));
        // Any command with zone 2's prefix here would mean the drag reached the other marker.
        assertFalse("zone 2 untouched", sent(garage, before, "00 02"));
    }

    @Test
    public void eachWheelMapsItsPositionToColourTemperatureOrSector() {
        FakeController garage = FakeController.garage();
        // A second controller whose zone 1 the test later drives on the ten-sector wheel.
        FakeController mono = new FakeController("AA:BB:CC:DD:EE:02", "Shed", "Lamp", "Spare", new byte[]{1, 0}, new byte[]{0, 1, 0x11});
        start(garage, mono);

        // Color: each of the seven default favourites sits where the wheel shows its colour.
        List<FavoriteCircle> favorites = db.getRGBAndKelvinFavoriteCircles();
        // getColorAtLocation recomputes the colour from each favourite's stored centre and the
        // wheel's two radii, so a mismatch means a default favourite's centre and colour disagree.
        assertEquals(7, favorites.size());
        for (FavoriteCircle favorite : favorites) {
            WheelMarker first = favorite.getMarkers().get(0);
            assertNear(first.getColor(), XKGUtil.getColorAtLocation(XKGColors.WheelType.Color, null, first.getCenter(),
                    wheel.getPlusButtonArcRadius(), wheel.getWheelRadius()));
        }

        // Kelvin: marker 1 moves onto the Kelvin wheel; warm white at the x axis, cool white at 90 degrees.
        tap(marker(garage, 1).getCenter());
        // Hands the tab fragment the result the selection screen returns, with Kelvin as the
        // chosen wheel, without opening that screen.
        main.getSupportFragmentManager().findFragmentById(R.id.tab_content)
                .onActivityResult(100, 101, new Intent().putExtra("WheelSelected", Palette.WheelSelection.Kelvin));
        FakeController.settle();
        // Counted after the wheel switch, so commands sent by the switch itself are not mistaken
        // for the drag's.
        int before = garage.commands().size();
        drag(marker(garage, 1).getCenter(), spot(0, 0.5f));
        int warm = marker(garage, 1).getColor();
        assertEquals("00 01 04 " + rgb(warm), last(garage, before, "00 01 04"));
        // Warm white: full red, more green than blue, and blue under 120.
        assertTrue(rgb(warm), Color.red(warm) == 255 && Color.green(warm) > Color.blue(warm) && Color.blue(warm) < 120);
        drag(marker(garage, 1).getCenter(), spot(1, 0.9f));
        int cool = marker(garage, 1).getColor();
        // Cool white: green and blue both above 240.
        assertTrue(rgb(cool), Color.blue(cool) > 240 && Color.green(cool) > 240);

        // Mono: ten sectors along the angle; half way lights half, the x axis is off.
        tap(marker(mono, 1).getCenter());
        before = mono.commands().size();
        // Half way round, sector 5 of 10; the zone's colour command then carries 0x80 for red,
        // green and blue alike.
        drag(marker(mono, 1).getCenter(), spot(0.5f, 0.5f));
        assertEquals(5, marker(mono, 1).getBaseColorBrightness());
        assertEquals("00 01 04 80 80 80", last(mono, before, "00 01 04"));
        before = mono.commands().size();
        // Just above the x axis the stored brightness reads 10, yet what goes out is the 05
        // command with 00 rather than a colour command.
        drag(marker(mono, 1).getCenter(), spot(0.01f, 0.5f));
        assertEquals(10, marker(mono, 1).getBaseColorBrightness());
        assertEquals("00 01 05 00", last(mono, before, "00 01 05"));
    }

    @Test
    public void droppedMarkersGroupMoveAsOneAndComeApart() {
        FakeController garage = FakeController.garage();
        start(garage);
        // Dropping marker 1 exactly on marker 2's centre merges them: the database then holds one
        // marker with two group members.
        drag(marker(garage, 1).getCenter(), marker(garage, 2).getCenter());
        List<WheelMarker> markers = db.getWheelMarkers();
        assertEquals(1, markers.size());
        assertEquals(2, markers.get(0).getGroupMarkers().size());

        int before = garage.commands().size();
        // Dragging the group by its single stored centre moves both zones; 0.6 of a turn from the
        // yellow start gives hue 60 + 0.6 * 360 = 276 at saturation 0.5.
        drag(markers.get(0).getCenter(), spot(0.6f, 0.5f));
        int color = marker(garage, 1).getColor();
        // Both zones, read back separately, hold the identical colour.
        assertEquals(color, marker(garage, 2).getColor());
        assertNear(Color.HSVToColor(new float[]{276, 0.5f, 1}), color);
        // Same animation and speed: one animation write for zone 3, then each zone's colour.
        assertNotNull(last(garage, before, "00 03 05 FF"));
        assertEquals("00 01 04 " + rgb(color), last(garage, before, "00 01 04"));
        assertEquals("00 02 04 " + rgb(color), last(garage, before, "00 02 04"));

        // A long press on the group offers to take it apart.
        long downTime = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, downTime, db.getWheelMarkers().get(0).getCenter());
        // Running the main looper past the long-press timeout lets the view's delayed long-press
        // check fire while the finger is still down; the extra 100 ms is margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(MotionEvent.ACTION_UP, downTime, db.getWheelMarkers().get(0).getCenter());
        // Confirms the split in the dialog the long press opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FakeController.settle();
        assertEquals(2, db.getWheelMarkers().size());
        // After the split each marker stands alone again, with no group members.
        for (WheelMarker marker : db.getWheelMarkers()) assertEquals(0, marker.getGroupMarkers().size());
    }

    @Test
    public void zonesOfALinkedControllerGoOutPastOneWithoutALink() {
        FakeController garage = FakeController.garage();
        start(garage);
        // A zone of a controller with no link is handed over before garage's zone 1.
        WheelMarker unlinked = marker(garage, 2);
        // An address of no paired controller, and this marker is placed first, so the send has to
        // get past it to reach zone 1.
        unlinked.setDeviceAddress("AA:BB:CC:DD:EE:10");
        int before = garage.commands().size();
        // Calls the sender directly rather than through a touch; zone 1's animation write must
        // still go out.
        new SendBaseAnimation().setMarkers(Arrays.asList(unlinked, marker(garage, 1)));
        assertNotNull(last(garage, before, "00 01 05 FF"));
    }

    @Test
    public void animationChoiceAndZoneSwitchReachTheZone() {
        FakeController garage = FakeController.garage();
        start(garage);
        tap(marker(garage, 2).getCenter());
        RadioGroup animations = main.findViewById(R.id.palette_animation_group);
        int before = garage.commands().size();
        for (int i = 0; i < animations.getChildCount(); i++) {
            TextView choice = (TextView) animations.getChildAt(i);
            // Picks the option by its label, so the test does not depend on the options' order.
            if (choice.getText().toString().equals("Wave")) choice.performClick();
        }
        FakeController.settle();
        assertEquals(ColorWheel.AnimationType.Wave, marker(garage, 2).getAnimationType());
        String wave = last(garage, before, "00 02 05 FF");
        assertNotNull(wave);
        // Character 12 is the first hex digit of the fifth byte, since hex puts byte n at 3 * n,
        // so that byte's high nibble must be C.
        assertEquals("C", wave.substring(12, 13));
        // Only zone 2 was tapped, so no command for zone 1 may appear.
        assertFalse("zone 1 untouched", sent(garage, before, "00 01"));

        // Switching zone 2 off in the drawer stops it; on again, it gets its wave back.
        main.findViewById(R.id.drawerIcon).performClick();
        FakeController.settle();
        before = garage.commands().size();
        // Row 1 of group 0 in the drawer list is built afresh and its switch clicked; the
        // assertions show it belongs to garage's zone 2.
        main.adapter.getChildView(0, 1, true, null, main.deviceListView).findViewById(R.id.drawer_zone_switch).performClick();
        FakeController.settle();
        // Off is stored as brightness 0, and the zone's command carries 00 where the wave had FF.
        assertEquals(0f, marker(garage, 2).getBrightness(), 0);
        assertNotNull(last(garage, before, "00 02 05 00"));
        before = garage.commands().size();
        main.adapter.getChildView(0, 1, true, null, main.deviceListView).findViewById(R.id.drawer_zone_switch).performClick();
        FakeController.settle();
        // Switching back on resends exactly the wave command from before, byte for byte.
        assertEquals(wave, last(garage, before, "00 02 05 FF"));
        assertFalse("zone 1 untouched", sent(garage, before, "00 01"));
    }

    @Test
    public void plusButtonOffersWheelsAndFavouritesToSavePickAndSwipeAway() {
        FakeController garage = FakeController.garage();
        start(garage);
        // The point (0.3r, 0.3r) lies 0.3 * sqrt(2), about 0.42, of the plus-button radius from
        // the centre, inside the button.
        tap(new PointF(wheel.getPlusButtonArcRadius() * 0.3f, wheel.getPlusButtonArcRadius() * 0.3f));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(FavoriteAndWheelSelection.class.getName(), started.getComponent().getClassName());
        // The selection screen is told which wheel type is showing.
        assertNotNull(started.getSerializableExtra("WheelType"));
        FavoriteAndWheelSelection selection = Robolectric.buildActivity(FavoriteAndWheelSelection.class, started).setup().get();
        for (int id : new int[]{R.id.palette_option_color, R.id.palette_option_kelvin, R.id.palette_option_save, R.id.palette_option_default}) {
            assertNotNull(selection.findViewById(id));
        }
        assertNull(selection.findViewById(R.id.palette_option_mono));
        ScrollingValuePicker picker = selection.findViewById(R.id.myScrollingValuePicker);
        // Seven children match the seven default favourites.
        assertEquals(7, picker.container.getChildCount());

        // Save: the zones' colours become the first favourite.
        selection.findViewById(R.id.palette_option_save).performClick();
        // Saving adds one favourite at the front of the strip, so child 0 is the new one.
        assertEquals(8, picker.container.getChildCount());
        FavoriteCircle saved = db.getFavoriteCircleById(picker.container.getChildAt(0).getId());
        List<Integer> zones = new ArrayList<>();
        for (int zone = 1; zone <= 2; zone++) zones.add(marker(garage, zone).getColor());
        // isFavExist confirms the saved favourite holds the zones' current colours as read back
        // from the database.
        assertTrue(XKGUtil.isFavExist(java.util.Collections.singletonList(saved), zones));
        assertEquals(2, saved.getMarkers().size());

        // Swipe: the favourite goes from the strip and the database.
        View gone = swipeAway(picker.container.getChildAt(1));
        // Back to seven in the strip and seven in the database, and the swiped id no longer
        // resolves.
        assertEquals(7, picker.container.getChildCount());
        assertEquals(7, db.getRGBAndKelvinFavoriteCircles().size());
        assertNull(db.getFavoriteCircleById(gone.getId()));

        // Pick: a tap returns the favourite; its colour lights both zones.
        View magenta = null;
        for (int i = 0; i < picker.container.getChildCount(); i++) {
            View v = picker.container.getChildAt(i);
            // Masking with 0xFFFFFF drops alpha, so only the RGB is compared with magenta.
            if ((db.getFavoriteCircleById(v.getId()).getMarkers().get(0).getColor() & 0xFFFFFF) == 0xFF00FF) magenta = v;
        }
        magenta.performClick();
        // A pick ends the selection screen.
        assertTrue(selection.isFinishing());
        int before = garage.commands().size();
        // Hands the selection screen's result to the main activity, as Android does when that
        // screen finishes.
        shadowOf(main).receiveResult(started, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        FakeController.settle();
        assertEquals("00 01 04 FF 00 FF", last(garage, before, "00 01 04"));
        assertEquals("00 02 04 FF 00 FF", last(garage, before, "00 02 04"));
        // Zone 2's stored colour follows the pick as well as its command.
        assertEquals(0xFF00FF, marker(garage, 2).getColor() & 0xFFFFFF);
    }

    private static View swipeAway(View favourite) {
        long t = SystemClock.uptimeMillis();
        // Coordinates are local to the favourite's view, starting at its middle.
        float x = favourite.getWidth() / 2f;
        float y = favourite.getHeight() / 2f;
        favourite.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Six moves each 20 px further up every 16 ms, then the up 120 px above the start at 120
        // ms: a fast upward fling.
        for (int i = 1; i <= 6; i++) favourite.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y - i * 20, 0));
        favourite.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 120, 0));
        // A second of main-looper time lets the delayed work the swipe starts run before the
        // caller reads the counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Returned so the caller can read its id after the view has left the strip.
        return favourite;
    }

    @Test
    public void swipingAFavouriteDeletesThatOneWhenAnEmptyOneIsStoredBefore() {
        start(FakeController.garage());
        // A stored favourite without markers, which the strip leaves out.
        FavoriteCircle empty = new FavoriteCircle();
        empty.setFavoriteCircleType(TableFavoriteCircles.FavoriteCircleType.RGB);
        // The database now holds the seven defaults plus this empty one, while the strip still
        // shows seven.
        db.addFavoriteCircle(empty);
        Intent open = new Intent(main, FavoriteAndWheelSelection.class).putExtra("WheelType", XKGColors.WheelType.Color);
        ScrollingValuePicker picker = Robolectric.buildActivity(FavoriteAndWheelSelection.class, open).setup().get().findViewById(R.id.myScrollingValuePicker);
        assertEquals(7, picker.container.getChildCount());
        // Swiping child 0 must delete the favourite that child shows, not the empty one stored
        // before it; the database then keeps six shown plus the empty one, seven in all.
        View gone = swipeAway(picker.container.getChildAt(0));
        assertEquals(6, picker.container.getChildCount());
        assertNull(db.getFavoriteCircleById(gone.getId()));
        assertEquals(7, db.getRGBAndKelvinFavoriteCircles().size());
    }

    @Test
    public void setAsDefaultStoresEachZoneInItsSlot() throws Exception {
        FakeController garage = FakeController.garage();
        start(garage);
        Intent open = new Intent(main, FavoriteAndWheelSelection.class).putExtra("WheelType", wheel.getWheelType());
        // {firmware, option, the slot byte expected (-1: nothing stored, 0x100: payload length)}
        int[][] cases = {{0x11, R.id.customTheme1, 1}, {0x19, R.id.startUpTheme, -1}, {0x19, R.id.customTheme2, 2},
                {0x12, R.id.startUpTheme, 0}, {0x0F, 0, 0x100}};
        // Each case sets the firmware first and then builds a new selection screen, so the dialog
        // is made for that revision.
        for (int[] c : cases) {
            // Controller 0 is the one this test paired.
            AppGlobal.melmefenControllers.get(0).setFirmwareRevision(c[0]);
            FavoriteAndWheelSelection selection = Robolectric.buildActivity(FavoriteAndWheelSelection.class, open).setup().get();
            // Cleared after setup, so the latest dialog is the one the default option opens, or
            // null when none opens.
            ShadowDialog.reset();
            selection.findViewById(R.id.palette_option_default).performClick();
            Dialog slots = ShadowDialog.getLatestDialog();
            if (c[1] == 0) {
                assertNull("old controllers: no choice", slots);
            } else {
                // McType controllers (low nibble 9) have no startup slot: not offered when only they are
                // connected, and skipped by the Palette when others make it offered.
                assertEquals(c[0] == 0x19 ? View.GONE : View.VISIBLE, slots.findViewById(R.id.startUpTheme).getVisibility());
                slots.findViewById(c[1]).performClick();
            }
            int before = garage.commands().size();
            Palette palette = (Palette) main.getSupportFragmentManager().findFragmentById(R.id.tab_content);
            // Passes the selection screen's result to the tab directly, as with the wheel choice
            // elsewhere.
            palette.onActivityResult(100, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
            // Zone by zone on the Palette's own timer, which ends itself once all are stored.
            Field timer = Palette.class.getDeclaredField("setDefaultTimer");
            timer.setAccessible(true);
            // Settles up to 50 times until the Palette clears its timer; the next line fails if it
            // never does.
            for (int i = 0; i < 50 && timer.get(palette) != null; i++) FakeController.settle();
            assertNull(timer.get(palette));
            for (int zone = 1; zone <= 2; zone++) {
                if (c[2] == -1) {
                    // Slot -1: no store command may go out for either zone.
                    assertFalse(sent(garage, before, "00 0" + zone + " 06"));
                    continue;
                }
                String stored = last(garage, before, "00 0" + zone + " 06");
                // Bytes start every three characters, so characters 9 and 10 are the fourth byte,
                // the slot.
                int slot = Integer.parseInt(stored.substring(9, 11), 16);
                // In the 0x100 case the slot byte must equal the payload length: (length + 1) / 3
                // counts the bytes, so 26 characters give 9 bytes, and removing the four leading
                // ones leaves 5.
                assertEquals(c[2] == 0x100 ? (stored.length() + 1) / 3 - 4 : c[2], slot);
            }
        }
    }
}
