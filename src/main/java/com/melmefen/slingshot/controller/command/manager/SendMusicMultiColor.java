package com.melmefen.slingshot.controller.command.manager;

import com.melmefen.slingshot.helper.WheelMarker;

import java.util.List;

/**
 * Lights every zone in one colour picked from a multicolour palette. Writes go out as
 * SendMusicSingleColor sends them: on a background thread, spaced, the latest call replacing
 * the waiting one.
 */
public class SendMusicMultiColor extends SendMusicSingleColor {
    private volatile int color = 0;

    /**
     * Colour and Kelvin zones get color as it is, since it already follows the value. Mono zones
     * cannot show a colour, so they get progress (0..1) as their level.
     */
    public void setColorForMotion(int color, List<WheelMarker> markers, float progress) {
        this.color = color;
        setColors(markers, progress);
    }

    @Override
    protected int colorFor(WheelMarker marker, float progress) {
        return color;
    }

    @Override
    protected int monoLevelFor(WheelMarker marker, float progress) {
        return Math.round(255 * clampLevel(progress));
    }
}
