package com.melmefen.slingshot.helper;

import android.graphics.PointF;

import com.melmefen.slingshot.graphics.ColorWheel;
import com.melmefen.slingshot.util.XKGColors;

import java.util.ArrayList;
import java.util.List;

/**
 * One marker on a colour wheel. A zone marker stands for one hardware zone of a controller and is
 * identified by its device address and zone type (the pair TablePatternZoneMap stores and
 * TableWheelMarker matches on). A group marker stands for the zones in getGroupMarkers() and has
 * no zone of its own, so it is identified by its row id.
 */
public class WheelMarker implements Comparable<WheelMarker> {

    private int id;
    // Number shown to the user; 0 means ungrouped or disconnected.
    private int zoneId;
    // 0 for a top-level marker, otherwise the parent's row id.
    private long parentId;
    private XKGColors.MonoWheelColor markerBaseColor;
    // ARGB
    private int color;
    private float radius;
    // Wheel coordinates; null until the marker is placed.
    private PointF center;
    private float textSize;
    // 0..1; 0 means the zone is off.
    private float brightness = 1f;
    private float speed;
    private XKGColors.WheelType wheelType;
    private boolean isGroupMarker;
    // Mono sector index; 0 is full brightness.
    private int baseColorBrightness;
    // Hardware zone, 1 or 2.
    private int zoneType;
    private String deviceAddress;
    private ColorWheel.AnimationType animationType = ColorWheel.AnimationType.Solid;
    private List<WheelMarker> groupMarkers = new ArrayList<WheelMarker>();

    public WheelMarker() {
    }

    /**
     * Copies every field into a separate object. The centre and the group list are new objects,
     * so later changes to the copy never reach the original.
     */
    public WheelMarker(WheelMarker marker) {
        this.id = marker.id;
        this.zoneId = marker.zoneId;
        this.parentId = marker.parentId;
        this.markerBaseColor = marker.markerBaseColor;
        this.color = marker.color;
        this.radius = marker.radius;
        this.center = marker.center == null ? null : new PointF(marker.center.x, marker.center.y);
        this.textSize = marker.textSize;
        this.brightness = marker.brightness;
        this.speed = marker.speed;
        this.wheelType = marker.wheelType;
        this.isGroupMarker = marker.isGroupMarker;
        this.baseColorBrightness = marker.baseColorBrightness;
        this.zoneType = marker.zoneType;
        this.deviceAddress = marker.deviceAddress;
        this.animationType = marker.animationType;
        this.groupMarkers = new ArrayList<WheelMarker>();
        if (marker.groupMarkers != null) {
            for (WheelMarker m : marker.groupMarkers) {
                this.groupMarkers.add(new WheelMarker(m));
            }
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public XKGColors.MonoWheelColor getMarkerBaseColor() {
        return markerBaseColor;
    }

    public void setMarkerBaseColor(XKGColors.MonoWheelColor markerBaseColor) {
        this.markerBaseColor = markerBaseColor;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public PointF getCenter() {
        return center;
    }

    public void setCenter(PointF center) {
        this.center = center;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public XKGColors.WheelType getWheelType() {
        return wheelType;
    }

    public void setWheelType(XKGColors.WheelType wheelType) {
        this.wheelType = wheelType;
    }

    public boolean getIsGroupMarker() {
        return isGroupMarker;
    }

    public void setIsGroupMarker(boolean isGroupMarker) {
        this.isGroupMarker = isGroupMarker;
    }

    public int getBaseColorBrightness() {
        return baseColorBrightness;
    }

    public void setBaseColorBrightness(int baseColorBrightness) {
        this.baseColorBrightness = baseColorBrightness;
    }

    public int getZoneType() {
        return zoneType;
    }

    public void setZoneType(int zoneType) {
        this.zoneType = zoneType;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public ColorWheel.AnimationType getAnimationType() {
        return animationType;
    }

    public void setAnimationType(ColorWheel.AnimationType animationType) {
        this.animationType = animationType;
    }

    public List<WheelMarker> getGroupMarkers() {
        return groupMarkers;
    }

    public void setGroupMarkers(List<WheelMarker> groupMarkers) {
        this.groupMarkers = groupMarkers;
    }

    /**
     * A zone marker has a device address and is not a group marker.
     */
    private boolean isZoneMarker() {
        return !isGroupMarker && deviceAddress != null;
    }

    /**
     * Zone markers are equal when they address the same zone of the same device, whichever
     * database read built them. Group markers and markers without an address are equal when
     * their row ids are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WheelMarker)) return false;
        WheelMarker other = (WheelMarker) o;
        if (isZoneMarker() != other.isZoneMarker()) return false;
        if (isZoneMarker()) {
            return zoneType == other.zoneType && deviceAddress.equals(other.deviceAddress);
        }
        return id == other.id;
    }

    @Override
    public int hashCode() {
        if (isZoneMarker()) {
            return 31 * deviceAddress.hashCode() + zoneType;
        }
        return id;
    }

    /**
     * Consistent with equals: zone markers first, ordered by device address then zone type; then
     * the other markers by row id.
     */
    @Override
    public int compareTo(WheelMarker other) {
        if (isZoneMarker() != other.isZoneMarker()) {
            return isZoneMarker() ? -1 : 1;
        }
        if (isZoneMarker()) {
            int byAddress = deviceAddress.compareTo(other.deviceAddress);
            if (byAddress != 0) return byAddress;
            return zoneType < other.zoneType ? -1 : (zoneType == other.zoneType ? 0 : 1);
        }
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }
}
