/*
 * Plays songs from a stored playlist through a MediaPlayer, or switches to microphone capture, and
 * drives a colour wheel view and level LEDs from the sound level. Transport state lives in the
 * static index and playList plus the musicControl command. Each control path sets musicControl and
 * then calls requestAudioFocus, which dispatches on it. In music mode a Visualizer on the player's
 * audio session feeds musicSensitivity, and a 75 ms timer pushes the stored musicAvg to the wheel
 * and LEDs. In mic mode AudioCaptureService is started, local "magic" broadcasts are mapped to a
 * 0..1 bar height, and a second 75 ms timer pushes the stored amplitude. onDestroy saves the
 * session into AppGlobal.musicPlayerHolder and setPlayer restores it on the next view.
 */
package com.melmefen.slingshot.tabs;

import android.Manifest.permission;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.MusicMultiColorListDialog;
import com.melmefen.slingshot.MusicSensitivity;
import com.melmefen.slingshot.MusicSingleColorPicker;
import com.melmefen.slingshot.PlayList;
import com.melmefen.slingshot.R;
import com.melmefen.slingshot.controller.command.manager.StopAnimation;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.graphics.MusicPlayerWheel;
import com.melmefen.slingshot.helper.MusicMultiColorListItemHolder;
import com.melmefen.slingshot.helper.MusicPlayerHolder;
import com.melmefen.slingshot.helper.PatternColorPalettes;
import com.melmefen.slingshot.helper.SongDetail;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.service.AudioCaptureService;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGPreference;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for every transport and mode control, and as the completion listener
 * that initiateMediaPlayer attaches to the player.
 */
public class Music extends Fragment implements View.OnClickListener, MediaPlayer.OnCompletionListener {
    public static final String UPDATE_MARKERS_COLORS = "UpdateMarkersColors";
    public static final String CHANGE_MULTI_COLOR = "ChangeMultiColor";
    public static final String STOP_TRACK = "StopTrack";
    public static final String UPDATE_MARKERS = "UpdateMarkersMusic";
    /**
     * Name of the string extra whose value, one of the constants above, selects the case in
     * musicBroadcastReceiver.
     */
    public static final String BROADCAST_ACTION = "BroadcastAction";
    public static final String CHANGE_TRACK = "ChangeTrack";
    /**
     * Intent action under which musicBroadcastReceiver is registered in onViewCreated.
     */
    public static final String MusicBroadCastReceiver = "MusicBroadcast";
    private final String TAG = Music.class.getSimpleName();
    /**
     * True once RECORD_AUDIO is granted, or at once below API 23. It gates setVisualizer, the
     * transport buttons and starting the recorder in mic mode.
     */
    private boolean recordAudioStatus;
    /**
     * When set at view creation, the saved state is restored a second time and the flag is
     * cleared. In onDestroy it also makes a playing song pause.
     */
    public static boolean isPairDevice;
    /**
     * Cycled by changMusicMode. forward, backward and onCompletion read it to pick the next index.
     */
    MusicMode musicMode = MusicMode.Shuffle;
    MelmeFenDBAdapter db;
    SeekBar sensitivity;
    /**
     * Command that requestAudioFocus carries out, so callers assign it before each call.
     */
    MusicControl musicControl = MusicControl.Start;
    MusicSensitivity musicSensitivity;

    /**
     * Position in playList of the selected song, with -1 meaning none. Being static, it outlives a
     * single fragment instance; pauseSong, resumeSong, forward and backward do nothing while it is
     * -1.
     */
    public static int index = -1;
    /**
     * Reloaded from the database in onViewCreated and on every setMusicWheelColors call.
     */
    public static List<SongDetail> playList;
    LinearLayout musicControllerLayout, sensitivityLayout, change_mode_layout;
    ImageView playPause, forward, backward, imgMusicMode, imgPlayList, micImg, musicImg;

    TextView title;
    Handler mHandler;
    MediaPlayer mediaPlayer;
    Visualizer visualizer;
    /**
     * Carried to and from AppGlobal.musicPlayerHolder across fragment instances.
     */
    byte[] waveform;
    /**
     * Playback position in milliseconds taken when pausing or restoring; resumeSong seeks to it.
     */
    int currentProgress;
    Timer songTimer, musicTimer;
    /**
     * Set by onCompletion so that resumeSong starts the re-prepared track from its beginning
     * instead of seeking to an old position.
     */
    boolean isPlaybackCompleted = false;
    /**
     * Set by pauseTemporary whenever a player exists. When the fragment is shown again it makes
     * the next play tap resume.
     */
    boolean wasPlaying = false;
    private final int REQUEST_MEDIA_RECORDER = 111;
    MusicTimerTask musicTimerTask;
    /**
     * Set when the user accepts the controller alert. Until then, while such a controller is
     * connected, the mic timer task skips its updates.
     */
    boolean isMcTypeNoteUnderstood = false;
    MusicPlayerWheel musicPlayerWheel;
    FrameLayout singleColorLayout, multiColorLayout;
    TextView singleColorText, multiColorText;

    /**
     * Markers loaded by setColorWheelMarkers. setColorsToMarker flattens them and writes their
     * colours to the devices.
     */
    List<WheelMarker> colorMarkers = new ArrayList<>();

    public enum MusicMode {Shuffle, Repeat, RepeatOne}

    public enum MikeMusic {Mic, Music}

    /**
     * Latest music level stored by updateMusicWheelVisualizer and read by the music timer and by
     * handler message 333.
     */
    float musicAvg;

