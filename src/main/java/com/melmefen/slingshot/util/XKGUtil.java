package com.melmefen.slingshot.util;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.db.MelmeFenDBAdapter;
import com.melmefen.slingshot.graphics.ColorWheel;
import com.melmefen.slingshot.helper.FavoriteCircle;
import com.melmefen.slingshot.helper.MelmeFenController;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.map.MarkerGroupMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers shared by the tabs, the wheel and the command senders: controller lookup, marker
 * grouping, the quarter-wheel geometry, animation speed and a few screen queries.
 *
 * Wheel geometry: a marker's centre is stored in wheel coordinates, origin at the wheel's corner
 * (the centre of the plus-button arc), x and y >= 0. A point at angle a (0 to 90 degrees) and
 * distance r has angle fraction f = a / 90 degrees and saturation
 * s = (r - plusButtonArcRadius) / (wheelRadius - plusButtonArcRadius), the same placement
 * AddDefaultFavoriteColors uses. XKGColors turns (f, s) into the colour of each wheel type.
 */
public class XKGUtil {

    /** Wheel radius as a fraction of the smaller screen side (default geometry). */
    private static final float WHEEL_SCREEN_FRACTION = 0.8f;
    /** Plus-button arc radius as a fraction of the wheel radius (default geometry). */
    public static final float PLUS_BUTTON_ARC_FRACTION = 0.25f;
    /** Number of default slots new markers are spread over along the wheel's angle. */
    private static final int MARKER_SLOTS = 8;

    Context context;

    public XKGUtil(Context context) {
        this.context = context;
    }

    /* ================================================================ controllers */

