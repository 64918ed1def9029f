package com.melmefen.slingshot.helper;

/**
 * One key point of a base animation: where it sits in one cycle, its brightness, whether the
 * controller fades into it, and whether it starts the next animation colour.
 */
public class Frame {

    // Fraction of one cycle, 0 <= location < 1.
    private double location;
    // 0..1; 0 is a dark frame.
    private double brightness;
    private boolean fading;
    private boolean key;

    public Frame(double location, double brightness, boolean fading, boolean key) {
        this.location = location;
        this.brightness = brightness;
        this.fading = fading;
        this.key = key;
    }

    public Frame(Frame frame) {
        this.location = frame.location;
        this.brightness = frame.brightness;
        this.fading = frame.fading;
        this.key = frame.key;
    }

    public double getLocation() {
        return location;
    }

    public double getBrightness() {
        return brightness;
    }

    public void setBrightness(double brightness) {
        this.brightness = brightness;
    }

    public boolean isFading() {
        return fading;
    }

    public boolean isKey() {
        return key;
    }
}
