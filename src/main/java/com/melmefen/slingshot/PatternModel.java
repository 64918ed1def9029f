/*
 * Builds the lists of short values that describe a light pattern as timed frames, either as
 * brightness-only steps or as colored animation steps. Patterns are looked up by name in
 * AppGlobal.basePatterns and copied, and a per-name table then applies the chosen brightness to
 * specific frames. basePayload and the private getAnimationPayload turn frame locations into
 * wrapped intervals, scaled by XKGUtil.speedToScale(speed), the pattern duration and 1000. The
 * animation path first uses getAnimationFrames to expand the base frames into one colored copy per
 * pass through the color list.
 */
package com.melmefen.slingshot;

import android.graphics.Color;
import android.util.Log;

import com.melmefen.slingshot.helper.AnimationFrameType;
import com.melmefen.slingshot.helper.BasePattern;
import com.melmefen.slingshot.helper.Frame;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.util.XKGColors;
import com.melmefen.slingshot.util.XKGUtil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class PatternModel {
    private final String TAG = PatternModel.class.getSimpleName();

    /**
     * Result of getAnimationFrames: the expanded frames, plus total, the span of all passes, which
     * the payload builder needs to wrap the first and last intervals.
     */
    private class AnimFrame {
        double total;
        List<AnimationFrameType> animationFrameType;

        public AnimFrame(double total, List<AnimationFrameType> animationFrameType) {
            this.total = total;
            this.animationFrameType = animationFrameType;
        }
    }

    /**
     * Linear search that returns the first pattern whose base name matches, or null when none
     * does.
     */
    private BasePattern getBasePattern(String name) {
        for (BasePattern bP: AppGlobal.basePatterns) {
            if (bP.getBaseName().equals(name)) return bP;
        }
        return null;
    }

    /**
     * Returns null for an unknown name. After the per-name updates, every frame whose brightness
     * is not zero also takes the requested brightness, while frames at zero stay dark.
     */
    public List<Short> getAnimationPayload(String name, double speed, float brightness, List<Integer> animationColors) {
        BasePattern baseP = getBasePatternWithGivenBrightness(name, brightness);

        if (baseP != null) {
            for (Frame f: baseP.getFrames()) {
                if (f.getBrightness() != 0) {
                    f.setBrightness(brightness);
                }
            }

            return getAnimationPayload(baseP, animationColors, speed);
        } else return null;
    }

    /**
     * Only the mono wheel dims the pattern: brightness is the share of sectors above the marker's
     * base brightness, e.g. with 10 sectors and a base brightness of 3 it is 7 / 10 = 0.7. Other
     * wheel types use 1. Only wave (frame 1) and strobe (frame 0) receive this value.
     */
    public List<Short> getBasePayload(String name, double speed, WheelMarker baseColor) {
        BasePattern baseP = new BasePattern(getBasePattern(name));
        float brightness = 1;

        if (baseColor.getWheelType() == XKGColors.WheelType.Mono) {
            int r = XKGColors.WheelType.getTotalNumberOfSectors(XKGColors.WheelType.Mono) - baseColor.getBaseColorBrightness();
            brightness = (float)1 * r / XKGColors.WheelType.getTotalNumberOfSectors(XKGColors.WheelType.Mono);
        }

        if (name.equals("wave")) {
            baseP.getFrames().get(1).setBrightness(brightness);
        } else if (name.equals("strobe")) {
            baseP.getFrames().get(0).setBrightness(brightness);
        }

        return basePayload(baseP, speed);
    }

    private List<Short> basePayload(BasePattern pattern, double speed) {
        List<Frame> frames = pattern.getFrames();

        // The count shares the header entry with flag bits, so at most 31 frames are sent and
        // longer lists are cut to their first 31.
        if (frames.size() >= 32) {
            Log.i(TAG, "too many frames: " + frames.size());

            frames = frames.subList(0, Math.min(31, frames.size()));
        }

        // Locations lie on a cycle of length 1, and this scale turns a gap between locations into
        // a time once it is also multiplied by 1000.
        float multiplier = (float)(XKGUtil.speedToScale(speed) * pattern.getDuration());
        List<Short> payload = new ArrayList<Short>();
        // Header entry: the frame count with the top two bits set, e.g. 3 frames give 0xC3.
        payload.add((short)(frames.size() | 0xC0));

        int index=0;

        for (Frame frame: frames) {
            double previous;
            double next;

            if (index>0) {
                previous = frames.get(index - 1).getLocation();
            } else {
                // The first frame's predecessor is the last frame moved back one cycle, e.g.
                // locations 0, 0.25, 0.5 give 0 - (0.5 - 1) = 0.5 as its gap.
                previous = frames.get(frames.size()-1).getLocation() -1;
            }

            if (index!=frames.size()-1) {
                next = frames.get(index + 1).getLocation();
            } else {
                // The last frame's successor is the first frame moved forward one cycle.
                next = frames.get(0).getLocation() + 1;
            }

            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            // burst times each frame by the gap to the following frame, and other patterns by the
            // gap since the previous one. With multiplier 2, a gap of 0.25 becomes 500 after
            // truncation to int.
            if (pattern.getBaseName().equals("burst")){
                bb.putDouble((int) ((next-frame.getLocation()) * multiplier * 1000));
            }
            else {
                bb.putDouble((int) ((frame.getLocation() - previous) * multiplier * 1000));
            }
            bb.flip();

            // Reading back after flip returns the value just put, and the floor of 1 keeps every
            // time at least 1.
            double doubleValue = Math.max(1,bb.getDouble());
            short time = (short)((int)doubleValue);

            // Three entries per frame: the low byte of the time, then its next 7 bits with bit 7
            // marking a fading frame, then brightness times 255. A time of 500 gives 0xF4 and
            // 0x01, or 0x81 when fading.
            payload.add((short)(time & 0xff));
            payload.add((short)(((time >> 8) & 0x7f) | (frame.isFading() ? 0x80 : 0x00)));
            payload.add((short)((int)(frame.getBrightness() * 255)));

            index++;
        }

        return payload;
    }

    private List<Short> getAnimationPayload(BasePattern baseP, List<Integer> animationColors, double speed) {
        AnimFrame animFrame = getAnimationFrames(baseP, animationColors, speed);
        double total = animFrame.total;

        List<AnimationFrameType> frames = animFrame.animationFrameType;

        // Same 31-frame cap as basePayload, with the sublist copied into its own list.
        if (frames.size() >= 32) {
            frames = new ArrayList<AnimationFrameType>(frames.subList(0, Math.min(31, frames.size())));
        }

        List<Short> payload = new ArrayList<Short>();
        // The animation header sets only the top bit, e.g. 5 frames give 0x85.
        payload.add((short)(frames.size() | 0x80));

        for (int index = 0; index< frames.size(); index++) {
            AnimationFrameType frame = frames.get(index);

            double previous;

            if (index>0) {
                previous = frames.get(index - 1).getLocation();
            } else {
                // Locations here are already scaled, so wrapping uses total instead of 1.
                previous = frames.get(frames.size()-1).getLocation() -total;
            }

            double next;

            if (index!=frames.size()-1) {
                next = frames.get(index + 1).getLocation();
            } else {
                next = frames.get(0).getLocation() + total;
            }

            ByteBuffer bb = ByteBuffer.allocate(8);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            if (baseP.getBaseName().equals("burst")){
                bb.putDouble((next-frame.getLocation()) * 1000);
            }
            else {
                // No multiplier is applied here, because getAnimationFrames already applied it to
                // each location.
                bb.putDouble((frame.getLocation() - previous) * 1000);

            }

            bb.flip();

            double doubleValue = Math.max(1, bb.getDouble());
            int time = (int)doubleValue;

            // Five entries per frame: the same two time entries as basePayload, then the red,
            // green and blue of the frame's color.
            payload.add((short)(time & 0xff));
            payload.add((short)(((time >> 8) & 0x7f) | (frame.isFade() ? 0x80 : 0x00)));
            payload.add((short)(Color.red(frame.getColor())));
            payload.add((short)(Color.green(frame.getColor())));
            payload.add((short)(Color.blue(frame.getColor())));
        }

        return payload;
    }

    /**
     * Repeats the base frames pass after pass, each pass offset by its number, until every
     * animation color has been assigned.
     */
    private AnimFrame getAnimationFrames(BasePattern baseP, List<Integer> animationColors, double speed) {
        List<AnimationFrameType> animationFrames = new ArrayList<AnimationFrameType>();
        List<Frame> vacillationFrames = baseP.getFrames();

        // An empty color list gets white added, which changes the caller's list.
        if (animationColors.size() == 0) {
            animationColors.add(Color.WHITE);
        }

        // Same scale as basePayload, applied here to the locations so that the payload step only
        // multiplies gaps by 1000.
        double multiplier = XKGUtil.speedToScale(speed) * baseP.getDuration();

        int index = 0;
        int color = Color.WHITE;
        int iterations = 0;

        // Passes over the base frames (none if there are no frames) repeat until every color has
        // been used. The first frame and each key frame take the next color. With 3 switches per
        // pass and 4 colors, there are 2 passes using colors 0,1,2 then 3,0,1.
        while (index < animationColors.size() && vacillationFrames.size() > 0) {
            for (Frame frame: vacillationFrames) {
                // a key frame (and the first frame) switches to the next animation color
                if (frame.isKey() || frame == vacillationFrames.get(0)) {
                    color = animationColors.get(index % animationColors.size());
                    index++;
                }

                float[] hsv = new float[3];

                // Keeps the hue and saturation of the current color and replaces its value with
                // the frame brightness, so a frame at brightness 0 is black whatever the color.
                Color.colorToHSV(color, hsv);

                hsv[2] = (float)frame.getBrightness();

                int frameColor = Color.HSVToColor(hsv);

                // Pass n shifts locations by n cycles, e.g. location 0.5 in pass 1 with multiplier
                // 2 lands at 3.
                double location = (frame.getLocation() + iterations) * multiplier;

                animationFrames.add(new AnimationFrameType(location, frameColor, frame.isFading()));
            }

            iterations++;
        }

        // total is the span of all passes, e.g. 2 passes with multiplier 2 give 4.
        return new AnimFrame(iterations*multiplier, animationFrames);
    }

    /**
     * Returns a copy of the named pattern whose frames are new Frame objects, so the brightness
     * updates below are made on those rather than on the stored frames. If several patterns share
     * the name, the last one wins.
     */
    private BasePattern getBasePatternWithGivenBrightness(String name, float brightness) {
        BasePattern basePattern = null;
        List<Frame> basePatternFrames = new ArrayList<Frame>();

        for (BasePattern bP: AppGlobal.basePatterns) {
            if (bP.getBaseName().equals(name)) {
                basePattern = new BasePattern(bP);

                List<Frame> copyList = new ArrayList<Frame>(basePattern.getFrames());
                basePatternFrames = new ArrayList<Frame>();

                for (Frame f : copyList) {
                    basePatternFrames.add(new Frame(f));
                }
            }
        }

        // With no frames, the pattern (null for an unknown name) is returned before any indexed
        // brightness update.
        if (basePatternFrames.size() == 0) {
            if (basePattern != null) basePattern.setFrames(basePatternFrames);
            return basePattern;
        }

        // Each name lists the frame indices that take the requested brightness, and names not
        // listed keep their stored values. The pattern needs enough frames for its indices, e.g.
        // wave7 needs at least 20.
        switch (name) {
            case "wave":
                basePatternFrames.get(1).setBrightness(brightness);
                break;

            case "wave2":
                basePatternFrames.get(1).setBrightness(brightness);
                break;

            case "wave3":
                basePatternFrames.get(0).setBrightness(brightness);
                break;

            case "line1":
                basePatternFrames.get(0).setBrightness(brightness);
                break;

            case "line2":
                basePatternFrames.get(0).setBrightness(brightness);
                break;

            case "wave7":
                basePatternFrames.get(1).setBrightness(brightness);
                basePatternFrames.get(3).setBrightness(brightness);
                basePatternFrames.get(5).setBrightness(brightness);
                basePatternFrames.get(7).setBrightness(brightness);
                basePatternFrames.get(9).setBrightness(brightness);
                basePatternFrames.get(11).setBrightness(brightness);
                basePatternFrames.get(13).setBrightness(brightness);
                basePatternFrames.get(15).setBrightness(brightness);
                basePatternFrames.get(17).setBrightness(brightness);
                basePatternFrames.get(19).setBrightness(brightness);
                break;

            case "wave8":
                basePatternFrames.get(1).setBrightness(brightness);
                basePatternFrames.get(3).setBrightness(brightness);
                basePatternFrames.get(5).setBrightness(brightness);
                basePatternFrames.get(7).setBrightness(brightness);
                basePatternFrames.get(9).setBrightness(brightness);
                basePatternFrames.get(11).setBrightness(brightness);
                basePatternFrames.get(13).setBrightness(brightness);
                basePatternFrames.get(15).setBrightness(brightness);
                basePatternFrames.get(17).setBrightness(brightness);
                break;

            case "wave5":
                basePatternFrames.get(2).setBrightness(brightness);
                basePatternFrames.get(4).setBrightness(brightness);
                break;

            case "wave6":
                basePatternFrames.get(1).setBrightness(brightness);
                basePatternFrames.get(3).setBrightness(brightness);
                break;

            case "strobe":
                basePatternFrames.get(0).setBrightness(brightness);
                break;

            case "heart":
                basePatternFrames.get(1).setBrightness(brightness);
                basePatternFrames.get(3).setBrightness(brightness);
                break;

            case "burst":
            case "wave4":
                basePatternFrames.get(1).setBrightness(brightness);
                basePatternFrames.get(3).setBrightness(brightness);
                basePatternFrames.get(5).setBrightness(brightness);
                break;
        }

        // The copied frames replace the list that the pattern copy held.
        basePattern.setFrames(basePatternFrames);
        return basePattern;
    }

}
