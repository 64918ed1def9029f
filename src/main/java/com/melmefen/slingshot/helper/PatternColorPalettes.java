package com.melmefen.slingshot.helper;

import android.graphics.PointF;

/**
 * One colour of a pattern or multi-colour palette, with the place it was picked on the wheel
 * ((999, 999) when it was never placed) and the palette type it belongs to.
 */
public class PatternColorPalettes {

    // ARGB
    private int color;
    private PointF location;
    private String paletteType;

    public PatternColorPalettes() {
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public PointF getLocation() {
        return location;
    }

    public void setLocation(PointF location) {
        this.location = location;
    }

    public void setPaletteType(String paletteType) {
        this.paletteType = paletteType;
    }
}