    /**
     * App-wide receiver registered in onViewCreated and unregistered in onDestroy. The
     * BROADCAST_ACTION extra picks the reaction.
     */
    BroadcastReceiver musicBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadCastType = intent.getStringExtra(BROADCAST_ACTION);
            switch (broadCastType) {
                case CHANGE_TRACK:
                    // Plays the song at the current index from its start; the sender is expected
                    // to have set index beforehand.
                    musicControl = MusicControl.Start;
                    requestAudioFocus();
                    break;
                case CHANGE_MULTI_COLOR:
                    setMusicWheelColors();
                    break;
                case UPDATE_MARKERS_COLORS:
                    setColorWheelMarkers();
                    break;

                case UPDATE_MARKERS:
                    // Hands the Color-wheel markers from the database to XKGUtil before the wheel
                    // colours are refreshed.
                    XKGUtil xkgUtil = new XKGUtil(getActivity());
                    xkgUtil.setMarkerLocation(db.getWheelMarkersFromWheelType(XKGColors.WheelType.Color));
                    setColorWheelMarkers();
                    // Writes the new colours to the devices only while no song is playing, as
                    // setColorsToMarker returns early otherwise.
                    setColorsToMarker();
                    // Tells the single-colour screen, through a global broadcast, that the markers
                    // changed.
                    getActivity().sendBroadcast(new Intent("UpdateMarkersSingleColor"));
                    checkForMcTypeControllerAlertDialog();
                    break;

                case STOP_TRACK:
                    // Pausing first stores the position and stops the timers. The Stop command
                    // then stops, releases and nulls the player.
                    pauseSong();
                    playPause.setImageResource(R.drawable.play);
                    title.setText("");
                    musicControl = MusicControl.Stop;
                    requestAudioFocus();
                    // With no song selected, the pause and resume paths stay inert until a song is
                    // picked again.
                    index = -1;
                    musicPlayerWheel.setProgress(0);
                    musicPlayerWheel.updateMusicWheelVisualizer(0);
                    break;
            }
        }
    };
    /**
     * Kept so that a later check with the controller gone can dismiss it. It holds only the most
     * recently built dialog.
     */
    AlertDialog alertDialog = null;
    /**
     * Mic level stored by updateRecordingMusicWheelVisualizer and read by MicWheelUpdateTimerTask
     * on the UI thread.
     */
    float amplitude = 0F;
    /**
     * Built with the fragment. startMicTimer replaces both this timer and its task with fresh ones
     * each time mic mode starts.
     */
    Timer micWheelUpdateTimer = new Timer();
    MicWheelUpdateTimerTask micWheelUpdateTimerTask = new MicWheelUpdateTimerTask();

    /**
     * Source that was activated last, written by the two mode runnables. onDestroy saves it, and
     * onCompletion does not advance while it is Mic.
     */
    public MikeMusic lastMode = MikeMusic.Music;

    /**
     * Only inflates and binds views and wires the mode and colour buttons. The transport listeners
     * and all player setup wait for onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.music, container, false);

        musicControllerLayout = v.findViewById(R.id.musicControllerLayout);
        sensitivityLayout = v.findViewById(R.id.sensitivityLayout);
        title = (TextView) v.findViewById(R.id.title);
        backward = (ImageView) v.findViewById(R.id.backward);
        imgMusicMode = (ImageView) v.findViewById(R.id.musicMode);
        playPause = (ImageView) v.findViewById(R.id.playPause);
        forward = (ImageView) v.findViewById(R.id.forward);
        imgPlayList = (ImageView) v.findViewById(R.id.playList);
        sensitivity = (SeekBar) v.findViewById(R.id.sensitivity);
        musicPlayerWheel = (MusicPlayerWheel) v.findViewById(R.id.musicPlayerWheel);

        change_mode_layout = (LinearLayout) v.findViewById(R.id.change_mode);
        change_mode_layout.setOnClickListener(this);
        musicImg = (ImageView) v.findViewById(R.id.music_img);
        micImg = (ImageView) v.findViewById(R.id.mic_img);

        singleColorLayout = (FrameLayout) v.findViewById(R.id.single_color_layout);
        singleColorLayout.setOnClickListener(this);
        singleColorText = (TextView) v.findViewById(R.id.single_color_text);

        multiColorLayout = (FrameLayout) v.findViewById(R.id.multi_color_layout);
        multiColorLayout.setOnClickListener(this);
        multiColorText = (TextView) v.findViewById(R.id.multi_color_text);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        checkForNavBar();
        musicPlayerWheel.setInstance(this);
        wasPlaying = false;
        backward.setOnClickListener(this);
        imgMusicMode.setOnClickListener(this);
        playPause.setOnClickListener(this);
        forward.setOnClickListener(this);
        imgPlayList.setOnClickListener(this);
        db = new MelmeFenDBAdapter(getActivity());
        playList = db.getPlayList();
        musicSensitivity = new MusicSensitivity(this);
        mediaPlayer = new MediaPlayer();
        // Runtime permissions exist only from API 23; older releases grant RECORD_AUDIO at
        // install.
        if (Build.VERSION.SDK_INT >= 23) {
            checkForRequiredPermission();
        } else {
            recordAudioStatus = true;
        }
        setVisualizer();
        setPlayerPrevState();
        checkForMcTypeControllerAlertDialog();
        try {
            // A second restore for the paired-device case, after which the flag is cleared so it
            // happens once.
            if (isPairDevice) {
                isPairDevice = false;
                setPlayerPrevState();
            }
            // setPlayer has already stored the restored colour mode in preferences through
            // setSingleColor or setMultiColor, so this read applies the stored mode and pattern
            // last.
            setColorMode();
            this.setColorWheelMarkers();
            getActivity().registerReceiver(musicBroadcastReceiver, new IntentFilter(MusicBroadCastReceiver));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            pauseTemporary();
            stopMicTimer();
            stopAnimation();
            stopRecorder();
            handler.removeCallbacksAndMessages(null);
        } else if (isMusicMode) {
            setMusicMode();
            if (wasPlaying) {
                if (mediaPlayer == null) {
                    initiateMediaPlayer();
                }
                musicControl = MusicControl.Resume;
            }
        } else {
            setMicMode();
        }
    }

    private void startMicTimer() {
        // A cancelled java.util.Timer or TimerTask cannot be scheduled again, so each start cancels
        // any running pair and builds both anew. stopMicTimer nulls them.
        stopMicTimer();
        micWheelUpdateTimer = new Timer();
        micWheelUpdateTimerTask = new MicWheelUpdateTimerTask();
        // Runs at once and then every 75 ms at a fixed rate.
        micWheelUpdateTimer.scheduleAtFixedRate(micWheelUpdateTimerTask, 0, 75);
    }

    /**
     * Null checks make repeated calls harmless, and nulling both fields lets startMicTimer rebuild
     * them.
     */
    private void stopMicTimer() {
        if (micWheelUpdateTimerTask != null) {
            micWheelUpdateTimerTask.cancel();
            micWheelUpdateTimerTask = null;
        }
        if (micWheelUpdateTimer != null) {
            micWheelUpdateTimer.cancel();
            micWheelUpdateTimer = null;
        }
    }

    /**
     * Runs on the Timer thread, so the view and LED updates are posted to the UI thread.
     */
    private class MicWheelUpdateTimerTask extends java.util.TimerTask {
        @Override
        public void run() {
            Activity activity = Music.this.getActivity();
            if (activity == null) {
                return;
            }
            // While a controller of that type is connected, the wheel stays still until its alert
            // is acknowledged.
            if (XKGUtil.isMcTypeControllerConnected() && !isMcTypeNoteUnderstood) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    musicSensitivity.updateMicMusicLed(amplitude);
                    musicPlayerWheel.updateMusicWheelVisualizer(amplitude);
                }
            });
        }
    }

    /**
     * On phones with a navigation bar, the title's vertical padding is halved and its side padding
     * dropped, for example a top padding of 40 becomes 20.
     */
    private void checkForNavBar() {
        if (XKGUtil.hasNavBar() && !XKGUtil.isTablet(getActivity())) {
            title.setPadding(0, title.getPaddingTop() / 2, 0, title.getPaddingBottom() / 2);

        }
    }

    /**
     * Collects each ungranted permission, which is only RECORD_AUDIO here. When something is
     * missing it asks for it asynchronously under REQUEST_MEDIA_RECORDER, and recordAudioStatus
     * stays false until the answer arrives.
     */
    private void checkForRequiredPermission() {
        List<String> listPermissionsNeeded = new ArrayList<>();

        int recordAudio = ContextCompat.checkSelfPermission(getActivity(), permission.RECORD_AUDIO);
        if (recordAudio != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(permission.RECORD_AUDIO);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // Copies the list into the array form that requestPermissions takes.
            String[] requestArray = new String[listPermissionsNeeded.size()];
            int ite = 0;
            for (String permissionNeeded : listPermissionsNeeded) {
                requestArray[ite] = permissionNeeded;
                ite += 1;
            }
            ActivityCompat.requestPermissions(getActivity(), requestArray,
                    REQUEST_MEDIA_RECORDER);
        } else {
            recordAudioStatus = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        // An empty result array, as when the request is interrupted, changes nothing. Any single
        // denial counts as refusal.
        if (requestCode == this.REQUEST_MEDIA_RECORDER
                && grantResults.length > 0) {
            boolean isGrantAll = true;
            for (int i = 0, len = grantResults.length; i < len; i++) {
                int pRes = grantResults[i];
                if (pRes != PackageManager.PERMISSION_GRANTED) {
                    isGrantAll = false;
                    break;
                }
            }

            if (isGrantAll) {
                recordAudioStatus = true;
                // The visualizer could not be built in onViewCreated without the permission, so it
                // is built now.
                setVisualizer();
            } else {
                //Call Diaglog to redirect user to setting.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setCancelable(true)
                        .setMessage(
                                "Please go to settings and allow permissions to record audio and access external storage for using our music / microphone functionalities.")
                        .setPositiveButton(R.string.settings,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        // Opens this app's own details page in system settings,
                                        // where the user can grant the permission by hand.
                                        Intent intent = new Intent(
                                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                Uri.fromParts("package", getContext().getPackageName(), null));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        getContext().startActivity(intent);
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Rebuilds the previous session from AppGlobal.musicPlayerHolder. A saved index beyond the
     * list, such as 4 after the list shrank to 3 songs, falls back to song 0 with Start, so the
     * next play tap plays it anew. Otherwise the song is prepared paused at its saved position,
     * and the first play tap resumes from there.
     */
    private void setPlayer() {
        index = AppGlobal.musicPlayerHolder.getSongIndex();
        if (index > playList.size() - 1) {
            musicControl = MusicControl.Start;
            index = 0;
            initiateMediaPlayer();
            playPause.setImageResource(R.drawable.play);
        } else {
            musicControl = MusicControl.Pause;
            waveform = AppGlobal.musicPlayerHolder.getWaveform();
            musicPlayerWheel.updateMusicWheelVisualizer(musicAvg);
            if (index >= 0) {
                initiateMediaPlayer();
            }
            playPause.setImageResource(R.drawable.play);
            currentProgress = AppGlobal.musicPlayerHolder.getCurrentProgress();
            double progress = 0;
            // A player with no prepared source has no positive duration, so the division is
            // skipped and the wheel shows 0.
            if (mediaPlayer.getDuration() > 0) {
                // Same scale as the progress timer: 60000 ms into a 240000 ms song gives 22.5,
                // floored to 22.
                progress = AppGlobal.musicPlayerHolder.getCurrentProgress() * 90.0 / mediaPlayer.getDuration();
            }
            musicPlayerWheel.setProgress((int) Math.floor(progress));
        }
        sensitivity.setProgress(AppGlobal.musicPlayerHolder.getSensitivity());
        // Restores the wheel type that onDestroy saved; each setter also refreshes the wheel
        // colours.
        if (AppGlobal.musicPlayerHolder.getMusicWheelType() == MusicPlayerWheel.MusicWheelType.SingleColor) {
            setSingleColor();
        } else {
            setMultiColor();
        }

        if (AppGlobal.musicPlayerHolder.getMikeMusic() == MikeMusic.Music) {
            isMusicMode = true;
            setMusicMode();
        } else {
            isMusicMode = false;
            setMicMode();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Mic levels arrive as in-process local broadcasts with action "magic", and only while the
        // fragment is started.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, new IntentFilter("magic"));
    }

    /**
     * Turns a mic peak level into a 0..1 bar height, scaled by the sensitivity bar, and only in
     * mic mode. Worked example at sensitivity 50: rangeMax is 0.575; a power of 8192 gives
     * sqrt(0.25) = 0.5, which normalises to 0.4 / 0.475 = 0.842 and eases to about 0.933.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int power = intent.getIntExtra("value", 0);
            if (!isMusicMode) {
                Log.d("sound peak", String.format("%d", power));

                // A higher sensitivity lowers the ceiling, so quieter sound fills the bar: the
                // ceiling is 0.9 at 0 and 0.25 at 100.
                float rangeMin = 0.1f, rangeMax = 0.25f + 0.65f * (1 - (float) sensitivity.getProgress() / 100);
                // Converting to decibels and back over 40 reduces to the square root of power /
                // 32767. A power of 0 gives minus infinity dB and then 0, which the clamp lifts to
                // the floor and so ends as 0.
                float barHeight = (float) Math.pow(10, ((float) (20 * Math.log10(power / 32767.0)) / 40));
                barHeight = clamp(barHeight, rangeMin, rangeMax);
                // Maps the clamped span onto 0..1 before easing.
                barHeight -= rangeMin;
                barHeight /= (rangeMax - rangeMin);
                //y= x2 (3-2x)
                barHeight = barHeight * barHeight * (3 - 2 * barHeight);

                Log.d("sound v", String.format("%f", barHeight));
                // The music level is passed as 0 and the sensitivity as a 0..1 fraction.
                musicSensitivity.refreshMetering(MikeMusic.Mic, 0f, (float) sensitivity.getProgress() / 100, barHeight);
            }
        }
    };

    /**
     * Math.max applies the floor and Math.min the ceiling, so a floor above the ceiling yields the
     * ceiling.
     */
    private float clamp(float val, float min, float max) {
        return Math.min(Math.max(val, min), max);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
        // Only a hint to the runtime; collection is not guaranteed.
        System.gc();
    }

    /**
     * With the controller connected, each call builds and shows a new dialog that can only be
     * closed by its button. Pressing it releases the mic wheel updates. Without the controller, a
     * dialog still showing is dismissed.
     */
    private void checkForMcTypeControllerAlertDialog() {
        if (XKGUtil.isMcTypeControllerConnected()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
            alertDialogBuilder.setTitle(R.string.alert);
            alertDialogBuilder.setMessage(R.string.mc_type_controller_alert);
            alertDialogBuilder.setPositiveButton(R.string.i_understand, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    isMcTypeNoteUnderstood = true;
                    dialog.dismiss();
                }
            });

            alertDialog = alertDialogBuilder.create();
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    private void setColorMode() {
        // MusicColorMode defaults to 1 (multi) and MusicColorId to -1, meaning no stored pattern.
        SharedPreferences settings = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference, getActivity().MODE_PRIVATE);
        int colorMode = settings.getInt("MusicColorMode", 1);
        int colorId = settings.getInt("MusicColorId", -1);
        if (colorId != -1) {
            // Loading the stored pattern first lets setMultiColor draw with it rather than with
            // whatever pattern is currently held.
            AppGlobal.musicMultiColorPattern = new MusicMultiColorListItemHolder(db.getMusicMultiColorListItem(colorId));
        }
        // Value 1 is multi-colour; any other stored value is treated as single colour.
        if (colorMode == 1) {
            setMultiColor();
        } else {
            setSingleColor();
        }
    }

    private void setPlayerPrevState() {
        // Created on the calling UI thread; updateMusicWheel and onCompletion post through it.
        mHandler = new Handler();

        if (AppGlobal.musicPlayerHolder != null) {
            setPlayer();
        } else {
            // With no saved session, the first song is prepared but not started, showing its
            // title.
            if (playList.size() > 0) {
                index = 0;
                initiateMediaPlayer();
                playPause.setImageResource(R.drawable.play);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (AppGlobal.musicPlayerHolder == null) {
            AppGlobal.musicPlayerHolder = new MusicPlayerHolder();
        }
        AppGlobal.musicPlayerHolder.setMikeMusic(lastMode);
        AppGlobal.musicPlayerHolder.setMusicWheelType(musicPlayerWheel == null ? MusicPlayerWheel.MusicWheelType.MultiColor : musicPlayerWheel.getMusicWheelType());
        AppGlobal.musicPlayerHolder.setSongIndex(index);

        if (lastMode == MikeMusic.Music) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                AppGlobal.musicPlayerHolder.setCurrentProgress(mediaPlayer.getCurrentPosition());
                AppGlobal.musicPlayerHolder.setWaveform(waveform);
            }
        } else {
            AppGlobal.musicPlayerHolder.setSensitivity(sensitivity.getProgress());
        }

        // Goes through the Pause command, which also records the position and stops the timers.
        if (isPairDevice && mediaPlayer != null && mediaPlayer.isPlaying()) {
            musicControl = MusicControl.Pause;
            requestAudioFocus();
        }

        try {
            // Without an attached activity the method returns before unregistering and releasing.
            if (getActivity() == null) {
                return;
            }
            getActivity().unregisterReceiver(musicBroadcastReceiver);
            stopMicTimer();
            // The player, its level capture and timers, and a visible mic capture end with the
            // screen.
            handler.removeCallbacksAndMessages(null);
            stopMusicTimer();
            stopSongProgressTimer();
            // A hidden fragment already stopped the recorder in onHiddenChanged.
            if (lastMode == MikeMusic.Mic && !isHidden()) stopRecorder();
            if (visualizer != null) visualizer.release();
            if (mediaPlayer != null) mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stop command for every wheel marker in the database. It is called whenever
     * playback or mic capture starts and when the fragment hides.
     */
    private void stopAnimation() {
        StopAnimation stopAnimation = new StopAnimation();
        stopAnimation.stopAnimation(db.getWheelMarkers());
    }

    /**
     * Rebuilds the level capture for the current player's session at the largest capture size,
     * waveform only and at the highest rate. It is left disabled here; playNewSong and resumeSong
     * enable it. It needs the permission, and a new player needs a new visualizer.
     */
    private void setVisualizer() {
        if (!recordAudioStatus)
            return;

        if (visualizer != null) visualizer.release();
        visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
        // The range array holds the minimum then the maximum capture size.
        visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                try {
                    if (getActivity() == null || mediaPlayer == null) {
                        return;
                    }
                    // Paused playback leaves the last level untouched.
                    if (!mediaPlayer.isPlaying())
                        return;
                    int sum = 0;
                    int len = bytes.length;
                    int maxVal = 0;
                    for (int i = 0; i < len; i++) {
                        // Visualizer waveform bytes are unsigned 8-bit samples centred on 128.
                        // Masking undoes Java's sign, so byte -1 becomes 255 and then 127 after
                        // centring.
                        int val = bytes[i] & 0xFF;
                        val -= 128;
                        sum += val * val;
                        maxVal = Math.max(maxVal, Math.abs(val));
                    }

                    // This is the RMS divided by the peak of the same buffer. The result is 0..1
                    // and follows the shape of the signal rather than its loudness: a full square
                    // wave gives 1.0 and a sine gives about 0.707. A silent buffer stays 0.
                    float avg = (float) Math.sqrt((double) sum / len);
                    if (maxVal > 0) avg /= maxVal;
                    // Music mode passes only the level; the mic sensitivity and bar fields are
                    // zero.
                    musicSensitivity.refreshMetering(MikeMusic.Music, avg, 0f, 0f);
                } catch (Exception e) {

                }
            }

            public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                         int samplingRate) {

            }
        }, Visualizer.getMaxCaptureRate(), true, false);
    }

    /**
     * Restarts the 75 ms level timer with fixed-delay scheduling; a running one is stopped first,
     * because a cancelled Timer cannot be reused.
     */
    private void startMusicTimer() {
        if (musicTimer != null) {
            stopMusicTimer();
        }
        musicTimer = new Timer();
        musicTimerTask = new MusicTimerTask();
        musicTimer.schedule(musicTimerTask, 0, 75);
    }

    /**
     * musicTimer and musicTimerTask are always set and cleared together, so the single null check
     * covers both.
     */
    private void stopMusicTimer() {
        if (musicTimer == null) {
            return;
        }
        musicTimer.cancel();
        musicTimerTask.cancel();
        musicTimer = null;
        musicTimerTask = null;
    }

    /**
     * Runs on the Timer thread and posts to the UI thread, doing nothing unless a song is actually
     * playing.
     */
    private class MusicTimerTask extends java.util.TimerTask {
        @Override
        public void run() {
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getActivity() == null || mediaPlayer == null) {
                            return;
                        }
                        if (!mediaPlayer.isPlaying())
                            return;
                        musicSensitivity.updateMicMusicLed(musicAvg);
                        updateMusicWheel();
                    } catch (Exception e) {

                    }
                }
            });
        }
    }

    /**
     * The extra post queues the wheel redraw behind the LED update on the UI message loop.
     */
    private void updateMusicWheel() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                musicPlayerWheel.updateMusicWheelVisualizer(musicAvg);
            }
        });
    }

    /**
     * Stores the latest music level that the timer task and handler message 333 read, and logs
     * each value.
     */
    public void updateMusicWheelVisualizer(float avg) {
        this.musicAvg = avg;
        Log.i(TAG, "Music power : " + avg);
    }

    private void startRecorder() {
        // From API 26 a background start must use startForegroundService, and the service then has
        // to enter the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(getContext(), AudioCaptureService.class);
            intent.setAction(AudioCaptureService.ACTION_START);

            getActivity().startForegroundService(intent);
        } else {
            Intent intent = new Intent(getContext(), AudioCaptureService.class);
            intent.setAction(AudioCaptureService.ACTION_START);

            getActivity().startService(intent);
        }
    }

    /**
     * The stop request is delivered as an action to the running service rather than through
     * stopService, so the service ends the capture itself.
     */
    private void stopRecorder() {
        Intent intent = new Intent(getContext(), AudioCaptureService.class);
        intent.setAction(AudioCaptureService.ACTION_STOP);

        getActivity().startService(intent);
    }

    /**
     * Rebuilds the wheel colours for the current wheel type and reloads the playlist as a side
     * step. Single colour uses the Color and Kelvin markers in database order. Multi colour uses
     * the held pattern's palette, falling back to the first stored pattern and then to yellow and
     * red.
     */
    private void setMusicWheelColors() {
        playList = db.getPlayList();

        if (musicPlayerWheel.getMusicWheelType() == MusicPlayerWheel.MusicWheelType.SingleColor) {
            int colors[];
            List<WheelMarker> colorMarkers = new ArrayList<>();
            List<WheelMarker> colorMarkersTemp = db.getWheelMarkers();
            for (WheelMarker markersTemp : colorMarkersTemp) {
                if (markersTemp.getWheelType() == XKGColors.WheelType.Color || markersTemp.getWheelType() == XKGColors.WheelType.Kelvin) {
                    colorMarkers.add(markersTemp);
                }
            }

            // This local counter shadows the static song index, which stays untouched.
            int index = 0;
            int initialColorSize = colorMarkers.size();
            // With no colour markers the wheel still receives two colours.
            if (initialColorSize == 0) {
                colors = new int[]{Color.YELLOW, Color.RED};
            } else {
                colors = new int[initialColorSize];
            }

            for (WheelMarker marker : colorMarkers) {
                colors[index] = marker.getColor();
                index++;
            }
            musicPlayerWheel.setColors(colors);
        } else {
            // Multi mode expects AppGlobal.musicMultiColorPattern to be set, for example by
            // setColorMode.
            int colorSize = AppGlobal.musicMultiColorPattern.getColorPalettes().size();
            int[] colors;
            if (colorSize == 0) {
                List<MusicMultiColorListItemHolder> musicMultiColorList = db.getMusicMultiColorList();
                if (musicMultiColorList.size() == 0) {
                    colors = new int[]{Color.YELLOW, Color.RED};

                } else {
                    // An empty palette is replaced by the first stored pattern, whose id is saved
                    // so that setColorMode reloads it next time.
                    AppGlobal.musicMultiColorPattern = new MusicMultiColorListItemHolder(musicMultiColorList.get(0));
                    colorSize = AppGlobal.musicMultiColorPattern.getColorPalettes().size();
                    colors = new int[colorSize];
                    List<PatternColorPalettes> patternColorPalettes = new ArrayList<>(AppGlobal.musicMultiColorPattern.getColorPalettes());
                    Collections.reverse(patternColorPalettes);
                    for (int i = 0; i < colorSize; i++) {
                        colors[i] = AppGlobal.musicMultiColorPattern.getColorPalettes().get(i).getColor();
                    }
                    saveColorIdPreference(AppGlobal.musicMultiColorPattern.getId());
                }
            } else {
                colors = new int[colorSize];
                List<PatternColorPalettes> patternColorPalettes = new ArrayList<>(AppGlobal.musicMultiColorPattern.getColorPalettes());
                Collections.reverse(patternColorPalettes);
                for (int i = 0; i < colorSize; i++) {
                    colors[i] = AppGlobal.musicMultiColorPattern.getColorPalettes().get(i).getColor();
                }
                // Persists the pattern in use so that the next view creation restores the same
                // one.
                saveColorIdPreference(AppGlobal.musicMultiColorPattern.getId());
            }
            musicPlayerWheel.setColors(colors);
        }
    }

    /**
     * Every 50 ms maps the playback position onto the wheel's progress scale, for example 30000 of
     * 120000 ms gives 22.5 and then 22. Cancelling the old timer keeps only one running.
     */
    private void startSongProgressTimer() {
        if (songTimer != null) {
            songTimer.cancel();
        }
        songTimer = new Timer();
        songTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Zero duration would divide by zero, and a released player is null.
                            if (mediaPlayer == null || mediaPlayer.getDuration() == 0)
                                return;
                            double degrees = (double) (mediaPlayer.getCurrentPosition() * 90) / mediaPlayer.getDuration();
                            musicPlayerWheel.setProgress((int) Math.floor(degrees));
                        } catch (Exception e) {

                        }
                    }
                });
            }
        }, 0, 50);
    }

    /**
     * Resets the wheel, then restarts the timer, whose first tick at delay 0 jumps to the real
     * position, so a resumed song shows its place at once.
     */
    private void initiateSongProgress() {
        musicPlayerWheel.setProgress(0);
        startSongProgressTimer();
    }

    /**
     * Only cancels, keeping the reference; a later start cancels again, which Timer allows.
     */
    private void stopSongProgressTimer() {
        if (songTimer == null) {
            return;
        }
        songTimer.cancel();
    }

    /**
     * Selects the first song when none is chosen. It then opens the playlist screen with that
     * song's id, or -1 for an empty list, under request code 100.
     */
    private void displayPlayList() {
        if (index == -1 && playList.size() > 0) {
            index = 0;

        }
        startActivityForResult(new Intent(getActivity(), PlayList.class)
                .putExtra("SongListId", playList.size() == 0 ? -1 : playList.get(index).getSongId()), 100);
    }

    public void displayMultiColorList() {
        DialogFragment dialogFragment = new MusicMultiColorListDialog();
        Bundle bundle = new Bundle();
        bundle.putString("MultiColorListType", "Music");
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getFragmentManager(), TAG);
    }

    public void displaySingleColorWheel() {
        Intent intent = new Intent(getActivity(), MusicSingleColorPicker.class);
        intent.putExtra("SingleColorPickerType", "Music");
        getActivity().startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 100 && resultCode == 101) {
            int arrayIndex = data.getIntExtra("SongListIndex", -1);
            index = arrayIndex;
            if (arrayIndex != -1) {
                musicControl = MusicControl.Start;
                requestAudioFocus();
            }
        }
    }

    /**
     * Makes sure a player exists, recreating it and its visualizer after Stop released it, and
     * prepares the song at index synchronously. The pause icon is shown even though nothing starts
     * here. Any failure is printed and swallowed, leaving the player in whatever state it reached.
     */
    private void initiateMediaPlayer() {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                setVisualizer();
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(this);
            if (index > -1) {
                String filePath = playList.get(index).getSongPath();
                // MediaPlayer accepts a new data source only in the idle state, which reset
                // returns it to.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(filePath);
                // Synchronous prepare blocks the calling UI thread until the file is ready.
                mediaPlayer.prepare();
                title.setText(playList.get(index).getTitle());
                playPause.setImageResource(R.drawable.pause);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares and starts the song at index, then restarts progress and level tracking. It stops
     * device animations and announces the song id to the playlist screen. One try covers every
     * step, so a failure skips the ones after it.
     */
    private void playNewSong() {
        try {
            initiateMediaPlayer();
            initiateSongProgress();
            mediaPlayer.start();
            stopAnimation();
            if (visualizer != null) {
                visualizer.setEnabled(true);
            }
            startMusicTimer();
            getActivity().sendBroadcast(new Intent("PlayListBroadCastReciever").putExtra("Id", playList.get(index).getSongId()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resumeSong() {
        if (index == -1) {
            return;
        }
        playPause.setImageResource(R.drawable.pause);
        // After completion the track was already re-prepared at its start, so the stale pause
        // position must not be applied.
        if (isPlaybackCompleted) {
            isPlaybackCompleted = false;
        } else {
            mediaPlayer.seekTo(currentProgress);
        }
        initiateSongProgress();
        mediaPlayer.start();
        stopAnimation();
        if (visualizer != null) {
            visualizer.setEnabled(true);
        }
        startMusicTimer();
    }

    /**
     * Acts only in music mode, with a selected song and an existing, playing player. The position
     * is stored before pausing so resumeSong can return to it.
     */
    public void pauseSong() {
        if (!isMusicMode) {
            return;
        }
        if (index == -1) {
            return;
        }
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            playPause.setImageResource(R.drawable.play);
            currentProgress = mediaPlayer.getCurrentPosition();
            stopSongProgressTimer();
            mediaPlayer.pause();
            if (visualizer != null) {
                visualizer.setEnabled(false);
            }
            stopMusicTimer();
        }
    }

    /**
     * Shuffle may pick the same song again. The other modes step forward with wraparound, for
     * example from index 4 of 5 to 0, and the Forward command then plays the new index from its
     * start.
     */
    private void forward() {
        stopSongProgressTimer();
        if (index == -1) {
            return;
        }

        // getRandomSong returns -1 only for an empty list, which onClick rules out by opening the
        // playlist instead.
        if (musicMode == MusicMode.Shuffle) {
            index = getRandomSong();
        } else {
            if (index == playList.size() - 1) {
                index = 0;
            } else {
                index++;
            }
        }
        requestAudioFocus();
    }


    /**
     * Mirrors forward, wrapping from index 0 to the last song.
     */
    private void backward() {
        stopSongProgressTimer();
        if (index == -1) {
            return;
        }

        if (musicMode == MusicMode.Shuffle) {
            index = getRandomSong();
        } else {
            if (index == 0) {
                index = playList.size() - 1;

            } else {
                index--;
            }
        }
        requestAudioFocus();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        initiateMediaPlayer();
        playPause.setImageResource(R.drawable.play);
        isPlaybackCompleted = true;
        musicPlayerWheel.setProgress(100);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        musicPlayerWheel.setProgress(0);
                        stopSongProgressTimer();
                        // No auto-advance while the microphone is the active source.
                        if (lastMode == MikeMusic.Mic) {
                            return;
                        }
                        boolean isChanged = false;
                        switch (musicMode) {
                            case Shuffle:
                                isChanged = true;
                                index = getRandomSong();
                                break;
                            case Repeat:
                                isChanged = true;
                                if (index < playList.size() - 1) {
                                    index = index + 1;
                                } else {
                                    index = 0;
                                }
                                break;
                            case RepeatOne:
                                isChanged = true;
                                break;
                        }
                        if (isChanged) {
                            musicControl = MusicControl.Start;
                            requestAudioFocus();
                        }
                    }
                });
            }
        }, 1000);

    }

    /**
     * Draws uniformly from 0 to size-1, so a list of 4 gives nextInt(4), that is 0..3. An empty
     * list gives -1.
     */
    private int getRandomSong() {
        if (playList.size() > 0) {
            int min = 0;
            int max = playList.size() - 1;
            Random r = new Random();
            return r.nextInt((max - min) + 1) + min;
        } else {
            return -1;
        }
    }

    /**
     * Makes no audio-focus request; it only carries out musicControl. Start, Forward and Backward
     * all play the song at index from its start. Stop releases and nulls the player, announces id
     * -1 and halts level tracking. A detached fragment does nothing.
     */
    private void requestAudioFocus() {
        if (getActivity() == null) {
            return;
        }
        switch (musicControl) {
            case Start:
                playNewSong();
                break;
            case Pause:
                pauseTemporary();
                break;
            case Resume:
                resumeSong();
                break;
            case Forward:
                playNewSong();
                break;
            case Backward:
                playNewSong();
                break;

            case Stop:
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                // Id -1 tells the playlist screen that no song is current.
                getActivity().sendBroadcast(new Intent("PlayListBroadCastReciever").putExtra("Id", -1));
                if (visualizer != null) {
                    visualizer.setEnabled(false);
                }
                stopMusicTimer();
                break;

        }
    }

    /**
     * Marks the player paused for a later resume. A null player returns before wasPlaying is set.
     */
    private void pauseTemporary() {
        if (mediaPlayer == null) {
            return;
        }
        musicControl = MusicControl.Pause;
        pauseSong();
        wasPlaying = true;
    }

    /**
     * Cycles Shuffle to Repeat to RepeatOne and back, with the matching icon.
     */
    private void changMusicMode() {
        switch (musicMode) {
            case Shuffle:
                musicMode = MusicMode.Repeat;
                imgMusicMode.setImageResource(R.drawable.repeat);
                break;

            case Repeat:
                musicMode = MusicMode.RepeatOne;
                imgMusicMode.setImageResource(R.drawable.repeat1);
                break;

            case RepeatOne:
                musicMode = MusicMode.Shuffle;
                imgMusicMode.setImageResource(R.drawable.shuffle);
                break;
        }
    }

    /**
     * Loads every marker of every wheel type, then recolours the music wheel.
     */
    public void setColorWheelMarkers() {
        this.colorMarkers = db.getWheelMarkers();
        this.setMusicWheelColors();
    }

    /**
     * Writes marker colours to the devices on a background thread, only when a player exists and
     * is not playing. A group marker is replaced by its members: one group of 3 plus one plain
     * marker gives 4 writes, paced 20 ms apart.
     */
    private void setColorsToMarker() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<WheelMarker> markers = new ArrayList<>();
                    for (WheelMarker wheelMarker : colorMarkers) {
                        if (wheelMarker.getGroupMarkers().size() > 0) {
                            for (WheelMarker groupWheelMarker : wheelMarker.getGroupMarkers()) {
                                markers.add(groupWheelMarker);
                            }
                        } else {
                            markers.add(wheelMarker);
                        }
                    }

                    Iterator<WheelMarker> markersIterator = markers.iterator();
                    while (markersIterator.hasNext()) {
                        WheelMarker marker = markersIterator.next();
                        // Each write goes to the device connection looked up by the marker's
                        // address, with the zone type narrowed to a byte.
                        AppGlobal.mBluetoothLeService.writeColors(marker.getColor(), (byte) marker.getZoneType(), XKGUtil.getBluetoothGatt(marker.getDeviceAddress()));
                        Thread.sleep(20);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Returns the list currently held; a later setColorWheelMarkers call swaps in a new list
     * rather than changing this one.
     */
    public List<WheelMarker> getColorWheelMarkers() {
        return colorMarkers;
    }

    /**
     * Stores the mic level that the mic timer task pushes to the wheel and LEDs.
     */
    public void updateRecordingMusicWheelVisualizer(float amplitude) {
        this.amplitude = amplitude;
    }

    /**
     * True while music is the active source. pauseSong and the mic level receiver check it, and
     * onClick, setPlayer and handler messages 222 and 333 set it.
     */
    boolean isMusicMode = true;

    /**
     * Dims the music icon and pauses the player, storing its position and stopping both timers.
     * After 100 ms mikeModeRunnable starts capture and switches the layout.
     */
    private void setMicMode() {
        musicImg.setAlpha(0.5f);
        micImg.setAlpha(1.0f);
        if (mediaPlayer != null) {
            playPause.setImageResource(R.drawable.play);
            currentProgress = mediaPlayer.getCurrentPosition();
            stopSongProgressTimer();
            mediaPlayer.pause();

            if (visualizer != null) {
                visualizer.setEnabled(false);
            }
            stopMusicTimer();
        }
        handler.postDelayed(mikeModeRunnable, 100);
    }

    /**
     * Switches back to music on the handler; playback is not resumed here.
     */
    private void setMusicMode() {
        musicImg.setAlpha(1.0f);
        micImg.setAlpha(0.5f);
        handler.post(musicModeRunnable);
    }

    /**
     * Highlights the single-colour button, stores mode 2 for setColorMode, switches the wheel type
     * and recolours.
     */
    private void setSingleColor() {
        singleColorLayout.setBackground(getResources().getDrawable(R.drawable.round_corner));
        singleColorText.setTextColor(getResources().getColor(R.color.bg_color));

        multiColorLayout.setBackground(getResources().getDrawable(R.drawable.round_corner_stroke));
        multiColorText.setTextColor(Color.WHITE);
        saveColorModePreference(2);
        musicPlayerWheel.updateMusicWheelType(MusicPlayerWheel.MusicWheelType.SingleColor);
        setMusicWheelColors();
    }

    /**
     * Same as setSingleColor for multi colour, storing mode 1.
     */
    private void setMultiColor() {
        singleColorLayout.setBackground(getResources().getDrawable(R.drawable.round_corner_stroke));
        singleColorText.setTextColor(Color.WHITE);

        multiColorLayout.setBackground(getResources().getDrawable(R.drawable.round_corner));
        multiColorText.setTextColor(getResources().getColor(R.color.bg_color));
        saveColorModePreference(1);
        musicPlayerWheel.updateMusicWheelType(MusicPlayerWheel.MusicWheelType.MultiColor);
        setMusicWheelColors();
    }

    private void saveColorModePreference(int type) {
        SharedPreferences DefaultColorMode = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference, getActivity().MODE_PRIVATE);
        // create a object of editor to put setting in DefaultColorMode
        SharedPreferences.Editor edt = DefaultColorMode.edit();
        edt.putInt("MusicColorMode", type);
        // commit writes synchronously before returning.
        edt.commit();
    }

    private void saveColorIdPreference(int colorId) {
        SharedPreferences DefaultColorMode = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference, getActivity().MODE_PRIVATE);
        // create a object of editor to put setting in DefaultColorMode
        SharedPreferences.Editor edt = DefaultColorMode.edit();
        edt.putInt("MusicColorId", colorId);
        edt.commit();
    }

    /**
     * Built with the looper of the thread that constructs the fragment. Code 111 disables both
     * source icons, 222 shows the mic layout, 333 the music layout, and 444 re-enables the icons.
     * The mode runnables send them in that order.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 111:
                    musicImg.setEnabled(false);
                    micImg.setEnabled(false);
                    break;
                case 222:
                    musicImg.setAlpha(0.5f);
                    micImg.setAlpha(1.0f);
                    isMusicMode = false;
                    musicControllerLayout.setVisibility(View.GONE);
                    sensitivityLayout.setVisibility(View.VISIBLE);
                    // In mic mode the stored command is Pause.
                    musicControl = MusicControl.Pause;
                    // The progress ring has no meaning for live mic input, so it is hidden.
                    musicPlayerWheel.getProgressWheel().setVisibility(View.INVISIBLE);
                    break;
                case 333:
                    musicImg.setAlpha(1.0f);
                    micImg.setAlpha(0.5f);
                    isMusicMode = true;
                    musicPlayerWheel.getProgressWheel().setVisibility(View.VISIBLE);
                    musicPlayerWheel.updateMusicWheelVisualizer(musicAvg);
                    musicControllerLayout.setVisibility(View.VISIBLE);
                    sensitivityLayout.setVisibility(View.GONE);
                    break;
                case 444:
                    musicImg.setEnabled(true);
                    micImg.setEnabled(true);
                    break;
            }
        }
    };

    /**
     * Runs on the handler, so the messages it sends are handled after it returns and in send
     * order. Capture, the mic timer and stopping device animations need the permission, while the
     * layout switches either way.
     */
    private Runnable mikeModeRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(111);
            lastMode = MikeMusic.Mic;
            if (recordAudioStatus) {
                startRecorder();
                startMicTimer();
                stopAnimation();
            }
            handler.sendEmptyMessage(222);
            handler.sendEmptyMessage(444);
        }
    };

    /**
     * Acts only when leaving mic mode: it stops the mic timer and recorder and restores the music
     * layout. Starting in music mode sends only the enable and disable messages.
     */
    Runnable musicModeRunnable = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(111);
            if (lastMode == MikeMusic.Mic) {
                lastMode = MikeMusic.Music;
                stopMicTimer();
                stopRecorder();
                handler.sendEmptyMessage(333);
            }
            handler.sendEmptyMessage(444);
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.change_mode:
                if(isMusicMode){
                    isMusicMode = false;
                    setMicMode();
                }else {
                    isMusicMode = true;
                    setMusicMode();
                }

                break;
            case R.id.backward:
                if (recordAudioStatus) {
                    if (playList.size() == 0) {
                        displayPlayList();
                    } else {
                        musicControl = MusicControl.Backward;
                        backward();
                    }
                }
                break;

            case R.id.musicMode:
                if (recordAudioStatus) {
                    changMusicMode();
                }
                break;

            case R.id.playPause:

                if (recordAudioStatus) {
                    if (playList.size() == 0) {
                        displayPlayList();
                    } else {
                        if (mediaPlayer == null) return;
                        // Start with an idle player plays the song at index from its start, as
                        // after a restore that fell back to song 0. Otherwise the tap toggles: a
                        // song restored at 60000 ms resumes from 60000.
                        if (musicControl == MusicControl.Start && !mediaPlayer.isPlaying()) {
                            requestAudioFocus();
                        } else {
                            musicControl = mediaPlayer.isPlaying() ? MusicControl.Pause : MusicControl.Resume;
                            requestAudioFocus();
                        }
                    }
                }
                break;

            case R.id.forward:
                if (recordAudioStatus) {
                    if (playList.size() == 0) {
                        displayPlayList();
                    } else {
                        musicControl = MusicControl.Forward;
                        forward();
                    }
                }
                break;
            case R.id.playList:
                if (recordAudioStatus) {
                    displayPlayList();
                }
                break;

            case R.id.single_color_layout:
                setSingleColor();
                break;

            case R.id.multi_color_layout:
                setMultiColor();
                break;
        }
    }

    /**
     * Commands for requestAudioFocus, where Forward and Backward behave like Start.
     */
    enum MusicControl {Start, Resume, Pause, Forward, Backward, Stop}
}
