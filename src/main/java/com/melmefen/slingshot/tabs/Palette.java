package com.melmefen.slingshot.tabs;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.melmefen.slingshot.AddDefaultFavoriteColors;
import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.MainActivity;
import com.melmefen.slingshot.FavoriteAndWheelSelection;
import com.melmefen.slingshot.PatternModel;
import com.melmefen.slingshot.R;
import com.melmefen.slingshot.controller.command.manager.SendBaseAnimation;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.graphics.ColorWheel;
import com.melmefen.slingshot.helper.FavoriteCircle;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The Palette tab: one marker per connected zone on a quarter colour wheel (ColorWheel). Moving a
 * marker lights its zone (or its group) with the colour, temperature or brightness under it; the
 * animation and speed of the selected marker are chosen below the wheel. The plus button opens
 * FavoriteAndWheelSelection (wheel type, favourites, set as default).
 */
public class Palette extends Fragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * What FavoriteAndWheelSelection returns as "WheelSelected": one of the wheels, or
     * SetAsDefault (with FavoriteAndWheelSelection.SET_DEFAULT_TYPE).
     */
    public enum WheelSelection {
        Color, Kelvin, Mono, SetAsDefault
    }

    static final int REQUEST_FAVORITE_AND_WHEEL = 100;
    public static final int RESULT_WHEEL_SELECTED = 101;
    public static final int RESULT_FAVORITE_SELECTED = 102;
    /* In milliseconds, between two zone writes (as Music spaces its colour writes). */
    static final int WRITE_INTERVAL = 20;
    /* In milliseconds, between two zones of a set-default pass (as Pattern's SetDefaultTimerTask). */
    static final int DEFAULT_INTERVAL = 300;
    /* In milliseconds: the speed is sent when the bar has rested this long. */
    static final int SPEED_SEND_DELAY = 300;

    MelmeFenDBAdapter db;
    ColorWheel colorWheel;
    View animationLayout;
    RadioGroup animationGroup;
    SeekBar speedSeekBar;
    TextView noZones;
    Handler handler;
    SendBaseAnimation sendBaseAnimation;

    // Top-level markers of the connected zones; a group is one marker.
    List<WheelMarker> markers = new ArrayList<>();
    int selectedIndex = -1;
    boolean updatingPanel = false;

    /****** INITIATE ******/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.palette_tab, container, false);
        db = new MelmeFenDBAdapter(getActivity());
        handler = new Handler();
        // SendBaseAnimation holds a Handler of the thread that builds it, so it is built here.
        sendBaseAnimation = new SendBaseAnimation();

        colorWheel = (ColorWheel) v.findViewById(R.id.palette_color_wheel);
        animationLayout = v.findViewById(R.id.palette_animation_layout);
        animationGroup = (RadioGroup) v.findViewById(R.id.palette_animation_group);
        speedSeekBar = (SeekBar) v.findViewById(R.id.palette_speed_seek_bar);
        noZones = (TextView) v.findViewById(R.id.palette_no_zones);

        colorWheel.setInstance(this);
        colorWheel.setWheelType(AppGlobal.lastSelectedWheelType);

        // One choice per animation type, labelled with its name.
        for (ColorWheel.AnimationType type : ColorWheel.AnimationType.values()) {
            RadioButton button = new RadioButton(getActivity());
            button.setId(View.generateViewId());
            button.setText(type.name());
            button.setTextColor(Color.WHITE);
            button.setTag(type);
            animationGroup.addView(button);
        }
        animationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (updatingPanel || checkedId == -1) return;
                View button = group.findViewById(checkedId);
                if (button != null) setAnimationType((ColorWheel.AnimationType) button.getTag());
            }
        });
        speedSeekBar.setOnSeekBarChangeListener(this);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateWheelMarkers();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && handler != null) {
            // Another tab may have lit the zones meanwhile, so the palette's light is sent again
            // once the tab is back.
            updateWheelMarkers();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isHidden() || getActivity() == null) return;
                    sendLight(flatten(markers));
                }
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopDefaultTimerTask();
        if (handler != null) handler.removeCallbacks(sendSpeedRunnable);
    }

    /**
     * Reloads the connected zones' markers and redraws them. Markers without a place get one
     * (XKGUtil.setMarkerLocation), and the default favourites are added when there are none. May
     * be called while the tab is hidden or before its view exists. Zones switched on or off
     * meanwhile (the drawer's "ZoneSwitch") are sent again while the tab shows.
     */
    public void updateWheelMarkers() {
        Context context = getActivity();
        if (context == null) return;
        if (db == null) db = new MelmeFenDBAdapter(context);

        WheelMarker previous = getSelectedMarker();
        List<WheelMarker> loaded = db.getWheelMarkers();
        new XKGUtil(context).setMarkerLocation(loaded);
        List<WheelMarker> before = flatten(markers), switched = flatten(loaded);
        for (int i = switched.size() - 1; i >= 0; i--) {
            int j = before.indexOf(switched.get(i));
            if (j == -1 || before.get(j).getBrightness() == switched.get(i).getBrightness()) switched.remove(i);
        }
        markers = loaded;

        // Keep the selected zone (or group); otherwise the first marker of the remembered wheel.
        selectedIndex = -1;
        if (previous != null) selectedIndex = markers.indexOf(previous);
        if (selectedIndex == -1 && AppGlobal.lastSelectedWheelType != null) {
            for (int i = 0; i < markers.size(); i++) {
                if (markers.get(i).getWheelType() == AppGlobal.lastSelectedWheelType) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        if (selectedIndex == -1 && markers.size() > 0) selectedIndex = 0;

        if (markers.size() > 0) {
            new AddDefaultFavoriteColors(context, markers, XKGUtil.getPlusButtonArcRadius(context),
                    XKGUtil.getWheelRadius(context)).addDefaultFavorites();
        }
        refreshViews();
        if (isVisible()) sendLight(switched);
    }

    /** Redraws the wheel and the animation choices for the current markers and selection. */
    private void refreshViews() {
        if (colorWheel == null) return;
        WheelMarker selected = getSelectedMarker();
        if (selected != null) colorWheel.setWheelType(selected.getWheelType());
        colorWheel.setMarkers(markers, selectedIndex);
        noZones.setVisibility(markers.size() == 0 ? View.VISIBLE : View.GONE);
        updateAnimationPanel();
    }

    private void updateAnimationPanel() {
        if (animationLayout == null) return;
        WheelMarker selected = getSelectedMarker();
        if (selected == null) {
            animationLayout.setVisibility(View.GONE);
            return;
        }
        animationLayout.setVisibility(View.VISIBLE);
        updatingPanel = true;
        for (int i = 0; i < animationGroup.getChildCount(); i++) {
            View button = animationGroup.getChildAt(i);
            if (button.getTag() == selected.getAnimationType()) animationGroup.check(button.getId());
        }
        speedSeekBar.setProgress(Math.round(selected.getSpeed() * speedSeekBar.getMax()));
        updatingPanel = false;
    }

    /****** MARKERS ******/
    WheelMarker getSelectedMarker() {
        return selectedIndex >= 0 && selectedIndex < markers.size() ? markers.get(selectedIndex) : null;
    }

    private int indexOf(WheelMarker marker) {
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i) == marker) return i;
        }
        return -1;
    }

    /** Copies of the zones a marker stands for: its group members, or itself. */
    static List<WheelMarker> flatten(WheelMarker marker) {
        List<WheelMarker> zones = new ArrayList<>();
        if (marker.getGroupMarkers().size() > 0) {
            for (WheelMarker member : marker.getGroupMarkers()) zones.add(new WheelMarker(member));
        } else {
            zones.add(new WheelMarker(marker));
        }
        return zones;
    }

    static List<WheelMarker> flatten(List<WheelMarker> markers) {
        List<WheelMarker> zones = new ArrayList<>();
        for (WheelMarker marker : markers) zones.addAll(flatten(marker));
        return zones;
    }

    /**
     * A group lights as one: its members take the group's place, wheel, colour (for Mono the
     * sector, each in its own LED colour), animation and speed. Each keeps its own brightness,
     * which says whether its zone is switched on.
     */
    static void applyToGroup(WheelMarker group) {
        for (WheelMarker member : group.getGroupMarkers()) {
            copyLight(group, member);
        }
    }

    /** Gives a marker the place, wheel, colour, animation and speed of another. */
    static void copyLight(WheelMarker from, WheelMarker to) {
        to.setCenter(from.getCenter() == null ? null : new PointF(from.getCenter().x, from.getCenter().y));
        to.setWheelType(from.getWheelType());
        to.setBaseColorBrightness(from.getBaseColorBrightness());
        if (from.getWheelType() == XKGColors.WheelType.Mono) {
            to.setColor(XKGColors.getMonoColor(to.getMarkerBaseColor(), from.getBaseColorBrightness()));
        } else {
            to.setColor(from.getColor());
        }
        to.setAnimationType(from.getAnimationType());
        to.setSpeed(from.getSpeed());
    }

    /** Called by the wheel when a marker is touched. */
    public void onMarkerSelected(WheelMarker marker) {
        int index = indexOf(marker);
        if (index == -1) return;
        selectedIndex = index;
        colorWheel.setWheelType(marker.getWheelType());
        colorWheel.setSelectedIndex(index);
        updateAnimationPanel();
    }

    /**
     * Called by the wheel while a marker is dragged (done = false) and when it is released
     * (done = true). While dragging only the colour goes out; on release the marker is saved and
     * its zones get their animation and colour.
     */
    public void onMarkerMoved(WheelMarker marker, boolean done) {
        applyToGroup(marker);
        if (!done) {
            queueColors(flatten(marker));
            return;
        }
        if (indexOf(marker) == -1) return;
        db.updateWheelMarker(marker);
        sendLight(flatten(marker));
        notifyColorChange();
    }

    /**
     * Called by the wheel when a marker was dropped on another of the same wheel: both become the
     * members of a new group marker, which takes the target's place and light.
     */
    public void onMarkersGrouped(WheelMarker dragged, WheelMarker target) {
        if (indexOf(dragged) == -1 || indexOf(target) == -1) return;

        WheelMarker group = new WheelMarker();
        group.setIsGroupMarker(true);
        group.setMarkerBaseColor(target.getMarkerBaseColor());
        group.setRadius(target.getRadius());
        group.setTextSize(target.getTextSize());
        group.setBrightness(1f);
        copyLight(target, group);

        List<WheelMarker> members = new ArrayList<>();
        for (WheelMarker zone : flatten(Arrays.asList(target, dragged))) {
            zone.setGroupMarkers(new ArrayList<WheelMarker>());
            zone.setIsGroupMarker(false);
            copyLight(group, zone);
            members.add(zone);
        }
        group.setGroupMarkers(members);

        // The old rows go (a group's members with it); addWheelMarker writes the group and its
        // members anew.
        db.deleteWheelMarker(target);
        db.deleteWheelMarker(dragged);
        long id = db.addWheelMarker(group);
        group.setId((int) id);

        selectedIndex = -1;
        markers = db.getWheelMarkers();
        for (int i = 0; i < markers.size(); i++) {
            if (markers.get(i).getId() == id) selectedIndex = i;
        }
        refreshViews();

        sendLight(flatten(group));
        notifyColorChange();
    }

    /** Called by the wheel on a long press: a group can be taken apart. */
    public void onMarkerLongPressed(final WheelMarker marker) {
        if (marker.getGroupMarkers().size() == 0) return;
        new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK)
                .setTitle(R.string.palette_ungroup_title)
                .setMessage(getString(R.string.palette_ungroup_message, ColorWheel.markerLabel(marker)))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ungroup(marker);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Removes the group marker; its members become markers again, spread along the radius around
     * the group's place so each can be picked up (each takes the colour under its new place).
     */
    void ungroup(WheelMarker group) {
        if (indexOf(group) == -1 || group.getGroupMarkers().size() == 0) return;
        List<WheelMarker> members = new ArrayList<>(group.getGroupMarkers());

        // Only the group's own row is deleted: without members in the list the delete keeps them.
        WheelMarker groupOnly = new WheelMarker(group);
        groupOnly.setGroupMarkers(new ArrayList<WheelMarker>());
        db.deleteWheelMarker(groupOnly);

        float plusArc = colorWheel.getPlusButtonArcRadius();
        float wheelRadius = colorWheel.getWheelRadius();
        float scale = colorWheel.getScale();
        PointF center = group.getCenter() != null ? group.getCenter() : XKGUtil.getLocation(0, 1, plusArc, wheelRadius);
        float angleFraction = XKGUtil.getAngleFraction(center);
        float length = (float) Math.hypot(center.x, center.y);
        float markerRadius = group.getRadius() > 0 ? group.getRadius() : getResources().getDimension(R.dimen.marker_radius);
        float step = 2.2f * markerRadius / scale;
        int count = members.size();
        float start = length - step * (count - 1) / 2f;
        if (start + step * (count - 1) > wheelRadius) start = wheelRadius - step * (count - 1);
        if (start < plusArc) start = plusArc;

        for (int i = 0; i < count; i++) {
            WheelMarker member = members.get(i);
            float saturation = (Math.min(wheelRadius, start + step * i) - plusArc) / (wheelRadius - plusArc);
            colorWheel.placeMarker(member, XKGUtil.getLocation(angleFraction, saturation, plusArc, wheelRadius));
            member.setParentId(0);
            member.setGroupMarkers(new ArrayList<WheelMarker>());
            db.updateWheelMarker(member);
        }

        markers = db.getWheelMarkers();
        selectedIndex = markers.indexOf(members.get(0));
        if (selectedIndex == -1 && markers.size() > 0) selectedIndex = 0;
        refreshViews();

        sendLight(flatten(members));
        notifyColorChange();
    }

    /****** ANIMATION AND SPEED ******/
    private void setAnimationType(ColorWheel.AnimationType animationType) {
        WheelMarker selected = getSelectedMarker();
        if (selected == null || animationType == null) return;
        selected.setAnimationType(animationType);
        applyToGroup(selected);
        db.updateWheelMarker(selected);
        sendLight(flatten(selected));
    }

    private final Runnable sendSpeedRunnable = new Runnable() {
        @Override
        public void run() {
            WheelMarker selected = getSelectedMarker();
            if (selected == null) return;
            applyToGroup(selected);
            db.updateWheelMarker(selected);
            sendLight(flatten(selected));
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (updatingPanel || !fromUser) return;
        WheelMarker selected = getSelectedMarker();
        if (selected == null) return;
        selected.setSpeed((float) progress / seekBar.getMax());
        // Sent once the bar rests, not on every step.
        handler.removeCallbacks(sendSpeedRunnable);
        handler.postDelayed(sendSpeedRunnable, SPEED_SEND_DELAY);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        handler.removeCallbacks(sendSpeedRunnable);
        sendSpeedRunnable.run();
    }

    /****** SENDING ******/
    /*
     * Colour writes go out on a worker thread, WRITE_INTERVAL apart. Batches wait in order; a
     * batch for the same zones as the last waiting one replaces it, so a drag sends only its
     * latest colour while a write is under way.
     */
    private final Object writeLock = new Object();
    private final LinkedList<List<WheelMarker>> pendingWrites = new LinkedList<>();
    private boolean writerRunning = false;

    private final Runnable colorWriter = new Runnable() {
        @Override
        public void run() {
            while (true) {
                List<WheelMarker> zones;
                synchronized (writeLock) {
                    if (pendingWrites.isEmpty()) {
                        writerRunning = false;
                        return;
                    }
                    zones = pendingWrites.removeFirst();
                }
                for (WheelMarker zone : zones) {
                    try {
                        writeZoneColor(zone);
                        Thread.sleep(WRITE_INTERVAL);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    };

    /** Queues the colour writes of these zones (copies, see flatten). */
    void queueColors(List<WheelMarker> zones) {
        if (zones.size() == 0) return;
        synchronized (writeLock) {
            if (!pendingWrites.isEmpty() && pendingWrites.getLast().equals(zones)) {
                pendingWrites.removeLast();
            }
            pendingWrites.addLast(zones);
            if (writerRunning) return;
            writerRunning = true;
        }
        new Thread(colorWriter).start();
    }

    /**
     * One zone's colour: MainActivity.writeColors with the colour at the zone's brightness, or
     * writeMonoColors with the level of its sector for a Mono zone.
     */
    private void writeZoneColor(WheelMarker zone) {
        if (AppGlobal.mBluetoothLeService == null) return;
        BluetoothGatt gatt = XKGUtil.getBluetoothGatt(zone.getDeviceAddress());
        if (gatt == null) return;
        if (zone.getWheelType() == XKGColors.WheelType.Mono) {
            int level = Math.round(255 * XKGColors.getMonoBrightness(zone.getBaseColorBrightness()) * zone.getBrightness());
            AppGlobal.mBluetoothLeService.writeMonoColors(level, (byte) zone.getZoneType(), gatt);
        } else {
            int rgb = XKGColors.scaleColor(zone.getColor(), zone.getBrightness());
            MainActivity main = (MainActivity) getActivity();
            if (main != null) main.writeColors(rgb, (byte) zone.getZoneType(), gatt);
        }
    }

    /**
     * Sends these zones their light: SendBaseAnimation goes first (its animation, or the stop of a
     * Mono Solid zone) and the colours follow once it has run, so a stopped zone still shows its
     * colour.
     */
    void sendLight(final List<WheelMarker> zones) {
        if (zones.size() == 0 || AppGlobal.mBluetoothLeService == null) return;
        sendBaseAnimation.setMarkers(zones);
        // SendBaseAnimation runs its sends as a message on this thread's queue; this runs after it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                queueColors(zones);
            }
        });
    }

    /** Tells the Music and Motion tabs that zone colours changed. */
    private void notifyColorChange() {
        Context context = getActivity();
        context.sendBroadcast(new Intent(Music.MusicBroadCastReceiver)
                .putExtra(Music.BROADCAST_ACTION, Music.UPDATE_MARKERS_COLORS));
        context.sendBroadcast(new Intent(Motion.MOTION_SINGLE_COLOR_CHANGE));
    }

    /****** PLUS BUTTON AND ITS RESULTS ******/
    /** Called by the wheel's plus button. */
    public void plusButtonPressed() {
        Intent intent = new Intent(getActivity(), FavoriteAndWheelSelection.class);
        intent.putExtra("WheelType", colorWheel.getWheelType());
        intent.putExtra("SelectedMarkerIndex", Math.max(0, selectedIndex));
        // The result comes back to onActivityResult with this request code.
        startActivityForResult(intent, REQUEST_FAVORITE_AND_WHEEL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FAVORITE_AND_WHEEL || data == null) return;
        if (resultCode == RESULT_WHEEL_SELECTED) {
            WheelSelection wheelSelection = (WheelSelection) data.getSerializableExtra("WheelSelected");
            if (wheelSelection == WheelSelection.SetAsDefault) {
                setDefault(data.getIntExtra(FavoriteAndWheelSelection.SET_DEFAULT_TYPE,
                        FavoriteAndWheelSelection.STARTUP_THEME));
            } else if (wheelSelection != null) {
                selectWheel(wheelSelection);
            }
        } else if (resultCode == RESULT_FAVORITE_SELECTED) {
            applyFavorite(data.getIntExtra("FavColorsID", -1));
        }
    }

    static XKGColors.WheelType toWheelType(WheelSelection wheelSelection) {
        switch (wheelSelection) {
            case Kelvin:
                return XKGColors.WheelType.Kelvin;
            case Mono:
                return XKGColors.WheelType.Mono;
            default:
                return XKGColors.WheelType.Color;
        }
    }

    /** Color and Kelvin markers can change into each other; Mono ones stay Mono. */
    static boolean canTakeWheel(WheelMarker marker, XKGColors.WheelType wheelType) {
        boolean isMono = marker.getWheelType() == XKGColors.WheelType.Mono;
        return isMono == (wheelType == XKGColors.WheelType.Mono);
    }

    /**
     * Shows the chosen wheel. The selected marker (with its group) moves onto it when it can,
     * taking the colour under its place there; otherwise the first marker of that wheel is
     * selected.
     */
    void selectWheel(WheelSelection wheelSelection) {
        XKGColors.WheelType wheelType = toWheelType(wheelSelection);
        AppGlobal.lastSelectedWheelType = wheelType;

        WheelMarker selected = getSelectedMarker();
        if (selected != null && canTakeWheel(selected, wheelType)) {
            if (selected.getWheelType() != wheelType) {
                selected.setWheelType(wheelType);
                PointF center = selected.getCenter() != null ? selected.getCenter()
                        : XKGUtil.getLocation(0, 1, colorWheel.getPlusButtonArcRadius(), colorWheel.getWheelRadius());
                colorWheel.placeMarker(selected, center);
                applyToGroup(selected);
                db.updateWheelMarker(selected);
                sendLight(flatten(selected));
                notifyColorChange();
            }
        } else {
            for (int i = 0; i < markers.size(); i++) {
                if (markers.get(i).getWheelType() == wheelType) {
                    selectedIndex = i;
                    break;
                }
            }
        }
        colorWheel.setWheelType(wheelType);
        colorWheel.setMarkers(markers, selectedIndex);
        updateAnimationPanel();
    }

    /**
     * Gives the markers of the favourite's wheel family (Mono, or Color and Kelvin) the favourite's
     * colours and places, in order (the favourite's markers repeat when it has fewer), then saves
     * and sends them.
     */
    void applyFavorite(int favoriteId) {
        FavoriteCircle favorite = db.getFavoriteCircleById(favoriteId);
        if (favorite == null || favorite.getMarkers() == null || favorite.getMarkers().size() == 0) return;
        List<WheelMarker> favoriteMarkers = favorite.getMarkers();
        boolean monoFavorite = favoriteMarkers.get(0).getWheelType() == XKGColors.WheelType.Mono;
        float plusArc = XKGUtil.getPlusButtonArcRadius(getActivity());
        float wheelRadius = XKGUtil.getWheelRadius(getActivity());

        List<WheelMarker> changed = new ArrayList<>();
        int index = 0;
        for (WheelMarker marker : markers) {
            boolean isMono = marker.getWheelType() == XKGColors.WheelType.Mono;
            if (isMono != monoFavorite) continue;
            WheelMarker source = favoriteMarkers.get(index % favoriteMarkers.size());
            index++;

            if (source.getWheelType() != null) marker.setWheelType(source.getWheelType());
            if (monoFavorite) {
                marker.setBaseColorBrightness(source.getBaseColorBrightness());
                marker.setColor(XKGColors.getMonoColor(marker.getMarkerBaseColor(), source.getBaseColorBrightness()));
            } else {
                marker.setColor(source.getColor() | 0xFF000000);
            }
            PointF center = source.getCenter();
            if (center == null || (center.x == 0 && center.y == 0)) {
                center = monoFavorite
                        ? XKGUtil.getLocation(XKGColors.getMonoBrightness(source.getBaseColorBrightness()), 1, plusArc, wheelRadius)
                        : XKGUtil.getLocationOfColor(source.getColor(), plusArc, wheelRadius);
            }
            marker.setCenter(new PointF(center.x, center.y));
            applyToGroup(marker);
            db.updateWheelMarker(marker);
            changed.add(marker);
        }
        if (changed.size() == 0) return;

        if (getSelectedMarker() == null || changed.indexOf(getSelectedMarker()) == -1) {
            selectedIndex = indexOf(changed.get(0));
        }
        refreshViews();
        sendLight(flatten(changed));
        notifyColorChange();
    }

    /****** SET AS DEFAULT ******/
    /*
     * Stores each zone's current light (its animation, or a steady light, in its colour) on its
     * controller, one zone per tick, the way Pattern's SetDefaultTimerTask stores a pattern.
     */
    final List<WheelMarker> defaultZones = new ArrayList<>();
    int defaultType = FavoriteAndWheelSelection.STARTUP_THEME;
    private Timer setDefaultTimer = null;

    private class SetDefaultTimerTask extends TimerTask {
        @Override
        public void run() {
            WheelMarker zone;
            synchronized (defaultZones) {
                if (defaultZones.size() == 0) {
                    stopDefaultTimerTask();
                    return;
                }
                zone = defaultZones.remove(0);
            }
            try {
                sendDefault(zone);
            } catch (Exception ex) {
                // An exception escaping a TimerTask kills the Timer, so the other zones would not
                // be stored.
                ex.printStackTrace();
            }
        }
    }

    private void sendDefault(WheelMarker zone) {
        MelmeFenController controller = XKGUtil.getController(zone.getDeviceAddress());
        if (controller == null || controller.getGatt() == null || AppGlobal.mBluetoothLeService == null) return;

        int color;
        float brightness;
        if (zone.getWheelType() == XKGColors.WheelType.Mono) {
            // The level writeMonoColors sends, as white.
            color = Color.WHITE;
            brightness = XKGColors.getMonoBrightness(zone.getBaseColorBrightness()) * zone.getBrightness();
        } else {
            color = zone.getColor() | 0xFF000000;
            brightness = zone.getBrightness();
        }
        List<Integer> colors = new ArrayList<>(Arrays.asList(color));
        List<Short> payload = new PatternModel().getAnimationPayload(
                XKGUtil.getBasePatternName(zone.getAnimationType()), zone.getSpeed(), brightness, colors);
        if (payload == null) return;

        byte defaultSelection;
        // Below revision 16 the selection byte is the payload length; newer controllers take the
        // slot, and slot 0 is skipped on revisions whose low four bits are 9.
        if (controller.getFirmwareRevision() < 16) {
            defaultSelection = (byte) payload.size();
        } else {
            if (defaultType == FavoriteAndWheelSelection.STARTUP_THEME
                    && (controller.getFirmwareRevision() & 0x0f) == 9) {
                return;
            }
            defaultSelection = (byte) defaultType;
        }
        ArrayList<Byte> header = new ArrayList<Byte>(Arrays.asList(
                (byte) zone.getZoneType(),
                (byte) 6,
                defaultSelection));
        AppGlobal.mBluetoothLeService.setRGBDefaultAnimation(header, payload, controller.getGatt());
    }

    void setDefault(int slot) {
        if (setDefaultTimer != null || markers.size() == 0) return;
        defaultType = slot;
        synchronized (defaultZones) {
            defaultZones.clear();
            defaultZones.addAll(flatten(markers));
        }
        if (getActivity() != null) {
            Toast.makeText(getActivity(), R.string.palette_default_msg, Toast.LENGTH_LONG).show();
        }
        setDefaultTimer = new Timer();
        setDefaultTimer.schedule(new SetDefaultTimerTask(), 0, DEFAULT_INTERVAL);
    }

    private synchronized void stopDefaultTimerTask() {
        if (setDefaultTimer != null) {
            setDefaultTimer.cancel();
            setDefaultTimer = null;
        }
    }
}
