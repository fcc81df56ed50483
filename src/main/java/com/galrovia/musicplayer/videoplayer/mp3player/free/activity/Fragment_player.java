/*
 * Drives a now-playing screen against the playback service held in MainActivity.mService. It binds
 * the transport, shuffle, repeat, volume and progress controls, shows track details and album art,
 * runs an optional visualizer and opens a bottom-sheet menu of track actions. A Handler runs a
 * refresh loop that reschedules itself, which onStart begins and onStop ends; the same Handler
 * hides the volume slider after two idle seconds. The hold-to-seek buttons and the progress bar
 * share pendingSeek, lastSeekTime and tracking, so the display shows a pending target until that
 * seek is applied. onActivityCreated must bind the views before the refresh and update methods
 * run.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.botomSheetAdapter;
import com.galrovia.musicplayer.videoplayer.mp3player.free.botomenu.bottomSheetItem;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.PlayPauseView;
import com.galrovia.musicplayer.videoplayer.mp3player.free.widgets.Vis;
import com.mikhaellopez.circularfillableloaders.CircularFillableLoaders;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.hdodenhof.circleimageview.CircleImageView;

import fm.jiecao.jcvideoplayer_lib.wid.RepeatingImageButton;
import fm.jiecao.jcvideoplayer_lib.wid.VerticalSeekBar;

import info.androidhive.materialdesign.IMediaPlaybackService;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is also the progress bar's own change listener, so the three SeekBar callbacks
 * further down handle dragging.
 */
public class Fragment_player extends Fragment implements SeekBar.OnSeekBarChangeListener{
    private TextView albumText;
    private TextView artistText;
    private ImageButton repeatButton;
    private ImageButton shuffleButton;
    private SeekBar progressBar;
    private CircleImageView albumArt;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView counterText;
    private ImageView diskImage;
    private ImageView knobImage;
    private PlayPauseView playPauseView;

    private Toast toast;
    /**
     * True from onStop until the next onStart. queueNextRefresh and the hide-volume message both
     * check it, so no work is scheduled or done while stopped.
     */
    private boolean stopped;
    private Vis visualizer;
    private SharedPreferences prefs;
    private BottomSheetDialog sheetDialog;
    private ObjectAnimator rotationAnimator;

    /**
     * Ids that createItems gives the bottom-sheet items and that the switch in SheetItemListener
     * matches. Items 0 and 1 are added with the literal values of visualizerd and cutter.
     */
    public static final int visualizerd = 0;
    public static final int cutter = 1;
    public static final int timer = 2;
    public static final int edittag = 3;

    public static final int albumart = 4;
    public static final int sendop = 5;
    public static final int setasring = 6;
    public static final int detailsd = 7;

    private CircularFillableLoaders circularFillableLoaders;
    /**
     * -2 differs from the -1 that updateTrackInfo uses for an unknown album, so the first track
     * shown loads its art even when its album is unknown.
     */
    private long lastAlbumId = -2L;
    /**
     * Shared by two throttles. The hold-to-seek methods store the last applied seek step in it,
     * while commitSeek and the drag callbacks store an elapsedRealtime stamp.
     */
    private long lastSeekTime;
    /**
     * Seek target in ms that is not yet reflected by the service position. -1 means none, and
     * refreshProgress then reads the live position instead.
     */
    private long pendingSeek = -1L;
    /**
     * Length of the current track in ms, set by updateTrackInfo. refreshProgress and
     * onProgressChanged scale by it, and skip the time text when it is not positive.
     */
    private long trackDuration;

    /**
     * The same preference key that EnableVisualizer and SheetItemListener spell out as a literal.
     * The visualizer counts as on when the key is absent.
     */
    private final String visualizerPrefKey = "is_visualzr";

    /**
     * True while the user drags the progress bar. refreshProgress then leaves the bar's position
     * alone so it does not fight the finger.
     */
    private boolean tracking;

    private final View.OnClickListener volumeToggleListener = new VolumeToggleListener(this);
    private final View.OnClickListener menuClickListener = new MenuClickListener(this);
    private boolean sheetShowing;

