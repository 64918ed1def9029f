package com.melmefen.slingshot.util;

import com.melmefen.slingshot.AppGlobal;
import com.melmefen.slingshot.helper.BasePattern;
import com.melmefen.slingshot.helper.Frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The base animations that PatternModel builds payloads from, kept in AppGlobal.basePatterns.
 *
 * Each pattern is one cycle of frames: location (fraction of the cycle, ascending, below 1),
 * brightness (0 dark .. 1 lit; lit frames take the requested brightness in PatternModel), fading
 * (the controller fades into the frame) and key (the frame starts the next animation colour; the
 * first frame always does). Durations are seconds per cycle at XKGUtil.speedToScale = 1; they stay
 * at or below MAX_DURATION so that every frame time at the slowest speed fits the 15 bits of the
 * payload (MAX_DURATION * 4 * 1000 ms < 0x8000).
 */
public class BasicPattern {

    /** Steady light: the base animation of the wheel's Solid animation type. */
    public static final String SOLID = "solid";

    /** Longest base cycle, in seconds. */
    public static final double MAX_DURATION = 8.0;

    private static final List<String> NAMES = Collections.unmodifiableList(Arrays.asList(
            SOLID, "wave", "wave2", "wave3", "wave4", "wave5", "wave6", "wave7", "wave8",
            "line1", "line2", "strobe", "heart", "burst"));

    private BasicPattern() {
    }

    /**
     * Builds every base pattern afresh and publishes them as AppGlobal.basePatterns. The list is
     * replaced, not cleared, so a sender iterating the previous list on another thread is not
     * disturbed, and repeated calls never add duplicates.
     */
    public static void initiateBasicPatterns() {
        List<BasePattern> patterns = new ArrayList<BasePattern>();
        for (String name : NAMES) {
            patterns.add(createBasePattern(name));
        }
        AppGlobal.basePatterns = patterns;
    }

    /** Loads the base patterns if nothing has loaded them yet (or AppGlobal was reset). */
    public static void ensureBasicPatterns() {
        List<BasePattern> patterns = AppGlobal.basePatterns;
        if (patterns == null || patterns.size() == 0) {
            initiateBasicPatterns();
        }
    }

    /** Names of all base patterns, in the order they are offered. */
    public static List<String> getBasePatternNames() {
        return NAMES;
    }

    /** True when a base pattern with this name exists. */
    public static boolean isBasePattern(String name) {
        return name != null && NAMES.contains(name);
    }

    /** A new BasePattern (own frames) for the given name, or null for an unknown name. */
    public static BasePattern createBasePattern(String name) {
        if (name == null) return null;
        switch (name) {
            case SOLID:
                // one steady lit frame
                return pattern(name, 1.0,
                        frame(0.0, 1, false, false));

            case "wave":
                // fades up from dark to lit and back down, one colour per cycle
                return pattern(name, 3.0,
                        frame(0.0, 0, true, false),
                        frame(0.5, 1, true, false));

            case "wave2":
                // cross-fades between two colours each cycle without going dark
                return pattern(name, 4.0,
                        frame(0.0, 1, true, false),
                        frame(0.5, 1, true, true));

            case "wave3":
                // fades smoothly from one colour to the next, one colour per cycle
                return pattern(name, 3.0,
                        frame(0.0, 1, true, false));

            case "wave4":
                // three pulses, each in the next colour
                return pattern(name, 4.0,
                        frame(0.0, 0, true, false),
                        frame(1.0 / 6, 1, true, false),
                        frame(2.0 / 6, 0, true, true),
                        frame(3.0 / 6, 1, true, false),
                        frame(4.0 / 6, 0, true, true),
                        frame(5.0 / 6, 1, true, false));

            case "wave5":
                // a dark pause, then two pulses in two colours
                return pattern(name, 4.0,
                        frame(0.0, 0, true, false),
                        frame(0.3, 0, false, false),
                        frame(0.5, 1, true, false),
                        frame(0.65, 0, true, true),
                        frame(0.8, 1, true, false));

            case "wave6":
                // two even pulses in two colours
                return pattern(name, 3.0,
                        frame(0.0, 0, true, false),
                        frame(0.25, 1, true, false),
                        frame(0.5, 0, true, true),
                        frame(0.75, 1, true, false));

            case "wave7":
                // ten quick soft pulses, each in the next colour
                return pulses(name, 5.0, 20, true);

            case "wave8":
                // nine hard steps between dark and lit, each in the next colour
                return pulses(name, 4.0, 18, false);

            case "line1":
                // jumps to the next colour once per cycle
                return pattern(name, 2.0,
                        frame(0.0, 1, false, false));

            case "line2":
                // jumps to the next colour twice per cycle
                return pattern(name, 2.0,
                        frame(0.0, 1, false, false),
                        frame(0.5, 1, false, true));

            case "strobe":
                // a short flash, then dark
                return pattern(name, 0.5,
                        frame(0.0, 1, false, false),
                        frame(0.2, 0, false, false));

            case "heart":
                // a double beat, then a rest
                return pattern(name, 1.5,
                        frame(0.0, 0, true, false),
                        frame(0.1, 1, true, false),
                        frame(0.2, 0, true, false),
                        frame(0.3, 1, true, false),
                        frame(0.45, 0, true, false));

            case "burst":
                // PatternModel times "burst" frames by the gap to the next frame, so each frame is
                // held for its own gap: a dark rest, three flashes, and a closing dark frame held
                // until the cycle starts again.
                return pattern(name, 2.0,
                        frame(0.0, 0, false, false),
                        frame(0.55, 1, false, false),
                        frame(0.6, 0, false, false),
                        frame(0.7, 1, false, false),
                        frame(0.75, 0, false, false),
                        frame(0.85, 1, false, false),
                        frame(0.9, 0, false, false));

            default:
                return null;
        }
    }

    /**
     * count frames evenly spread over the cycle, dark at even indexes and lit at odd ones; every
     * dark frame after the first starts the next colour, so each pulse has its own colour.
     */
    private static BasePattern pulses(String name, double duration, int count, boolean fading) {
        List<Frame> frames = new ArrayList<Frame>();
        for (int i = 0; i < count; i++) {
            boolean lit = i % 2 == 1;
            frames.add(new Frame((double) i / count, lit ? 1 : 0, fading, !lit && i > 0));
        }
        return new BasePattern(name, duration, frames);
    }

    private static BasePattern pattern(String name, double duration, Frame... frames) {
        return new BasePattern(name, duration, new ArrayList<Frame>(Arrays.asList(frames)));
    }

    private static Frame frame(double location, double brightness, boolean fading, boolean key) {
        return new Frame(location, brightness, fading, key);
    }
}
