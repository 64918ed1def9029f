/*
 * Holds a saved light pattern as mutable fields. The copy constructor gives the copy its own
 * palette list, and equals, hashCode and compareTo all use only the id. Because these three agree,
 * holders work in sorted or hashed collections and are found by id alone, even when their titles,
 * speeds or palettes differ. New holders start with brightness 1, smart-sensor status on and an
 * empty palette list. The id is 0 until setId is called, so all unsaved holders compare equal to
 * one another.
 */
package com.melmefen.slingshot.helper;

import com.melmefen.slingshot.util.WaveType;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved light pattern: a base animation (baseName) played with its own speed, brightness and
 * colour palettes. Smart-sensor patterns also carry the device address and zone they belong to.
 * Two holders are equal when they have the same row id, so holders from separate database reads
 * match.
 */
public class WavePatternHolder implements Comparable<WavePatternHolder> {

    /**
     * The only key for equals, hashCode and compareTo. Changing it while the holder is in a
     * HashSet, a TreeSet or used as a map key loses it there.
     */
    private int id;
    private String title;
    private String baseName;
    // 0..1, fed to XKGUtil.speedToScale.
    private float speed;
    // The drawing of the base animation, resolved from baseName.
    private WaveType basePatternUI;
    /**
     * Starts empty, not null. setColorPalettes can still store null, and the copy constructor
     * turns that back into an empty list.
     */
    private List<PatternColorPalettes> colorPalettes = new ArrayList<PatternColorPalettes>();
    private boolean lastSelected;
    // 0..1
    private float brightness = 1f;
    private String deviceAddress;
    private String zoneName;
    private int zoneNo;
    /**
     * Starts true, unlike the other boolean fields, which start false.
     */
    private boolean smartSensorStatus = true;
    private boolean forSmartSensor;

    public WavePatternHolder() {
    }

    /**
     * Copies every field. The palette list is new, its items are shared. A null holder gives the
     * defaults.
     */
    public WavePatternHolder(WavePatternHolder holder) {
        // A null source returns early and leaves the field defaults: id 0, brightness 1,
        // smart-sensor status on and an empty palette list.
        if (holder == null) return;
        this.id = holder.id;
        this.title = holder.title;
        this.baseName = holder.baseName;
        this.speed = holder.speed;
        this.basePatternUI = holder.basePatternUI;
        // The list is new but its items are shared. Adding or removing a palette on the copy
        // leaves the source alone, while setColor on a shared item changes both.
        this.colorPalettes = holder.colorPalettes == null
                ? new ArrayList<PatternColorPalettes>()
                : new ArrayList<PatternColorPalettes>(holder.colorPalettes);
        this.lastSelected = holder.lastSelected;
        this.brightness = holder.brightness;
        this.deviceAddress = holder.deviceAddress;
        this.zoneName = holder.zoneName;
        this.zoneNo = holder.zoneNo;
        this.smartSensorStatus = holder.smartSensorStatus;
        this.forSmartSensor = holder.forSmartSensor;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBaseName() {
        return baseName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setBasePatternUI(WaveType basePatternUI) {
        this.basePatternUI = basePatternUI;
    }

    public List<PatternColorPalettes> getColorPalettes() {
        return colorPalettes;
    }

    /**
     * Keeps the given list itself, so later edits the caller makes to that list show up here.
     */
    public void setColorPalettes(List<PatternColorPalettes> colorPalettes) {
        this.colorPalettes = colorPalettes;
    }

    public boolean isLastSelected() {
        return lastSelected;
    }

    public void setLastSelected(boolean lastSelected) {
        this.lastSelected = lastSelected;
    }

    public float getBrightness() {
        return brightness;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public int getZoneNo() {
        return zoneNo;
    }

    public void setZoneNo(int zoneNo) {
        this.zoneNo = zoneNo;
    }

    public boolean isSmartSensorStatus() {
        return smartSensorStatus;
    }

    public void setSmartSensorStatus(boolean smartSensorStatus) {
        this.smartSensorStatus = smartSensorStatus;
    }

    public void setForSmartSensor(boolean forSmartSensor) {
        this.forSmartSensor = forSmartSensor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WavePatternHolder)) return false;
        // Example: holders with id 7 and titles "A" and "B" are equal. Two unsaved holders with id
        // 0 are also equal.
        return id == ((WavePatternHolder) o).id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which agrees with equals.
        return id;
    }

    @Override
    public int compareTo(WavePatternHolder other) {
        // The explicit comparison cannot overflow, as id - other.id could for ids far apart, e.g.
        // Integer.MAX_VALUE and -1. A null other throws NullPointerException.
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }
}
