package com.melmefen.slingshot.util;

import android.graphics.Color;

/**
 * Colour rules of the three quarter wheels (Color, Kelvin, Mono) and colour helpers shared by the
 * tabs.
 *
 * Every wheel is addressed by an angle fraction f in [0,1] (0 at the x axis, 1 at 90 degrees) and,
 * for the Color wheel, a saturation s in [0,1] (0 on the plus-button arc, 1 on the wheel edge):
 * - Color: hue = f * 360 degrees measured from yellow (as AddDefaultFavoriteColors places colours),
 *   saturation = s, full value.
 * - Kelvin: colour temperature from KELVIN_WARM at f = 0 to KELVIN_COOL at f = 1.
 * - Mono: getTotalNumberOfSectors(Mono) brightness sectors; sector v = N - round(f * N), so f = 1
 *   gives sector 0 (full brightness) and f = 0 gives sector N (off). Brightness = (N - v) / N, as
 *   PatternModel.getBasePayload reads it.
 */
public class XKGColors {

    /** Warmest colour temperature of the Kelvin wheel, in Kelvin. */
    private static final float KELVIN_WARM = 2700f;
    /** Coolest colour temperature of the Kelvin wheel, in Kelvin. */
    private static final float KELVIN_COOL = 6500f;

    /**
     * Wheel types. The constant names are stored in the WheelMarker table (WheelType column), so
     * they must not be renamed.
     */
    public enum WheelType {
        // Color and Kelvin are continuous wheels; Mono is divided into brightness sectors.
        Color(0),
        Kelvin(0),
        Mono(10);

        private final int sectors;

        WheelType(int sectors) {
            this.sectors = sectors;
        }

        /**
         * Number of sectors the wheel is divided into; 0 for a continuous wheel. For Mono a marker's
         * baseColorBrightness runs from 0 (full) to this count (off).
         */
        public static int getTotalNumberOfSectors(WheelType wheelType) {
            return wheelType == null ? 0 : wheelType.sectors;
        }
    }

    /**
     * Colour of the LEDs of a single-colour (Mono) controller. The constant names are stored in the
     * WheelMarker table (BaseColor column) and in the "MonoLedColor" preference.
     */
    public enum MonoWheelColor {
        White(0xFFFFFFFF),
        WarmWhite(0xFFFFC88C),
        Red(0xFFFF0000),
        Green(0xFF00FF00),
        Blue(0xFF0000FF),
        Amber(0xFFFFB000);

        private final int color;

        MonoWheelColor(int color) {
            this.color = color;
        }

        /** The LED colour at full brightness (ARGB). */
        public int getColor() {
            return color;
        }
    }

    private XKGColors() {
    }

    private static float clamp01(float value) {
        if (Float.isNaN(value)) return 0;
        return Math.max(0, Math.min(1, value));
    }

    /* ------------------------------------------------------------------ Color wheel */

    /**
     * Colour of the Color wheel at angle fraction f and saturation s: hue measured from yellow,
     * full value, opaque.
     */
    public static int getWheelColor(float angleFraction, float saturation) {
        float hue = (clamp01(angleFraction) * 360f + getYellowHue()) % 360f;
        return Color.HSVToColor(255, new float[]{hue, clamp01(saturation), 1});
    }

    /**
     * Inverse of getWheelColor: {angle fraction, saturation} of a colour. The colour's value
     * (brightness) is ignored.
     */
    public static float[] getWheelPosition(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float fraction = (float) (((hsv[0] - getYellowHue()) / 360.0 + 1.0) % 1.0);
        return new float[]{fraction, hsv[1]};
    }

    private static float getYellowHue() {
        float[] hsvYellow = new float[3];
        Color.colorToHSV(Color.YELLOW, hsvYellow);
        return hsvYellow[0];
    }

    /* ------------------------------------------------------------------ Kelvin wheel */

    /** Colour temperature at angle fraction f of the Kelvin wheel (warm at 0, cool at 1). */
    private static float getKelvin(float angleFraction) {
        return KELVIN_WARM + clamp01(angleFraction) * (KELVIN_COOL - KELVIN_WARM);
    }

    /** Colour of the Kelvin wheel at angle fraction f. */
    public static int getKelvinWheelColor(float angleFraction) {
        return getKelvinColor(getKelvin(angleFraction));
    }

    /**
     * RGB approximation of black-body light at the given colour temperature (1000 K to 40000 K),
     * opaque.
     */
    private static int getKelvinColor(float kelvin) {
        double t = Math.max(1000, Math.min(40000, kelvin)) / 100.0;
        double r;
        double g;
        double b;

        if (t <= 66) {
            r = 255;
            g = 99.4708025861 * Math.log(t) - 161.1195681661;
        } else {
            r = 329.698727446 * Math.pow(t - 60, -0.1332047592);
            g = 288.1221695283 * Math.pow(t - 60, -0.0755148492);
        }

        if (t >= 66) {
            b = 255;
        } else if (t <= 19) {
            b = 0;
        } else {
            b = 138.5177312231 * Math.log(t - 10) - 305.0447927307;
        }

        return Color.rgb(toByte(r), toByte(g), toByte(b));
    }

    private static int toByte(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }

    /* ------------------------------------------------------------------ Mono wheel */

    /** Mono sector at angle fraction f: N - round(f * N), from N (off) at 0 to 0 (full) at 1. */
    public static int getMonoSector(float angleFraction) {
        int sectors = WheelType.getTotalNumberOfSectors(WheelType.Mono);
        return sectors - Math.round(clamp01(angleFraction) * sectors);
    }

    /**
     * Brightness 0..1 of a Mono sector: (N - v) / N. It is also the angle fraction at which the
     * sector lies (the inverse of getMonoSector).
     */
    public static float getMonoBrightness(int sector) {
        int sectors = WheelType.getTotalNumberOfSectors(WheelType.Mono);
        int v = Math.max(0, Math.min(sectors, sector));
        return (float) (sectors - v) / sectors;
    }

    /** The LED colour of a Mono controller dimmed to the brightness of the given sector. */
    public static int getMonoColor(MonoWheelColor baseColor, int sector) {
        int color = (baseColor == null ? MonoWheelColor.White : baseColor).getColor();
        return scaleColor(color, getMonoBrightness(sector));
    }

    /* ------------------------------------------------------------------ helpers */

    /** The colour with its red, green and blue scaled by factor (0..1); alpha is kept. */
    public static int scaleColor(int color, float factor) {
        float f = clamp01(factor);
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * f),
                Math.round(Color.green(color) * f),
                Math.round(Color.blue(color) * f));
    }

    /** Linear blend of two ARGB colours: t = 0 gives from, t = 1 gives to. */
    private static int interpolateColor(int from, int to, float t) {
        float f = clamp01(t);
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * f),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }

    /**
     * Colour at position factor (0..1) along a gradient through the given colours, spaced evenly
     * (colors[0] at 0, the last colour at 1). The result is a one-element array holding that
     * colour; an empty or null palette gives white.
     */
    public static int[] getInterpolatedColorByRadius(int[] colors, float factor) {
        if (colors == null || colors.length == 0) {
            return new int[]{Color.WHITE};
        }
        if (colors.length == 1) {
            return new int[]{colors[0]};
        }

        float position = clamp01(factor) * (colors.length - 1);
        int index = (int) Math.floor(position);
        if (index >= colors.length - 1) {
            return new int[]{colors[colors.length - 1]};
        }

        return new int[]{interpolateColor(colors[index], colors[index + 1], position - index)};
    }
}
