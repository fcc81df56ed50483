/*
 * Builds the navigation drawer's list from a string-array resource and turns taps on its rows into
 * calls to a FragmentDrawerListener. onCreate loads the titles into the static navTitles.
 * onCreateView turns them into NavDrawerItem objects for a NavigationDrawerAdapter and attaches
 * RecyclerTouchListener, which uses a GestureDetector to find taps and long presses. The host must
 * call setUp with the DrawerLayout, which installs an ActionBarDrawerToggle and syncs it on a
 * posted runnable. The host must also call setDrawerListener before any row is tapped, because
 * DrawerItemClickListener uses both the listener and the layout without null checks. The header
 * background follows the primary-colour preference.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.NavigationDrawerAdapter;
import com.galrovia.musicplayer.videoplayer.mp3player.free.model.NavDrawerItem;

import java.util.ArrayList;
import java.util.List;

public class FragmentDrawer extends Fragment {

    private static String TAG = FragmentDrawer.class.getSimpleName();

    private RelativeLayout headerContainer;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerView;
    private FragmentDrawerListener drawerListener;
    private final boolean honeycombOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

    /**
     * Static and filled by onCreate; createNavItems reads it from onCreateView, which runs after
     * onCreate, so it is set by then.
     */
    private static String[] navTitles = null;

    /**
     * Builds one item per title in array order, so the row position passed to listeners equals
     * that title's index in the resource array.
     */
    private static List<NavDrawerItem> createNavItems() {
        List<NavDrawerItem> navItems = new ArrayList<>();

        for (int i = 0; i < navTitles.length; i++) {
            NavDrawerItem nvi = new NavDrawerItem();
            nvi.setTitle(navTitles[i]);
            navItems.add(nvi);
        }
        return navItems;
    }

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Watches touches without taking them over: onInterceptTouchEvent always returns false, so the
     * RecyclerView still scrolls and handles events normally.
     */
    static class RecyclerTouchListener implements
            RecyclerView.OnItemTouchListener {

        private final GestureDetector gestureDetector;
        private final ClickListener clickListener;

        public RecyclerTouchListener(Context context,
                                     final RecyclerView recyclerView, final ClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context,
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public void onLongPress(MotionEvent e) {
                            // Long presses are reported from the detector's callback rather than
                            // from onInterceptTouchEvent; a press over no row is ignored.
                            View child = recyclerView.findChildViewUnder(
                                    e.getX(), e.getY());
                            if (child != null && clickListener != null) {
                                clickListener.onLongClick(
                                        child, recyclerView.getChildPosition(child)
                                );
                            }
                        }
                    }
            );
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            // Every event is fed to the detector; onClick is called with the row's position only
            // when the detector reports a finished tap over a row.
            View child = recyclerView.findChildViewUnder(
                    motionEvent.getX(), motionEvent.getY());
            if (child != null && clickListener != null
                    && gestureDetector.onTouchEvent(motionEvent)) {
                clickListener.onClick(child, recyclerView.getChildPosition(child));
            }

            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallow) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        navTitles = getActivity().getResources().getStringArray(R.array.nav_drawer_labels);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        RecyclerView listView = (RecyclerView) v.findViewById(R.id.drawerList);
        headerContainer = (RelativeLayout) v.findViewById(R.id.nav_header_container);

        setupHeaderbarColor();

        NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(getActivity(), createNavItems());
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // DrawerItemClickListener forwards taps to drawerListener and then closes the drawer, so
        // setUp and setDrawerListener must both have run before the first tap.
        listView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), listView, new DrawerItemClickListener(this)));
        return v;
    }

    public void setDrawerListener(FragmentDrawerListener listener) {
        this.drawerListener = listener;
    }

    /**
     * fragmentId is looked up in the activity's views, so call this after the activity's content
     * view is set; it also stores the drawer layout and view that closeDrawer and row taps rely
     * on.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        // The two zeros go where the toggle takes its open and close description string resources.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // invalidateOptionsMenu exists only from Honeycomb on, hence the check; it makes
                // the activity rebuild its options menu whenever the drawer opens or closes.
                if (honeycombOrLater)
                    getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                if (honeycombOrLater)
                    getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
            }
        };

        this.drawerLayout.setDrawerListener(drawerToggle);
        // Posted so syncState runs after the current work on the layout's thread has finished,
        // letting the toggle match the drawer's state at that point.
        this.drawerLayout.post(new DrawerSyncRunnable(this));
    }

    public static interface FragmentDrawerListener {
        public void onDrawerItemSelected(View view, int position);
    }

    /**
     * Does nothing until setUp has supplied the drawer layout.
     */
    public void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Uses the colour saved under key_primarycolor, or colorPrimary if none is saved; before
     * onCreateView the header is null and nothing changes.
     */
    public void setupHeaderbarColor() {
        if (headerContainer != null) {
            headerContainer.setBackgroundColor(
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                            getString(R.string.key_primarycolor), getResources().getColor(R.color.colorPrimary))
            );
        }
    }


    class DrawerSyncRunnable implements Runnable{
        final FragmentDrawer owner;
        DrawerSyncRunnable(FragmentDrawer owner) {
            this.owner = owner;
        }
        @Override
        public void run() {
            owner.drawerToggle.syncState();
        }
    }

    class DrawerItemClickListener implements FragmentDrawer.ClickListener {
        final FragmentDrawer owner;
        DrawerItemClickListener(FragmentDrawer owner) {
            this.owner = owner;
        }
        @Override
        public void onClick(View view, int position) {
            // No null checks: drawerListener comes from setDrawerListener, while drawerLayout and
            // drawerView come from setUp.
            owner.drawerListener.onDrawerItemSelected(view, position);
            owner.drawerLayout.closeDrawer(owner.drawerView);
        }

        @Override
        public void onLongClick(View view, int position) {

        }
    }

}
