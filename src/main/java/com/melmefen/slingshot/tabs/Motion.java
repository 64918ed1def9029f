/*
 * Fragment that drives a speed-or-acceleration gauge and turns its level into colors sent to the
 * wheel markers. Location fixes arrive as broadcasts from LocationUpdateService and go through
 * onLocationChanged into speedSeekBar. Accelerometer events go through onSensorChanged into
 * accSeekBar and then setAcceleration. Both paths, and the drag threads, end in setCurrentSpeed,
 * which sizes the color ring and sends single or multi colors unless an MC type controller is
 * connected. Mode, color mode, pattern id and gauge maxima persist in shared preferences.
 * onViewCreated and onHiddenChanged(false) register receivers, the sensor and the service;
 * stopSensitivity releases them.
 */
package com.melmefen.slingshot.tabs;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.MusicMultiColorListDialog;
import com.melmefen.slingshot.MusicSingleColorPicker;
import com.melmefen.slingshot.R;
import com.melmefen.slingshot.controller.command.manager.SendMusicMultiColor;
import com.melmefen.slingshot.controller.command.manager.SendMusicSingleColor;
import com.melmefen.slingshot.controller.command.manager.StopAnimation;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.graphics.CustomTypefaceSpan;
import com.melmefen.slingshot.graphics.MotionView;
import com.melmefen.slingshot.helper.MusicMultiColorListItemHolder;
import com.melmefen.slingshot.helper.PatternColorPalettes;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.service.LocationUpdateService;
import com.melmefen.slingshot.util.LocationServiceChecker;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGPreference;
import com.melmefen.slingshot.util.XKGUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Motion extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, SensorEventListener {

    /**
     * Request code passed to requestPermissions in startLocationUpdates and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 2;

    private final String TAG = Motion.class.getSimpleName();
    /**
     * The first three actions are collected by makeMotionIntentFilter for motionReceiver;
     * LOCATION_UPDATE has its own filter for locationReceiver.
     */
    public static final String MOTION_MULTI_COLOR_CHANGE = "MultiColorChange";
    public static final String MOTION_SINGLE_COLOR_CHANGE = "SingleColorChange";
    public static final String UPDATE_MARKERS = "UpdateMarkersMotion";
    public static final String LOCATION_UPDATE = "LocationUpdate";
    /**
     * Stored in the "MotionMode" preference as 1 for Speed and 2 for Acceleration.
     */
    public enum MotionMode { Speed, Acceleration }

    MotionView motionView;

    SeekBar accSeekBar;
    SeekBar speedSeekBar;

    RelativeLayout layoutSpeed;
    RelativeLayout layoutAccel;
    
    ImageView speedImg;
    ImageView accelImg;

    LinearLayout switchModeLayout;

    FrameLayout singleColorLayout;
    FrameLayout multiColorLayout;

    TextView singleColorText;
    TextView multiColorText;

    TextView mcTypeControllerAlert;

    /**
     * Written only by onLocationChanged, and only for fixes that carry a speed.
     */
    protected Location mCurrentLocation;

    TextView speedUnit;
    TextView curSpeed, currentAcc2; //Used for the current speed and acceleration labels

    /**
     * changeSpeedUnit swaps currSpeedUnitscale between these two; 3.6 turns m/s into km/h.
     */
    float speedUnitMile = 2.25f;
    float speedUnitKm = 3.6f;
    /**
     * Applied in onLocationChanged after m/s is multiplied by 3600 into meters per hour; 10 m/s
     * gives 36000 m/h, then 22.37 mph or 36 km/h.
     */
    float meterToMileUnit = 0.000621371f;
    float meterToKmUnit = 0.001f;
    float currSpeedUnitscale = speedUnitMile;

    //Custom colors
    boolean isSingleColor = true;

    //Speed or Acceleration
    public MotionMode currentMotionMode = MotionMode.Speed;

    //Marker Location
    List<WheelMarker> wheelMarkers;

    //Actionbar
    int actionBarHeight;

    //db
    MelmeFenDBAdapter db;

    /** Receives location update broadcasts. */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra may be absent; onLocationChanged returns at once on a null location.
            Location location = intent.getParcelableExtra("location");
            onLocationChanged(location);
        }
    };

    /** Receives color and marker update broadcasts. */
    private BroadcastReceiver motionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the three actions in makeMotionIntentFilter reach this receiver, so every case
            // is one of them.
            switch (action) {
                case MOTION_MULTI_COLOR_CHANGE:
                    setMultiColor();
                    break;
                case MOTION_SINGLE_COLOR_CHANGE:
                    // The field is refreshed before recoloring so later marker sends use the
                    // current marker list.
                    updateWheelMarkers();
                    setSingleColor();
                    break;
                case UPDATE_MARKERS:
                    XKGUtil xkgUtil = new XKGUtil(getActivity());
                    // Reloads the color wheel markers into XKGUtil, then refreshes the local list
                    // and reapplies the stored mode and colors.
                    xkgUtil.setMarkerLocation(db.getWheelMarkersFromWheelType(XKGColors.WheelType.Color));

                    updateWheelMarkers();
                    setColorAndMotionMode();
                    //Update the other colors
                    getActivity().sendBroadcast(new Intent("UpdateMarkersSingleColor"));
                    checkForMcTypeControllerAlert();
                    break;
            }
        }
    };

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Sleep in milliseconds between updates in ChangeSpeedThread and ChangeAccelerationThread.
     */
    private int interval = 200;

    /**
     * Set and cleared on the UI thread by the touch callbacks and read in the worker threads'
     * loops; volatile makes the cleared value visible so the loops end.
     */
    volatile boolean enableChangeSpeedThread = false;
    volatile boolean enableChangeAccelerationThread = false;

    /**
     * One sender of each kind is kept and reused for every marker update.
     */
    SendMusicSingleColor sendMusicSingleColor = new SendMusicSingleColor();
    SendMusicMultiColor sendMusicMultiColor = new SendMusicMultiColor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the screen on while the gauge is in use; the flag goes on the activity window.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        View view = inflater.inflate(R.layout.motion, container, false);

        curSpeed = view.findViewById(R.id.currentSpeed);

        currentAcc2 = view.findViewById(R.id.currentAcc2);
        speedUnit = view.findViewById(R.id.lblSpeedUnit);

        mcTypeControllerAlert = view.findViewById(R.id.mcTypeControllerAlert);

        motionView = view.findViewById(R.id.motionView);
        accSeekBar = view.findViewById(R.id.accSeekBar);
        speedSeekBar = view.findViewById(R.id.speedSeekBar);
        layoutAccel = view.findViewById(R.id.layoutAccel);
        layoutSpeed = view.findViewById(R.id.layoutSpeed);

        switchModeLayout = view.findViewById(R.id.change_mode);
        // The speed unit label gets its click listener later, in onViewCreated; every click goes
        // to onClick.
        switchModeLayout.setOnClickListener(this);
        speedImg = view.findViewById(R.id.speed_img);
        accelImg = view.findViewById(R.id.accel_img);

        singleColorLayout = view.findViewById(R.id.single_color_layout);
        singleColorLayout.setOnClickListener(this);
        singleColorText = view.findViewById(R.id.single_color_text);

        multiColorLayout = view.findViewById(R.id.multi_color_layout);
        multiColorLayout.setOnClickListener(this);
        multiColorText = view.findViewById(R.id.multi_color_text);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // db must exist before setColorAndMotionMode and stopAnimation below, since both read from
        // it.
        db = new MelmeFenDBAdapter(getActivity());
        wheelMarkers = db.getWheelMarkers();
        speedUnit.setOnClickListener(this);
        accSeekBar.setOnSeekBarChangeListener(this);
        speedSeekBar.setOnSeekBarChangeListener(this);

        actionBarHeight = XKGUtil.getActionBarHeight(getActivity());

        // Gives the view a reference back to this fragment for marker sends while speed changes.
        motionView.setMotionInstance(this); //use to send markers while changing speed

        // Loads stored maxima and mode before setCurrentSpeed, which divides by
        // motionView.maxValue and branches on currentMotionMode.
        setColorAndMotionMode();
        setCurrentSpeed();

        // ** Accelerometer
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        checkForMcTypeControllerAlert();

        // The dialog only points the user to settings; location updates are requested below either
        // way.
        if (!LocationServiceChecker.isLocationServiceEnabled(getActivity())) {
            showEnableLocationDialog();
        }

        startLocationUpdates();
        checkForNavBar();
        // These registrations are mirrored in onHiddenChanged(false) and undone in
        // stopSensitivity.
        getActivity().registerReceiver(locationReceiver, new IntentFilter(LOCATION_UPDATE));
        getActivity().registerReceiver(motionReceiver, makeMotionIntentFilter());
        mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);

        stopAnimation();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding releases receivers, sensor and service; showing again repeats the tail of
        // onViewCreated.
        if (hidden)
        {
            stopSensitivity();
        }
        else
        {
            //restart Accelerometer, location listeners
            startLocationUpdates();
            getActivity().registerReceiver(locationReceiver, new IntentFilter(LOCATION_UPDATE));
            getActivity().registerReceiver(motionReceiver, makeMotionIntentFilter());
            mSensorManager.registerListener(this, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
            stopAnimation();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Asks the runtime for a garbage collection each time the fragment stops.
        System.gc();
    }

    private void checkForMcTypeControllerAlert() {
        // Same condition that makes setMultiColorsToMarkers and setSingleColorsToMarkers return
        // without sending.
        if (XKGUtil.isMcTypeControllerConnected()) {
            mcTypeControllerAlert.setVisibility(View.VISIBLE);
        }
        else {
            mcTypeControllerAlert.setVisibility(View.GONE);
        }
    }

    private void checkForNavBar() {
        // Halves the current top padding of both layouts on phones with a navigation bar; it runs
        // once in onViewCreated, and a second call would halve it again.
        if (XKGUtil.hasNavBar() && !XKGUtil.isTablet(getActivity())) {
            layoutAccel.setPadding(0, layoutAccel.getPaddingTop()/2,0,0);
            layoutSpeed.setPadding(0, layoutSpeed.getPaddingTop()/2,0,0);
        }
    }

    public void stopSensitivity() {
        try {
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this);
            }

            // Stamping the time makes onSensorChanged drop any event that arrives within the next
            // 100 ms.
            lastSensorChange = System.currentTimeMillis();

            if (getActivity() != null) {
                try {
                    // Both receivers are unregistered together; if one was never registered or was
                    // already removed, the IllegalArgumentException is logged and the rest goes
                    // on.
                    getActivity().unregisterReceiver(motionReceiver);
                    getActivity().unregisterReceiver(locationReceiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            stopLocationUpdates();
            stopAnimation();
        } catch (Exception e) {}
    }

    @Override
    public void onDestroy() {
        // Also runs after the fragment was hidden, in which case the receivers are already gone
        // and the inner catch absorbs the second unregister.
        stopSensitivity();
        super.onDestroy();
    }

    private void stopAnimation() {
        StopAnimation sa = new StopAnimation();
        // Passes every marker stored in the db, not just the cached list.
        sa.stopAnimation(db.getWheelMarkers());
    }

    private void setColorAndMotionMode() {
        SharedPreferences pref = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE);
        //Max speed
        float maxSpeed = pref.getFloat("MotionMaxSpeed", motionView.maxValue);
        //Max accel
        float maxAccel = pref.getFloat("MotionMaxAccel", motionView.maxAccValue);
        motionView.maxValue = maxSpeed;
        motionView.maxAccValue = maxAccel;
        //Mode
        int mode = pref.getInt("MotionMode", 2);
        if (mode == 2) {
            currentMotionMode = MotionMode.Acceleration;
            speedImg.setAlpha(.5f);
            accelImg.setAlpha(1f);
            layoutAccel.setVisibility(View.VISIBLE);
            layoutSpeed.setVisibility(View.GONE);
        }
        else {
            currentMotionMode = MotionMode.Speed;
            speedImg.setAlpha(1f);
            accelImg.setAlpha(.5f);
            layoutSpeed.setVisibility(View.VISIBLE);
            layoutAccel.setVisibility(View.GONE);
        }
        motionView.switchMotionType();
        //LED Mode
        int ledMode = pref.getInt("MotionColorMode", 2);
        //Color id
        int colorId = pref.getInt("MotionColorId", -1);
        // -1 means no pattern id was saved; otherwise the stored pattern replaces
        // AppGlobal.motionMultiColorPattern before setMultiColor reads it.
        if (colorId != -1) {
            AppGlobal.motionMultiColorPattern = new MusicMultiColorListItemHolder(db.getMusicMultiColorListItem(colorId));
        }
        if (ledMode == 1) {
            setMultiColor();
        }
        else {
            setSingleColor();
        }
    }

    /**
     * Persists both maxima under the keys setColorAndMotionMode reads; commit writes
     * synchronously.
     */
    public void saveMaxSpeedAccelValue() {
        SharedPreferences pref = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat("MotionMaxSpeed", motionView.maxValue);
        editor.putFloat("MotionMaxAccel", motionView.maxAccValue);
        editor.commit();
    }

    //Ask user for enabling location
    private void showEnableLocationDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                });

        // Not cancelable, so the only way out is OK, which opens the system location settings.
        builder.setCancelable(false);

        // Bold face: the bold asset if set, else the regular asset made bold, else the default
        // bold face.
        Typeface boldTypeface;
        if (AppGlobal.textFontBold != null) {
            boldTypeface = Typeface.createFromAsset(getContext().getAssets(), AppGlobal.textFontBold);
        } else if (AppGlobal.textFontRegular != null) {
            Typeface textFontRegular = Typeface.createFromAsset(getContext().getAssets(), AppGlobal.textFontRegular);
            boldTypeface = Typeface.create(textFontRegular, Typeface.BOLD);
        } else {
            boldTypeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        }

        Typeface regularTypeface;
        if (AppGlobal.textFontRegular != null) {
            regularTypeface = Typeface.createFromAsset(getContext().getAssets(), AppGlobal.textFontRegular);
        } else {
            regularTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }


        //Build title
        String title = getString(R.string.location_service_is_off);
        SpannableString ss1 = new SpannableString(title);
        int size = getResources().getDimensionPixelSize(R.dimen.navigation_zone_title_txt_size);
        // All spans cover the whole string, from 0 to its length.
        ss1.setSpan(new AbsoluteSizeSpan(size), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss1.setSpan(new CustomTypefaceSpan("", boldTypeface), 0, title.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setTitle(ss1);

        //Build Message
        String msg = getString(R.string.turn_on_location_service);
        SpannableString ss2 = new SpannableString(msg);
        int size2 = getResources().getDimensionPixelSize(R.dimen.navigation_zone_controller_txt_size);
        ss2.setSpan(new AbsoluteSizeSpan(size2), 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new ForegroundColorSpan(Color.WHITE), 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new CustomTypefaceSpan("", regularTypeface), 0, msg.length(),  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.setMessage(ss2);

        AlertDialog dialog = builder.create();
        dialog.show();

        // The button is fetched after show() because AlertDialog builds its buttons only when the
        // dialog is shown.
        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setTypeface(boldTypeface);
    }

    public void setMaxSpeed(int maxSpeed) {
        // Only ever raises the maximum; with max 100, a call with 80 leaves 100 and a call with
        // 150 sets 150.
        if (speedSeekBar.getMax() < maxSpeed) {
            speedSeekBar.setMax(maxSpeed);
        }
    }

    public void setCurrentSpeed() {
        if (getActivity() == null) return;
        // Posted to the UI thread because ChangeSpeedThread and ChangeAccelerationThread call this
        // from worker threads.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                curSpeed.setText(speedSeekBar.getProgress()+"");

                // Maps speed linearly onto the ring; with maxValue 120 and progress 60 the ring is
                // half of maxColorRingRad, and nothing caps values above the maximum.
                float speedPreferredRadian = getCurrentSpeed() * motionView.maxColorRingRad / motionView.maxValue;
                // Acceleration is capped at a full ring; with maxAccValue 3, an acceleration of
                // 1.5 gives half and 4 gives the full ring.
                float accPrefferedRadian = Math.min(motionView.acceleration * motionView.maxColorRingRad / motionView.maxAccValue, motionView.maxColorRingRad);

                float seekPreferedRadian = speedSeekBar.getProgress() * motionView.maxColorRingRad / motionView.maxValue;

                if (currentMotionMode == MotionMode.Acceleration) {
                    motionView.colorRingRad = accPrefferedRadian;
                }
                else {
                    motionView.colorRingRad = Math.max(seekPreferedRadian, speedPreferredRadian);
                }

                //Adding button arc radius
                motionView.colorRingRad += motionView.plusButtonArcRadius;

                int[] colors = motionView.getColors();
                //Display Multicolor if multicolor is enabled
                if (isSingleColor == false) {
                    // Ring fraction without the button arc, capped at 1; a ring of 50 on a 100
                    // maximum gives 0.5.
                    float factor = Math.min(1, (motionView.colorRingRad - motionView.plusButtonArcRadius) / motionView.maxColorRingRad);
                    // Copies the colors in reverse, so [a, b, c] becomes [c, b, a], before
                    // interpolation.
                    int[] reversedColorPattern = new int[colors.length];
                    int j = colors.length - 1;
                    for (int i = 0; i < colors.length; i++) {
                        reversedColorPattern[i] = colors[j--];
                    }
                    int[] interpolatedColorByRadius = XKGColors.getInterpolatedColorByRadius(reversedColorPattern, factor);
                    motionView.setInterpolatedColor(interpolatedColorByRadius[0]);
                    // This progress keeps the button arc; with maxColorRingRad 100 and arc 10,
                    // half speed gives 60 / 110, about 0.545, and zero speed gives 10 / 110 rather
                    // than 0.
                    setMultiColorsToMarkers(interpolatedColorByRadius[0], motionView.colorRingRad / (motionView.maxColorRingRad + motionView.plusButtonArcRadius));
                }
                else {
                    // Unlike the multicolour case, the button arc is subtracted first, so the
                    // full ring gives 1. The same half speed gives 50 / 100 = 0.5.
                    setSingleColorsToMarkers((motionView.colorRingRad - motionView.plusButtonArcRadius) / motionView.maxColorRingRad);
                }
                // Runs last, after colorRingRad holds its final value for this update.
                motionView.changeSpeed();
            }
        });
    }

    public int getCurrentSpeed() {
        return speedSeekBar.getProgress();
    }

    public void plusButtonPressed() {
        // The plus button opens the picker that matches the current color mode.
        if (isSingleColor) {
            //Show color wheel
            displaySingleColorWheel();
        } else {
            //Show MC list
            displayMultiColorList();
        }
    }

    public void displayMultiColorList() {
        DialogFragment newFragment = new MusicMultiColorListDialog();
        Bundle bundle = new Bundle();
        // Tags the dialog with the Motion list type.
        bundle.putString("MultiColorListType", "Motion");
        newFragment.setArguments(bundle);
        newFragment.show(getFragmentManager(), TAG);
    }

    public void displaySingleColorWheel() {
        Intent i;
        i = new Intent(getActivity(), MusicSingleColorPicker.class);
        // Tags the picker activity with the Motion picker type.
        i.putExtra("SingleColorPickerType", "Motion");
        getActivity().startActivity(i);
    }

    private static IntentFilter makeMotionIntentFilter() {
        // Lists the same three actions that motionReceiver switches on.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(MOTION_MULTI_COLOR_CHANGE);
        filter.addAction(MOTION_SINGLE_COLOR_CHANGE);
        filter.addAction(UPDATE_MARKERS);
        return filter;
    }

    private void updateWheelMarkers() {
        wheelMarkers = db.getWheelMarkers();
    }

    private void setMultiColor() {
        // Marks the multi button as selected and stores color mode 1.
        isSingleColor = false;
        singleColorLayout.setBackground(getResources().getDrawable(R.drawable.round_corner_stroke));
        singleColorText.setTextColor(Color.WHITE);
        multiColorLayout.setBackground(getResources().getDrawable(R.drawable.round_corner));
        multiColorText.setTextColor(getResources().getColor(R.color.bg_color));
        saveColorModePreference(1);

        //Double checks if the multicolor pattern is selected properly
        PatternColorPalettes color;
        int len = AppGlobal.motionMultiColorPattern.getColorPalettes().size();
        // An empty pattern falls back to the first pattern in the db, or to yellow and red when
        // the db has none; that fallback returns without saving a color id.
        if (len == 0) {
            List<MusicMultiColorListItemHolder> mMusicMultiColorList = db.getMusicMultiColorList();
            if (mMusicMultiColorList.size() == 0) {
                //Default colors
                motionView.setMulticolor(new int[]{Color.YELLOW, Color.RED});
                return;
            }
            else {
                AppGlobal.motionMultiColorPattern = new MusicMultiColorListItemHolder(mMusicMultiColorList.get(0));
                len = AppGlobal.motionMultiColorPattern.getColorPalettes().size();

                // Reverses a copy so the shared pattern's own list keeps its order; palettes [p1,
                // p2, p3] become colors [p3, p2, p1].
                List<PatternColorPalettes> arr = new ArrayList<>(AppGlobal.motionMultiColorPattern.getColorPalettes());
                Collections.reverse(arr);
                int[] colors = new int[len];
                for (int i = 0; i < len; i++) {
                    color = arr.get(i);
                    colors[i] = color.getColor();
                }
                saveColorIdPreference(AppGlobal.motionMultiColorPattern.getId());
                motionView.setMulticolor(colors);
            }
        }
        else {
            int[] colors = new int[len];
            List<PatternColorPalettes> arr = new ArrayList<>(AppGlobal.motionMultiColorPattern.getColorPalettes());
            Collections.reverse(arr);
            for (int i = 0; i < len; i++) {
                color = arr.get(i);
                colors[i] = color.getColor();
            }
            saveColorIdPreference(AppGlobal.motionMultiColorPattern.getId());
            motionView.setMulticolor(colors);
        }
    }

    private void setSingleColor() {
        // Marks the single button as selected and stores color mode 2.
        isSingleColor = true;
        singleColorLayout.setBackground(getResources().getDrawable(R.drawable.round_corner));
        singleColorText.setTextColor(getResources().getColor(R.color.bg_color));
        multiColorLayout.setBackground(getResources().getDrawable(R.drawable.round_corner_stroke));
        multiColorText.setTextColor(Color.WHITE);
        saveColorModePreference(2);

        List<WheelMarker> wheelMarkers = new ArrayList<>();
        // This local list shadows the field, so the cached wheelMarkers is left unchanged here.
        wheelMarkers = db.getWheelMarkers();

        List<WheelMarker> colorWheels = new ArrayList<>();
        for (WheelMarker wm : wheelMarkers) {
            // Only Color and Kelvin wheels contribute colors, in db order.
            if (wm.getWheelType() == XKGColors.WheelType.Color || wm.getWheelType() == XKGColors.WheelType.Kelvin) {
                colorWheels.add(wm);
            }
        }
        int len = colorWheels.size();
        int [] colors;
        // With no such wheels the view gets yellow and red, and the loop below adds nothing.
        if (len == 0) {
            colors = new int[]{Color.YELLOW, Color.RED};
        }
        else {
            colors = new int[len];
        }

        int i = 0;
        for (WheelMarker wm : colorWheels) {
            colors[i++] = wm.getColor();
        }
        motionView.setSingleColors(colors);
    }

    /**
     * 1 for multi color and 2 for single, the values setColorAndMotionMode reads back.
     */
    private void saveColorModePreference(int ledMode) {
        SharedPreferences pref = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("MotionColorMode", ledMode);
        editor.commit();
    }

    /**
     * Written whenever setMultiColor applies a pattern taken from AppGlobal or the db.
     */
    private void saveColorIdPreference(int colorId) {
        SharedPreferences pref = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("MotionColorId", colorId);
        editor.commit();
    }

    private void changeSpeedUnit() {
        // The label text decides the direction; mph switches to kph and anything else switches
        // back to mph.
        if (speedUnit.getText().toString().equals(getResources().getString(R.string.mph))) {
            currSpeedUnitscale = speedUnitKm;
            speedUnit.setText(R.string.kph);

            // 120 mph becomes round(193.1) = 193 km/h; the view's max is capped at 300 while the
            // seek bar gets the uncapped value.
            int newMval = Math.round(motionView.maxValue * 1.60934f);
            motionView.maxValue = Math.min(300, newMval);

            int progress = speedSeekBar.getProgress();
            speedSeekBar.setMax(newMval);

            // A progress of 60 mph becomes round(96.56) = 97 km/h.
            int newPVal = Math.round(progress * 1.60934f);
            curSpeed.setText("" + newPVal);
            speedSeekBar.setProgress(newPVal);
        }
        else {
            currSpeedUnitscale = speedUnitMile;
            speedUnit.setText(R.string.mph);

            float max = speedSeekBar.getMax();
            int progress = speedSeekBar.getProgress();

            // Works from the seek bar max, so 193 km/h gives round(119.9) = 120 mph and the round
            // trip ends where it began.
            motionView.maxValue = Math.round(max * 0.621371f);
            speedSeekBar.setMax((int) Math.min(300.0f, motionView.maxValue));

            int newPV = Math.round(progress * 0.621371f);
            // Clamps the converted progress so it never exceeds the new maximum.
            if (newPV > motionView.maxValue ) newPV = (int) motionView.maxValue;
            curSpeed.setText("" + newPV);
            speedSeekBar.setProgress(newPV);
        }
        motionView.invalidateViews();
    }

    private void switchSpeedAccel() {
        SharedPreferences pref = getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // onClick has already flipped currentMotionMode; this applies the new mode to the views
        // and saves 1 or 2 under "MotionMode".
        switch (currentMotionMode) {
            case Acceleration:
                speedImg.setAlpha(.5f);
                accelImg.setAlpha(1f);
                layoutAccel.setVisibility(View.VISIBLE);
                layoutSpeed.setVisibility(View.GONE);
                editor.putInt("MotionMode", 2);
                break;
            case Speed:
                speedImg.setAlpha(1f);
                accelImg.setAlpha(.5f);
                layoutSpeed.setVisibility(View.VISIBLE);
                layoutAccel.setVisibility(View.GONE);
                editor.putInt("MotionMode", 1);
                break;
        }
        editor.commit();
        motionView.invalidateViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.lblSpeedUnit:
                changeSpeedUnit();
                break;

            case R.id.change_mode:
                // Flips the mode first, since switchSpeedAccel only reads it.
                if (currentMotionMode == MotionMode.Speed) {
                    currentMotionMode = MotionMode.Acceleration;
                }
                else {
                    currentMotionMode = MotionMode.Speed;
                }
                switchSpeedAccel();
                break;

            case R.id.single_color_layout:
                setSingleColor();
                break;

            case R.id.multi_color_layout:
                setMultiColor();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        // Every change, by the user or by setProgress from the sensor and location paths, moves
        // the needle.
        switch (seekBar.getId()) {

            case R.id.speedSeekBar:
                motionView.changeNeedle();

                // Each progress change during a drag starts another thread; every one of them
                // loops until onStopTrackingTouch clears the flag.
                if (enableChangeSpeedThread) {
                    new ChangeSpeedThread().start();
                }
                break;

            case R.id.accSeekBar:
                motionView.changeNeedle();

                if (enableChangeAccelerationThread) {
                    new ChangeAccelerationThread().start();
                }
                break;

        }
    }

    //For playing with speedSeekBar
    private class ChangeSpeedThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Refreshes the gauge every interval ms while the speed bar is dragged.
                while (enableChangeSpeedThread) {
                    setCurrentSpeed();
                    Thread.sleep(interval);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    //For playing with AccSeekBar
    private class ChangeAccelerationThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                // Refreshes the acceleration readout every interval ms while the acceleration bar
                // is dragged.
                while (enableChangeAccelerationThread) {
                    setAcceleration();
                    Thread.sleep(interval);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        switch (seekBar.getId()) {

            case R.id.speedSeekBar:
                // Resets the bar to the view's maximum, truncated to int (120.7 becomes 120),
                // before the drag begins.
                speedSeekBar.setMax((int) motionView.maxValue);
                enableChangeSpeedThread = true;
                break;

            case R.id.accSeekBar:
                enableChangeAccelerationThread = true;
                break;

        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clears both flags whichever bar was released, which ends all running drag threads.
        enableChangeAccelerationThread = false;
        enableChangeSpeedThread = false;
    }

    public void setMultiColorsToMarkers(int color, float progress) {
        // Nothing is sent while an MC type controller is connected; checkForMcTypeControllerAlert
        // shows the alert in that same case.
        if (XKGUtil.isMcTypeControllerConnected()) {
            return;
        }

        // Sends the interpolated color with the cached marker list and the ring progress from
        // setCurrentSpeed.
        sendMusicMultiColor.setColorForMotion(
                color,
                wheelMarkers,
                progress);
    }

    public void setSingleColorsToMarkers(float progress) {
        if (XKGUtil.isMcTypeControllerConnected()) {
            return;
        }

        // Sends the cached marker list with the ring fraction from setCurrentSpeed.
        sendMusicSingleColor.setColors(
                wheelMarkers,
                progress);
    }

    // ** Accelerometer
    private long lastSensorChange = 0;
    /**
     * Filter state kept between events; both arrays start at zero.
     */
    float[] gravity = new float[3];
    float[] linear_acceleration = new float[3];
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Throttles to at most one processed event per 100 ms; skipped events do not update the
        // gravity filter.
        if (System.currentTimeMillis() - lastSensorChange < 100) return;

        // Each step keeps 80% of the old gravity estimate and takes 20% of the new reading; from
        // zero, a steady z of 9.81 gives gravity 1.962 and linear 7.848 on the first event, with
        // linear shrinking as the estimate converges.
        final float alpha = 0.8F;

        // Isolate the force of gravity with the low-pass filter.
        gravity[0] = alpha * gravity[0] + (1 - alpha) * sensorEvent.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * sensorEvent.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * sensorEvent.values[2];

        linear_acceleration[0] = sensorEvent.values[0] - gravity[0];
        linear_acceleration[1] = sensorEvent.values[1] - gravity[1];
        linear_acceleration[2] = sensorEvent.values[2] - gravity[2];

        //Horizontal acceleration magnitude in g
        float mag = (float) Math.sqrt((linear_acceleration[0]/9.81f) * (linear_acceleration[0]/9.81f) + (linear_acceleration[1]/9.81f) * (linear_acceleration[1]/9.81f));
        Log.d("Acceleration", Float.toString(mag));

        //Shown on the seek bar as g * 100, max value is 300
        accSeekBar.setProgress(Math.min(300, (int) (mag * 100.0f)));

        //Check to see if it's currently on acceleration mode, changed the current speed ring also
        if (currentMotionMode == MotionMode.Acceleration) {
            setAcceleration();
        }

        // Stamped after processing so the next 100 ms window starts from this event.
        lastSensorChange = System.currentTimeMillis();
    }

    private void setAcceleration() {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turns seek bar progress back into g; 50 becomes 0.5.
                float progress = accSeekBar.getProgress() / 100f;

                // Zero shows "0"; values below 1 drop the first zero, so 0.5 gives "0.50" then
                // ".50"; 1.25 stays "1.25". The format follows the default locale.
                String curAcceleration = progress == 0 ? "0" : progress < 1 ? String.format("%.02f", progress).replaceFirst("0", "") : String.format("%.02f", progress);
                currentAcc2.setText(curAcceleration);

                motionView.setAcceleration(progress);
                // setCurrentSpeed posts its own UI update, which redraws the ring from the new
                // acceleration.
                setCurrentSpeed();
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        Log.i(TAG, "Accuracy changed");
    }

    protected void startLocationUpdates() {
        // Without permission this only asks for it; the service starts later from
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
        else {
            // From Build.VERSION_CODES.O on, the service is started as a foreground service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getActivity().startForegroundService(new Intent(getActivity(), LocationUpdateService.class));
            } else {
                getActivity().startService(new Intent(getActivity(), LocationUpdateService.class));
            }
        }
    }

    protected void stopLocationUpdates() {
        // Without the permission the service was never started here, so there is nothing to stop.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        getActivity().stopService(new Intent(getActivity(), LocationUpdateService.class));
    }

    private long lastTimeInMillis = 0;
    public void onLocationChanged(Location location) {
        if (location == null) return;
        logLocation(location);

        // A fix with no speed drops the gauge to zero.
        if (!location.hasSpeed()) {
            speedSeekBar.setProgress(0);
            setCurrentSpeed();
            return;
        }

        // m/s times 3600 gives meters per hour, then the unit factor gives miles or km per hour
        // for the current label.
        float speed = location.getSpeed() * 60 * 60;
        if (speedUnit.getText().toString().equals(getResources().getString(R.string.mph))) {
            speed *= meterToMileUnit;
            Log.i(TAG, "Speed : " + speed + " mile");
        }
        else {
            speed *= meterToKmUnit;
            Log.i(TAG, "Speed : " + speed + " km");
        }
        // The max is set before the progress, so a speed of 130 on a 120 max shows 120, as SeekBar
        // clamps progress to its max.
        speedSeekBar.setMax(Math.round(motionView.maxValue));
        speedSeekBar.setProgress(Math.round(speed));
        mCurrentLocation = location;

        lastTimeInMillis = System.currentTimeMillis();
        setCurrentSpeed();
    }

    private void logLocation(Location location) {
        // A new formatter is built on each call; getTime() is the fix time in epoch milliseconds.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("dd MMM yy hh:mm:ss:SSSS");
        Log.i(TAG,
                "Location update : " +
                        mDateFormat.format(location.getTime()) +
                        " -> " +
                        location.getSpeed() + " "  +
                        location.getLatitude() + " : " +
                        location.getLongitude());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Restarts updates only when exactly one result came back for REQUEST_LOCATION and it was
        // granted.
        if (requestCode == REQUEST_LOCATION && grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            //Permission granted
            startLocationUpdates();
        }
    }

    private void showColorSelector() {}

}
