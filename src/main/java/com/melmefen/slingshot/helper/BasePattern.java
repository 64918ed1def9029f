package com.melmefen.slingshot.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * A named base animation: its frames over one cycle and the cycle length in seconds at scale 1.
 */
public class BasePattern {

    private String baseName;
    // Seconds per cycle.
    private double duration;
    private List<Frame> frames;

    public BasePattern(String baseName, double duration, List<Frame> frames) {
        this.baseName = baseName;
        this.duration = duration;
        this.frames = frames;
    }

    /**
     * The copy gets its own list of its own frames, so brightness edits and setFrames on the copy
     * never change the pattern held in AppGlobal.basePatterns.
     */
    public BasePattern(BasePattern pattern) {
        this.baseName = pattern.baseName;
        this.duration = pattern.duration;
        this.frames = new ArrayList<Frame>();
        for (Frame f : pattern.frames) {
            this.frames.add(new Frame(f));
        }
    }

    public String getBaseName() {
        return baseName;
    }

    public double getDuration() {
        return duration;
    }

    public List<Frame> getFrames() {
        return frames;
    }

    public void setFrames(List<Frame> frames) {
        this.frames = frames;
    }
}
