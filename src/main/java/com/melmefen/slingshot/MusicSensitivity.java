package com.melmefen.slingshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.melmefen.slingshot.controller.command.manager.SendMusicMultiColor;
import com.melmefen.slingshot.controller.command.manager.SendMusicSingleColor;
import com.melmefen.slingshot.helper.MusicMultiColorListItemHolder;
import com.melmefen.slingshot.helper.WheelMarker;
import com.melmefen.slingshot.tabs.Music;
import com.melmefen.slingshot.util.XKGPreference;
import com.melmefen.slingshot.util.XKGUtil;

import java.util.List;

/**
 * Turns the Music tab's sound levels into the wheel level and the zones' light.
 * refreshMetering hands the latest level (0..1) to the tab: the Visualizer's level in music mode,
 * the mic bar height in mic mode. updateMicMusicLed, run by the tab every 75 ms, lights the zones
 * at a level: in single-colour mode ("MusicColorMode" 2) each zone its own colour at that level,
 * in multi-colour mode (1) every zone the palette colour that level picks. The writes go out on
 * the senders' threads, so the caller is never blocked.
 */
public class MusicSensitivity {

    private static final int SINGLE_COLOR_MODE = 2;
    private static final int MULTI_COLOR_MODE = 1;

    private final Music music;
    private final SharedPreferences settings;
    private final SendMusicSingleColor sendMusicSingleColor = new SendMusicSingleColor();
    private final SendMusicMultiColor sendMusicMultiColor = new SendMusicMultiColor();

    public MusicSensitivity(Music music) {
        this.music = music;
        this.settings = music.getActivity().getSharedPreferences(XKGPreference.MelmeFenPreference, Context.MODE_PRIVATE);
    }

    /**
     * Music mode passes the Visualizer level as musicAvg (RMS over peak, NaN for a silent buffer);
     * mic mode passes the bar height, which Music has already fitted to the sensitivity window, so
     * sensitivity itself changes nothing more here. The level is clamped to 0..1.
     */
    public void refreshMetering(Music.MikeMusic mikeMusic, float musicAvg, float sensitivity, float barHeight) {
        if (mikeMusic == Music.MikeMusic.Music) {
            music.updateMusicWheelVisualizer(clampLevel(musicAvg));
        } else {
            music.updateRecordingMusicWheelVisualizer(clampLevel(barHeight));
        }
    }

    /**
     * Lights the zones of Music's markers at this level (0..1, as refreshMetering passed it on).
     * Nothing is sent while an MC-type controller is connected (Music shows its alert instead).
     */
    public void updateMicMusicLed(float level) {
        if (XKGUtil.isMcTypeControllerConnected()) {
            return;
        }
        List<WheelMarker> markers = music.getColorWheelMarkers();
        if (markers == null || markers.size() == 0) {
            return;
        }
        if (settings.getInt("MusicColorMode", MULTI_COLOR_MODE) == SINGLE_COLOR_MODE) {
            sendMusicSingleColor.setColors(markers, level);
        } else {
            sendMusicMultiColor.setColorForMotion(getMultiColorAtLevel(getMultiColors(), level), markers, level);
        }
    }

    /**
     * The chosen palette's colours in their stored order, or yellow and red without one, as the
     * Music wheel shows them.
     */
    private static int[] getMultiColors() {
        MusicMultiColorListItemHolder pattern = AppGlobal.musicMultiColorPattern;
        if (pattern == null || pattern.getColorPalettes().size() == 0) {
            return new int[]{Color.YELLOW, Color.RED};
        }
        int[] colors = new int[pattern.getColorPalettes().size()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = pattern.getColorPalettes().get(i).getColor();
        }
        return colors;
    }

    /**
     * The palette is split into equal level steps, the first colour for the lowest: with n colours,
     * level l picks colour floor(l * n), and level 1 the last one. E.g. {red, green} gives red
     * below 0.5 and green from 0.5.
     */
    private static int getMultiColorAtLevel(int[] colors, float level) {
        int index = (int) Math.floor(level * colors.length);
        return colors[Math.min(colors.length - 1, index)];
    }

    private static float clampLevel(float level) {
        if (Float.isNaN(level)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, level));
    }
}
