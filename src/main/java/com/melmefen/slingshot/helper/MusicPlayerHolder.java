/*
 * Holds mutable Music-screen settings with defaults of no track, sensitivity 50, the MultiColor
 * wheel type and the Music value of Music.MikeMusic. The getters and setters store and return
 * values as they are, with no checks and no copies.
 */
package com.melmefen.slingshot.helper;

import com.melmefen.slingshot.graphics.MusicPlayerWheel;
import com.melmefen.slingshot.tabs.Music;

/**
 * State of the Music screen kept across fragment instances (AppGlobal.musicPlayerHolder).
 */
public class MusicPlayerHolder {

    // -1 means no track.
    private int songIndex = -1;
    /**
     * Stored and returned as the same array, so a change made to it through either the caller or
     * this holder is seen by both.
     */
    private byte[] waveform;
    // Playback position in ms.
    private int currentProgress;
    // SeekBar progress 0..100; the middle until the user sets it in Mic mode.
    private int sensitivity = 50;
    /**
     * Stays at this default until setMusicWheelType replaces it.
     */
    private MusicPlayerWheel.MusicWheelType musicWheelType = MusicPlayerWheel.MusicWheelType.MultiColor;
    private Music.MikeMusic mikeMusic = Music.MikeMusic.Music;

    public MusicPlayerHolder() {
    }

    public int getSongIndex() {
        return songIndex;
    }

    public void setSongIndex(int songIndex) {
        this.songIndex = songIndex;
    }

    public byte[] getWaveform() {
        return waveform;
    }

    public void setWaveform(byte[] waveform) {
        this.waveform = waveform;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setCurrentProgress(int currentProgress) {
        this.currentProgress = currentProgress;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    /**
     * No range check is made; any int is stored as given.
     */
    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public MusicPlayerWheel.MusicWheelType getMusicWheelType() {
        return musicWheelType;
    }

    public void setMusicWheelType(MusicPlayerWheel.MusicWheelType musicWheelType) {
        this.musicWheelType = musicWheelType;
    }

    public Music.MikeMusic getMikeMusic() {
        return mikeMusic;
    }

    public void setMikeMusic(Music.MikeMusic mikeMusic) {
        this.mikeMusic = mikeMusic;
    }
}