    /**
     * Returning true consumes every touch on the disk image, so the view's default touch handling
     * never runs.
     */
    private final View.OnTouchListener touchConsumer = new View.OnTouchListener() {
        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    /**
     * Both flags are checked once at construction. setPauseButtonImage builds the rotation
     * animator only when canStartAnimator holds, and takes its resume-or-start path when
     * canResumeAnimator holds.
     */
    private final boolean canResumeAnimator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    private final boolean canStartAnimator = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    private AudioManager audioManager;
    private VerticalSeekBar volumeBar;


    private final SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener(){
        @Override
        public final void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
        {
            // The music stream, the same one whose range is read into volumeBar.
            if(audioManager != null)
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,progress,0);
            // Each change removes and requeues message 19, so the slider hides two seconds after
            // the last movement rather than the first.
            Message message = refreshHandler.obtainMessage(19);
            refreshHandler.removeMessages(19);
            refreshHandler.sendMessageDelayed(message,2000L);
        }
        @Override
        public final void onStartTrackingTouch (SeekBar seekBar){
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar){
        }
    };
    /**
     * Message 1 is the refresh loop, 2 removes this fragment and 19 hides the volume slider. The
     * no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    private final Handler refreshHandler = new Handler()
    {
        @Override
        public final void handleMessage(Message message)
        {
            switch (message.what){
                case 1:
                        // refreshProgress returns the delay to the next tick, and that delay is
                        // fed back in, so the loop keeps itself going until onStop removes message
                        // 1.
                        queueNextRefresh(refreshProgress());
                    break;
                case 2:
                    getActivity().getSupportFragmentManager().beginTransaction().remove(Fragment_player.this).commit();
                    break;

                case 19:
                    // onStop does not remove this message, so the stopped check skips the work
                    // after the fragment has stopped.
                    if(volumeBar != null && !stopped)
                        volumeBar.setVisibility(View.INVISIBLE);
                    break;
            }
        }
    };
    private final View.OnClickListener shuffleClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            toggleShuffle(Fragment_player.this);
        }
    };
    private final View.OnClickListener repeatClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            toggleRepeat(Fragment_player.this);
        }
    };

    private final View.OnClickListener playPauseClickListener = new PlayPauseClickListener(this);
    private final View.OnClickListener prevClickListener = new PrevClickListener(this);
    private final View.OnClickListener nextClickListener = new NextClickListener(this);
    private final RepeatingImageButton.RepeatListener rewindRepeatListener = new RewindRepeatListener(this);
    private final RepeatingImageButton.RepeatListener forwardRepeatListener = new ForwardRepeatListener(this);
    /**
     * Whether the knob's clockwise animation has been started, so setPauseButtonImage starts it
     * only once per stretch of playing.
     */
    private boolean rotating = false;


    /**
     * Position snapshot in ms taken when a hold-to-seek begins. Each repeat computes its target
     * from it, and it is shifted by a track length when the target crosses into another track.
     */
    private long playbackPosition = 0;


        // The seek step grows the longer the button is held.
        static void rewindBy(Fragment_player fragment, int repeatCount, long holdTime) throws RemoteException {

            if (MainActivity.mService != null) {
                // Count 0 is the first event of a hold. It only snapshots the position and resets
                // the step throttle, and does not seek.
                if (repeatCount == 0) {
                    try {
                        fragment.playbackPosition = MainActivity.mService.position();
                        fragment.lastSeekTime = 0;
                    } catch (RemoteException remoteexception) {

                    }
                    return;
                }
                long step;
                long target;

                // A hold under 5 s seeks 10 ms per held ms, e.g. 2,000 ms gives 20,000. After that
                // it seeks 40 ms per ms on top of 50,000, e.g. 6,000 ms gives 90,000, so the step
                // keeps growing without a jump at the 5 s mark.
                if (holdTime < 5000L) {
                    step = holdTime * 10L;
                } else {
                    step = 50000L + 40L * (holdTime - 5000L);
                }
                target = fragment.playbackPosition - step;

                // Passing the start moves to the previous track and shifts both the snapshot and
                // the target by the duration read after prev. E.g. position 10,000 and step 20,000
                // give -10,000, which becomes 190,000 in a 200,000 ms track.
                if (target < 0) {
                    MainActivity.mService.prev(true);
                    long duration = MainActivity.mService.duration();
                    fragment.playbackPosition = fragment.playbackPosition + duration;
                    target += duration;
                }

                // Seeks only when the step has grown by more than 250 ms since the last applied
                // one, which limits service calls while holding. A negative count always seeks.
                if (step - fragment.lastSeekTime > 250L || repeatCount < 0) {
                    MainActivity.mService.seek(target);
                    fragment.lastSeekTime = step;
                }
                // While the hold goes on, pendingSeek lets refreshProgress show the target ahead
                // of the service. A negative count clears it so the live position is shown again.
                if (repeatCount >= 0)
                    fragment.pendingSeek = target;
                else
                    fragment.pendingSeek = -1L;

                fragment.refreshProgress();
            }

        }

    /**
     * Mirrors rewindBy in the forward direction. The same count-0 snapshot, step formula, 250 ms
     * step throttle and pendingSeek handling apply.
     */
    static void fastForwardBy(Fragment_player fragment, int repeatCount, long holdTime) throws RemoteException {
        if (MainActivity.mService != null) {
            if (repeatCount == 0) {
                try {
                    fragment.playbackPosition = MainActivity.mService.position();
                    fragment.lastSeekTime = 0;
                } catch (Exception exception) {

                }
                return;
            }

            long step;
            long target;

            if (holdTime < 5000L)
                step = holdTime * 10L;
            else
                step = 50000L + 40L * (holdTime - 5000L);

            target = fragment.playbackPosition + step;
            // The duration is read before next(), so overshoot is measured against the track being
            // left. E.g. position 170,000 plus step 20,000 in a 180,000 ms track gives 10,000 into
            // the next track.
            long duration = MainActivity.mService.duration();
            if (target >= duration) {
                MainActivity.mService.next(true);
                target -= duration;
                fragment.playbackPosition = fragment.playbackPosition - duration;

            }
            if (step - fragment.lastSeekTime > 250L || repeatCount < 0) {
                MainActivity.mService.seek(target);
                fragment.lastSeekTime = step;
            }

            if (repeatCount >= 0)
                fragment.pendingSeek = target;
            else
                fragment.pendingSeek = -1L;

            fragment.refreshProgress();
        }
    }

