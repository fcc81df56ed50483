package com.galrovia.musicplayer.videoplayer.mp3player.free.equalizer;

import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.os.Build;

/**
 * This class is used as a helper class to give the sound effects. It provides
 * the equalizer, bass boost and virtualizer effects. Below API 18 the bass
 * boost, virtualizer and preset reverb are assumed to be supported; from API 18
 * on their support is queried from the device.
 *
 */
public class EqualizerHelperClass {


    private final String tag = this.getClass().getSimpleName(); // log tag

    private SharedPreferences pref_equalizer; //preference file

    /**
     * Written true once, the first time bass boost is enabled successfully; it is never cleared
     * here.
     */
    public static final String BASS_ENABLE_SUCCESS = "BASS_ENABLE_SUCCESS"; // Bass boost key in sharedpref

    /**
     * Audio FX
     */
    private Equalizer mEqualizer;
    private BassBoost mBassBoost;
    private Virtualizer mVirtualizer;

    private EqualizerBand Equalizer_Band_properties;

    /**
     * flags used for device characteristics
     */
    private boolean bassboost_supported,
            virtualizer_supported,
            presentreverb_supported,
            resources_initialized,
            enabled_flag;


    /**
     * Create a new Equalizer
     *
     * @param audioSession : Integer used as the audio session id for the audio
     *                     output.
     * @param pref         : shared preference file
     */
    public EqualizerHelperClass(int audioSession, SharedPreferences pref) {

        this.pref_equalizer = pref;
        bassboost_supported = false;
        virtualizer_supported = false;
        presentreverb_supported = false;
        resources_initialized = false;
        enabled_flag = false;


        // The device query runs first; resetFlagForPreJelly then forces all three flags true below
        // API 18.
        setFlagForAvailEffects();
        resetFlagForPreJelly();
        initAudioFXResources(audioSession, false);
        // Built after the effects are created so it reads the live equalizer; if creation failed,
        // getEq is null and the defaults apply.
        Equalizer_Band_properties = new EqualizerBand(this.getEq()); //  all the eq band properties
    }

