package com.melmefen.slingshot.util;

/**
 * Kinds of LED controllers (accessories) the app drives.
 */
public class LedAccessories {

    /**
     * Which kinds of controller are paired: none, only colour (RGB, config type 1) controllers,
     * only single-colour (Mono) ones, or both.
     */
    public enum PairedAccessories {
        None, Rgb, Mono, RgbAndMono
    }

    private LedAccessories() {
    }

    /** The PairedAccessories value for the kinds found among the paired controllers. */
    public static PairedAccessories getPairedAccessories(boolean hasRgb, boolean hasMono) {
        if (hasRgb && hasMono) return PairedAccessories.RgbAndMono;
        if (hasRgb) return PairedAccessories.Rgb;
        if (hasMono) return PairedAccessories.Mono;
        return PairedAccessories.None;
    }
}