    /**
     * Applies pendingSeek at most once per 800 ms while dragging, or once per 200 ms when released is
     * true, measured on elapsedRealtime.
     */
    private void commitSeek(boolean released) {
        long now = SystemClock.elapsedRealtime();
        // E.g. a seek applied at 10,000 ms of elapsedRealtime blocks further drag seeks until
        // after 10,800. The reset to 0 in onStartTrackingTouch and onStopTrackingTouch lets the
        // next call pass at once.
        if (now - this.lastSeekTime > (released ? 200 : 800)) {
            this.lastSeekTime = now;
            // Any exception from the service is caught and ignored. lastSeekTime has already been
            // advanced, so a failed seek still counts toward the throttle.
            try {
                MainActivity.mService.seek(pendingSeek);

            } catch (Exception exception) {

            }
            // Only outside a drag does it refresh and drop the target. During a drag pendingSeek
            // stays, so the time text keeps showing where the thumb is.
            if (!tracking) {
                refreshProgress();
                pendingSeek = -1L;
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queuing a new toast for
     * each tap.
     */
    private void showToast(int paramInt){
        if (this.toast == null)
            this.toast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);
            this.toast.setText(paramInt);
            this.toast.show();
        }
    /**
     * Builds a new dialog and adapter on every open. SheetItemListener dismisses the dialog after
     * any item, and the dismiss listener then clears sheetDialog.
     */
    static void showItemSheet(Fragment_player fragment) {
        fragment.sheetDialog = new BottomSheetDialog(fragment.getActivity());
        View view = fragment.getActivity().getLayoutInflater().inflate(R.layout.bottomsheet, null);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(fragment.getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The adapter gets the list from createItems and the app's primary color, and reports taps
        // to SheetItemListener.
        RecyclerView.Adapter adapter = new botomSheetAdapter(fragment.createItems(),MyApplication.getPrimaryColor(),new SheetItemListener(fragment));

        recyclerView.setAdapter(adapter);

        fragment.sheetDialog.setContentView(view);
        fragment.sheetDialog.show();
        fragment.sheetDialog.setOnDismissListener(new SheetDismissListener(fragment));
    }
    /**
     * Attaches the visualizer only when the preference is on (on by default), record permission is
     * available and none is attached yet, so further calls do nothing once it is set up. It links
     * to the service's audio session id.
     */
    private void setupVisualizer() {
        try {
            if (prefs != null && prefs.getBoolean(visualizerPrefKey, true)
                    && abyutils.isRecordPermissionAvailMarshmallow(getActivity()) && visualizer == null) {
                if (MainActivity.mService != null) {
                    try {
                        // Looked up in the fragment's current view, so this must run after
                        // onCreateView.
                        visualizer = (Vis) getView().findViewById(R.id.visualizer);
                        if (visualizer != null) {
                            visualizer.setVisibility(View.VISIBLE);
                            visualizer.setupVisualizerFx(MainActivity.mService.getAudioSessionId());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

   /**
    * Normal and auto shuffle both count as on, and any on mode turns shuffle off.
    */
   static void toggleShuffle(Fragment_player fragment) {

        IMediaPlaybackService iMediaPlaybackService = MainActivity.mService;
            try {
                if (iMediaPlaybackService != null) {
                    int shuffleMode = MainActivity.mService.getShuffleMode();

                    if (shuffleMode == MediaPlaybackService.SHUFFLE_NONE) {
                        MainActivity.mService.setShuffleMode(MediaPlaybackService.SHUFFLE_NORMAL);

                        // Shuffle and repeat-current are kept exclusive. Turning shuffle on moves
                        // repeat-current to repeat-all.
                        if (MainActivity.mService.getRepeatMode() == MediaPlaybackService.REPEAT_CURRENT) {
                            MainActivity.mService.setRepeatMode(MediaPlaybackService.REPEAT_ALL);
                            fragment.updateRepeatImage();
                        }
                        fragment.showToast(R.string.shuffle_on);
                    } else if (shuffleMode == MediaPlaybackService.SHUFFLE_NORMAL || shuffleMode == MediaPlaybackService.SHUFFLE_AUTO) {
                        MainActivity.mService.setShuffleMode(MediaPlaybackService.SHUFFLE_NONE);

                        fragment.showToast(R.string.shuffle_off);
                    }
                    // The icon is refreshed in every branch, including an unknown mode, where the
                    // mode is left unchanged.
                    fragment.updateShuffleImage();
                }
            } catch (Exception e) {

            }
        }

        /**
         * Clearing the field lets setupVisualizer attach a new visualizer later. Without record
         * permission the field is left as it is.
         */
        private void releaseVisualizer() {
            if (visualizer != null && abyutils.isRecordPermissionAvailMarshmallow(getActivity())) {
                visualizer.setVisibility(View.INVISIBLE);
                visualizer.releaseVisualizerFx();
                visualizer = null;
            }
        }


        /**
         * Cycles repeat mode none → all → current → none.
         */
        static void toggleRepeat(Fragment_player fragment) {
            IMediaPlaybackService iMediaPlaybackService = MainActivity.mService;


            try {
                if (iMediaPlaybackService != null) {
                    int repeatMode = MainActivity.mService.getRepeatMode();
                    if (repeatMode == MediaPlaybackService.REPEAT_NONE) {
                        MainActivity.mService.setRepeatMode(MediaPlaybackService.REPEAT_ALL);

                        fragment.showToast(R.string.repeat_all);
                    } else if (repeatMode == MediaPlaybackService.REPEAT_ALL) {
                        MainActivity.mService.setRepeatMode(MediaPlaybackService.REPEAT_CURRENT);
                        // Mirrors the rule in toggleShuffle: entering repeat-current turns shuffle
                        // off, so these toggles never leave both on together.
                        if (MainActivity.mService.getShuffleMode() != MediaPlaybackService.SHUFFLE_NONE) {
                            MainActivity.mService.setShuffleMode(MediaPlaybackService.SHUFFLE_NONE);
                            fragment.updateShuffleImage();
                        }

                        fragment.showToast(R.string.repeat_current);
                    } else {
                        MainActivity.mService.setRepeatMode(MediaPlaybackService.REPEAT_NONE);
                        fragment.showToast(R.string.repeat_off);
                    }
                    fragment.updateRepeatImage();

                }
            } catch (RemoteException remoteexception) {

            }
        }

        /**
         * Repeat-current shows the repeat-one icon, repeat-all the repeat-on icon, and anything else
         * the plain icon.
         */
        private void updateRepeatImage() {

            IMediaPlaybackService iMediaPlaybackService = MainActivity.mService;

                try {
                    if (iMediaPlaybackService != null) {
                        int repeatMode = MainActivity.mService.getRepeatMode();
                        if (repeatMode == MediaPlaybackService.REPEAT_CURRENT) {
                            repeatButton.setImageResource(R.drawable.ic_repeatone);
                        } else if (repeatMode == MediaPlaybackService.REPEAT_ALL) {
                            repeatButton.setImageResource(R.drawable.ic_repeat_on);

                        } else {
                            repeatButton.setImageResource(R.drawable.ic_repeat);
                        }
                    }
                } catch (RemoteException remoteexception) {

                }
            }

            /**
             * Decides by asking the service its current state. The delay that refreshProgress
             * returns is dropped, because the running loop already reschedules itself.
             */
            static void togglePlayPause(Fragment_player fragment){
                if(MainActivity.mService != null)
                {
                    try {
                        if(MainActivity.mService.isPlaying())
                            MainActivity.mService.pause();
                        else
                            MainActivity.mService.play();
                    } catch (RemoteException remoteexception) {

                    }
                    fragment.refreshProgress();
                }
            }
            /**
             * Normal and auto shuffle share the "on" icon.
             */
            private void updateShuffleImage() {

                try {
                    IMediaPlaybackService iMediaPlaybackService = MainActivity.mService;
                // Both non-none modes get the same icon, so the auto branch and the final else set
                // the same image.
                if (iMediaPlaybackService != null) {
                    int shuffleMode = MainActivity.mService.getShuffleMode();
                    if (shuffleMode == MediaPlaybackService.SHUFFLE_NONE) {
                        shuffleButton.setImageResource(R.drawable.ic_shuffle);

                    } else if (shuffleMode == MediaPlaybackService.SHUFFLE_AUTO)
                        shuffleButton.setImageResource(R.drawable.ic_shuffle_on);
                    else
                        shuffleButton.setImageResource(R.drawable.ic_shuffle_on);
                }
            } catch (RemoteException remoteexception) {

            }

        }

    // Updates the time text and progress bar; returns the delay until the next refresh.
    private long refreshProgress()
    {
        // With no service yet, the refresh retries in one second.
        if(MainActivity.mService == null) {
            return 1000L;
        }
        try
        {
            // A pending seek target takes priority over the service position, so dragging or
            // holding shows the target.
            long l1 = pendingSeek;

            long l2 = l1;
            if(l1 < 0L)
                l2 = MainActivity.mService.position();
            if(l2 >= 0L && trackDuration > 0L)
            {
                String s = MusicUtils.makeTimeString(getActivity(),l2 / 1000L);
                currentTimeText.setText(s);
                // Per-mille of the track, matching setMax(1000). E.g. 90,000 of 180,000 ms gives
                // 500.
                int i = (int)((1000L * l2) / trackDuration);
                if(!tracking)
                    progressBar.setProgress(i);

                // While paused a fixed 500 ms delay is returned. While dragging, the time stays
                // visible.
                if(!MainActivity.mService.isPlaying())
                {
                    if(tracking)
                    {
                        currentTimeText.setVisibility(View.VISIBLE);
                    } else
                    {
                        int j;
                        // While paused and not dragging, each 500 ms tick toggles between
                        // INVISIBLE and VISIBLE, which blinks the time.
                        if(currentTimeText.getVisibility() == View.INVISIBLE)
                            j = View.VISIBLE;
                        else
                            j = View.INVISIBLE;
                        currentTimeText.setVisibility(j);
                    }
                    return 500L;
                }
                currentTimeText.setVisibility(View.VISIBLE);
            }
            else
            {
                // For an unknown length or a negative position, the time shows a placeholder and
                // the bar is set full.
                currentTimeText.setText("--:--");

                if(!tracking)
                    progressBar.setProgress(1000);
            }
            // Milliseconds to the next whole second, e.g. position 90,250 gives 750.
            l1 = 1000L - l2 % 1000L;
            int k = progressBar.getWidth();
            l2 = k;
            // The bar reports width 0 before layout, and a width of 320 is used in that case.
            if(k == 0)
                l2 = 320L;
            // Ms of track per pixel of bar. The shorter of this and the time to the next second
            // wins, with a floor of 20 ms. E.g. 180,000 ms over 600 px gives 300, which beats 750;
            // 6,000 over 600 gives 10, which is raised to 20.
            l2 = trackDuration / l2;
            if(l2 <= l1)
            {

                l1 = l2;
                if(l2 < 20L)
                    l1 = 20L;
            }
            return l1;
        }
        catch (Exception exception)
        {
            return 500L;
        }

    }

/**
 * Turns an attached visualizer off or on without releasing it; onPause passes false and onResume
 * passes true. It locks on the visualizer object and does nothing when no visualizer is attached,
 * the fragment is detached, or the preference or permission is off.
 */
public void EnableVisualizer(boolean isenabled)
{
    if(visualizer != null && getActivity() != null)
    {
        synchronized(visualizer)
        {
            if(prefs != null && prefs.getBoolean("is_visualzr", true) && abyutils.isRecordPermissionAvailMarshmallow(getActivity()))
            {
                visualizer.setEnabled(isenabled);
                visualizer.setVisibility(isenabled ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
/**
 * Builds the eight menu entries. Each id must match a case in SheetItemListener, and the list
 * order, not the id, sets the order shown, so send appears third.
 */
public List<bottomSheetItem> createItems() {
        Resources resources = getActivity().getResources();
        List<bottomSheetItem> list = new ArrayList();

        list.add(new bottomSheetItem(0,R.drawable.icn_visualizer, resources.getString(R.string.vislzr)));
        list.add(new bottomSheetItem(1,R.drawable.icnn_cut, resources.getString(R.string.cut)));
        list.add(new bottomSheetItem(sendop,R.drawable.icn_share, resources.getString(R.string.send)));
        list.add(new bottomSheetItem(timer, R.drawable.icn_timer, resources.getString(R.string.timer)));
        list.add(new bottomSheetItem(edittag, R.drawable.icn_edittag, resources.getString(R.string.editag)));
        list.add(new bottomSheetItem(albumart, R.drawable.icn_albumart, resources.getString(R.string.albumart)));
        list.add(new bottomSheetItem(setasring, R.drawable.icn_ringtone, resources.getString(R.string.setasringtone)));
        list.add(new bottomSheetItem(detailsd,R.drawable.icn_details, resources.getString(R.string.details)));
        return list;

    }
    /**
     * Binds views and listeners once the view exists. The update and refresh methods assume these
     * fields are set.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        View view = getView();

        prefs = getActivity().getSharedPreferences("my_pref", 0);
        diskImage = (ImageView) view.findViewById(R.id.imageView_disk);
        circularFillableLoaders = (CircularFillableLoaders) view.findViewById(R.id.circular);
        knobImage = (ImageView) view.findViewById(R.id.imageView_knob);

        diskImage.setOnTouchListener(touchConsumer);

        currentTimeText = (TextView) view.findViewById(R.id.currenttime);
        totalTimeText = (TextView) view.findViewById(R.id.totaltime);

        albumArt = (CircleImageView) view.findViewById(R.id.album);
        artistText = (TextView) view.findViewById(R.id.artistname);
        albumText = (TextView) view.findViewById(R.id.albumname);

        progressBar = (SeekBar) getView().findViewById(android.R.id.progress);
        progressBar.setOnSeekBarChangeListener(this);
        // The bar works in per-mille, 0 to 1000 of the track length.
        progressBar.setMax(1000);

        counterText = (TextView) view.findViewById(R.id.txt_counter);

        ((ImageView) view.findViewById(R.id.btn_speaker)).setOnClickListener(this.volumeToggleListener);
        volumeBar = (VerticalSeekBar) view.findViewById(R.id.volumecontrol);


        volumeBar.setOnSeekBarChangeListener(volumeChangeListener);

        ((ImageView) view.findViewById(R.id.menu_player)).setOnClickListener(this.menuClickListener);

        RepeatingImageButton prevButton = (RepeatingImageButton) view.findViewById(R.id.prev);
        prevButton.setOnClickListener(prevClickListener);
        // Holding the button drives rewindBy through the repeat listener, while a plain tap still
        // goes to prevClickListener.
        prevButton.setRepeatListener(rewindRepeatListener, 260L);

        playPauseView = (PlayPauseView) view.findViewById(R.id.pause);
        playPauseView.requestFocus();
        playPauseView.setOnClickListener(playPauseClickListener);

        RepeatingImageButton nextButton = (RepeatingImageButton) view.findViewById(R.id.next);
        nextButton.setOnClickListener(nextClickListener);
        nextButton.setRepeatListener(forwardRepeatListener, 260L);

        shuffleButton = (ImageButton) view.findViewById(R.id.shuffle);
        shuffleButton.setOnClickListener(shuffleClickListener);

        repeatButton = (ImageButton) view.findViewById(R.id.repeat);
        repeatButton.setOnClickListener(repeatClickListener);

        // The slider's range and start value come from the music stream, the same stream that
        // volumeChangeListener writes. A failure leaves the slider at its layout defaults.
        try {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        } catch (Exception e){
            e.printStackTrace();
        }
        // Runs last, since it needs the view and preferences bound above.
        setupVisualizer();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.audio_player,container,false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The visualizer is released along with the view.
        releaseVisualizer();
    }

    @Override
    public void onPause()
    {
        EnableVisualizer(false);
        super.onPause();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if(fromUser && MainActivity.mService != null)
        {
            // Maps per-mille back to ms in long arithmetic, since trackDuration is a long. E.g.
            // progress 250 of a 240,000 ms track gives 60,000.
            pendingSeek = (progress * trackDuration) / 1000L;

            if(pendingSeek >= 0L && trackDuration > 0L)
            {
                String s = MusicUtils.makeTimeString(getActivity(),pendingSeek / 1000L);
                currentTimeText.setText(s);
            }
            // Throttled to one seek per 800 ms while dragging.
            commitSeek(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Takes the service from the activity if it is not yet set, so the updates below have
        // something to query.
        if(MainActivity.mService == null)
            MainActivity.mService = ((MainActivity)getActivity()).getService();
        // Runs first because it sets trackDuration, which the refresh math and the seek mapping
        // both scale by.
        updateTrackInfo();
        setPauseButtonImage();
        updateRepeatImage();
        updateShuffleImage();
        EnableVisualizer(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared before queueing, since queueNextRefresh does nothing while stopped.
        this.stopped = false;
        updateTrackInfo();
        queueNextRefresh(refreshProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        // Zeroing the throttle lets the first drag movement seek at once.
        lastSeekTime = 0L;
        tracking = true;
    }

    @Override
    public void onStop()
    {
        // Together these end the refresh loop: any queued tick is removed and no new tick can be
        // queued.
        stopped = true;
        refreshHandler.removeMessages(1);
        super.onStop();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        // The throttle is cleared so the final seek always applies. The pending value is cleared
        // afterwards so the display returns to the live position.
        lastSeekTime = 0L;
        commitSeek(true);
        pendingSeek = -1L;
        tracking = false;
    }

    public void queueNextRefresh(long delayMillis)
    {
        if(!stopped)
        {
            // Removing earlier message-1 entries keeps exactly one refresh queued, so calls from
            // onStart and from the loop itself do not stack into parallel loops.
            Message message = refreshHandler.obtainMessage(1);
            refreshHandler.removeMessages(1);
            refreshHandler.sendMessageDelayed(message,delayMillis);
        }
    }

    public void refresh_art()
    {
        // Unlike updateTrackInfo, this reloads the art even when the album id has not changed, and
        // it leaves lastAlbumId untouched.
        if(MainActivity.mService != null)
            try
            {
                ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" + MainActivity.mService.getAlbumId(),albumArt);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
    }

    public void setPauseButtonImage()
    {
        try
        {
            // When playing, the ring is filled to 70 in the secondary color, the pause icon is
            // shown and the knob and album-art spins start.
            if(MainActivity.mService != null && MainActivity.mService.isPlaying())
            {
                circularFillableLoaders.setProgress(70);
                Log.e("Fragment_player", "MyApplication.getPrimaryColor() = " + MyApplication.getPrimaryColor());
                circularFillableLoaders.setColor(MyApplication.getSecColor());
                circularFillableLoaders.setBorderWidth(10 * getResources().getDisplayMetrics().density);
                circularFillableLoaders.setAmplitudeRatio(0.08F);
                playPauseView.setPause();

                if(!rotating)
                {
                    knobImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_clock));
                    rotating = true;
                }
                // The album-art animator is built once, on first play, and reused for later pauses
                // and resumes.
                if(rotationAnimator == null && canStartAnimator)
                {
                    rotationAnimator = ObjectAnimator.ofFloat(albumArt, "rotation", new float[] {
                            0.0F, 360F
                    });
                    rotationAnimator.setInterpolator(new LinearInterpolator());
                    // One full turn of the album art every two minutes, repeated forever, each
                    // turn from 0°.
                    rotationAnimator.setDuration(120000L);
                    rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                    rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
                }
                if(canResumeAnimator)
                {
                    // On KitKat and later a started animator is resumed, so the art keeps its
                    // angle. Otherwise start() runs it again from 0°.
                    if(rotationAnimator.isStarted() && abyutils.getApiLevel() >= Build.VERSION_CODES.KITKAT)
                    {
                        rotationAnimator.resume();
                        return;
                    } else
                    {
                        rotationAnimator.start();
                        return;
                    }
                }
                if(canStartAnimator)
                {
                    rotationAnimator.start();
                    return;
                }
            } else
            {
                // When paused, the play icon is shown and the ring gets a lower, transparent fill.
                playPauseView.setPlay();
                circularFillableLoaders.setProgress(20);
                circularFillableLoaders.setColor(Color.TRANSPARENT);
                circularFillableLoaders.setBorderWidth(10 * getResources().getDisplayMetrics().density);
                circularFillableLoaders.setAmplitudeRatio(0.08F);

                if(rotationAnimator != null)
                {
                    // pause() keeps the current angle on KitKat and later. On older versions end()
                    // sets the art to the end value of 360°, which looks the same as 0°.
                    if(abyutils.getApiLevel() >= Build.VERSION_CODES.KITKAT)
                    {
                        rotationAnimator.pause();
                    } else
                    {
                        rotationAnimator.end();
                    }
                }
                // rotating is cleared so the next play starts the clockwise knob animation again.
                if(rotating)
                {
                    knobImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_clock));
                    rotating = false;
                }
                knobImage.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate_anty_clock));
            }
            return;
        }
        catch(Exception exception) { return;}
    }

    public void updateTrackInfo()
    {
        IMediaPlaybackService iMediaPlaybackService = MainActivity.mService;
        try
        {
            if(iMediaPlaybackService != null)
            {
                String path = MainActivity.mService.getPath();

                // A null path means nothing is loaded, so the fragment removes itself.
                if(path == null)
                {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
                } else
                {
                    // A stream with no media-store id hides the artist and album rows and removes
                    // the art instead of showing empty fields.
                    if(MainActivity.mService.getAudioId() < 0L && path.toLowerCase().startsWith("http://"))
                    {
                        ((View)artistText.getParent()).setVisibility(View.INVISIBLE);
                        ((View)albumText.getParent()).setVisibility(View.INVISIBLE);
                        albumArt.setVisibility(View.GONE);
                    } else
                    {
                        ((View)artistText.getParent()).setVisibility(View.VISIBLE);
                        ((View)albumText.getParent()).setVisibility(View.VISIBLE);
                        String name = MainActivity.mService.getArtistName();
                        // The literal "<unknown>" from the service is replaced with a localized
                        // label.
                        if("<unknown>".equals(name))
                            name = getString(R.string.unk_artist);
                        artistText.setText(name);
                        name = MainActivity.mService.getAlbumName();
                        long albumId = MainActivity.mService.getAlbumId();
                        // An unknown album also sets the art id to -1. Through lastAlbumId,
                        // consecutive unknown-album tracks then do not reload art.
                        if("<unknown>".equals(name))
                        {
                            name = getString(R.string.unk_album);
                            albumId = -1L;
                        }
                        // The queue position is 0-based, e.g. position 2 in a queue of 10 shows
                        // "3/10".
                        counterText.setText((1 + MainActivity.mService.getQueuePosition()) + "/" + MainActivity.mService.getQueueSize());
                        // The album row shows the track name.
                        albumText.setText(MainActivity.mService.getTrackName());

                        // Art is reloaded only when the album id changes.
                        if(lastAlbumId != albumId)
                        {
                            ImageLoader.getInstance().displayImage("content://media/external/audio/albumart/" +albumId ,albumArt);
                            lastAlbumId = albumId;

                        }

                    }

                    // The duration is read for streams too, so refreshProgress has a length for
                    // every track that has a path.
                    trackDuration = MainActivity.mService.duration();
                    totalTimeText.setText(MusicUtils.makeTimeString(getActivity(),trackDuration / 1000L));
                }
            }
        }
        catch(Exception exception)
        {
            // Any exception while reading from the service also removes the fragment.
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    /**
     * Hands the repeating next button's repeat count and hold time to fastForwardBy.
     */
    class ForwardRepeatListener implements RepeatingImageButton.RepeatListener {
        private final Fragment_player player;

        ForwardRepeatListener(Fragment_player fragment) {
            this.player = fragment;
        }

        public final void onRepeat(View v, long howlong, int repcnt) throws RemoteException {
            Fragment_player.fastForwardBy(this.player, repcnt, howlong);
        }
    }

    /**
     * Hands the repeating prev button's repeat count and hold time to rewindBy.
     */
    class RewindRepeatListener implements RepeatingImageButton.RepeatListener {
        private final Fragment_player player;

        RewindRepeatListener(Fragment_player fragment) {
            this.player = fragment;
        }

        public final void onRepeat(View v, long howlong, int repcnt) throws RemoteException {
            Fragment_player.rewindBy(this.player, repcnt, howlong);
        }
    }

    class NextClickListener implements View.OnClickListener {
        private final Fragment_player player;

        NextClickListener(Fragment_player fragment) {
            this.player = fragment;
        }

        public final void onClick(View v) {
            if (MainActivity.mService != null) {
                try {
                    // Passes the current playing state to next(), and any exception is ignored.
                    MainActivity.mService.next(MainActivity.mService.isPlaying());
                } catch (Exception ignored) {
                }

            }
        }
    }

    class PrevClickListener implements View.OnClickListener {
        private final Fragment_player player;

        PrevClickListener(Fragment_player fragment) {
            this.player = fragment;
        }

        public final void onClick(View v) {
            if (MainActivity.mService != null) {
                try {
                    // Passes the current playing state to prev(), and exceptions are printed.
                    MainActivity.mService.prev(MainActivity.mService.isPlaying());
                } catch (Exception e) {
                    e.printStackTrace();


                }
            }

        }
    }




    class PlayPauseClickListener implements View.OnClickListener {
        private final Fragment_player player;

        PlayPauseClickListener(Fragment_player fragment) {
            this.player = fragment;
        }

        public final void onClick(View view) {
            togglePlayPause(this.player);
        }
    }

    /**
     * Runs the menu action for the tapped item's id, then dismisses the sheet whatever happened.
     */
    static class SheetItemListener implements botomSheetAdapter.ItemListener {
        private final Fragment_player player;

        SheetItemListener(Fragment_player fragment) {
            this.player = fragment;
        }

        public final void onItemClick(bottomSheetItem item) {
            switch (item.getId()) {
                case 0:
                    // The preference is written before setupVisualizer runs, because that method
                    // checks it. Turning the preference off releases the visualizer at once.
                    if (this.player.prefs != null && abyutils.checkRecordPermissionMarshmallow(this.player.getActivity()))
                        if (!this.player.prefs.getBoolean("is_visualzr", true)) {
                            this.player.prefs.edit().putBoolean("is_visualzr", true).apply();
                            this.player.setupVisualizer();
                            Toast.makeText(this.player.getActivity(), R.string.vislzr_enabled, Toast.LENGTH_SHORT).show();
                        } else {
                            this.player.prefs.edit().putBoolean("is_visualzr", false).apply();
                            this.player.releaseVisualizer();
                            Toast.makeText(this.player.getActivity(), R.string.vislzr_disab, Toast.LENGTH_SHORT).show();
                        }
                    break;
                case 1:
                    try {
                        long audioId = MainActivity.mService.getAudioId();
                        // Cuts the current track, identified by its audio id.
                        MusicUtils.cutSong(player.getActivity(), audioId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    Fragment_timer fragment = new Fragment_timer();
                    fragment.show(player.getActivity().getSupportFragmentManager(), "");
                    break;
                case 3:
                    if (MainActivity.mService != null) {
                        try {
                            // The editor receives a one-element id array under the "items" key,
                            // the same form the album-art case uses.
                            long[] itemId = new long[]{MainActivity.mService.getAudioId()};
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putLongArray("items", itemId);
                            intent.setClass(this.player.getActivity(), Activity_EditTag.class);
                            intent.putExtras(bundle);
                            this.player.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 4:
                    if (MainActivity.mService != null) {
                        try {
                            long[] id = new long[]{MainActivity.mService.getAudioId()};
                            Intent intent = new Intent();
                            Bundle bundle = new Bundle();
                            bundle.putLongArray("items", id);
                            intent.setClass(player.getActivity(), Activity_edit_albumart.class);
                            intent.putExtras(bundle);
                            // Started from the activity with request code 112, so the result goes
                            // to the activity and not to this fragment.
                            player.getActivity().startActivityForResult(intent, 112);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 5:
                    if (MainActivity.mService != null)
                        try {
                            long id = MainActivity.mService.getAudioId();
                            long[] ids = new long[]{id};
                            MusicUtils.sendbyId(player.getActivity(), ids, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;
                case 6:
                    if (MainActivity.mService != null)
                        try {
                            long audioid = MainActivity.mService.getAudioId();
                            String title = MainActivity.mService.getTrackName();
                            MusicUtils.setRingtone(player.getActivity(), audioid, title);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;
                case 7:
                    if (MainActivity.mService != null)
                        try {
                            long audio = MainActivity.mService.getAudioId();
                            MusicUtils.getDetailsFrmId(player.getActivity(), audio, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
            }

            if (this.player.sheetDialog != null) {
                // Dismissing fires SheetDismissListener, which clears sheetDialog.
                this.player.sheetDialog.dismiss();
            }

        }
    }

    static class SheetDismissListener implements DialogInterface.OnDismissListener {
        private final Fragment_player player;

        SheetDismissListener(Fragment_player fragment) {
            this.player = fragment;
        }

        public final void onDismiss(DialogInterface dialog) {
            // Clearing the field marks the sheet as closed, and the next menu tap builds a new
            // one.
            this.player.sheetDialog = null;
        }
    }

    class MenuClickListener implements View.OnClickListener {
        private final Fragment_player player;

        MenuClickListener(Fragment_player fragment) {
            this.player = fragment;
        }

        public final void onClick(View view) {
            Fragment_player.showItemSheet(this.player);
        }
    }

    class VolumeToggleListener implements View.OnClickListener {
        private final Fragment_player player;

        VolumeToggleListener(Fragment_player fragment) {
            this.player = fragment;
        }

        public final void onClick(View view) {
            // Showing the slider arms the same 2 s hide message that volume changes use. Hiding it
            // by tap leaves any queued message in place, which then hides the slider again.
            if (this.player.volumeBar.getVisibility() == View.VISIBLE) {
                this.player.volumeBar.setVisibility(View.INVISIBLE);
            } else {
                this.player.volumeBar.setVisibility(View.VISIBLE);
                Message message = this.player.refreshHandler.obtainMessage(19);
                this.player.refreshHandler.removeMessages(19);
                this.player.refreshHandler.sendMessageDelayed(message, 2000L);
            }
        }
    }

}
