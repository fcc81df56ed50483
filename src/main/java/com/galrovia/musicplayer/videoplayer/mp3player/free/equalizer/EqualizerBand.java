/*
 * Holds an equalizer's level range, band count and preset count. The constructor loads fixed
 * defaults and then overwrites them from the given Equalizer. A null equalizer leaves every
 * default in place: levels -1500 to 1500, 5 bands, 10 presets. Setters let callers replace any
 * value afterwards.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.equalizer;

import android.media.audiofx.Equalizer;

/**
 * This class stores the band properties of the equalizer
 *
 */
public class EqualizerBand {

    private int max_level, min_level, num_bands, no_presets, num_sliders;
    private int bandLevelRange[];

    public EqualizerBand(Equalizer eq) {
        // Defaults go first, so any value the read below cannot supply stays usable.
        this.loadDefaultValues();
        this.readAndStoreBandProperties(eq);
    }

    public int[] getBandlevelRange() {
        return bandLevelRange;
    }

    public int getMax_level() {
        return this.max_level;
    }

    public int getMin_level() {
        return this.min_level;
    }

    public int getNo_presets() {
        return this.no_presets;
    }

    public int getNum_bands() {
        return this.num_bands;
    }

    public int getNum_sliders() {
        return this.num_sliders;
    }

    public void loadDefaultValues() {
        this.min_level = -1500;
        this.max_level = 1500;
        this.num_bands = 5;
        this.no_presets = 10;
    }

    public void readAndStoreBandProperties(Equalizer mEqualizer) {
        if (mEqualizer != null) {
            try {
                // The platform returns the minimum level at index 0 and the maximum at index 1.
                // These are widened to ints before being stored.
                short[] range = mEqualizer.getBandLevelRange();
                bandLevelRange = new int[range.length];
                for (int i = 0; i < range.length; i++) {
                    bandLevelRange[i] = range[i];
                }
                this.num_bands = mEqualizer.getNumberOfBands();
                this.no_presets = mEqualizer.getNumberOfPresets();
                this.min_level = bandLevelRange[0];
                this.max_level = bandLevelRange[1];
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setMax_level(int max_level) {
        this.max_level = max_level;
    }

    public void setMin_level(int min_level) {
        this.min_level = min_level;
    }

    public void setNo_presets(int no_presets) {
        this.no_presets = no_presets;
    }

    public void setNum_bands(int num_bands) {
        this.num_bands = num_bands;
    }

    public void setNum_sliders(int num_sliders) {
        this.num_sliders = num_sliders;
    }


}
