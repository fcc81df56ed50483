/*
 * Runs an equalizer screen whose controls all act on audio effects held by a bound playback
 * service: one slider per band, a bass-boost dial, a treble dial tied to the top band, and named
 * presets. Binding in onCreate leads to onServiceConnected, which posts a delayed restore that
 * sets the action-bar switch from preferences. The switch listener enables or releases the
 * service's effects and then calls refreshPresets. refreshPresets applies the selected preset,
 * rebuilds the sliders through rebuildBandSliders and restores both dials. Built-in presets come
 * from the service and fill the front of presetNames, and user presets, stored as Gson JSON under
 * their own names plus a JSON name list, follow them. bandCount, bandLevelMin, bandLevelSpan and
 * chartData are shared by the dials and sliders, and only rebuildBandSliders sets them, when the
 * equalizer is on.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.equalizer;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.dialview.DialModel;
import com.galrovia.musicplayer.videoplayer.mp3player.free.dialview.DialView;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.colorUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.mobHelper;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import fm.jiecao.jcvideoplayer_lib.wid.VerticalSeekBar;

import info.androidhive.materialdesign.IMediaPlaybackService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity that is both the service connection and the listener for both dial models, so dial
 * moves arrive in onDialPositionChanged and go to the service.
 */
@SuppressWarnings("ConstantConditions")
public class EqualizerActivity extends AppCompatActivity implements ServiceConnection, DialModel.Listener {

    /**
     * Preference keys: saved bass and treble dial positions, a virtualizer key, the switch state
     * (read with default true), and whether the treble dial owns the top band.
     */
    public static final String pref_bass_name = "bass_pref", pref_treble_name = "treble_pref", pref_virtualizer_name = "virtu_pref", eqKeypref = "eqkey", knobTreble = "knobTreble";

    /**
     * Switch from the custom action-bar view inflated in onCreate; its listener turns the effects
     * on or off.
     */
    private SwitchCompat serviceToggle;
    private MusicUtils.ServiceToken serviceToken;
    /**
     * Remote playback service; null until onServiceConnected and again after onDestroy, and every
     * effect change goes through it.
     */
    private IMediaPlaybackService service;
    private SharedPreferences prefs;
    private ImageView addPresetButton;
    private TextView presetText;
    private android.support.v7.app.AlertDialog presetDialog;
    /**
     * equalizerEnabled mirrors the switch; knobTrebleEnabled is true while the treble dial, not
     * the top slider, last set the top band, and applyPreset then leaves that band alone.
     */
    private boolean equalizerEnabled, knobTrebleEnabled;
    /**
     * maskView covers the controls and is made clickable while the equalizer is off, so touches do
     * not reach the sliders underneath.
     */
    private View spinnerHolder, maskView, lineChartHolder;
    private LineChartView lineChart;
    private LinearLayout seekBarLayout;
    /**
     * Points for the line chart: bandCount + 2 values on a 0..100 scale, both ends fixed at 50 and
     * band i stored at index i + 1.
     */
    private float[] chartData;
    private SystemBarTintManager tintManager;

    private Vibrator vibrator;
    /**
     * Time of the last vibration in elapsedRealtime milliseconds, used to throttle
     * vibrateFeedback.
     */
    private long lastVibrateTime = 0;

    private DialView bassDial = null, trebleDial = null;
    /**
     * Last dial positions, persisted by saveEqualizerState and reloaded from preferences by
     * refreshPresets.
     */
    private int bassLevel, trebleLevel;

    /**
     * Lowest band level reported by the service and the distance from it to the highest; both are
     * set in rebuildBandSliders and used by the slider and treble dial mappings.
     */
    private short bandLevelMin;
    private float bandLevelSpan;
    /**
     * Number of equalizer bands; the last one, bandCount - 1, is the band the treble dial
     * controls.
     */
    private short bandCount;

    /**
     * Built-in preset names first, then user preset names; a row's position in this list is the
     * view id used by the preset dialog.
     */
    private ArrayList<String> presetNames;
    /**
     * How many entries at the front of presetNames are the service's built-in presets; rows at or
     * past this index can be deleted.
     */
    private int presetCount = 0;
    private AudioManager audioManager = null;
    private int secondaryColor = 0xFF0000FF;
    /**
     * What the service reported about its effects before this screen marked them applied; when
     * true, refreshPresets does not push the selected preset or the treble level again.
     */
    private boolean effectsAlreadyApplied = false;
    private AdView adView;


