/*
 * Runs the app's main screen: a left sliding menu switches the central content area between
 * library, playlist, cutter and settings screens, while a sliding-up panel at the bottom holds the
 * now-playing bar and, once expanded, a full player fragment. On create it binds to the playback
 * service and keeps the binder in a static field, but marks the service ready only after a 700 ms
 * delayed task. A broadcast receiver, registered in onResume and unregistered in onPause, forwards
 * track and play-state changes to the player fragment. The currentSection field records which
 * content screen is showing, so picking the same screen again does nothing. Theme colours read
 * from preferences are pushed to the application and the views by setColors.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alrivel.colorpick.ColorPickerDialog;
import com.alrivel.colorpick.ColorPickerSwatch;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.equalizer.EqualizerActivity;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.colorUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.connectionDetector;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.mobHelper;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_al;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_ar;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_details;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_fo;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_gen;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_min;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_rec;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_so;
import com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.sakalam_vi;
import com.google.android.gms.ads.AdView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import info.androidhive.materialdesign.IMediaPlaybackService;

import java.util.Random;

/**
 * Acts as its own panel listener, so expanding or collapsing the bottom panel swaps the bar's
 * controls and turns the player's visualizer on or off. It is also the service connection passed
 * to MusicUtils.bindToService.
 */
public class MainActivity extends AppCompatActivity
        implements SlidingUpPanelLayout.PanelSlideListener, ServiceConnection, MusicUtils.Defs {

    /**
     * Computed once when the class loads. When false, settings open as a separate activity. When
     * true, a framework preference fragment replaces the content area instead.
     */
    public static final boolean isApi11 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    /**
     * Request code checked in onActivityResult. A RESULT_OK result under this code makes the
     * player fragment reload its art.
     */
    public static final int ALBUMART_CHANGE = 112;
    /**
     * Static, so it is shared by every instance of the activity. It is set in onServiceConnected
     * and cleared in onServiceDisconnected, and the click listeners check it for null before
     * calling into it.
     */
    public static IMediaPlaybackService mService = null;
    private static String tag = MainActivity.class.getSimpleName();
    /**
     * Content fragments are added under this tag in showFragment. onCreate looks the tag up to
     * work out currentSection again after the activity is recreated.
     */
    private final String FRAGMENT_TAG = "myfragmenttag";
    /**
     * Opens the track list activity in edit mode on the "nowplaying" playlist. The menu's queue
     * button and selectSection position 2 send the same intent.
     */
    private final View.OnClickListener showQueueListener = new View.OnClickListener() {
        public final void onClick(View view) {
            startActivity(new Intent(MainActivity.this, ActivityTrack.class)
                    .setAction(Intent.ACTION_EDIT).putExtra("playlist", "nowplaying"));
        }
    };
    /**
     * Copies the current track id into a one-element array, which must be final because the posted
     * Runnable captures it. Posting defers the playlist dialog until the click has been handled. A
     * failure in the remote getAudioId call is logged and nothing is added.
     */
    private final View.OnClickListener addToPlaylistListener = new View.OnClickListener() {
        public final void onClick(View v) {
            if (mService != null) {
                try {
                    final long[] list = new long[1];
                    list[0] = mService.getAudioId();
                    new Handler().post(new Runnable() {
                        @Override
                        public final void run() {
                            MusicUtils.addToPlaylist(MainActivity.this, list);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Deletes only the track that is playing now, looked up by id from the service. Errors from
     * the service call are logged and swallowed.
     */
    private final View.OnClickListener deleteListener = new View.OnClickListener() {
        public final void onClick(View v) {
            if (mService != null) {
                try {
                    long[] list = new long[1];
                    list[0] = mService.getAudioId();
                    MusicUtils.deleteByIds(MainActivity.this, list, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
    private final View.OnClickListener equalizerListener = new View.OnClickListener() {
        public final void onClick(View v) {
            openEqualizer();
        }
    };
    /**
     * Hides the details view and collapses the player first, so the settings screen shows over the
     * content area. The currentSection check stops a second settings fragment replacing the first
     * when the button is tapped twice.
     */
    private final View.OnClickListener settingsListener = new View.OnClickListener() {
        public final void onClick(View v) {
            setDetailsVisible(false);
            if (slidingPanel != null
                    && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            }

            if (!isApi11) {
                startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
            } else if (currentSection != sectionSettings) {
                // Uses the framework fragment manager rather than the support one. That is why
                // showFragment later removes this fragment from container_body on its own.
                getFragmentManager().beginTransaction()
                        .replace(R.id.container_body, new PreferencesActivity.PrefsFragment()).commit();
                getSupportActionBar().setTitle(getResources().getString(R.string.settings));
                currentSection = sectionSettings;
            }
        }
    };
    /**
     * Back arrow shown only while the player is expanded. The first tap collapses the panel. The
     * details view is hidden only when the panel was already not expanded, so one tap never does
     * both.
     */
    private final View.OnClickListener playerBackListener = new View.OnClickListener() {
        public final void onClick(View v) {

            if (slidingPanel != null
                    && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                // The view is looked up again if the field is empty, so the visibility check below
                // does not run on a null reference.
                if (detailsBody == null) {
                    detailsBody = findViewById(R.id.details_body);
                }
                if (detailsBody.getVisibility() == View.VISIBLE) {
                    setDetailsVisible(false);
                }

            }
        }
    };
    /**
     * Handles track-changed and play-state broadcasts. A null intent or null action returns
     * without doing anything, so the direct onReceive(null, null) call in onResume has no effect.
     */
    private final BroadcastReceiver metaReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("com.android.music.metachanged_aby")
                            || action.equals("com.android.music.playstatechanged_aby")) {
                        MusicUtils.updateNowPlaying(MainActivity.this);
                    }
                    // The player fragment is looked up for every non-null action, but only the two
                    // "_aby" actions below reach it. Queue-changed broadcasts fall through both
                    // branches.
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentById(R.id.player_holder);
                    if (fragment != null) {
                        // The cast runs inside try, so a fragment in player_holder that is not a
                        // Fragment_player causes a logged ClassCastException rather than a crash.
                        try {
                            // A new track refreshes the text, the play/pause image and the
                            // progress timer. A play-state change refreshes only the play/pause
                            // image.
                            if (action.equals("com.android.music.metachanged_aby")) {
                                ((Fragment_player) fragment).updateTrackInfo();
                                ((Fragment_player) fragment).setPauseButtonImage();
                                ((Fragment_player) fragment).queueNextRefresh(1);
                            } else if (action.equals("com.android.music.playstatechanged_aby")) {
                                ((Fragment_player) fragment).setPauseButtonImage();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    /**
     * Attached to the now-playing bar in setColors, so tapping the collapsed bar opens the full
     * player.
     */
    private final View.OnClickListener expandPanelListener = new ExpandPanelClickListener(this);
    /**
     * detailsBody and containerBody share the screen: setDetailsVisible always makes one VISIBLE
     * and the other INVISIBLE.
     */
    private View detailsBody;
    private View containerBody;
    private SharedPreferences prefs;
    /**
     * Set only in onCreate, from the tag lookup. It is non-null only when a tagged fragment
     * survived recreation, and onPause removes it when the activity is finishing.
     */
    private Fragment currentFragment;
    /**
     * Mirrors the last setDetailsVisible call. It is saved in onSaveInstanceState so the details
     * view can be shown again after recreation.
     */
    private boolean detailsVisible;
    private View artistView;
    private View titleView;
    private View nowPlayingView;
    private ImageView playPauseButton;
    private View playerHolderView;
    private ImageView coverImage;
    private ImageView queueImage;
    private ImageView equalizerImage;
    private ImageView addToPlaylistImage;
    private ImageView deleteImage;
    private ImageView playerBackButton;
    private AdView adView;
    /**
     * Stays false until ServiceReadyTask runs 700 ms after the connection. Until then onResume
     * skips the now-playing refresh, because that task performs it.
     */
    private boolean serviceReady = false;
    private SlidingUpPanelLayout slidingPanel;
    private MusicUtils.ServiceToken serviceToken;
    private SystemBarTintManager tintManager;
    private String appTitle;
    /**
     * Limits the rate prompt in doublebackexit to one attempt for each activity instance.
     */
    private boolean rateShown = false;
    /**
     * Set by the first back press at the library root and cleared 2000 ms later by ExitResetTask.
     * A second press inside that window opens the exit dialog.
     */
    private boolean backPressed = false;
    /**
     * Set by the first cancelled system-equalizer result and cleared 1200 ms later. A second
     * cancel inside the window disables the system equalizer preference.
     */
    private boolean eqErrorShown = false;
    int sectionOne = 1;
    int sectionTwo = 2;
    /**
     * The section constants are values for currentSection. They differ from selectSection's
     * positions: position 3 sets sectionPlaylist, which is 4.
     */
    private final int sectionLibrary = 0;
    private final int sectionSettings = 3;
    private final int sectionPlaylist = 4;
    private final int sectionCutter = 5;
    /**
     * -1 matches no section, so the first selectSection(sectionLibrary) call in onCreate always
     * builds the library fragment unless onCreate restored a section first.
     */
    private int currentSection = -1;
    /**
     * Holds a single listener. Each call to setColorchangedListenr replaces the previous one, and
     * setColors notifies it.
     */
    private colorchangedListener colorChangedListener;
    private SlidingMenu slidingmenu;
    private ImageView playListButton;
    private ImageView queueButton;
    private ImageView equalizerButton;
    private ImageView libraryButton;
    private ImageView timerButton;
    private ImageView cutterButton;
    private ImageView themeButton;
    private ImageView settingButton;
    private ImageView rateButton;
    private ImageView exitButton;
    public MainActivity() {
    }

    /**
     * Does nothing below API 9. When the system-equalizer preference is on, it asks the platform's
     * audio effect panel to control the service's audio session under request code 234, which
     * onActivityResult handles. If no activity resolves the intent, or anything throws (including
     * a null service), it opens the app's own EqualizerActivity instead.
     */
    private void openEqualizer() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            if (prefs.getBoolean(getString(R.string.key_systemeq), false)) {
                try {
                    Intent effects = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    if (getPackageManager().resolveActivity(effects, 0) != null) {
                        effects.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                        effects.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mService.getAudioSessionId());
                        startActivityForResult(effects, 234);
                    } else {
                        startActivity(new Intent(this, EqualizerActivity.class));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    startActivity(new Intent(this, EqualizerActivity.class));
                }
            } else {
                startActivity(new Intent(this, EqualizerActivity.class));
            }
        }
    }

    /**
     * Skipped while the activity is finishing. The dialog starts with the stored primary colour
     * selected, falling back to colorPrimary. Choosing a swatch goes through
     * ColorSelectedListener, which saves the colours and reapplies the theme. A failure to build
     * or show the dialog is logged.
     */
    private void showColorPicker() {

        if (!this.isFinishing()) {
            try {
                ColorPickerDialog dialog = ColorPickerDialog.newInstance(R.string.color_scheme,
                        getResources().getIntArray(R.array.colorsarray),
                        prefs.getInt(getString(R.string.key_primarycolor),
                                getResources().getColor(R.color.colorPrimary)), 5,
                        2);
                dialog.setOnColorSelectedListener(new ColorSelectedListener(this));
                dialog.show(getSupportFragmentManager(), "some_tag");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Always collapses an expanded player first. A null fragment stops there, which is how menu
     * actions without a new screen still close the player. Otherwise it swaps the support fragment
     * in under FRAGMENT_TAG, removes any framework settings fragment left in the same container,
     * and sets the title from appTitle, so callers assign appTitle before calling.
     */
    private void showFragment(Fragment fragment) {
        if (slidingPanel != null
                && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.container_body, fragment, FRAGMENT_TAG);
            ft.commit();
            android.app.Fragment settings = getFragmentManager().findFragmentById(R.id.container_body);
            if (settings != null) {
                getFragmentManager().beginTransaction().remove(settings).commit();
            }
            getSupportActionBar().setTitle(appTitle);
        }

    }

    /**
     * Needs detailsBody and containerBody, which onCreate assigns. Hiding also restores the screen
     * title and gives the details fragment a null cursor, so it drops the rows it was showing.
     */
    private void setDetailsVisible(boolean visible) {
        detailsVisible = visible;
        if (visible) {

            detailsBody.setVisibility(View.VISIBLE);
            containerBody.setVisibility(View.INVISIBLE);
        } else {
            getSupportActionBar().setTitle(appTitle);

            detailsBody.setVisibility(View.INVISIBLE);
            containerBody.setVisibility(View.VISIBLE);
            FragmentManager fm = getSupportFragmentManager();
            sakalam_details albumFragment = (sakalam_details) fm
                    .findFragmentById(R.id.sakalam_det);
            if (albumFragment != null) {
                albumFragment.changeCursor(null);
            }

        }
    }


    /**
     * Does nothing before onCreate has found the sliding panel. Four views are looked up lazily,
     * but queueImage, addToPlaylistImage, deleteImage, equalizerImage and playerBackButton come
     * from onCreate. When expanded, the bar's text, cover and play/pause button go away and the
     * action icons and back arrow appear. Collapsed is the exact reverse.
     */
    private void updatePlayerViews() {
        if (slidingPanel != null) {
            boolean expanded = slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
            Log.e(tag, "expanded = " + expanded);
            if (artistView == null) {
                artistView = findViewById(R.id.artist);
            }
            if (titleView == null) {
                titleView = findViewById(R.id.title);
            }
            if (playPauseButton == null) {
                playPauseButton = (ImageView) findViewById(R.id.menu_playpause);
            }

            if (coverImage == null) {
                coverImage = (ImageView) findViewById(R.id.cover);
            }

            if (expanded) {
                //hide the unnecessary views
                artistView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                queueImage.setVisibility(View.VISIBLE);
                addToPlaylistImage.setVisibility(View.VISIBLE);
                deleteImage.setVisibility(View.VISIBLE);
                equalizerImage.setVisibility(View.VISIBLE);
                playPauseButton.setVisibility(View.GONE);
                playerBackButton.setVisibility(View.VISIBLE);
                coverImage.setVisibility(View.GONE);
            } else {
                //show needed views
                titleView.setVisibility(View.VISIBLE);
                artistView.setVisibility(View.VISIBLE);
                queueImage.setVisibility(View.GONE);
                addToPlaylistImage.setVisibility(View.GONE);
                deleteImage.setVisibility(View.GONE);
                equalizerImage.setVisibility(View.GONE);
                playPauseButton.setVisibility(View.VISIBLE);
                playerBackButton.setVisibility(View.GONE);
                coverImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Broadcasts the legacy launcher install-shortcut intent, which points at this activity and
     * uses the app's name and icon. The "duplicate" extra is false, asking the launcher not to add
     * a second copy. Errors are logged.
     */
    public void createShortcut() {
        try {
            Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                    Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(getApplicationContext(), MainActivity.class));
            shortcutIntent.putExtra("duplicate", false);
            sendBroadcast(shortcutIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles back at the library root. Example: a press at 0 s sets backPressed and may show the
     * rate prompt; a press at 1.5 s opens the exit dialog; a press at 2.5 s, after the reset,
     * starts the cycle again. The rate prompt is tried only when a connection is detected and not
     * yet tried in this instance, and AppRate still applies its own conditions.
     */
    public void doublebackexit() {
        if (backPressed) {
            DialogExit.showDialog(MainActivity.this);
        } else {
            if(new connectionDetector(this).isConnectingToInternet()) {
                if (!rateShown) {
                    AppRate.showRateDialogIfMeetsConditions(MainActivity.this);
                    rateShown = true;
                }
            }
            backPressed = true;
            new Handler().postDelayed(new ExitResetTask(this), 2000);
        }
    }

    public void exit() {
        finish();
    }

    /**
     * Gives the cursor to the details fragment when it exists, then always shows the details view.
     * The action bar title changes only when the cursor has at least one row and can move to the
     * first one.
     */
    public void fillDetaildata(Cursor data, String title) {

        FragmentManager fm = getSupportFragmentManager();
        sakalam_details albumFragment = (sakalam_details) fm
                .findFragmentById(R.id.sakalam_det);
        if (albumFragment != null) {
            albumFragment.changeCursor(data);
        }

        if (data != null && data.getCount() > 0) {
            if (data.moveToFirst()) {

                int keyIdx = data.getColumnIndex("album_id");
                String artSpec = data.getString(keyIdx);
                this.getSupportActionBar().setTitle(title);
            }
        }
        setDetailsVisible(true);
    }

    /**
     * Returns the shared static binder, which is null before the connection or after a disconnect.
     */
    public IMediaPlaybackService getService() {

        return mService;
    }

    /**
     * Sorts results by request code: ALBUMART_CHANGE reloads the player's art, 234 comes from the
     * system equalizer, and 134 refreshes the library tab.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ALBUMART_CHANGE) {
            if (resultCode == RESULT_OK) {
                FragmentManager fm = getSupportFragmentManager();
                Fragment fragment = fm.findFragmentById(R.id.player_holder);
                if (fragment != null) {
                    try {
                        ((Fragment_player) fragment).refresh_art();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (requestCode == 234) {
            if (resultCode == RESULT_CANCELED) {
                if (this.eqErrorShown) {
                    Toast.makeText(this, R.string.eq_error,
                            Toast.LENGTH_LONG).show();
                    if (prefs != null) {
                        prefs.edit().putBoolean("key_systemeq", false)
                                .apply();
                    }
                } else {
                    this.eqErrorShown = true;
                    new Handler().postDelayed(new EqErrorResetTask(this), 1200);
                }
            }
        } else {
            try {
                // The refresh runs only if the library is the current section, the content area is
                // showing and the player is not expanded. Only the visible tab's fragment is
                // refreshed. The folder tab's refresh takes true, and all other tabs use the call
                // with no argument.
                if (requestCode == 134) {
                    if (resultCode == RESULT_OK) {
                        if (currentSection == sectionLibrary && containerBody.getVisibility() == View.VISIBLE
                                && slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
                            FragmentManager fm = getSupportFragmentManager();
                            if (fm != null) {
                                Fragment mainFragment = fm.findFragmentById(R.id.container_body);
                                if (mainFragment != null && mainFragment instanceof Fragment_library) {

                                    Fragment pagerFragment = ((Fragment_library) mainFragment).getCurrentPagerFragment();
                                    if (pagerFragment != null && pagerFragment.isVisible()) {
                                        if (pagerFragment instanceof sakalam_al) {
                                            ((sakalam_al) pagerFragment).refreshAsynchTask();
                                        } else if (pagerFragment instanceof sakalam_ar) {
                                            ((sakalam_ar) pagerFragment).refreshAsynchTask();
                                        } else if (pagerFragment instanceof sakalam_so) {
                                            ((sakalam_so) pagerFragment).refreshAsynchTask();
                                        } else if (pagerFragment instanceof sakalam_fo) {
                                            ((sakalam_fo) pagerFragment).refreshAsynchTask(true);
                                        } else if (pagerFragment instanceof sakalam_rec) {
                                            ((sakalam_rec) pagerFragment).refreshAsynchTask();
                                        } else if (pagerFragment instanceof sakalam_gen) {
                                            ((sakalam_gen) pagerFragment).refreshAsynchTask();
                                        } else if (pagerFragment instanceof sakalam_min) {
                                            ((sakalam_min) pagerFragment).refreshAsynchTask();
                                        } else if (pagerFragment instanceof sakalam_vi) {
                                            ((sakalam_vi) pagerFragment).refreshAsynchTask();
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure while locating or refreshing the tab is logged, and the result is
                // ignored.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reloads the banner through mobHelper after a configuration change such as rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mobHelper.loadad(MainActivity.this, adView);
    }

    /**
     * All setup depends on the permission check. When it returns false, no layout is set and no
     * service is bound. The service is bound before the layout is inflated, and its connection
     * callback arrives later on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (abyutils.checkPermissionMarshmallow(this)) {
            serviceToken = MusicUtils.bindToService(this, this);
            setContentView(R.layout.activity_main);

            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The first-run task is delayed 500 ms, so the colour picker and shortcut run after
            // the layout is up. The task clears the flag itself, so this happens on only one
            // launch.
            if (prefs.getBoolean("firsttime", true)) {
                // show the color chooser screen for the first time
                new Handler().postDelayed(new FirstRunTask(this), 500);
            }

            appTitle = getResources().getString(R.string.app_name);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            TextView settingsView = (TextView) findViewById(R.id.txt_settings);

            if (settingsView != null) {
                settingsView.setOnClickListener(settingsListener);
            }

            slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            slidingPanel.setPanelSlideListener(this);
            playerBackButton = (ImageView) findViewById(R.id.player_back);
            playerBackButton.setOnClickListener(playerBackListener);
            queueImage = (ImageView) findViewById(R.id.img_queue);
            queueImage.setOnClickListener(showQueueListener);
            detailsBody = findViewById(R.id.details_body);
            containerBody = findViewById(R.id.container_body);
            addToPlaylistImage = (ImageView) findViewById(R.id.img_addtoplaylist);
            addToPlaylistImage.setOnClickListener(addToPlaylistListener);
            deleteImage = (ImageView) findViewById(R.id.img_delete);
            deleteImage.setOnClickListener(deleteListener);
            equalizerImage = (ImageView) findViewById(R.id.img_eq);
            equalizerImage.setOnClickListener(equalizerListener);

            // The menu lies behind the content on the left. Only a drag from the margin opens it
            // at first, and the library button later widens that to the whole screen.
            slidingmenu = new SlidingMenu(this);
            slidingmenu.setMode(SlidingMenu.LEFT);
            slidingmenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
            slidingmenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            slidingmenu.setFadeDegree(0.35f);
            slidingmenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT, true);
            slidingmenu.setMenu(R.layout.slidingmenu2);

            // Each menu button follows the same order: show the content if the menu is open, do
            // its action, then toggle the menu.
            libraryButton = (ImageView) slidingmenu.findViewById(R.id.menu_library);
            libraryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    slidingmenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    if(slidingmenu.isMenuShowing()){
                        slidingmenu.showContent(true);
                    }
                    // Rebuilds the library only when another section is current. Otherwise the
                    // button just closes the menu.
                    if (currentSection != sectionLibrary) {
                        Fragment fragment = new Fragment_library();
                        appTitle = getString(R.string.title_home);
                        currentSection = sectionLibrary;
                        showFragment(fragment);
                        setDetailsVisible(false);
                    }
                    slidingmenu.toggle();
                }
            });
            equalizerButton = (ImageView) slidingmenu.findViewById(R.id.menu_equalizer);
            equalizerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(slidingmenu.isMenuShowing()){
                        slidingmenu.showContent(true);
                    }
                    openEqualizer();
                    slidingmenu.toggle();
                }
            });
            queueButton = (ImageView) slidingmenu.findViewById(R.id.menu_queue);
            queueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(slidingmenu.isMenuShowing()){
                        slidingmenu.showContent(true);
                    }
                    startActivity(new Intent(MainActivity.this, ActivityTrack.class)
                            .setAction(Intent.ACTION_EDIT).putExtra("playlist", "nowplaying"));
                    slidingmenu.toggle();
                }
            });
            playListButton = (ImageView) slidingmenu.findViewById(R.id.menu_playlist);
            playListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(slidingmenu.isMenuShowing()){
                        slidingmenu.showContent(true);
                    }
                    // A null fragment, when the playlist is already showing, still collapses the
                    // player and hides the details view through the two calls below.
                    Fragment fragment = null;
                    if (currentSection != sectionPlaylist) {
                        fragment = new Fragment_playlist();
                        appTitle = getString(R.string.playlist);
                        currentSection = sectionPlaylist;
                    }
                    showFragment(fragment);
                    setDetailsVisible(false);
                    slidingmenu.toggle();
                }
            });
            themeButton = (ImageView) slidingmenu.findViewById(R.id.menu_theme);
            themeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(slidingmenu.isMenuShowing()){
                        slidingmenu.showContent(true);
                    }
                    // Only shows the colour dialog. The null fragment means showFragment just
                    // collapses the player.
                    Fragment fragment = null;
                    showColorPicker();
                    showFragment(fragment);
                    setDetailsVisible(false);
                    slidingmenu.toggle();
                }
            });
            timerButton = (ImageView) slidingmenu.findViewById(R.id.menu_timer);
            timerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(slidingmenu.isMenuShowing()){
                        slidingmenu.showContent(true);
                    }
                    // The timer is a dialog fragment shown over the current screen, so
                    // currentSection does not change.
                    new Fragment_timer().show(getSupportFragmentManager(), "");
                    slidingmenu.toggle();
                }
            });
            cutterButton = (ImageView) slidingmenu.findViewById(R.id.menu_cut);
            cutterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(slidingmenu.isMenuShowing()){
                        slidingmenu.showContent(true);
                    }
                    Fragment fragment = null;
                    if (currentSection != sectionCutter) {
                        fragment = new Fragment_mp3cutter();
                        appTitle = getString(R.string.mp3cutter);
                        currentSection = sectionCutter;
                    }
                    showFragment(fragment);
                    setDetailsVisible(false);
                    slidingmenu.toggle();
                }
            });
            settingButton = (ImageView) slidingmenu.findViewById(R.id.menu_settings);
            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(slidingmenu.isMenuShowing()){
                        slidingmenu.showContent(true);
                    }
                    setDetailsVisible(false);
                    if (slidingPanel != null
                            && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    }

                    if (!isApi11) {
                        startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
                    } else if (currentSection != sectionSettings) {
                        getFragmentManager().beginTransaction()
                                .replace(R.id.container_body, new PreferencesActivity.PrefsFragment()).commit();
                        getSupportActionBar().setTitle(getResources().getString(R.string.settings));
                        currentSection = sectionSettings;
                    }
                    slidingmenu.toggle();
                }
            });
            exitButton = (ImageView) slidingmenu.findViewById(R.id.menu_exit);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(slidingmenu.isMenuShowing()){
                        slidingmenu.showContent(true);
                    }
                    Fragment fragment = null;
                    // Pauses playback before finish(). The calls after it still run on the
                    // finishing activity.
                    MusicUtils.pause();
                    finish();
                    showFragment(fragment);
                    setDetailsVisible(false);
                    slidingmenu.toggle();
                }
            });
            rateButton = (ImageView) slidingmenu.findViewById(R.id.menu_rate);
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(slidingmenu.isMenuShowing()){
                        slidingmenu.showContent(true);
                    }
                    // Tries the store app's market URI first. If no activity can handle it, the
                    // same listing opens as a web page.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                    slidingmenu.toggle();
                }
            });
            // On KitKat and newer the status bar becomes translucent, and the tint manager colours
            // both system bars. The content view is then padded by the bar insets so it is not
            // drawn beneath them. Failures are logged, and tintManager may stay null, which
            // setColors allows for.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                try {
                    Window window = getWindow();
                    window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    tintManager = new SystemBarTintManager(this);
                    tintManager.setStatusBarTintEnabled(true);
                    tintManager.setNavigationBarTintEnabled(true);
                    SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
                    View content = findViewById(android.R.id.content);
                    content.setPadding(0, config.getPixelInsetTop(false), config.getPixelInsetRight(), config.getPixelInsetBottom());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Runs after tintManager is created, so the first pass also tints the system bars.
            setColors();

            // The "detailsviewvis" key is present only when the details view was showing at save
            // time.
            if (savedInstanceState != null) {
                if (savedInstanceState.getBoolean("detailsviewvis")) {

                    setDetailsVisible(true);
                }
            }

            // After recreation, the surviving tagged fragment sets currentSection. With the
            // library restored, selectSection(sectionLibrary) below then finds the section current
            // and builds no new fragment.
            currentFragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
            if (currentFragment != null) {

                if (currentFragment instanceof Fragment_library) {
                    currentSection = sectionLibrary;
                } else if (currentFragment instanceof Fragment_playlist) {
                    currentSection = sectionPlaylist;
                } else if (currentFragment instanceof Fragment_mp3cutter) {
                    currentSection = sectionCutter;
                }
                // Sets up the AppRate prompt with zero install days, zero launch count, a remind
                // interval of 2 and no "later" button. monitor() records this launch, which
                // showRateDialogIfMeetsConditions then checks.
                AppRate.with(this)
                        .setInstallDays(0)
                        .setLaunchTimes(0)
                        .setRemindInterval(2)
                        .setShowLaterButton(false)
                        .setDebug(false)
                        .setOnClickButtonListener(new RateButtonListener(this))
                        .monitor();
                mobHelper.loadad(MainActivity.this, adView);
            }
            // On a fresh start currentSection is -1, so this builds the library fragment and sets
            // the home title.
            selectSection(sectionLibrary);
            AppRate.with(this)
                    .setInstallDays(0)
                    .setLaunchTimes(0)
                    .setRemindInterval(2)
                    .setShowLaterButton(false)
                    .setDebug(false)
                    .setOnClickButtonListener(new RateButtonListener(this))
                    .monitor();
            mobHelper.loadad(MainActivity.this, adView);
        }


    }

    /**
     * Public entry point that passes a drawer row position straight to selectSection.
     */
    public void onDrawerItemSelected(View view, int position) {
        selectSection(position);

    }

    /**
     * Positions: 0 library, 1 equalizer, 2 queue, 3 playlist, 4 colour picker, 5 timer, 6 cutter,
     * 7 pause and finish. Cases 1, 2 and 5 return early. The rest reach showFragment, which only
     * collapses the player when fragment is still null, and then the details view is hidden.
     */
    private void selectSection(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:

                if (currentSection != sectionLibrary) {
                    fragment = new Fragment_library();
                    appTitle = getString(R.string.title_home);
                    currentSection = sectionLibrary;
                }
                break;

            case 1:
                openEqualizer();
                return;
            case 2:
                startActivity(new Intent(MainActivity.this, ActivityTrack.class)
                        .setAction(Intent.ACTION_EDIT).putExtra("playlist", "nowplaying"));
                return;

            case 3:
                if (currentSection != sectionPlaylist) {
                    appTitle = getString(R.string.playlist);
                    currentSection = sectionPlaylist;
                    fragment = new Fragment_playlist();
                }
                break;
            case 4:
                showColorPicker();
                break;
            case 5:
                new Fragment_timer().show(getSupportFragmentManager(), "");
                return;
            case 6:
                if (currentSection != sectionCutter) {
                    fragment = new Fragment_mp3cutter();
                    appTitle = getString(R.string.mp3cutter);
                    currentSection = sectionCutter;
                }
                break;
            case 7:
                MusicUtils.pause();
                finish();
                break;
            default:
                break;
        }
        showFragment(fragment);
        setDetailsVisible(false);
    }

    /**
     * Wires the toolbar search view to the app's searchable configuration. The whole setup sits in
     * try, so the menu still inflates if the action view or search service is missing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        try {
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            MenuItem searchMenuItem = menu.findItem(R.id.action_search);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
            searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                @Override
                public final boolean onSuggestionSelect(int position) {
                    return false;
                }

                // Reads the intent-data column from the tapped suggestion's cursor row and passes
                // it to MusicUtils.handleSearchClick. Returning true stops SearchView from
                // launching the suggestion itself. onSuggestionSelect returns false, so keyboard
                // selection keeps its default behaviour.
                @Override
                public final boolean onSuggestionClick(int position) {
                    CursorAdapter selectedView = searchView.getSuggestionsAdapter();
                    Cursor cursor = (Cursor) selectedView.getItem(position);
                    int index = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
                    MusicUtils.handleSearchClick(cursor.getString(index), MainActivity.this);
                    searchView.clearFocus();
                    return true;
                }
            });
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        } catch (Exception e) {
            e.printStackTrace();
        }


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the service binding through the token returned in onCreate. The token is null when
     * the permission check failed, so there is nothing to unbind.
     */
    @Override
    public void onDestroy() {
        if (serviceToken != null) {
            MusicUtils.unbindFromService(serviceToken);
        }
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Back is handled in priority order: collapse the expanded player, then hide the details view,
     * then go back to the library from any other section. At the library root it lets the visible
     * tab handle back, or falls to doublebackexit when no tab or content fragment is found. Every
     * handled case returns true. An exception falls through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    return true;
                } else if (detailsBody.getVisibility() == View.VISIBLE) {
                    setDetailsVisible(false);
                    return true;
                }

                if (currentSection == sectionLibrary) {
                    FragmentManager fm = getSupportFragmentManager();
                    Fragment fragment = fm.findFragmentById(R.id.container_body);
                    if (fragment == null) {
                        doublebackexit();
                        return true;
                    }
                    if (fragment instanceof Fragment_library) {
                        Fragment pagerFrag = ((Fragment_library) fragment).getCurrentPagerFragment();
                        if (pagerFrag == null) {
                            doublebackexit();
                            return true;
                        } else {

                            // Saves the current tab position under "savedpos" before the tab
                            // handles back.
                            prefs.edit().putInt("savedpos", ((Fragment_library) fragment).getCurrentPagerPos()).apply();

                            // Each tab type gets its own onBack call. A tab that is not visible
                            // leads to the exit logic instead.
                            if (pagerFrag != null && pagerFrag.isVisible()) {

                                if (pagerFrag instanceof sakalam_fo) {
                                    ((sakalam_fo) pagerFrag).onBack();
                                } else if (pagerFrag instanceof sakalam_vi) {
                                    ((sakalam_vi) pagerFrag).onBack();
                                } else if (pagerFrag instanceof sakalam_al) {
                                    ((sakalam_al) pagerFrag).onBack();
                                } else if (pagerFrag instanceof sakalam_ar) {
                                    ((sakalam_ar) pagerFrag).onBack();
                                } else if (pagerFrag instanceof sakalam_so) {
                                    ((sakalam_so) pagerFrag).onBack();
                                } else if (pagerFrag instanceof sakalam_rec) {
                                    ((sakalam_rec) pagerFrag).onBack();
                                } else if (pagerFrag instanceof sakalam_min) {
                                    ((sakalam_min) pagerFrag).onBack();
                                } else if (pagerFrag instanceof sakalam_gen) {
                                    ((sakalam_gen) pagerFrag).onBack();
                                }
                                return true;
                            } else {
                                doublebackexit();
                                return true;
                            }
                        }
                    } else {
                        doublebackexit();
                        return true;
                    }
                } else {
                    // From playlist, cutter or settings, back goes to the library, and the title
                    // is set before showFragment reads it.
                    appTitle = getString(R.string.title_home);
                    showFragment(new Fragment_library());
                    currentSection = sectionLibrary;
                    return true;
                }


            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns true for handled items. Search is handled by its action view, so selecting it does
     * nothing here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {

            case R.id.action_search:
                break;
            case R.id.action_shuffle:
                // Shuffle is posted so it runs after the menu event returns.
                Handler h = new Handler();
                h.post(new ShuffleAllTask(this));
                break;
            // Shares a plain-text store link to this package through a chooser. Errors are
            // swallowed silently.
            case R.id.action_sendapp:
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.shareapp)));
                } catch (android.content.ActivityNotFoundException ex) {

                } catch (Exception e) {

                }
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onPanelAnchored(View panel) {
    }

    /**
     * Hides the expanded controls and stops the player's visualizer while only the bar is visible.
     */
    @Override
    public void onPanelCollapsed(View panel) {
        updatePlayerViews();
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.player_holder);
        if (fragment != null) {
            if (fragment instanceof Fragment_player) {
                ((Fragment_player) fragment).EnableVisualizer(false);
            }
        }

    }

    /**
     * The player fragment is created lazily on the first expansion. Later expansions reuse it and
     * turn its visualizer back on. Errors are logged.
     */
    @Override
    public void onPanelExpanded(View panel) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.player_holder);
            if (fragment == null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.player_holder, new Fragment_player());
                ft.commit();
            } else {
                if (fragment instanceof Fragment_player) {
                    ((Fragment_player) fragment).EnableVisualizer(true);
                }
            }
            updatePlayerViews();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPanelHidden(View panel) {

    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {

    }

    /**
     * Unregisters the receiver that onResume registered, keeping the two calls paired. When
     * finishing, it also removes the fragment restored at creation.
     */
    @Override
    public void onPause() {
        if (metaReceiver != null) {
            unregisterReceiver(metaReceiver);
        }
        if (adView != null) {
            adView.pause();
        }
        if (isFinishing() && currentFragment != null) {

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(currentFragment);
            ft.commit();
        }
        super.onPause();

    }

    /**
     * Listens for the meta-changed, queue-changed and play-state-changed actions for as long as
     * the activity is resumed. The now-playing bar is refreshed here only after ServiceReadyTask
     * has run. Before that, the task does the refresh itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter toFilter = new IntentFilter();
        toFilter.addAction("com.android.music.metachanged_aby");
        toFilter.addAction("com.android.music.queuechanged");
        toFilter.addAction("com.android.music.playstatechanged_aby");
        registerReceiver(metaReceiver, toFilter);
        metaReceiver.onReceive(null, null);
        if (mService != null) {
            if (serviceReady) {
                MusicUtils.updateNowPlaying(this);
            }
        }
        updatePlayerViews();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Writes the flag only when it is true. A missing key reads as false when the details state is
     * restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (detailsVisible) {
            outState.putBoolean("detailsviewvis", detailsVisible);
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * Wraps the binder in the service's AIDL interface right away. The first now-playing update
     * and the ready flag wait 700 ms in ServiceReadyTask.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = IMediaPlaybackService.Stub.asInterface(service);
        Handler h = new Handler();
        h.postDelayed(new ServiceReadyTask(this), 700);
    }

    /**
     * Losing the service clears the shared binder and closes the screen.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
        finish();
    }

    /**
     * Registers a single listener called at the end of each setColors run. Passing null stops the
     * notifications.
     */
    public void setColorchangedListenr(colorchangedListener listener) {
        colorChangedListener = listener;
    }

    /**
     * Needs prefs, so it must run after onCreate assigns it. Each of the three colours falls back
     * to colorPrimary when unset. The values are pushed to MyApplication before the listener runs,
     * so the listener sees the new ones. The system bars get the primary colour darkened by 0.2.
     * The now-playing bar's click listener is attached only on the first call.
     */
    public void setColors() {

        int primColor = prefs.getInt(getString(R.string.key_primarycolor),
                getResources().getColor(R.color.colorPrimary));
        int circleImageColor = prefs.getInt(getString(R.string.key_circleimagecolor),
                getResources().getColor(R.color.colorPrimary));
        int secColor = prefs.getInt(getString(R.string.key_secondarycolor),
                getResources().getColor(R.color.colorPrimary));
        MyApplication.setPrimColor(primColor);
        MyApplication.setCircleColor(circleImageColor);
        MyApplication.setSecColor(secColor);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(primColor));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getSupportActionBar().setElevation(0);
        }
        if (tintManager != null) {
            tintManager.setTintColor(colorUtils.darken(primColor, 0.2d));
        }
        if (nowPlayingView == null) {
            nowPlayingView = findViewById(R.id.nowplaying);
            nowPlayingView
                    .setOnClickListener(expandPanelListener);
        }
        nowPlayingView.setBackgroundColor(primColor);
        if (playerHolderView == null) {
            playerHolderView = findViewById(R.id.player_holder);
        }
        playerHolderView.setBackgroundColor(primColor);

        if (colorChangedListener != null) {
            colorChangedListener.onColorChanged();
        }

    }

    /**
     * Callback for screens that redraw themselves when setColors applies new theme colours.
     */
    public interface colorchangedListener {

        void onColorChanged();
    }

    /**
     * Saves a chosen swatch as the primary colour, and the same colour lightened by 0.2 as the
     * secondary colour. Each commit() writes synchronously, so setColors reads the new values
     * straight after.
     */
    class ColorSelectedListener implements ColorPickerSwatch.OnColorSelectedListener {

        final MainActivity activity;

        ColorSelectedListener(MainActivity activity) {
            this.activity = activity;
        }

        public final void onColorSelected(int color) {

            Random random = new Random();
            // nextInt(85) yields 0 to 84 inclusive, and that integer is stored under the
            // circle-image colour key. Example: a draw of 42 stores 42.
            int ballRandom = random.nextInt(85);

            activity.prefs.edit().putInt(activity.getString(R.string.key_primarycolor), color).commit();
            activity.prefs.edit().putInt(activity.getString(R.string.key_circleimagecolor), ballRandom).commit();
            activity.prefs.edit().putInt(activity.getString(R.string.key_secondarycolor),
                    colorUtils.lighten(color, 0.2d)).commit();

            activity.setColors();
        }

    }

    /**
     * Plays every song starting at a random position in the list. A null list from getAllSongs
     * skips playback, and errors from playAll are logged.
     */
    class ShuffleAllTask implements Runnable {

        final MainActivity activity;

        ShuffleAllTask(MainActivity activity) {
            this.activity = activity;
        }

        public final void run() {
            long[] list = MusicUtils.getAllSongs(activity);
            if (list != null) {
                try {
                    MusicUtils.playAll(activity, list, abyutils.randInt(list.length));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runs 700 ms after the connection. If the activity is finishing by then, nothing is refreshed
     * and serviceReady stays false.
     */
    class ServiceReadyTask implements Runnable {

        final MainActivity activity;

        ServiceReadyTask(MainActivity activity) {
            this.activity = activity;
        }

        public final void run() {
            if (!activity.isFinishing()) {
                MusicUtils.updateNowPlaying(activity);
                activity.serviceReady = true;
            }
        }
    }

    /**
     * Shows the colour picker, asks for a launcher shortcut, and then clears "firsttime". If the
     * activity is finishing when the task runs, the flag is left set and the first-run steps run
     * on the next launch.
     */
    class FirstRunTask implements Runnable {

        final MainActivity activity;

        FirstRunTask(MainActivity activity) {
            this.activity = activity;
        }

        public final void run() {
            if (!activity.isFinishing()) {
                showColorPicker();
                createShortcut();
                activity.prefs.edit().putBoolean("firsttime", false).apply();
            }
        }
    }

    /**
     * Expands the player only from COLLAPSED. Taps while the panel is expanded, anchored or hidden
     * are ignored.
     */
    class ExpandPanelClickListener implements View.OnClickListener {

        final MainActivity activity;

        ExpandPanelClickListener(MainActivity activity) {
            this.activity = activity;
        }

        public final void onClick(View v) {
            if (activity.slidingPanel != null
                    && activity.slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                activity.slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }

        }
    }

    /**
     * Passed to AppRate. Its callback receives the pressed button's code and does nothing with it.
     */
    class RateButtonListener implements
            OnClickButtonListener {

        final MainActivity activity;

        RateButtonListener(MainActivity activity) {
            this.activity = activity;
        }

        public final void onClickButton(int which) {
        }

    }

    /**
     * Clears eqErrorShown 1200 ms after the first cancelled result, unless the activity is
     * finishing.
     */
    class EqErrorResetTask implements Runnable {

        final MainActivity activity;

        EqErrorResetTask(MainActivity activity) {
            this.activity = activity;
        }

        public final void run() {
            if (!activity.isFinishing()) {
                activity.eqErrorShown = false;
            }
        }
    }

    /**
     * Clears backPressed 2000 ms after the first back press. It has no finishing check, so it
     * always runs.
     */
    class ExitResetTask implements Runnable {

        final MainActivity activity;

        ExitResetTask(MainActivity activity) {
            this.activity = activity;
        }

        public final void run() {
            activity.backPressed = false;
        }
    }

}
