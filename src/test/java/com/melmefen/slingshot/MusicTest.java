/*
 * Drives the app's music tab end to end under Robolectric. A fake media store and the shadow media
 * player supply three songs, and a paired FakeController records every command the app sends. The
 * tests then check the zone colour writes that follow the audio level. Setup registers the songs
 * and starts the app, and tests pair a controller or seed songs before opening the tab. Playback
 * levels are fed through the Visualizer shadow and microphone levels through the AudioRecord
 * shadow. Helpers decode the controller's six-byte colour commands, and the static Music.index and
 * Music.playList are read and set directly.
 */
package com.melmefen.slingshot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.helper.MusicMultiColorListItemHolder;
import com.melmefen.slingshot.helper.SongDetail;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.service.AudioCaptureService;
import com.melmefen.slingshot.tabs.Music;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicTest.CaptureSizes.class)
public class MusicTest {
    /**
     * Song titles in media-store order; index i also picks the file path and the id 100 + i shared
     * by the provider and seedSongs.
     */
    static final String[] TITLES = {"Alpha", "Beta", "Gamma"};
    /**
     * Track length in milliseconds, reported by the provider and registered with the shadow
     * player; finishTrack waits just past it.
     */
    static final int DURATION = 30000;
    ActivityController<MainActivity> app;
    MainActivity main;
    /**
     * Set only by tests that pair a controller; awaitColors and the command-count checks read its
     * recorded commands.
     */
    FakeController garage;
    /**
     * Found by openMusic; player() and capture() read private fields of it, so both need openMusic
     * first.
     */
    Music music;

