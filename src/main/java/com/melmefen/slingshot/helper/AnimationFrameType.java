package com.melmefen.slingshot.helper;

/**
 * One expanded animation frame: its time in seconds from the start of the animation, its ARGB
 * colour and whether the controller fades into it.
 */
public class AnimationFrameType {

    private final double location;
    private final int color;
    private final boolean fade;

    public AnimationFrameType(double location, int color, boolean fade) {
        this.location = location;
        this.color = color;
        this.fade = fade;
    }

    public double getLocation() {
        return location;
    }

    public int getColor() {
        return color;
    }

    public boolean isFade() {
        return fade;
    }
}
