/*
 * Robolectric tests that drive the pattern tab of MainActivity as a user would (tapping,
 * long-pressing and dragging rows, editing in NewPattern) against a paired FakeController, then
 * check the bytes it received, the rows shown and what MelmeFenDBAdapter holds. Each UI test
 * starts with openTheme, which sets the shared fields that row, tap, titles and badges read.
 * Before an action a test notes the size of garage.commands(), and messagesSince then rebuilds
 * only the messages sent after that index. The last two tests call PatternModel directly, with no
 * screen.
 */
package com.melmefen.slingshot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.helper.BasePattern;
import com.melmefen.slingshot.helper.PatternColorPalettes;
import com.melmefen.slingshot.helper.WavePatternHolder;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.map.PatternZoneMap;
import com.melmefen.slingshot.tabs.Pattern;
import com.melmefen.slingshot.util.BasicPattern;
import com.melmefen.slingshot.util.XKGColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ThemeTest {
    /**
     * Progress values for the hue SeekBar; on the HSV hue circle 0, 120 and 240 are red, green and
     * blue.
     */
    private static final int HUE_RED = 0, HUE_GREEN = 120, HUE_BLUE = 240;
    /**
     * These five fields are filled by openTheme and stay null in the two tests that never call it.
     */
    private MainActivity main;
    private FakeController garage;
    private Pattern theme;
    private ListView list;
    private MelmeFenDBAdapter db;

    @Test
    public void newPatternIsListedAndTappingItSendsItsColoursToBothZones() {
        openTheme();
        // openTheme stored nothing here, so the list must start empty.
        assertEquals(0, list.getCount());

        theme.getView().findViewById(R.id.newPattern).performClick();
        // The New button only records a started intent; the test builds NewPattern from that
        // intent itself.
        ActivityController<NewPattern> editor = Robolectric.buildActivity(NewPattern.class, shadowOf(main).getNextStartedActivity()).setup();
        NewPattern screen = editor.get();
        ((EditText) screen.findViewById(R.id.newpattern_title)).setText("Sunset");
        NumberPicker base = screen.findViewById(R.id.newpattern_base);
        // One step down the wheel must land on "wave", the base the payload below is checked
        // against.
        dragPickerOneDown(base);
        assertEquals("wave", base.getDisplayedValues()[base.getValue()]);
        ((SeekBar) screen.findViewById(R.id.newpattern_brightness)).setProgress(50);
        addColour(screen, HUE_RED);
        addColour(screen, HUE_BLUE);
        screen.findViewById(R.id.newpattern_save).performClick();
        // The editor is torn down and FakeController.settle() runs before the list is read.
        editor.pause().stop().destroy();
        FakeController.settle();

        assertEquals(Arrays.asList("Sunset"), titles());
        // Commands before this index belong to startup and pairing; messagesSince reads only later
        // ones.
        int from = garage.commands().size();
        tap(0);
        // Wave: dark, lit, dark, lit; each colour for one 1.5 s cycle, fading, lit at half brightness.
        byte[] sunset = bytes(0x84, 0xDC, 0x85, 0, 0, 0, 0xDC, 0x85, 0x80, 0, 0, 0xDC, 0x85, 0, 0, 0, 0xDC, 0x85, 0, 0, 0x80);
        List<byte[]> sent = messagesSince(from, 2);
        assertEquals(2, sent.size());
        // Each message is the zone number, 5 and 0xFF, then the payload; zone 1 is sent before
        // zone 2.
        assertArrayEquals(concat(bytes(1, 5, 0xFF), sunset), sent.get(0));
        assertArrayEquals(concat(bytes(2, 5, 0xFF), sunset), sent.get(1));
        // The row's zone badges show which zones play it.
        assertEquals(Arrays.asList("1", "2"), badges(0));
    }

    @Test
    public void onlySelectedZonesTakeATappedPatternAndALiveEditIsResent() {
        // Rows show in the reverse order of storing: Sunset is row 0 and Dawn row 1, as the badge
        // checks below confirm.
        openTheme(stored("Dawn", Color.GREEN), stored("Sunset", Color.RED, Color.BLUE));
        int from = garage.commands().size();
        tap(0);
        // The first tap's two messages are awaited and dropped so they cannot count towards the
        // next check.
        messagesSince(from, 2);

        // Zone 2 switched off: only zone 1 takes Dawn; zone 2 keeps (and is replayed) Sunset.
        View zone2 = theme.getView().findViewById(R.id.markerLayout).findViewById(2);
        zone2.performClick();
        // A switched-off zone marker is dimmed to 0.3 alpha.
        assertEquals(0.3f, zone2.getAlpha(), 0.001f);
        from = garage.commands().size();
        tap(1);
        List<byte[]> sent = messagesSince(from, 2);
        assertEquals(2, sent.size());
        // Byte 3 is the frame-count byte; wave gives two frames per colour, so Dawn (one colour)
        // is 0x82 and Sunset (two) is 0x84.
        for (byte[] message : sent) assertEquals(message[0] == 1 ? 0x82 : 0x84, message[3] & 0xFF);
        assertEquals(Arrays.asList("2"), badges(0));
        assertEquals(Arrays.asList("1"), badges(1));

        // Editing Sunset while it plays on zone 2 sends the edit there at once and reports it.
        row(0).findViewById(R.id.info).performClick();
        // The info button starts NewPattern for a result, flagged because the pattern is playing.
        Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(edit.getBooleanExtra(NewPattern.IS_CURRENT_ANIMATION, false));
        ActivityController<NewPattern> editor = Robolectric.buildActivity(NewPattern.class, edit).setup();
        addColour(editor.get(), HUE_GREEN);
        // The save itself sends the edited payload, so the index is taken before the click and not
        // after destroy.
        from = garage.commands().size();
        editor.get().findViewById(R.id.newpattern_save).performClick();
        assertEquals(111, shadowOf(editor.get()).getResultCode());
        editor.pause().stop().destroy();
        sent = messagesSince(from, 1);
        assertEquals(1, sent.size());
        assertEquals(2, sent.get(0)[0]);
        // Zone 2 only, with 0x86: three colours at two frames each.
        assertEquals(0x86, sent.get(0)[3] & 0xFF);

        // The zone map went to the database and came back with the edited pattern.
        PatternZoneMap stored = db.getPatternZoneMap();
        assertEquals(2, stored.size());
        for (WheelMarker zone : db.getWheelMarkers()) {
            WavePatternHolder pattern = stored.get(zone);
            assertEquals(zone.getZoneType() == 1 ? "Dawn" : "Sunset", pattern.getTitle());
            // Zone 1 keeps one-colour Dawn; zone 2 has Sunset with red, blue and the added green.
            assertEquals(zone.getZoneType() == 1 ? 1 : 3, pattern.getColorPalettes().size());
        }
    }

    @Test
    public void editModeDragsRowsAndDeletesTickedPatterns() {
        // Shown as A, B, C; tap(0) plays A on both zones.
        openTheme(stored("C", Color.BLUE), stored("B", Color.GREEN), stored("A", Color.RED));
        tap(0);
        TextView newOrDelete = theme.getView().findViewById(R.id.newPattern);

        // The long press only enters edit mode: it taps no row, so nothing is sent.
        int from = garage.commands().size();
        // Holding a row enters edit mode, which turns the New button into Delete and shows the
        // drag handles.
        longPress(row(0));
        assertEquals(0, messagesSince(from, 1).size());
        assertEquals("Delete", newOrDelete.getText().toString());
        View handle = row(0).findViewById(R.id.drag_handle);
        assertEquals(View.VISIBLE, handle.getVisibility());
        // Row 0 (A) dropped on row 2 moves to the end: A, B, C becomes B, C, A.
        drag(handle, row(2));
        assertEquals(Arrays.asList("B", "C", "A"), titles());

        // With nothing ticked, Delete only shows a toast and removes no row.
        newOrDelete.performClick();
        assertEquals("Please select pattern to delete", ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getCount());

        // A, playing on both zones and selected (the dropped row), is deleted with B.
        row(0).findViewById(R.id.checkBox).performClick();
        row(2).findViewById(R.id.checkBox).performClick();
        newOrDelete.performClick();
        FakeController.settle();
        assertEquals(Arrays.asList("C"), titles());
        List<String> inDb = new ArrayList<>();
        for (WavePatternHolder p : db.getWavePatterns()) inDb.add(p.getTitle());
        assertEquals(Arrays.asList("C"), inDb);

        // A zone badge finds no stale selection, and the deleted A plays on no zone again.
        theme.getView().findViewById(R.id.markerLayout).findViewById(2).performClick();
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        from = garage.commands().size();
        tabs.getChildTabViewAt(0).performClick();
        messagesSince(from, 3); // Palette lights its zones.
        from = garage.commands().size();
        tabs.getChildTabViewAt(1).performClick();
        // Coming back to the pattern tab must replay nothing, since A, the pattern both zones
        // held, is deleted.
        assertEquals(0, messagesSince(from, 1).size());

        // Back leaves edit mode: the button reads New and the info button shows again.
        main.onBackPressed();
        FakeController.settle();
        assertEquals("New", newOrDelete.getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.info).getVisibility());

        // A second edit mode starts with nothing ticked.
        longPress(row(0));
        // The earlier toast had the same text, so it is cleared to prove a new one is shown.
        ShadowToast.reset();
        newOrDelete.performClick();
        assertEquals("Please select pattern to delete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setDefaultStoresTheSelectedPatternInCustomSlot2() {
        openTheme(stored("Sunset", Color.RED, Color.BLUE));
        int from = garage.commands().size();
        tap(0);
        // Zone 1's message; the payload starts after its three header bytes.
        byte[] played = messagesSince(from, 2).get(0);
        byte[] payload = Arrays.copyOfRange(played, 3, played.length);

        View setDefault = row(0).findViewById(R.id.setDefault);
        assertEquals(View.VISIBLE, setDefault.getVisibility());
        setDefault.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming opens a second dialog offering the custom slots.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        FakeController.settle();
        from = garage.commands().size();
        ShadowDialog.getLatestDialog().findViewById(R.id.customTheme2).performClick();
        List<byte[]> sent = messagesSince(from, 2);
        assertEquals(2, sent.size());
        // The header changes to zone, 6, 2 (slot 2) and the payload is the one played.
        assertArrayEquals(concat(bytes(1, 6, 2), payload), sent.get(0));
        assertArrayEquals(concat(bytes(2, 6, 2), payload), sent.get(1));
    }

    @Test
    public void everyBasePatternFitsThePayloadAndKeepsItsOwnFrames() {
        BasicPattern.initiateBasicPatterns();
        WheelMarker mono = new WheelMarker();
        mono.setWheelType(XKGColors.WheelType.Mono);
        // Half of Mono's sector count is used as the base brightness.
        mono.setBaseColorBrightness(XKGColors.WheelType.getTotalNumberOfSectors(XKGColors.WheelType.Mono) / 2);
        for (String name : BasicPattern.getBasePatternNames()) {
            // The same pattern at speed 0.5 and at speed 0, both with brightness 0.3 and one red
            // colour.
            List<Short> normal = new PatternModel().getAnimationPayload(name, 0.5, 0.3f, new ArrayList<>(Arrays.asList(Color.RED)));
            List<Short> slowest = new PatternModel().getAnimationPayload(name, 0, 0.3f, new ArrayList<>(Arrays.asList(Color.RED)));
            assertNotNull(new PatternModel().getBasePayload(name, 0, mono));
            // Frame count is the low five bits of the first short, which must also carry 0x80;
            // each frame then takes five shorts.
            int frames = slowest.get(0) & 0x1F;
            assertEquals(name, 0x80 | frames, slowest.get(0) & 0xFF);
            assertEquals(name, 1 + 5 * frames, slowest.size());
            // At the slowest speed every frame lasts four times as long: nothing overflows 15 bits.
            for (int i = 0; i < frames; i++) {
                // For example, a 500 ms frame at speed 0.5 must last 1996 to 2004 ms at speed 0;
                // frames of 1 ms at both speeds also pass.
                int t1 = time(normal, i), t4 = time(slowest, i);
                assertTrue(name + " frame " + i + ": " + t1 + " ms, slowest " + t4 + " ms",
                        t1 == 1 && t4 == 1 || Math.abs(t4 - 4 * t1) <= 4);
            }
        }
        // Payload brightness edits never reach the shared base patterns.
        for (BasePattern shared : AppGlobal.basePatterns) {
            BasePattern fresh = BasicPattern.createBasePattern(shared.getBaseName());
            for (int i = 0; i < fresh.getFrames().size(); i++)
                assertEquals(shared.getBaseName(), fresh.getFrames().get(i).getBrightness(), shared.getFrames().get(i).getBrightness(), 0);
        }
    }

    @Test
    public void burstHoldsItsLastFrameUntilTheCycleStartsAgain() {
        BasicPattern.initiateBasicPatterns();
        // Its last frame sits at 0.9 of a 2 s cycle (speed 0.5): it lasts 0.1 of it, 200 ms.
        List<Short> animation = new PatternModel().getAnimationPayload("burst", 0.5, 1f, new ArrayList<>(Arrays.asList(Color.RED)));
        // Frame 6 is burst's last frame, allowed 1 ms either side of 200.
        assertEquals(200, time(animation, 6), 1);
        WheelMarker colour = new WheelMarker();
        colour.setWheelType(XKGColors.WheelType.Color);
        List<Short> base = new PatternModel().getBasePayload("burst", 0.5, colour);
        // The base payload keeps the same time in shorts 19 (low byte) and 20 (high seven bits).
        assertEquals(200, (base.get(19) & 0xFF) | (base.get(20) & 0x7F) << 8, 1);
        // A name with no base pattern gives no payload.
        assertNull(new PatternModel().getAnimationPayload("sparkle", 0.5, 1f, new ArrayList<>(Arrays.asList(Color.RED))));
    }

    /**
     * Frame i's time is the low byte of short 1 + 5i plus the low seven bits of short 2 + 5i
     * shifted up by 8, so at most 32767 ms; 0xDC, 0x85 gives 220 + 1280 = 1500.
     */
    private static int time(List<Short> payload, int frame) {
        return (payload.get(1 + 5 * frame) & 0xFF) | (payload.get(2 + 5 * frame) & 0x7F) << 8;
    }

    /* ---- the user's steps ---- */

    private void openTheme(WavePatternHolder... patterns) {
        // The app starts, the controller pairs and the given patterns are stored before tab 1 is
        // clicked, so they are in the database when the pattern tab is shown and settled.
        main = FakeController.startApp().get();
        garage = FakeController.garage();
        garage.pair();
        db = new MelmeFenDBAdapter(RuntimeEnvironment.getApplication());
        for (WavePatternHolder pattern : patterns) db.addWavePattern(pattern);
        TabWidget tabs = main.findViewById(android.R.id.tabs);
        tabs.getChildTabViewAt(1).performClick();
        FakeController.settle();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof Pattern) theme = (Pattern) f;
        list = theme.getView().findViewById(R.id.patternDesignList);
    }

    /**
     * Builds an unsaved wave pattern at speed 0.5 and full brightness, with one palette per colour
     * in the given order; no colours gives an empty palette list.
     */
    private static WavePatternHolder stored(String title, int... colours) {
        WavePatternHolder pattern = new WavePatternHolder();
        pattern.setTitle(title);
        pattern.setBaseName("wave");
        pattern.setSpeed(0.5f);
        pattern.setBrightness(1f);
        List<PatternColorPalettes> palettes = new ArrayList<>();
        for (int colour : colours) {
            PatternColorPalettes palette = new PatternColorPalettes();
            palette.setColor(colour);
            palettes.add(palette);
        }
        pattern.setColorPalettes(palettes);
        return pattern;
    }

    private static void addColour(NewPattern screen, int hue) {
        ((SeekBar) screen.findViewById(R.id.newpattern_hue)).setProgress(hue);
        screen.findViewById(R.id.newpattern_add_color).performClick();
    }

    private View row(int position) {
        // getChildAt counts only visible children, so the adapter position is offset by the first
        // visible one; a row that is off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tap(int position) {
        // The row's view, position and id are passed as a real tap would pass them, then the
        // looper settles.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        FakeController.settle();
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // Reads the attached child views, so only rows on screen are listed, in screen order.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private List<String> badges(int position) {
        List<String> badges = new ArrayList<>();
        ViewGroup zones = row(position).findViewById(R.id.zoneLayout);
        // One label per zone badge in the row, in layout order.
        for (int i = 0; i < zones.getChildCount(); i++) badges.add(((TextView) zones.getChildAt(i)).getText().toString());
        return badges;
    }

    /** A finger drags the picker's wheel up by half its height: the next value comes to the middle. */
    private static void dragPickerOneDown(NumberPicker picker) {
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f, distance = picker.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - distance * i / 10, 0));
        // The lift comes 1000 ms after the last move at the same spot, so the release has no speed
        // to fling with.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - distance, 0));
        FakeController.settle();
    }

    private void longPress(View row) {
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the main looper past the long-press timeout lets the long-press callback run
        // before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // Uses the current uptime, which idleFor has moved on, so the press really lasted that
        // long.
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        FakeController.settle();
    }

    /** Drags by the handle (list coordinates) and lets go over the target row. */
    private void drag(View handle, View target) {
        int[] listAt = new int[2], handleAt = new int[2];
        list.getLocationInWindow(listAt);
        handle.getLocationInWindow(handleAt);
        // Events go to the list, so the handle's centre is taken relative to the list rather than
        // the window.
        float x = handleAt[0] - listAt[0] + handle.getWidth() / 2f, y = handleAt[1] - listAt[1] + handle.getHeight() / 2f;
        float toY = target.getTop() + target.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves 50 ms apart carry the finger evenly to the target row's centre, where it
        // lifts.
        for (int i = 1; i <= 5; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + (toY - y) * i / 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, toY, 0));
        FakeController.settle();
    }

    /* ---- what the controller received ---- */

    /** The zone-command messages (packets joined) written since command index from: waits for n, then for any late extra. */
    private List<byte[]> messagesSince(int from, int n) {
        // Settles up to 20 times until n messages have arrived, then once more to catch a late
        // extra; the result may hold fewer or more than n.
        for (int tries = 0; tries < 20 && messages(from).size() < n; tries++) FakeController.settle();
        FakeController.settle();
        return messages(from);
    }

    private List<byte[]> messages(int from) {
        List<byte[]> messages = new ArrayList<>();
        List<byte[]> commands = garage.commands();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        for (byte[] packet : commands.subList(from, commands.size())) {
            // The first byte of each packet holds the last packet index in its high nibble and
            // this packet's index in its low one, so a three-packet message has headers 0x20,
            // 0x21, 0x22.
            int last = (packet[0] >> 4) & 0xF, index = packet[0] & 0xF;
            // Index 0 starts a new message, dropping any unfinished bytes gathered before it.
            if (index == 0) message.reset();
            message.write(packet, 1, packet.length - 1);
            // A message counts only once its last packet arrives; an unfinished tail is left out.
            if (index == last) messages.add(message.toByteArray());
        }
        return messages;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // Each int is cast to a byte, so values such as 0xDC can be written as they appear in the
        // protocol.
        for (int i = 0; i < values.length; i++) b[i] = (byte) values[i];
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a with zeros up to the joint length, and b is then copied over that tail.
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