    /** The device's media store as SelectSong queries it: audio rows whose files the shadow player knows. */
    public static class AudioStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the external audio URI gets rows; any other query gets null.
            if (!uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) return null;
            // Columns follow the caller's projection; a requested column not named in the switch
            // stays null in every row.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < TITLES.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        // Ids 100 + i match the ids seedSongs stores, so a seeded song and its
                        // media-store row describe the same file.
                        case MediaStore.Audio.Media._ID: row[c] = 100 + i; break;
                        case MediaStore.Audio.Media.TITLE: row[c] = TITLES[i]; break;
                        case MediaStore.Audio.Media.ARTIST: row[c] = "Band"; break;
                        case MediaStore.Audio.Media.DATA: row[c] = path(i); break;
                        case MediaStore.Audio.Media.DURATION: row[c] = DURATION; break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Robolectric leaves the Visualizer's native capture size range out; a device reports one. */
    @Implements(Visualizer.class)
    public static class CaptureSizes extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }
    }

    static String path(int i) {
        return "/sdcard/Music/" + TITLES[i] + ".mp3";
    }

    @Before
    public void startWithMediaStore() {
        // Registering under the "media" authority makes
        // MediaStore.Audio.Media.EXTERNAL_CONTENT_URI resolve to AudioStore.
        Robolectric.setupContentProvider(AudioStore.class, "media");
        for (int i = 0; i < TITLES.length; i++) {
            // The shadow player only prepares data sources it has info for; each path gets a 30
            // 000 ms duration and zero preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path(i)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        }
        // Granted before the app starts; the mic-mode tests expect a capture service start right
        // after the mode switch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app = FakeController.startApp();
        main = app.get();
    }

    @Test
    public void playsTheAddedSongsAndTheZonesFollowTheLevel() throws Exception {
        garage = FakeController.garage();
        garage.pair();
        openMusic();

        // Playlist, Add, tick both songs, Add; then tap the first row.
        click(R.id.playList);
        // The playlist activity is built from the intent main started, so it gets the extras the
        // app passed.
        Intent toPlayList = shadowOf(main).getNextStartedActivity();
        ActivityController<PlayList> list = Robolectric.buildActivity(PlayList.class, toPlayList).setup();
        ActivityController<SelectSong> select = selectSong(list.get());
        tick(select, 0);
        tick(select, 1);
        select.get().findViewById(R.id.addSongs).performClick();
        // Pausing and resuming lets the playlist pick up the songs SelectSong added before its
        // rows are counted.
        list.pause().resume();
        ListView rows = rows(list.get());
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(list.get().isFinishing());
        // Robolectric does not route a finished activity's result back, so the result code and
        // intent are handed to main by hand, then the looper is idled.
        shadowOf(main).receiveResult(toPlayList, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        idle();

        // The newest song leads the list; it plays and its progress moves.
        assertEquals("Beta", title());
        assertTrue(player().isPlaying());
        // Five seconds of simulated playback let the wheel's progress advance; it is read from the
        // wheel's private field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        View wheel = main.findViewById(R.id.musicPlayerWheel);
        await("progress", () -> (int) field(wheel, "progress") > 0);
        assertTrue((int) field(wheel, "progress") < 90);
        click(R.id.musicMode);
        click(R.id.forward);
        assertEquals("Alpha", title());

        // Single colour: each zone its own colour at the captured level.
        click(R.id.single_color_layout);
        // The zone colours stored for the garage; full level expects them unchanged, half level
        // expects scale() of them.
        int[] own = markerColors();
        capture(1f);
        awaitColors(own[0], own[1]);
        capture(0.5f);
        // For example a zone colour of 0xFF8040 at half level is expected as rgb(128, 64, 32),
        // since 127.5 rounds up.
        awaitColors(scale(own[0], 0.5f), scale(own[1], 0.5f));

        click(R.id.playPause);
        assertFalse(player().isPlaying());
        // Two settles with the command count taken between them: equal counts show that nothing
        // more is sent once playback is paused.
        FakeController.settle();
        int sent = garage.commands().size();
        FakeController.settle();
        assertEquals(sent, garage.commands().size());
    }

    @Test
    public void multiColourSendsThePaletteColourTheLevelPicks() throws Exception {
        garage = FakeController.garage();
        garage.pair();
        seedSongs(1);
        openMusic();
        click(R.id.multi_color_layout);

        // The plus button opens the palettes; add red + green and choose it.
        View wheel = main.findViewById(R.id.musicPlayerWheel);
        // The down and up pair near the wheel's bottom-left corner (see touch) opens the palette
        // dialog, which is found by its fragment tag.
        touch(wheel, MotionEvent.ACTION_DOWN);
        touch(wheel, MotionEvent.ACTION_UP);
        idle();
        DialogFragment palettes = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Music");
        View d = palettes.getView();
        d.findViewById(R.id.music_mc_add).performClick();
        SeekBar hue = d.findViewById(R.id.music_mc_hue);
        // Hue 0 then hue 120 adds red then green; the saved palette "Duo" becomes the last row and
        // is chosen by clicking it.
        hue.setProgress(0);
        d.findViewById(R.id.music_mc_add_color).performClick();
        hue.setProgress(120);
        d.findViewById(R.id.music_mc_add_color).performClick();
        ((EditText) d.findViewById(R.id.music_mc_title)).setText("Duo");
        d.findViewById(R.id.music_mc_save).performClick();
        ListView list = d.findViewById(R.id.music_mc_list);
        // The list must be laid out before getChildAt returns a row to click.
        layout(list);
        int last = list.getAdapter().getCount() - 1;
        assertEquals("Duo", ((MusicMultiColorListItemHolder) list.getAdapter().getItem(last)).getTitle());
        list.performItemClick(list.getChildAt(last), last, 0);
        idle();

        click(R.id.playPause);
        capture(1f);
        // Full level picks the palette's last colour, green, for both zones.
        awaitColors(Color.GREEN, Color.GREEN);
        // A silent capture (no peak) is level 0: the first colour.
        capture(0f);
        awaitColors(Color.RED, Color.RED);
    }

    @Test
    public void micModeCapturesAndTheSensitivityBarSetsTheLevel() throws Exception {
        garage = FakeController.garage();
        garage.pair();
        openMusic();
        click(R.id.single_color_layout);
        int[] own = markerColors();

        // Every 16-bit little-endian PCM sample is written from sample[0]; 8192 is a quarter of
        // full scale and 32767 full scale. The array lets the test change the value while capture
        // runs.
        final int[] sample = {8192};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // The i + 1 bound leaves an odd trailing byte unwritten, so no sample is split.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) sample[0];
                    data[i + 1] = (byte) (sample[0] >> 8);
                }
                // Reports the whole request as read.
                return size;
            }
        });
        click(R.id.change_mode);
        Intent start = nextService();
        assertEquals(AudioCaptureService.ACTION_START, start.getAction());
        // Robolectric does not start the service on its own, so it is built from the intent the
        // app sent and given start id 1.
        ServiceController<AudioCaptureService> capture = Robolectric.buildService(AudioCaptureService.class, start).create().startCommand(0, 1);

        // A quarter of full scale is half the bar with the bar at 0, all of it at 100.
        awaitColors(scale(own[0], 0.5f), scale(own[1], 0.5f));
        ((SeekBar) main.findViewById(R.id.sensitivity)).setProgress(100);
        awaitColors(own[0], own[1]);
        sample[0] = 0;
        // A zero sample makes both zones black.
        awaitColors(Color.BLACK, Color.BLACK);

        click(R.id.change_mode);
        Intent stop = nextService();
        assertEquals(AudioCaptureService.ACTION_STOP, stop.getAction());
        // The stop is delivered to the same service instance with start id 2; raising the sample
        // to full scale afterwards and comparing command counts across two settles checks that
        // stopped capture sends nothing.
        capture.withIntent(stop).startCommand(0, 2);
        sample[0] = 32767;
        FakeController.settle();
        int sent = garage.commands().size();
        FakeController.settle();
        assertEquals(sent, garage.commands().size());
    }

    @Test
    public void micCaptureStartedTwiceReleasesItsRecorderAndItsNotificationOpensTheApp() throws Exception {
        // Copy-on-write because the provider is called from the capture thread while the test
        // reads the list.
        final List<AudioRecord> recorders = new CopyOnWriteArrayList<>();
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                // Each distinct recorder is kept once, in creation order; the returned source is
                // the default one.
                if (!recorders.contains(record)) recorders.add(record);
                return new ShadowAudioRecord.AudioRecordSource() {};
            }
        });
        Intent start = new Intent(main, AudioCaptureService.class).setAction(AudioCaptureService.ACTION_START);
        ServiceController<AudioCaptureService> capture = Robolectric.buildService(AudioCaptureService.class, start).create().startCommand(0, 1);
        // The foreground notification's tap intent must open MainActivity as an activity and be
        // immutable.
        PendingIntent tap = shadowOf(capture.get()).getLastForegroundNotification().contentIntent;
        assertEquals(MainActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(tap).isActivityIntent() && shadowOf(tap).isImmutable());

        // Polls in real time every 20 ms, for up to 3 s, until the capture thread has created its
        // first recorder.
        for (long end = System.currentTimeMillis() + 3000; recorders.isEmpty(); Thread.sleep(20)) {
            assertTrue("no capture", System.currentTimeMillis() < end);
        }
        // A second start while capturing, then a stop; the first recorder must end up released,
        // which AudioRecord reports as STATE_UNINITIALIZED.
        capture.startCommand(0, 2);
        capture.withIntent(new Intent(start).setAction(AudioCaptureService.ACTION_STOP)).startCommand(0, 3);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.get(0).getState());
    }

    @Test
    public void closingTheAppReleasesThePlayerAndEndsTheMicCapture() throws Exception {
        seedSongs(1);
        openMusic();
        // Playing and then switching to mic mode leaves both a player and a capture live when the
        // app closes.
        click(R.id.playPause);
        MediaPlayer played = player();
        assertTrue(played.isPlaying());
        click(R.id.change_mode);
        assertEquals(AudioCaptureService.ACTION_START, nextService().getAction());

        closeApp();
        // Closing must release the player (shadow state END) and send a stop to the capture
        // service.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        assertEquals(AudioCaptureService.ACTION_STOP, nextService().getAction());
        // The app is started again because the @After closeApp runs after this test too and needs
        // a live activity.
        app = FakeController.startApp();
        main = app.get();
    }

    @Test
    public void playlistAddsSkipsDuplicatesAndDeletes() throws Exception {
        seedSongs(2);
        // Opens the playlist directly with song id 101, Beta's id.
        ActivityController<PlayList> list = Robolectric.buildActivity(PlayList.class, new Intent().putExtra("SongListId", 101L)).setup();
        // Music.index is static and outlives activities, so it is set before adding songs.
        Music.index = 0;
        ActivityController<SelectSong> select = selectSong(list.get());
        // Adding with nothing ticked shows a toast and keeps SelectSong open.
        select.get().findViewById(R.id.addSongs).performClick();
        assertEquals("Please select song to add", ShadowToast.getTextOfLatestToast());
        assertFalse(select.get().isFinishing());
        // Alpha is listed already; only Gamma is added, before the current song.
        tick(select, 0);
        tick(select, 2);
        select.get().findViewById(R.id.addSongs).performClick();
        assertTrue(select.get().isFinishing());
        list.pause().resume();
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), titles());
        // Gamma lands before Beta, so the current index moves from 0 to 1 and still points at
        // Beta.
        assertEquals(1, Music.index);

        // Deleting the current song (Beta) switches the track.
        list.get().findViewById(R.id.edit).performClick();
        ListView rows = rows(list.get());
        // After Edit, row 1 (Beta, the current song) is ticked and the close button deletes it.
        rows.getChildAt(1).findViewById(R.id.checkBox).performClick();
        list.get().findViewById(R.id.close).performClick();
        assertEquals(Arrays.asList("Gamma", "Alpha"), titles());
        assertEquals("ChangeTrack", lastBroadcast("MusicBroadcast").getStringExtra("BroadcastAction"));

        // Delete all stops the track and returns no selection.
        list.get().findViewById(R.id.edit).performClick();
        // In edit mode the add row deletes every song.
        list.get().findViewById(R.id.addSongLayout).performClick();
        assertEquals(0, titles().size());
        assertEquals("StopTrack", lastBroadcast("MusicBroadcast").getStringExtra("BroadcastAction"));
        // A result index of -1 means no song is selected; the default of 0 would fail the check.
        assertEquals(-1, shadowOf(list.get()).getResultIntent().getIntExtra("SongListIndex", 0));
    }

    @Test
    public void longPressEntersEditModeAndDeletingAnEarlierSongKeepsTheCurrentOne() throws Exception {
        seedSongs(3);
        // Gamma, Beta, Alpha; Beta plays.
        ActivityController<PlayList> list = Robolectric.buildActivity(PlayList.class, new Intent().putExtra("SongListId", 101L)).setup();
        Music.index = 1;
        ListView rows = rows(list.get());
        View gamma = rows.getChildAt(0);
        // The touch point is the middle of the first row, in list coordinates.
        float x = gamma.getWidth() / 2f, y = gamma.getTop() + gamma.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding the press for three long-press timeouts of simulated time lets the long click
        // fire before the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 3));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The press must not act as a tap, which would pick the song and finish the list.
        assertFalse(list.get().isFinishing());
        // The close button reading Delete shows that edit mode is on.
        assertEquals(list.get().getString(R.string.delete), ((TextView) list.get().findViewById(R.id.close)).getText().toString());

        rows(list.get()).getChildAt(0).findViewById(R.id.checkBox).performClick();
        list.get().findViewById(R.id.close).performClick();
        assertEquals(Arrays.asList("Beta", "Alpha"), titles());
        // Deleting Gamma, which sits before the current song, must shift Music.index so it still
        // names Beta.
        assertEquals("Beta", Music.playList.get(Music.index).getTitle());
    }

    @Test
    public void trackOrderFollowsTheMode() throws Exception {
        seedSongs(3);
        openMusic();
        // Newest first: Gamma, Beta, Alpha. Repeat wraps both ways.
        assertEquals("Gamma", title());
        click(R.id.musicMode);
        click(R.id.backward);
        assertEquals("Alpha", title());
        click(R.id.forward);
        assertEquals("Gamma", title());
        click(R.id.forward);
        assertEquals("Beta", title());
        // At the end of a track Repeat plays the next one, RepeatOne the same one again.
        finishTrack();
        assertEquals("Alpha", title());
        assertTrue(player().isPlaying());
        // A second tap on the mode button gives RepeatOne.
        click(R.id.musicMode);
        finishTrack();
        assertEquals("Alpha", title());
        assertTrue(player().isPlaying());
        // Shuffle picks any listed song.
        click(R.id.musicMode);
        click(R.id.forward);
        // The third tap gives Shuffle; as the pick is random, only membership in the titles is
        // checked.
        assertTrue(Arrays.asList(TITLES).contains(title()));
        assertTrue(player().isPlaying());
    }

    @Test
    public void nothingIsSentWhileAnMcTypeControllerIsConnected() throws Exception {
        // A controller built with other type bytes; opening Music then shows an alert, which is
        // accepted before playing.
        garage = new FakeController("AA:BB:CC:DD:EE:09", "Ramp", "Front", "Rear", new byte[]{1, 0}, new byte[]{1, 2, 0x19});
        garage.pair();
        seedSongs(1);
        openMusic();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        click(R.id.single_color_layout);
        click(R.id.playPause);
        assertTrue(player().isPlaying());
        capture(1f);
        FakeController.settle();
        FakeController.settle();
        // The link works (playing stopped the zones' animation), yet no colour went out.
        boolean stopped = false;
        for (byte[] command : garage.commands()) {
            // A four-byte command with byte 2 equal to 5 is the animation stop; a six-byte one
            // with byte 2 equal to 4 would be a colour write and must not appear.
            stopped |= command.length == 4 && command[2] == 5;
            assertFalse(command.length == 6 && command[2] == 4);
        }
        assertTrue(stopped);
    }

    @After
    public void closeApp() {
        // Finishing first means the activity is finishing while it is destroyed.
        main.finish();
        app.pause().stop().destroy();
    }

    /** The next start of AudioCaptureService. */
    Intent nextService() {
        // Drains started-service intents in order, skipping those for other services; returns null
        // once none are left.
        for (Intent intent; (intent = shadowOf(main).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioCaptureService.class.getName())) return intent;
        }
        return null;
    }

    void finishTrack() {
        // Runs 1.5 s past the 30 s track so completion fires and the mode picks the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 1500));
        idle();
    }

    void seedSongs(int count) {
        // Stores songs straight into the playlist table; count must not exceed the three titles.
        MelmeFenDBAdapter db = new MelmeFenDBAdapter(RuntimeEnvironment.getApplication());
        for (int i = 0; i < count; i++) {
            SongDetail song = new SongDetail();
            song.setSongId(100 + i);
            song.setTitle(TITLES[i]);
            song.setSongPath(path(i));
            db.addSong(song);
        }
    }

    ActivityController<SelectSong> selectSong(Activity list) throws Exception {
        list.findViewById(R.id.addSongLayout).performClick();
        // SelectSong is built from the intent the playlist started. The wait for its adapter
        // covers a song list that is filled after setup.
        ActivityController<SelectSong> select = Robolectric.buildActivity(SelectSong.class, shadowOf(list).getNextStartedActivity()).setup();
        await("songs", () -> ((ListView) select.get().findViewById(R.id.songList)).getAdapter() != null);
        // Laid out so tick() can reach rows through getChildAt.
        layout(select.get().findViewById(R.id.songList));
        return select;
    }

    /**
     * Clicking a row toggles its tick; the list must already be laid out.
     */
    static void tick(ActivityController<SelectSong> select, int row) {
        ((ListView) select.get().findViewById(R.id.songList)).getChildAt(row).performClick();
    }

    static ListView rows(Activity list) {
        ListView rows = list.findViewById(R.id.listView);
        layout(rows);
        return rows;
    }

    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (SongDetail song : Music.playList) titles.add(song.getTitle());
        // Also checks that the stored playlist holds as many songs as the in-memory one, so each
        // use verifies both.
        assertEquals(titles.size(), new MelmeFenDBAdapter(RuntimeEnvironment.getApplication()).getPlayList().size());
        return titles;
    }

    static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Keeps the latest matching broadcast; null if none matched.
            if (action.equals(intent.getAction())) last = intent;
        }
        return last;
    }

    void openMusic() {
        ((TabWidget) main.findViewById(android.R.id.tabs)).getChildTabViewAt(2).performClick();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Music) music = (Music) f;
        }
    }

    void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Runs the main-looper tasks due within the next 200 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * A condition that may throw, so checks can use reflection.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /** Runs the main looper until the check holds, giving the app's timer and sender threads time (at most 5 s). */
    static void await(String what, Check check) throws Exception {
        // Each pass sleeps 20 ms of real time for background threads, then idles 200 ms of looper
        // time; 250 passes bound the wait at about 5 s. The final assert evaluates the check
        // again, so one met on the last pass still passes.
        for (int i = 0; i < 250 && !check.ok(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(what, check.ok());
    }

    String title() {
        return ((TextView) main.findViewById(R.id.title)).getText().toString();
    }

    MediaPlayer player() throws Exception {
        // Reads Music's private mediaPlayer by reflection; needs openMusic first.
        return field(music, "mediaPlayer");
    }

    static void touch(View v, int action) {
        // The event sits 2 px inside the left and bottom padding, with both event times 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getPaddingLeft() + 2, v.getHeight() - v.getPaddingBottom() - 2, 0));
    }

    static void layout(View v) {
        // An exact 480 by 1600 px measure and layout make a ListView create its child rows.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
    }

    /** The garage's zone colours, zone 1 then zone 2. */
    int[] markerColors() {
        int[] colors = new int[2];
        // Indexed by zone type minus one, so only zone types 1 and 2 fit; a later marker with the
        // same zone type overwrites an earlier one.
        for (WheelMarker m : new MelmeFenDBAdapter(main).getWheelMarkers()) colors[m.getZoneType() - 1] = m.getColor();
        return colors;
    }

    static int scale(int color, float level) {
        // Each channel is multiplied and rounded; Color.rgb makes the result opaque.
        return Color.rgb(Math.round(Color.red(color) * level), Math.round(Color.green(color) * level), Math.round(Color.blue(color) * level));
    }

    /** Waits until the latest colour writes to zones 1 and 2 are these colours, give or take 1 a channel. */
    void awaitColors(int zone1, int zone2) throws Exception {
        final int[] want = {zone1, zone2};
        await(Integer.toHexString(zone1) + " " + Integer.toHexString(zone2), () -> {
            int[] last = new int[2];
            for (byte[] c : garage.commands()) {
                // A colour write is a six-byte command with byte 2 equal to 4, byte 1 the zone (1
                // or 2) and bytes 3 to 5 red, green and blue; the last write for a zone wins.
                if (c.length == 6 && c[2] == 4) last[c[1] - 1] = Color.rgb(c[3] & 0xFF, c[4] & 0xFF, c[5] & 0xFF);
            }
            for (int z = 0; z < 2; z++) {
                // Shifts 0, 8 and 16 compare blue, green and red; alpha is not compared. The
                // tolerance of 1 absorbs rounding in scale and in the app.
                for (int shift = 0; shift < 24; shift += 8) {
                    if (Math.abs((last[z] >> shift & 0xFF) - (want[z] >> shift & 0xFF)) > 1) return false;
                }
            }
            return true;
        });
    }

    /** A Visualizer capture whose level (RMS over peak) is the given one: a share level² of full-scale samples. */
    void capture(float level) throws Exception {
        Visualizer visualizer = field(music, "visualizer");
        // The waveform's zero is 0x80 and 0xFF is near full scale, so loud of every 64 samples are
        // full scale. Level 1 gives 64 (RMS equals peak), 0.5 gives 16 (RMS is sqrt(16/64) = 0.5
        // of peak) and 0 gives a silent capture.
        final int loud = Math.round(level * level * 64);
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                for (int i = 0; i < waveform.length; i++) waveform[i] = (byte) (i % 64 < loud ? 0xFF : 0x80);
                return Visualizer.SUCCESS;
            }
        });
        // Delivers the waveform to the app's capture listener at once.
        shadowOf(visualizer).triggerDataCapture();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // Finds only fields declared on the object's own class, not inherited ones; a wrong T
        // fails with ClassCastException at the caller.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }
}
