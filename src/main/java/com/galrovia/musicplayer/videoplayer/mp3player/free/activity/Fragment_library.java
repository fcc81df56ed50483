/*
 * Hosts the library's swipeable tabs and a shuffle-all button that is shown only on some tabs.
 * LibraryPagerAdapter orders its eight pages by the values from MyApplication.getLibOrderVals,
 * where each value names a page kind that is also the index of its title. recordPositions and
 * getItem note where the recent, genres, mini tracks and directory kinds land, and
 * updateFabVisibility, run on each page change, hides the button on those pages. Tapping the
 * button posts a runnable that plays every song from a start index given by abyutils.randInt. Tab
 * and button colours follow the primary colour and are applied again on resume and whenever
 * MainActivity reports a colour change.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_al;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_ar;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_fo;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_gen;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_min;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_rec;
import com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam.sakalam_so;
import com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast.sakalam_vi;
import com.galrovia.musicplayer.videoplayer.mp3player.free.widgets.SlidingTabLayout;

public class Fragment_library extends Fragment implements MainActivity.colorchangedListener {

    private FloatingActionButton shuffleButton;

    private ViewPager pager;
    private SlidingTabLayout tabs;

    /**
     * The positions of the recent, genres, mini tracks and directory pages, on which the shuffle
     * button is hidden. Written by recordPositions and getItem and read by updateFabVisibility.
     */
    private int[] pagePositions = new int[4];

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance when the activity is recreated for a configuration change.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_library, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        LibraryPagerAdapter adapter = new LibraryPagerAdapter(this, getChildFragmentManager());

        pager = (ViewPager) v.findViewById(R.id.pager);

        shuffleButton = (FloatingActionButton) v.findViewById(R.id.shuffle_all);
        shuffleButton.setOnClickListener(new ShuffleClickListener(this));

        pager.setAdapter(adapter);
        // Fills pagePositions from the order before any page exists, so the check on the next line
        // already knows which pages hide the button.
        adapter.recordPositions(adapter);
        // Sets the button for page 0; the listener added next handles the move to the saved page,
        // because setCurrentItem fires onPageSelected when the page actually changes.
        updateFabVisibility(0);
        pager.addOnPageChangeListener(new LibraryPageChangeListener(this));
        // Restores the page stored under savedpos, or the first page if nothing is stored.
        pager.setCurrentItem(prefs.getInt("savedpos", 0));

        // Registers for colour changes only when hosted by MainActivity; onColorChanged then
        // applies the colours again.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).setColorchangedListenr(this);

        tabs = (SlidingTabLayout) v.findViewById(R.id.sliding_tabs);
        tabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        tabs.setSelectedIndicatorColors(getResources().getColor(R.color.transwhite));
        // Binding the tabs after the adapter is set lets the strip build one tab per page from
        // getPageTitle.
        tabs.setViewPager(pager);

        return v;
    }

    /**
     * Scans the four recorded positions. With order values {0,1,2,3,4,5,6,7} the array holds
     * {3,4,5,7}, so page 4 hides the button and page 6 shows it.
     */
    private void updateFabVisibility(int position) {
        for (int i : pagePositions) {
            if (position == i) {
                shuffleButton.hide();
                return;
            }
        }
        shuffleButton.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyColors();
    }

    /**
     * Tabs use the stored key_primarycolor value, with colorPrimary as the default, and the button
     * uses MyApplication.getPrimaryColor. Any exception is printed and swallowed, so a failed
     * colour update does not stop onResume or the colour callback.
     */
    private void applyColors() {
        try {
            tabs.setBackgroundColor(
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                            getString(R.string.key_primarycolor), getResources().getColor(R.color.colorPrimary))
            );

            shuffleButton.setBackgroundTintList(ColorStateList.valueOf(MyApplication.getPrimaryColor()));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onColorChanged() {
        applyColors();
    }

    /**
     * Returns null before the pager exists, when no fragment has been created for the current
     * page, or when the lookup throws.
     */
    public Fragment getCurrentPagerFragment() {
        if (pager != null) {
            try {
                // Tag under which FragmentPagerAdapter stores its pages
                return getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + pager.getCurrentItem());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns 0 before onCreateView has created the pager, or if reading the page throws.
     */
    public int getCurrentPagerPos() {
        if (pager != null) {
            try {
                return pager.getCurrentItem();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    private class LibraryPagerAdapter extends FragmentPagerAdapter {
        /**
         * Kept in page-kind order: a position's title is titles[orderValues[position]], so these
         * indices must match the kind numbers used in getItem.
         */
        private final String[] titles = {
                getResources().getString(R.string.songs),
                getResources().getString(R.string.album),
                getResources().getString(R.string.artist),
                getResources().getString(R.string.recnt),
                getResources().getString(R.string.genres),
                getResources().getString(R.string.mini_tracks),
                getResources().getString(R.string.videos),
                getResources().getString(R.string.directory),

        };
        /**
         * Maps each pager position to a page kind from 0 to 7; it needs at least as many entries
         * as titles, since getCount returns titles.length.
         */
        private final int[] orderValues;
        final Fragment_library owner;


        public LibraryPagerAdapter(Fragment_library owner, FragmentManager fm) {
            super(fm);
            orderValues = MyApplication.getLibOrderVals();
            this.owner = owner;
        }

        /**
         * Walks positions 0 to 7 and stores each position whose kind hides the button in that
         * kind's slot: kind 3 to slot 0, 4 to 1, 5 to 2 and 7 to 3. For the order
         * {1,0,7,2,3,4,5,6} the result is {4,5,6,2}.
         */
        void recordPositions(LibraryPagerAdapter adapter) {
            for (int i = 0; i < 8; i++) {
                switch (adapter.orderValues[i]) {
                    case 3:
                        adapter.owner.pagePositions[0] = i;
                        break;
                    case 4:
                        adapter.owner.pagePositions[1] = i;
                        break;
                    case 5:
                        adapter.owner.pagePositions[2] = i;
                        break;
                    case 7:
                        adapter.owner.pagePositions[3] = i;
                        break;

                    default:
                        break;
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;

            switch (orderValues[position]) {
                case 0:
                    f = new sakalam_so();
                    break;
                case 1:
                    f = new sakalam_al();
                    break;
                case 2:
                    f = new sakalam_ar();
                    break;
                case 3:
                    f = new sakalam_rec();
                    owner.pagePositions[0] = position;
                    break;
                case 4:
                    f = new sakalam_gen();
                    owner.pagePositions[1] = position;
                    break;
                case 5:
                    f = new sakalam_min();
                    owner.pagePositions[2] = position;
                    break;
                case 6:
                    f = new sakalam_vi();
                    break;
                case 7:
                    f = new sakalam_fo();
                    owner.pagePositions[3] = position;
                    break;
                default:
                    f = new sakalam_al();
                    break;
            }

            return f;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title is found through the kind, so a position whose order value is 6 shows the
            // videos title.
            return titles[orderValues[position]];
        }
    }


    class LibraryPageChangeListener implements ViewPager.OnPageChangeListener {
        final Fragment_library owner;
        LibraryPageChangeListener(Fragment_library owner){
            this.owner=owner;
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Fires whenever the selected page changes, whether by swipe, tab tap or
            // setCurrentItem.
            owner.updateFabVisibility(position);
        }

    }

    class ShuffleClickListener implements View.OnClickListener {
        final Fragment_library owner;
        ShuffleClickListener(Fragment_library owner) {
            this.owner = owner;
        }

        @Override
        public void onClick(View v) {
            // Handler() is bound to the looper of the clicking thread, so the shuffle runs in a
            // later message on that thread rather than inside the click callback.
            new Handler().post(new ShuffleRunnable(this));
        }

        class ShuffleRunnable implements Runnable {
            final ShuffleClickListener owner;

            ShuffleRunnable(ShuffleClickListener owner) {
                this.owner = owner;
            }

            @Override
            public void run() {
                // A null song list plays nothing, and a failure in playAll is printed and
                // swallowed; the start index passed to playAll is abyutils.randInt applied to the
                // song count.
                long[] playlist = MusicUtils.getAllSongs(owner.owner.getContext());
                if (playlist != null) {
                    try {
                        MusicUtils.playAll(owner.owner.getContext(), playlist, abyutils.randInt(playlist.length));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