    /**
     * Reloads the ad through mobHelper whenever a configuration change is delivered to the
     * activity.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mobHelper.loadad(this, adView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Audio effect classes start at API 9, so older platforms close the screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            finish();
        }

        setContentView(R.layout.activity_equalizer);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        knobTrebleEnabled = prefs.getBoolean(knobTreble, false);
        // Loaded here too, so a screen opened with the effects off saves back the same positions.
        bassLevel = prefs.getInt(pref_bass_name, 0);
        trebleLevel = prefs.getInt(pref_treble_name, 0);

// Initialize actionbar
        try {
            // Places the switch layout at the right of the action bar, with the home icon and an
            // up arrow shown; a failure here is only logged.
            final ActionBar actionBar = getSupportActionBar();

            LayoutInflater inflater = LayoutInflater.from(this);

            @SuppressLint("InflateParams") View actionbarCustomView =
                    inflater.inflate(R.layout.eq_switch, null);

            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            actionBar.setCustomView(actionbarCustomView, layoutParams);

            actionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

            actionBar.setDisplayHomeAsUpEnabled(true);

            secondaryColor = MyApplication.getSecColor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The switch sits in the custom action-bar view, so this lookup depends on that view
        // having been set above.
        serviceToggle = (SwitchCompat) findViewById(R.id.actionbar_service_toggle);

        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);

        maskView = findViewById(R.id.mask);

        serviceToggle.setOnCheckedChangeListener(new EnableToggleListener(this));

        spinnerHolder = findViewById(R.id.spinnerhold);

        lineChartHolder = findViewById(R.id.linechartholder);

        seekBarLayout = (LinearLayout) findViewById(R.id.layout_seekbar);

        lineChart = (LineChartView) findViewById(R.id.linechart);


        bassDial = (DialView) findViewById(R.id.bass_knob);
        trebleDial = (DialView) findViewById(R.id.treble_knob);

        // Dials stay hidden until RestoreStateRunnable has set the switch from preferences.
        setDialsVisibility(View.INVISIBLE);


        presetNames = new ArrayList<String>();

        presetText = (TextView) findViewById(R.id.txt_preset);

        presetText.setOnClickListener(new PresetListClickListener(this));
        addPresetButton = (ImageView) findViewById(R.id.add_prest);
        addPresetButton.setOnClickListener(new SavePresetClickListener(this));

        // On KitKat and later the status bar is made translucent and tinted, and the content is
        // padded by the bar insets so it does not sit under the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                tintManager = new SystemBarTintManager(this);
                tintManager.setStatusBarTintEnabled(true);
                tintManager.setNavigationBarTintEnabled(true);
                SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
                View view = findViewById(android.R.id.content);
                view.setPadding(0, config.getPixelInsetTop(true), config.getPixelInsetRight(),
                        config.getPixelInsetBottom());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Theme color from preferences, falling back to the app's primary color, paints the action
        // bar and both header areas, and colorUtils.darken of it with 0.2 tints the system bars.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(EqualizerActivity.this);
        int primaryColor = prefs.getInt(EqualizerActivity.this.getString(R.string.key_primarycolor), getResources().getColor(R.color.colorPrimary));

        try {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primaryColor));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getSupportActionBar().setElevation(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (tintManager != null) {
            tintManager.setTintColor(colorUtils.darken(primaryColor, 0.2));
        }
        if (lineChartHolder != null) {
            lineChartHolder.setBackgroundColor(primaryColor);
        }
        if (spinnerHolder != null) {
            spinnerHolder.setBackgroundColor(primaryColor);
        }


        // Binding is asynchronous; everything that needs the service starts in onServiceConnected.
        serviceToken = MusicUtils.bindToService(this, this);


        mobHelper.loadad(this, adView);
    }

    @Override
    protected void onDestroy() {
        // Unbinds and drops the service reference so any later callbacks see null.
        MusicUtils.unbindFromService(serviceToken);
        service = null;
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Forwards a dial move to the service by the dial's view id; failures, including a null
     * service before binding, are only logged.
     */
    @Override
    public void onDialPositionChanged(DialModel model, int nick) {
        final int currentNick = model.getCurrentNick();
        final int id = model.getViewId();

        switch (id) {
            case R.id.treble_knob:
                try {
                    knobTrebleEnabled = true;
                    trebleLevel = currentNick;
                    // Top band level is bandLevelMin + bandLevelSpan / 100 * nick: with a range of
                    // -1500..1500, nick 50 gives -1500 + 30 * 50 = 0. The service is then told
                    // that the dial owns that band.
                    service.setBandLevel((short) (bandCount - 1), (short) (bandLevelMin + (bandLevelSpan / 100) * currentNick));
                    service.trebleAdjusted(true);
                    // Positions near either end, below 2 or above 97, give a throttled haptic
                    // tick.
                    if (currentNick < 2 || currentNick > 97) {
                        vibrateFeedback();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable te) {
                    te.printStackTrace();
                }
                break;

            case R.id.bass_knob:
                try {
                    bassLevel = currentNick;
                    // Bass strength is nick * 10, so nick 50 sends 500.
                    service.setBBStrength((short) (currentNick * 10));
                    if (currentNick < 2 || currentNick > 97) {
                        vibrateFeedback();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable te) {
                    te.printStackTrace();
                }
                break;

            default:
                break;
        }
    }


    /**
     * The up arrow closes the screen; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Saves the dial positions every time the screen leaves the foreground, before the ad is
     * paused.
     */
    @Override
    protected void onPause() {
        saveEqualizerState();
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        try {
            if (serviceToggle != null) {
                // On the first connection service is still null here, so the switch listener
                // returns early. The delayed restore then sets the saved state, and because the
                // listener runs only when the checked state changes, a saved "on" runs the full
                // enable path.
                serviceToggle.setChecked(false);
            }
            service = IMediaPlaybackService.Stub.asInterface(binder);
            // Posts the restore to the main thread 200 ms after this callback;
            // RestoreStateRunnable does nothing if the activity is finishing by then.
            new Handler().postDelayed(new RestoreStateRunnable(this), 200);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Losing the service ends the screen, since every control writes through it.
        finish();
    }

    /**
     * Reads the saved switch state, defaulting to on, applies it to the switch and shows the
     * dials.
     */
    class RestoreStateRunnable implements Runnable {
        final EqualizerActivity activity;

        RestoreStateRunnable(EqualizerActivity equalizerActivity) {
            activity = equalizerActivity;
        }

        @Override
        public void run() {
            if (!activity.isFinishing()) {
                activity.equalizerEnabled = activity.prefs.getBoolean(eqKeypref, true);

                if (serviceToggle != null) {
                    serviceToggle.setChecked(equalizerEnabled);
                    setDialsVisibility(View.VISIBLE);
                }
            }
        }
    }


    /**
     * Named snapshot of band levels in the service's units, written to and read from preferences
     * with Gson. owner is transient, so Gson leaves it out of the JSON and does not restore it on
     * loading.
     */
    public class obj_preset {
        final String name;
        final short[] values;
        final transient EqualizerActivity owner;

        public obj_preset(EqualizerActivity owner, String name, short[] values) {
            this.owner = owner;
            this.name = name;
            this.values = values;
        }

        public String getName() {
            return this.name;
        }

        public short[] getValues() {
            return this.values;
        }
    }


    /**
     * Each user preset is stored as JSON under a preference key equal to its own name; a missing
     * key reads as an empty string.
     */
    private obj_preset loadPreset(String name) {
        String json = prefs.getString(name, "");
        return (new Gson()).fromJson(json, obj_preset.class);
    }


    /**
     * Stores the list as a JSON array string. An empty list writes null, which SharedPreferences
     * treats as removing the key, so loadStringList then returns an empty list.
     */
    private void saveStringList(String key, ArrayList<String> list) {
        SharedPreferences.Editor edit = prefs.edit();
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            jsonArray.put(list.get(i));
        }

        if (!list.isEmpty()) {
            edit.putString(key, jsonArray.toString());
        } else {
            edit.putString(key, null);
        }
        edit.apply();
    }

    /**
     * Returns a new list on each call; a missing key gives an empty list, and malformed JSON is
     * logged and also gives an empty list.
     */
    private ArrayList<String> loadStringList(String key) {
        String json = this.prefs.getString(key, null);

        ArrayList<String> values = new ArrayList<String>();

        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    values.add(jsonArray.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Writes dial positions and treble ownership synchronously with commit, so they are stored
     * before onPause returns; positions are skipped if the dial views were never found.
     */
    private void saveEqualizerState() {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (bassDial != null) {
                editor.putInt(pref_bass_name, bassLevel);
            }
            if (trebleDial != null) {
                editor.putInt(pref_treble_name, trebleLevel);
            }
            editor.putBoolean(knobTreble, knobTrebleEnabled);
            editor.commit();
        }
    }

    /**
     * Snapshots the current level of every band from the service. Returns null when isEqnull() is
     * true or any call fails, and savePresetToPrefs ignores a null result.
     */
    private obj_preset buildPresetFromBands(String name) {
        try {
            if (!service.isEqnull()) {

                short[] presetValues = new short[service.getNumberOfBands()];

                for (int i = 0; i < service.getNumberOfBands(); i++) {
                    presetValues[i] = (short) service.getBandLevel(i);
                }

                return new obj_preset(this, name, presetValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void savePresetToPrefs(obj_preset preset) {
        if (preset != null) {
            SharedPreferences.Editor edit = this.prefs.edit();
            String jsonPLaylist = (new Gson()).toJson(preset);
            edit.putString(preset.getName(), jsonPLaylist);
            edit.apply();
        }
    }

    /**
     * Allows at most one 10 ms pulse per 300 ms, so sweeping a dial through its end zone buzzes
     * once rather than on every step.
     */
    private void vibrateFeedback() {
        if (SystemClock.elapsedRealtime() - lastVibrateTime < 300)
            return;
        else {
            lastVibrateTime = SystemClock.elapsedRealtime();
        }
        if (vibrator != null) {
            try {
                vibrator.vibrate(10);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setDialsVisibility(int visibility) {
        if (bassDial != null) {
            bassDial.setVisibility(visibility);
            trebleDial.setVisibility(visibility);
        }
    }

    /**
     * Sends each stored level to the service by band index. While the treble dial owns the top
     * band, that band is skipped so the dial's setting survives: with 5 values, bands 0..3 are
     * written and band 4 is kept. A null preset or service ends in a logged exception.
     */
    private void applyPreset(obj_preset selectedPreset) {
        try {
            if (!service.isEqnull()) {

                short[] eqValues = selectedPreset.getValues();
                for (short band = 0; band < eqValues.length; band++) {
                    if (knobTrebleEnabled) {
                        if (band != eqValues.length - 1) {
                            service.setBandLevel(band, eqValues[band]);
                        }
                    } else {
                        service.setBandLevel(band, eqValues[band]);
                    }
                }
            }
        } catch (NullPointerException n) {
            n.printStackTrace();
        } catch (IllegalStateException i) {
            i.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (UnsupportedOperationException s) {
            s.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreates one vertical slider per band from the service's current levels and refreshes the
     * chart, or shows the mask when the equalizer is off. This is where bandCount, bandLevelMin
     * and bandLevelSpan get their values for the treble dial too.
     */
    private void rebuildBandSliders() {
        try {
            if (equalizerEnabled) {

                maskView.setVisibility(View.INVISIBLE);
                maskView.setClickable(false);

                seekBarLayout.removeAllViews();

                bandCount = (short) service.getNumberOfBands();

                if (chartData != null) {
                    chartData = null;
                }
                chartData = new float[bandCount + 2];

                // Span is max minus min; a range of -1500..1500 gives 3000.
                bandLevelMin = (short) service.getBandLevelRange()[0];
                bandLevelSpan = ((short) service.getBandLevelRange()[1]) - bandLevelMin;

                // Both chart endpoints sit at the midline value 50, outside the real bands.
                chartData[0] = 50;
                chartData[bandCount + 1] = 50;

                boolean trebleAdjusted = false;
                try {
                    trebleAdjusted = service.getTrebleAdjusted();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                for (short i = 0; i < bandCount; i++) {
                    final short seekBarSlider = i;

                    LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    linearParams.weight = 1;

                    LinearLayout linLay = new LinearLayout(this);
                    linLay.setOrientation(LinearLayout.VERTICAL);
                    linLay.setLayoutParams(linearParams);

                    VerticalSeekBar verticalSeekBar = new VerticalSeekBar(this);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        verticalSeekBar.setBackgroundColor(getResources().getColor(
                                android.R.color.transparent));
                    }
                    verticalSeekBar.setThumb(getResources().getDrawable(R.drawable.vert_thumb_sml));
                    verticalSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.eq_progressbar));
                    verticalSeekBar.setLayoutParams(linearParams);
                    verticalSeekBar.setId(i);
                    verticalSeekBar.setMax(100);

                    // When the service reports that the treble dial owns the top band, that slider
                    // is shown at 55 instead of its level. Otherwise progress is level / span *
                    // 100 + 50, so with span 3000 a level of 300 gives 60 and a level of 0 gives
                    // 50.
                    if (i == bandCount - 1 && trebleAdjusted) {
                        verticalSeekBar.setProgress((55));
                    } else {
                        verticalSeekBar.setProgress(((int) (service.getBandLevel(i) / bandLevelSpan * 100)) + (100 / 2));
                    }
                    // The chart always uses the real level, even for a dial-owned top band.
                    chartData[i + 1] = (((int) (service.getBandLevel(i) / bandLevelSpan * 100)) + (100 / 2));


                    // The listener is attached after setProgress, so building the slider does not
                    // send its level back to the service.
                    verticalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progressValue,
                                                      boolean fromUser) {
                            // Any slider move shows the save-preset button if it is hidden.
                            if (addPresetButton != null) {
                                if (addPresetButton.getVisibility() == View.INVISIBLE) {
                                    addPresetButton.setVisibility(View.VISIBLE);
                                }
                            }
                            // Moving the top slider takes that band back from the treble dial,
                            // here and in the service.
                            if (bandCount - 1 == seekBar.getId()) {
                                knobTrebleEnabled = false;
                                try {
                                    service.trebleAdjusted(false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                // Inverse mapping: level = (progress - 50) * span / 100, so
                                // progress 60 with span 3000 gives 300. The chart value works back
                                // to the progress itself, here 60.
                                service.setBandLevel(seekBarSlider, (short) ((progressValue - (100 / 2)) * bandLevelSpan / 100));
                                chartData[seekBarSlider + 1] = ((int) ((progressValue - (100 / 2)) * bandLevelSpan / 100 / bandLevelSpan * 100)) + (100 / 2);
                                lineChart.setChartData(chartData);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    linLay.addView(verticalSeekBar);

                    seekBarLayout.addView(linLay);
                }
                lineChart.setChartData(chartData);
            } else {
                maskView.setVisibility(View.VISIBLE);
                maskView.setClickable(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts on the switch only once the service is bound. It persists the state, saves the dial
     * positions when turning off, enables or releases the service effects, then reloads presets
     * and controls.
     */
    private class EnableToggleListener implements CompoundButton.OnCheckedChangeListener {
        final EqualizerActivity activity;

        EnableToggleListener(EqualizerActivity equalizerActivity) {
            activity = equalizerActivity;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (service != null) {

                if (prefs != null) {
                    prefs.edit().putBoolean(eqKeypref, isChecked).apply();
                }

                if (!isChecked) {
                    saveEqualizerState();
                }
                equalizerEnabled = isChecked;

                setEqualizerEnabled(activity, equalizerEnabled);


                try {
                    // Reads the service's flag before setting it. Only a pass that finds it clear
                    // pushes the saved preset and treble level in refreshPresets; later passes
                    // keep what the service already has.
                    effectsAlreadyApplied = service.isEqualizerEffectsAlreadyApplied();
                    service.setEqualizerEffectsAlreadyApplied(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    refreshPresets(activity);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Order matters: the helper is created before effects are enabled, and effects are disabled
     * before the helper is released.
     */
    private static void setEqualizerEnabled(EqualizerActivity activity, boolean enabled) {
        try {
            if (activity.service != null) {
                if (enabled) {
                    activity.service.initEqualizerHelper();
                    activity.service.setEnableAllEffects(enabled);
                } else {
                    activity.service.setEnableAllEffects(enabled);
                    activity.service.releaseequalizerHelper();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds the preset list, applies the saved selection, rebuilds the sliders, then puts both
     * dials back at their saved positions.
     */
    private void refreshPresets(EqualizerActivity activity) throws RemoteException {

        // Built-in names are loaded first so their positions match the service's preset indices.
        activity.presetNames.clear();

        activity.presetCount = activity.service.getNumberOfPresets();

        for (int p = 0; p < activity.presetCount; p++) {
            activity.presetNames.add(activity.service.getPresetName((short) p));
        }

        ArrayList<String> storedPresets = loadStringList("preset_names");
        // The literal string "null" stands for no selection.
        String selectedName = activity.prefs.getString("preset_selected", "null");
        activity.presetText.setText(selectedName);

        // A built-in selection is applied by its index, unless the effects were already applied.
        if (!selectedName.equals("null")
                && activity.presetNames.contains(selectedName)) {

            if (!effectsAlreadyApplied) {
                service.usePreset((short) activity.presetNames.indexOf(selectedName));
            }
        } else {
            try {
                if (!selectedName.equals("null")
                        && storedPresets.contains(selectedName)) {

                    if (!effectsAlreadyApplied) {
                        activity.applyPreset(activity.loadPreset(selectedName));
                    }

                } else {
                    // Without a usable selection, the first built-in preset is applied and shown,
                    // but only when more than one exists.
                    if (!effectsAlreadyApplied) {
                        if (activity.presetCount > 1) {
                            activity.service.usePreset((short) 0);
                            activity.presetText.setText(activity.presetNames.get(0));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // User names are appended only after the branch above, so the indexOf there saw built-ins
        // alone.
        activity.presetNames.addAll(storedPresets);

        activity.rebuildBandSliders();

        // The listener is removed while the dials are rotated to their saved positions, so the
        // restore does not call onDialPositionChanged and re-send values; it is attached again
        // afterwards.
        activity.trebleDial.getModel().setListener(null);
        activity.trebleLevel = activity.prefs.getInt(pref_treble_name, 0);
        // Zero, the default, leaves the dial untouched. Treble is sent only while the dial owns
        // the top band and effects were not already applied, with the same mapping as
        // onDialPositionChanged.
        if (activity.trebleLevel > 0) {
            try {
                if (knobTrebleEnabled) {
                    if (!effectsAlreadyApplied) {
                        activity.service.setBandLevel((short) (activity.bandCount - 1), (short) (activity.bandLevelMin + (activity.bandLevelSpan / 100) * activity.trebleLevel));
                    }
                }
                activity.trebleDial.getModel().rotate(activity.trebleLevel);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        activity.trebleDial.getModel().setListener(activity);

        activity.bassDial.getModel().setListener(null);
        activity.bassLevel = activity.prefs.getInt(pref_bass_name, 0);
        // Bass strength is sent again whenever a position above zero was saved, whatever
        // effectsAlreadyApplied says.
        if (activity.bassLevel > 0) {
            activity.bassDial.getModel().rotate(activity.bassLevel);
            try {
                activity.service.setBBStrength((short) (activity.bassLevel * 10));
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        activity.bassDial.getModel().setListener(activity);
    }


    /**
     * Opens a dialog listing every preset; each row's title and delete icon carry the row's index
     * into presetNames as their view id.
     */
    private class PresetListClickListener implements View.OnClickListener {
        final EqualizerActivity activity;

        PresetListClickListener(EqualizerActivity equalizerActivity) {
            activity = equalizerActivity;
        }

        @Override
        public void onClick(View view) {

            final LayoutInflater layoutInflater = activity.getLayoutInflater();

            Handler handler = new Handler();
            // The dialog is built in a runnable posted to the main thread's queue rather than
            // directly in onClick.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LinearLayout linearLayout = new LinearLayout(activity);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    for (int p = 0; p < activity.presetNames.size(); p++) {

                        LinearLayout inflate = (LinearLayout) layoutInflater.inflate(R.layout.eq_spinner_preset_itm, null);

                        TextView textView = (TextView) inflate.findViewById(R.id.txt_title);
                        textView.setText(activity.presetNames.get(p));
                        textView.setClickable(true);
                        textView.setId(p);
                        textView.setOnClickListener(new PresetSelectClickListener());

                        ImageView imageView = (ImageView) inflate.findViewById(R.id.img_delete);
                        imageView.setId(p);
                        // Only user presets, at index presetCount and beyond, show a delete icon.
                        if (p >= activity.presetCount) {
                            imageView.setVisibility(View.VISIBLE);
                        } else {
                            imageView.setVisibility(View.INVISIBLE);
                        }
                        imageView.setOnClickListener(new DeleteClickListener());

                        linearLayout.addView(inflate);
                    }

                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
                    builder.setTitle("");
                    builder.setCancelable(true);
                    ScrollView scrollView = new ScrollView(activity);
                    scrollView.addView(linearLayout);
                    builder.setView(scrollView);

                    builder.setNegativeButton(activity.getResources().getString(android.R.string.cancel),
                            new CancelClickListener());

                    activity.presetDialog = builder.create();
                    activity.presetDialog.show();
                }

                class CancelClickListener implements DialogInterface.OnClickListener {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }

                // Removes the name from the stored list and from presetNames, clearing the
                // selection if it pointed there. The dialog is dismissed right away, because the
                // removal shifts later indices and the remaining rows' ids would no longer match.
                class DeleteClickListener implements View.OnClickListener {
                    @Override
                    public void onClick(View v) {
                        int b = v.getId();
                        ArrayList<String> arrayList = loadStringList("preset_names");
                        arrayList.remove(activity.presetNames.get(b));
                        activity.saveStringList("preset_names", arrayList);

                        if (activity.prefs.getString("preset_selected", "null").equals(
                                activity.presetNames.get(b))) {
                            activity.prefs.edit().putString("preset_selected", "null").apply();
                        }
                        activity.presetNames.remove(activity.presetNames.get(b));
                        activity.presetDialog.dismiss();
                    }
                }

                // Stored user presets are loaded from JSON; any other id is used as a built-in
                // index, which works because built-ins fill the front of presetNames. Picking a
                // preset hands the top band back to the sliders, and the sliders are rebuilt to
                // show the new levels.
                class PresetSelectClickListener implements View.OnClickListener {
                    @Override
                    public void onClick(View view) {
                        knobTrebleEnabled = false;
                        try {
                            service.trebleAdjusted(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int id = view.getId();
                        presetText.setText(presetNames.get(id));
                        if (loadStringList("preset_names").contains(presetNames.get(id))) {
                            applyPreset(loadPreset(presetNames.get(id)));
                        } else {
                            try {
                                service.usePreset((short) id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        prefs.edit().putString("preset_selected", presetNames.get(id)).apply();
                        rebuildBandSliders();
                        presetDialog.dismiss();
                    }
                }

            });
        }
    }

    /**
     * Tints only the progress layer of a layered progress drawable; a drawable of another kind
     * throws a ClassCastException, which is logged.
     */
    public void setSeekBarColor(SeekBar seekBar, int color) {
        try {
            LayerDrawable layerDrawable = (LayerDrawable) seekBar.getProgressDrawable();
            Drawable progress = (ClipDrawable) layerDrawable.findDrawableByLayerId(android.R.id.progress);
            progress.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a name and saves the current band levels as a user preset.
     */
    private class SavePresetClickListener implements View.OnClickListener {
        final EqualizerActivity activity;

        SavePresetClickListener(EqualizerActivity equalizerActivity) {
            activity = equalizerActivity;
        }

        @Override
        public void onClick(View view) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle(activity.getString(R.string.preset_name));
            builder.setCancelable(true);
            LayoutInflater inflater = activity.getLayoutInflater();
            @SuppressLint("InflateParams") final View dialogView = inflater.inflate(
                    R.layout.diag_nw_playlist, null);
            builder.setView(dialogView);
            final android.support.v7.app.AlertDialog dialog = builder.create();

            Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String presetName =
                            ((EditText) dialogView.findViewById(R.id.playlist_name)).getText()
                                    .toString();

                    // Names are checked against built-in and user presets alike; an exact match
                    // shows a toast and saves nothing, and the dialog closes either way.
                    if (activity.presetNames.contains(presetName)) {
                        Toast.makeText(activity, activity.getString(R.string.already_avail), Toast.LENGTH_LONG).show();
                    } else {
                        // The name goes into the stored list and presetNames before the band
                        // snapshot is taken; if the snapshot is null, only the name is kept.
                        ArrayList<String> pNames = loadStringList("preset_names");
                        pNames.add(presetName);
                        activity.saveStringList("preset_names", pNames);
                        activity.presetNames.add(presetName);

                        activity.savePresetToPrefs(activity.buildPresetFromBands(presetName));

                        // The new preset becomes the selection that refreshPresets applies the
                        // next time it runs.
                        prefs.edit().putString("preset_selected", presetName).apply();
                        presetText.setText(presetName);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }
}