    private static List<MelmeFenController> getControllers() {
        // A copy, because the list is changed on the main thread while senders read it on their
        // own threads.
        try {
            return new ArrayList<>(AppGlobal.melmefenControllers);
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /** The paired controller with this device address, or null. */
    public static MelmeFenController getController(String deviceAddress) {
        if (deviceAddress == null) return null;
        for (MelmeFenController controller : getControllers()) {
            if (controller != null && controller.getBluetoothDevice() != null
                    && deviceAddress.equals(controller.getBluetoothDevice().getAddress())) {
                return controller;
            }
        }
        return null;
    }

    /** The GATT connection of the controller with this device address, or null. */
    public static BluetoothGatt getBluetoothGatt(String deviceAddress) {
        MelmeFenController controller = getController(deviceAddress);
        return controller == null ? null : controller.getGatt();
    }

    private static boolean isConnected(MelmeFenController controller) {
        return controller != null
                && controller.getConnectionStatus() == MelmeFenController.ConnectionStatus.Ready
                && controller.getGatt() != null;
    }

    private static List<MelmeFenController> getConnectedControllers() {
        List<MelmeFenController> connected = new ArrayList<>();
        for (MelmeFenController controller : getControllers()) {
            if (isConnected(controller)) connected.add(controller);
        }
        return connected;
    }

    /** Firmware below 0x10: no custom default slots, no smart sensor. */
    private static boolean isOldController(MelmeFenController controller) {
        return controller.getFirmwareRevision() < 0x10;
    }

    /**
     * McType controllers: firmware 0x10 or newer whose low nibble is 9 (the ramp-mode ones). They
     * have no startup slot and take no music/motion colours.
     */
    private static boolean isMcTypeController(MelmeFenController controller) {
        return controller.getFirmwareRevision() >= 0x10 && (controller.getFirmwareRevision() & 0x0F) == 9;
    }

    /** True when controllers are connected and all of them have firmware below 0x10. */
    public static boolean isOnlyOldControllerConnected() {
        List<MelmeFenController> connected = getConnectedControllers();
        if (connected.size() == 0) return false;
        for (MelmeFenController controller : connected) {
            if (!isOldController(controller)) return false;
        }
        return true;
    }

    /** True when controllers are connected and all of them are McType. */
    public static boolean isOnlyMcTypeConnected() {
        List<MelmeFenController> connected = getConnectedControllers();
        if (connected.size() == 0) return false;
        for (MelmeFenController controller : connected) {
            if (!isMcTypeController(controller)) return false;
        }
        return true;
    }

    /** True when at least one connected controller is McType. */
    public static boolean isMcTypeControllerConnected() {
        for (MelmeFenController controller : getConnectedControllers()) {
            if (isMcTypeController(controller)) return true;
        }
        return false;
    }

    /* ================================================================ markers */

    /** The zones the markers stand for: each group marker is replaced by its members. */
    public static List<WheelMarker> getZones(List<WheelMarker> markers) {
        List<WheelMarker> zones = new ArrayList<>();
        for (WheelMarker w : markers) {
            if (w.getGroupMarkers().size() == 0) {
                zones.add(w);
            } else {
                zones.addAll(w.getGroupMarkers());
            }
        }
        return zones;
    }

    /**
     * Groups zone markers by device address, in input order; each value holds that controller's
     * markers. The input must already be flattened (no group parents).
     */
    public static Map<String, List<WheelMarker>> getGroupedMarkers(List<WheelMarker> markers) {
        MarkerGroupMap map = new MarkerGroupMap();
        if (markers == null) return map;
        for (WheelMarker marker : markers) {
            if (marker == null || marker.getDeviceAddress() == null) continue;
            List<WheelMarker> list = map.get(marker.getDeviceAddress());
            if (list == null) {
                list = new ArrayList<>();
                map.put(marker.getDeviceAddress(), list);
            }
            list.add(marker);
        }
        return map;
    }

    /**
     * True when a favourite's marker colours are the given colours (compared as sets of RGB, alpha
     * ignored).
     */
    public static boolean isFavExist(List<FavoriteCircle> favoriteCircles, List<Integer> colors) {
        if (favoriteCircles == null || colors == null) return false;

        Set<Integer> wanted = new HashSet<>();
        for (Integer color : colors) {
            if (color != null) wanted.add(color & 0xFFFFFF);
        }

        for (FavoriteCircle favoriteCircle : favoriteCircles) {
            if (favoriteCircle == null || favoriteCircle.getMarkers() == null
                    || favoriteCircle.getMarkers().size() == 0) continue;
            Set<Integer> favColors = new HashSet<>();
            for (WheelMarker marker : favoriteCircle.getMarkers()) {
                favColors.add(marker.getColor() & 0xFFFFFF);
            }
            if (favColors.equals(wanted)) return true;
        }
        return false;
    }

    /**
     * Places the markers that have no centre yet (null, or (0,0) as a NULL centre reads back from
     * the database) on their wheel, gives them the colour under that spot and saves them. Uses
     * the default wheel geometry of this context.
     */
    public void setMarkerLocation(List<WheelMarker> markers) {
        if (markers == null || markers.size() == 0) return;

        float plusButtonArcRadius = getPlusButtonArcRadius(context);
        float wheelRadius = getWheelRadius(context);
        MelmeFenDBAdapter db = new MelmeFenDBAdapter(context);
        for (WheelMarker marker : markers) {
            if (marker == null || hasCenter(marker)) continue;

            PointF center = getDefaultLocation(marker, plusButtonArcRadius, wheelRadius);
            int color = getColorAtLocation(marker.getWheelType(), marker.getMarkerBaseColor(), center,
                    plusButtonArcRadius, wheelRadius);

            marker.setCenter(center);
            marker.setColor(color);
            // A group lights as one, so its members take the same spot and colour.
            for (WheelMarker member : marker.getGroupMarkers()) {
                member.setCenter(new PointF(center.x, center.y));
                member.setColor(color);
            }
            db.updateWheelMarker(marker);
        }
    }

    private static boolean hasCenter(WheelMarker marker) {
        PointF center = marker.getCenter();
        return center != null && (center.x != 0 || center.y != 0);
    }

    /**
     * Default spot of a marker: a Color marker that already has a colour sits where that colour
     * is; a Mono marker sits in its brightness sector; otherwise the marker gets a slot along the
     * angle chosen by its zone number. The spot lies inside the wheel edge by the marker radius.
     */
    private PointF getDefaultLocation(WheelMarker marker, float plusButtonArcRadius, float wheelRadius) {
        float edge = Math.max(plusButtonArcRadius, wheelRadius - marker.getRadius());
        float edgeSaturation = wheelRadius > plusButtonArcRadius
                ? (edge - plusButtonArcRadius) / (wheelRadius - plusButtonArcRadius) : 1;
        int slot = Math.max(0, marker.getZoneId() - 1) % MARKER_SLOTS;
        float slotFraction = (slot + 0.5f) / MARKER_SLOTS;

        XKGColors.WheelType wheelType = marker.getWheelType();
        if (wheelType == XKGColors.WheelType.Mono) {
            // Mono brightness follows the angle only; zones are spread along the radius.
            float angleFraction = XKGColors.getMonoBrightness(marker.getBaseColorBrightness());
            return getLocation(angleFraction, slotFraction * edgeSaturation, plusButtonArcRadius, wheelRadius);
        }
        if (wheelType != XKGColors.WheelType.Kelvin && (marker.getColor() >>> 24) != 0) {
            float[] position = XKGColors.getWheelPosition(marker.getColor());
            return getLocation(position[0], Math.min(position[1], edgeSaturation), plusButtonArcRadius, wheelRadius);
        }
        return getLocation(slotFraction, edgeSaturation, plusButtonArcRadius, wheelRadius);
    }

    /* ================================================================ wheel geometry */

    /** Default wheel radius (px) for this context: a fraction of the smaller screen side. */
    public static float getWheelRadius(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return Math.min(dm.widthPixels, dm.heightPixels) * WHEEL_SCREEN_FRACTION;
    }

    /** Default plus-button arc radius (px) for this context. */
    public static float getPlusButtonArcRadius(Context context) {
        return getWheelRadius(context) * PLUS_BUTTON_ARC_FRACTION;
    }

    /** Angle fraction (0 at the x axis, 1 at 90 degrees) of a point in wheel coordinates. */
    public static float getAngleFraction(PointF point) {
        double angle = Math.atan2(Math.max(0, point.y), Math.max(0, point.x));
        return (float) Math.max(0, Math.min(1, angle / (Math.PI / 2)));
    }

    /** Saturation (0 on the plus-button arc, 1 on the wheel edge) of a point in wheel coordinates. */
    public static float getSaturation(PointF point, float plusButtonArcRadius, float wheelRadius) {
        if (wheelRadius <= plusButtonArcRadius) return 1;
        double length = Math.hypot(point.x, point.y);
        return (float) Math.max(0, Math.min(1, (length - plusButtonArcRadius) / (wheelRadius - plusButtonArcRadius)));
    }

    /** The point at angle fraction f and saturation s, in wheel coordinates. */
    public static PointF getLocation(float angleFraction, float saturation, float plusButtonArcRadius, float wheelRadius) {
        float f = Math.max(0, Math.min(1, angleFraction));
        float s = Math.max(0, Math.min(1, saturation));
        float length = plusButtonArcRadius + s * (wheelRadius - plusButtonArcRadius);
        double angle = f * Math.PI / 2;
        return new PointF((float) (length * Math.cos(angle)), (float) (length * Math.sin(angle)));
    }

    /** Where a colour lies on the Color wheel (its value is ignored). */
    public static PointF getLocationOfColor(int color, float plusButtonArcRadius, float wheelRadius) {
        float[] position = XKGColors.getWheelPosition(color);
        return getLocation(position[0], position[1], plusButtonArcRadius, wheelRadius);
    }

    /**
     * The colour under a point of a wheel: Color gives hue and saturation, Kelvin the colour
     * temperature of the angle, Mono the LED colour at the brightness of the angle's sector.
     */
    public static int getColorAtLocation(XKGColors.WheelType wheelType, XKGColors.MonoWheelColor monoColor,
                                         PointF point, float plusButtonArcRadius, float wheelRadius) {
        float angleFraction = getAngleFraction(point);
        if (wheelType == XKGColors.WheelType.Kelvin) {
            return XKGColors.getKelvinWheelColor(angleFraction);
        }
        if (wheelType == XKGColors.WheelType.Mono) {
            return XKGColors.getMonoColor(monoColor, XKGColors.getMonoSector(angleFraction));
        }
        return XKGColors.getWheelColor(angleFraction, getSaturation(point, plusButtonArcRadius, wheelRadius));
    }

    /** Mono brightness sector under a point (0 full .. N off). */
    public static int getMonoSectorAtLocation(PointF point) {
        return XKGColors.getMonoSector(getAngleFraction(point));
    }

    /* ================================================================ animation */

    /**
     * Base pattern name for a wheel animation type. The type's name is matched (ignoring case)
     * against the base patterns of BasicPattern; Solid, null and any type without a base pattern
     * give the steady BasicPattern.SOLID. The base patterns are loaded here if nothing loaded them
     * yet, since the name is fed straight to PatternModel.getBasePayload.
     */
    public static String getBasePatternName(ColorWheel.AnimationType animationType) {
        BasicPattern.ensureBasicPatterns();
        if (animationType == null) return BasicPattern.SOLID;
        String name = animationType.name();
        for (String baseName : BasicPattern.getBasePatternNames()) {
            if (baseName.equalsIgnoreCase(name)) return baseName;
        }
        return BasicPattern.SOLID;
    }

    /**
     * Multiplier of a base pattern's duration for an animation speed 0..1 (0.5 is the pattern's
     * own pace): 4^(1 - 2 * speed), i.e. 4x slower at 0 and 4x faster at 1. With base durations
     * of at most BasicPattern.MAX_DURATION seconds every frame time stays within the 15 bits of
     * the payload.
     */
    public static double speedToScale(double speed) {
        double s = Double.isNaN(speed) ? 0.5 : Math.max(0, Math.min(1, speed));
        return Math.pow(4, 1 - 2 * s);
    }

    /* ================================================================ screen */

    /** True on large and extra-large screens (same rule as MainActivity.isTablet). */
    public static boolean isTablet(Context context) {
        if (context == null) return false;
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * True when the device shows an on-screen navigation bar: the system's own setting when it has
     * one, otherwise the lack of hardware back and home keys.
     */
    public static boolean hasNavBar() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            try {
                return resources.getBoolean(id);
            } catch (Resources.NotFoundException ex) {
                // fall through to the key check
            }
        }
        return !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK)
                && !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
    }

    /** Height of the action bar in px from the context's theme, or 0 if the theme has none. */
    public static int getActionBarHeight(Context context) {
        if (context == null) return 0;
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            return TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