    /**
     * Enables Bass-Boost
     *
     * @param status
     */
    public void enableBassBoost(boolean status) {

        boolean enableResult = true;
        try {
            if (bassboost_supported && mBassBoost != null) {
                int enabled = mBassBoost.setEnabled(status);
                enableResult = enabled == BassBoost.SUCCESS;
                // Stays true when bass boost is unsupported or null. After a setEnabled call it is
                // true only if that returned SUCCESS and status was true, so disabling never
                // stores the flag.
                enableResult = enableResult && status;
                /**
                 * Flag stored in shared preference for bass boost.
                 */
                if (pref_equalizer != null) {
                    // The stored flag is checked first so the write happens only once.
                    if (enableResult && !pref_equalizer.getBoolean(BASS_ENABLE_SUCCESS, false)) {
                        pref_equalizer.edit().putBoolean(BASS_ENABLE_SUCCESS, true).apply();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Enables Equalizer
     *
     * @param state
     */
    public void enableEqualizer(boolean state) {

        try {

            if (mEqualizer != null) {
                mEqualizer.setEnabled(state);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Enables Virtualizer
     *
     * @param state
     */
    public void enableVirtualizer(boolean state) {

        try {
            if (virtualizer_supported && mVirtualizer != null) {
                mVirtualizer.setEnabled(state);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * get Equalizer
     *
     * @return Equalizer
     */
    public Equalizer getEq() {
        return this.mEqualizer;
    }

    /**
     * Gets the band properties of the Equalizer
     *
     * @return
     */
    public EqualizerBand getEqualizerBandProperties() {
        return this.Equalizer_Band_properties;
    }


    /**
     * Get presetname of the selected preset
     *
     * @param position : position of the present
     * @return present name
     */
    public String getPresetName(int position) {
        // The position is cast to short; "---" is returned when there is no equalizer.
        return mEqualizer != null ? mEqualizer.getPresetName((short) position) : "---";
    }

    /**
     * Initialize audio effects. 1. Equalizer : Initialized with highest
     * priority. 2. Bassboost, if supported
     *
     * @param audioSession : audiosession
     * @param refresh
     */
    public void initAudioFXResources(int audioSession, boolean refresh) {

        try {
            // With refresh true the current instances are not released before new ones replace the
            // references.
            if (!refresh) // release the old resources first unless refreshing
            {
                releaseAudioFXResources();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        /**
         * ********Equalizer*********
         */
        try {
            // Integer.MAX_VALUE asks for the highest priority in controlling the effect. A failure
            // leaves mEqualizer null, yet resources_initialized is still set true below.
            mEqualizer = new Equalizer(Integer.MAX_VALUE, audioSession); // highest priority

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        /**
         * ***Bassboost********
         */
        try {

            // Created only when supported; otherwise mBassBoost and mVirtualizer keep their previous
            // values, null after a release.
            if (bassboost_supported)
                mBassBoost = new BassBoost(Integer.MAX_VALUE, audioSession);
            if (virtualizer_supported)
                mVirtualizer = new Virtualizer(Integer.MAX_VALUE, audioSession);

        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        /**
         * *Audio FX initialisation Completed here****
         */
        resources_initialized = true; // Param set
    }

    /**
     * Initialize the band properties of the equalizer
     */
    public void initializeEqualizerBandProperties() {

        // Band properties are a snapshot, so call this again after the effects are recreated.
        this.Equalizer_Band_properties = new EqualizerBand(this.getEq());
    }

    /**
     * Check for bassboost
     *
     * @return true if BB is supported
     */
    public boolean isBassBoostSupported() {
        return bassboost_supported;
    }

    /**
     * Check if the equalizer resources are initialized
     *
     * @return true if the audio FX are initialized
     */
    public boolean isResourcesInitialized() {
        return resources_initialized;
    }

    /**
     * Check for virtualizer
     *
     * @return
     */
    public boolean isVirtualizerSupported() {
        return virtualizer_supported;
    }

    public boolean isVirtualizernull() {
        return mVirtualizer == null;
    }


    /**
     * Release the resources initially used
     */
    public void releaseAudioFXResources() {
        try {
            // Equalizer
            if (mEqualizer != null) {
                mEqualizer.release();
                mEqualizer = null;
            }

            // BassBoost
            if (mBassBoost != null) {
                mBassBoost.release();
                mBassBoost = null;
            }

            if (mVirtualizer != null) {
                mVirtualizer.release();
                mVirtualizer = null;
            }

            // Cleared only if both releases complete without throwing.
            resources_initialized = false;


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Below API 18 the available effects are not queried, so the bassboost,
     * virtualizer and preset reverb are assumed to be supported.
     */
    public void resetFlagForPreJelly() {
        try {
            // Runs after setFlagForAvailEffects, so below API 18 the flags are true whatever the
            // device reports.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bassboost_supported = true;
                virtualizer_supported = true;
                presentreverb_supported = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the band level in the equalizer
     *
     * @param index  : Band number
     * @param gain_Y : Gain to set
     */
    public void setBandLevel(short index, short gain_Y) {
        if (mEqualizer != null) {
            // Unlike the enable methods, exceptions from the effect are not caught here and reach
            // the caller.
            mEqualizer.setBandLevel(index, gain_Y);

        }
    }

    /**
     * Sets the bass strength
     *
     * @param strength
     */
    public void setBassBoostStrength(int strength) {
        if (bassboost_supported && mBassBoost != null) {

            // The cast to short wraps values above 32767, e.g. 40000 becomes -25536. Exceptions
            // from the effect reach the caller.
            mBassBoost.setStrength((short) strength);
        }

    }

    /**
     * Enables the equalizer and the bass boost
     *
     * @param status
     */
    public void setEnableAllEffects(boolean status) {
        // The virtualizer is not included; call enableVirtualizer separately.
        enableEqualizer(status);
        enableBassBoost(status);
    }

    /**
     * Set the flags if its available
     */
    public void setFlagForAvailEffects() {

        try {
            /**
             * This is valid only for API 18 and above
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                // Flags are only ever set true here, never cleared, so repeated calls can only add
                // support.
                for (AudioEffect.Descriptor effect : AudioEffect.queryEffects()) {

                    if (effect.type.equals(AudioEffect.EFFECT_TYPE_BASS_BOOST)) {
                        bassboost_supported = true;
                    } else if (effect.type.equals(AudioEffect.EFFECT_TYPE_VIRTUALIZER)) {
                        virtualizer_supported = true;

                    } else if (effect.type.equals(AudioEffect.EFFECT_TYPE_PRESET_REVERB)) {
                        presentreverb_supported = true;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Lets callers mark initialization without creating any effects.
     */
    public void setIsResourcesInitialized(boolean flag) {
        this.resources_initialized = flag;
    }

    /**
     * Sets the virtualizer strength.
     *
     * @param strength
     */
    public void setVirtualizerStrength(int strength) {
        if (virtualizer_supported && mVirtualizer != null) {
            mVirtualizer.setStrength((short) strength);

        }
    }

    /**
     * Selects the preset from the equalizer.
     *
     * @param presetNumber : 0,1,2,3,4,5,6,....
     */
    public void usePreset(int presetNumber) {
        if (mEqualizer != null) {
            // The index is cast to short and should lie within 0 to getNumberOfPresets() - 1.
            // Exceptions reach the caller.
            mEqualizer.usePreset((short) presetNumber);


        }

    }


}
