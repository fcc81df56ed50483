/*
 * Lists the device's artists from the media store in a RecyclerView and lets the user act on each
 * artist's songs. The artist cursor is queried off the main thread by an AsyncTask, and each
 * result is installed as a fresh adapter while the scroll position is kept. A plain click sends
 * the artist's songs to MainActivity's detail view. A long click starts a selection mode in which
 * clicks toggle artists in a shared list, and the toolbar then shows a menu whose items act on the
 * songs of every selected artist. Each row's menu button opens a popup for one artist, and the
 * sort items store a new artist order and reload the list.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MediaPlaybackService;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MainActivity;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.adapter_artist_recyclerview;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ItemClickSupport;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.animatedPopUp;

import java.util.ArrayList;

/**
 * Implements the adapter's menuClick callback; the loader registers this fragment on each new
 * adapter so row menu buttons reach menuClicked.
 */
public class sakalam_ar extends Fragment
        implements MusicUtils.Defs, adapter_artist_recyclerview.menuClick {
    /**
     * True while selection mode is on; it decides which menu onCreateOptionsMenu builds and
     * whether a click toggles a row or opens the detail view.
     */
    private boolean actionMode;
    /**
     * Artist names picked in selection mode. It is null until onCreateView creates it, which is
     * why the click handlers and exitActionMode check for null, and the same instance is passed to
     * every adapter the loader builds.
     */
    private ArrayList<String> selectedArtists;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * The latest load; refreshAsynchTask replaces it and the destroy callbacks cancel it.
     */
    private ArtistLoader loadTask;
    /**
     * Name read from the last clicked row's artist text view.
     */
    private String selectedArtist;
    private ProgressBar progressBar;

    public sakalam_ar() {
        actionMode = false;
        selectedArtists = null;
    }

    /**
     * Adds the artist if absent and removes it if present, so the list holds no duplicates.
     * Selecting "A" and then toggling "A" again empties the list, which ends selection mode.
     */
    static void toggleSelection(
            final sakalam_ar fragmentartist, final String artist) {
        if (fragmentartist.selectedArtists.contains(artist)) {
            fragmentartist.selectedArtists.remove(artist);
            if (fragmentartist.selectedArtists.size() <= 0)
                fragmentartist.exitActionMode();
        } else
            fragmentartist.selectedArtists.add(artist);
    }

    /**
     * Swaps the activity toolbar's items for the selection menu by clearing them and inflating
     * directly; if the activity has no view with that id, nothing changes.
     */
    private void inflateActionModeMenu() {
        final Toolbar tool = (Toolbar) getActivity()
                .findViewById(R.id.toolbar);
        if (tool != null) {
            tool.getMenu().clear();
            tool.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    /**
     * Clears the selection and redraws every row so highlights go away, then invalidates the
     * options menu so onCreateOptionsMenu runs again with actionMode false and restores the artist
     * menu.
     */
    private void exitActionMode() {
        actionMode = false;
        if (selectedArtists != null) {
            selectedArtists.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    /**
     * Only an unfinished task is cancelled, with interruption allowed; its cursor, if any, is then
     * closed in the loader's onCancelled.
     */
    private void cancelLoadTask() {
        if ((loadTask != null)
                && (loadTask.getStatus() != AsyncTask.Status.FINISHED)) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Copies the selection for batch operations; it must run after onCreateView, since the list is
     * null before that.
     */
    public String[] getSelectedArtists() {
        return selectedArtists.toArray(new String[selectedArtists.size()]);
    }

    /**
     * Reads the artist name from the row, looks up that artist's song ids, and shows the popup
     * only when ids come back.
     */
    @Override
    public void menuClicked(final View view, final int position) {
        selectedArtist = ((TextView) view.findViewById(R.id.txt_artist))
                .getText().toString();
        final long[] songsForAlbumartist = MusicUtils.getSongsIdsFromArtist_name(
                getActivity(), selectedArtist);
        if ((selectedArtist != null) && (songsForAlbumartist != null)) {
            final animatedPopUp popup = new animatedPopUp(getActivity(),
                    view.findViewById(R.id.img_menu), new String[]{
                    getActivity().getResources().getString(R.string.play),
                    getActivity().getResources().getString(R.string.playnext),
                    getActivity().getResources().getString(R.string.addtoqueue),
                    getActivity().getResources().getString(
                            R.string.addtoplaylist),
                    getActivity().getResources().getString(R.string.send),
                    getActivity().getResources().getString(R.string.delete)});
            popup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {

                @Override
                public final void onPopUpClicked(final View v, final int position) {
                    // Positions follow the label array order: play, play next, add to queue, add
                    // to playlist, send, delete. The first four are posted to a Handler on the
                    // current thread so they run after this callback returns, while send and
                    // delete run at once.
                    switch (position) {
                        case 0:
                            new Handler().post(new PlayAllRunnable());
                            break;
                        case 1:
                            new Handler().post(new PlayNextRunnable());
                            break;
                        case 2:
                            new Handler().post(new AddToQueueRunnable());
                            break;
                        case 3:
                            new Handler().post(new AddToPlaylistRunnable());
                            break;
                        case 4:
                            MusicUtils.sendbyId(getActivity(),
                                    songsForAlbumartist, false);
                            break;
                        case 5:
                            MusicUtils.deleteByIds(getActivity(),
                                    songsForAlbumartist, false);
                            break;
                    }
                }

                // Each runnable captures songsForAlbumartist from menuClicked, so it acts on the
                // artist whose menu was opened.
                class AddToPlaylistRunnable implements Runnable {

                    @Override
                    public final void run() {
                        MusicUtils.addToPlaylist(getActivity(),
                                songsForAlbumartist);
                    }
                }

                class AddToQueueRunnable implements Runnable {

                    @Override
                    public final void run() {
                        MusicUtils.addToCurrentPlaylist(getActivity(),
                                songsForAlbumartist, MediaPlaybackService.LAST);
                    }
                }

                class PlayNextRunnable implements Runnable {

                    @Override
                    public final void run() {
                        MusicUtils.addToCurrentPlaylist(getActivity(),
                                songsForAlbumartist, MediaPlaybackService.NEXT);
                    }
                }

                class PlayAllRunnable implements Runnable {

                    @Override
                    public final void run() {
                        // Index 0 starts playback at the artist's first song id.
                        MusicUtils.playAll(getActivity(),
                                songsForAlbumartist, 0);
                    }
                }
            });
            popup.showPopUp();

        }

    }

    /**
     * Loading starts only once the activity exists, since the loader uses the fragment's context
     * and activity.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshAsynchTask();
    }

    /**
     * A back press first leaves selection mode, and only outside that mode does it go to
     * MainActivity's double-back exit. Any exception is printed and not passed on to the caller.
     */
    public void onBack() {
        try {
            if ((actionMode)
                    )
                exitActionMode();
            else if (getActivity() instanceof MainActivity)
                ((MainActivity) getActivity()).doublebackexit();

        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(
            final Menu menu,
            final MenuInflater men_inflater
    ) {

        // In selection mode, inflateActionModeMenu fills the toolbar itself and ignores the passed
        // menu; otherwise the artist sort menu is added to it.
        if (actionMode)
            inflateActionModeMenu();
        else
            men_inflater.inflate(R.menu.menu_artist, menu);

        super.onCreateOptionsMenu(menu, men_inflater);
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState
    ) {
        // Uses the album layout, which supplies the rv and progressBar2 views.
        final View view = inflater.inflate(R.layout.fragment_album, container,
                false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Created here, so the selection starts empty each time the view is rebuilt.
        selectedArtists = new ArrayList<String>();
        // Both listeners are attached to the same recycler through ItemClickSupport.addTo.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                new ClickListener(this));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(
                new LongClickListener(this));

        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling sends a pending result to onCancelled, which closes the cursor, instead of to
        // onPostExecute.
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        // Cancelling when the view goes keeps a late result from being installed into a recycler
        // that is being discarded.
        cancelLoadTask();

        super.onDestroyView();
    }

    /**
     * The six batch items share one path: the songs of every selected artist are gathered by name,
     * and actionmodePressed picks the operation from the item id. ActionCallback then leaves
     * selection mode when completion is reported. Unknown ids return false so other handlers can
     * take them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_playsel:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
                MusicUtils.actionmodePressed(getActivity(),
                        MusicUtils.getSongsIdsFromAlbumArtistNames(getActivity(),
                                getSelectedArtists(), MusicUtils.ARTISTS), item.getItemId(), new ActionCallback(this));
                break;
            case R.id.action_modecancel:
                exitActionMode();
                break;
            // Each sort item stores a MediaStore artist column as the order and reloads the list.
            case R.id.action_defaulto:
                MusicUtils.setArtistSortOrder(getActivity(),
                        MediaStore.Audio.Artists.ARTIST_KEY);
                refreshAsynchTask();
                break;
            case R.id.action_artist:
                MusicUtils.setArtistSortOrder(getActivity(),
                        MediaStore.Audio.Artists.ARTIST);
                refreshAsynchTask();
                break;
            case R.id.action_songsn:
                MusicUtils.setArtistSortOrder(getActivity(),
                        MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                refreshAsynchTask();
                break;
            default:
                handled = false;
        }
        return handled;
    }

    /**
     * Unlike cancelLoadTask, this always starts a new task afterwards, so only the newest load
     * installs a result while older unfinished ones are cancelled.
     */
    public void refreshAsynchTask() {
        if (loadTask != null
                && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new ArtistLoader(this);
        loadTask.execute();
    }

    /**
     * Lets actionmodePressed end selection mode once a batch operation reports completion.
     */
    class ActionCallback implements MusicUtils.eventListener {
        final sakalam_ar fragment;

        ActionCallback(final sakalam_ar fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void oncomplete() {
            fragment.exitActionMode();

        }
    }

    /**
     * Reads outer fields such as actionMode and selectedArtists directly; the passed fragment is
     * the same instance, because onCreateView creates the listener with this.
     */
    class ClickListener implements ItemClickSupport.OnItemClickListener {
        final sakalam_ar fragmentartists;

        ClickListener(final sakalam_ar fragmentartists) {
            this.fragmentartists = fragmentartists;
        }

        @Override
        public final void onItemClicked(
                final RecyclerView recyclerView,
                final int position, final View v) {

            selectedArtist = ((TextView) v.findViewById(R.id.txt_artist))
                    .getText().toString();

            // In selection mode a click toggles the row and redraws only that position. Otherwise
            // the artist's song cursor and name go to MainActivity.
            if (actionMode) {
                if (selectedArtists != null) {
                    toggleSelection(
                            fragmentartists, selectedArtist);
                    ((adapter_artist_recyclerview) fragmentartists.recyclerView.getAdapter())
                            .refreshPos(position);
                }
            } else if (getActivity() instanceof MainActivity) {

                ((MainActivity) getActivity())
                        .fillDetaildata(MusicUtils.getSongCursorForArtiAlbu(
                                getActivity(), selectedArtist, MusicUtils.ARTISTS), selectedArtist
                        );
            }

        }

    }

    /**
     * Always enters selection mode, swapping the menu only on the first long click, and then
     * toggles the row. A long click on the only selected row therefore removes it and leaves the
     * mode again.
     */
    class LongClickListener implements ItemClickSupport.OnItemLongClickListener {
        final sakalam_ar fragment;

        LongClickListener(final sakalam_ar fragment) {
            this.fragment = fragment;
        }

        @Override
        public final boolean onItemLongClicked(
                final RecyclerView recyclerView,
                final int position, final View v
        ) {

            selectedArtist = ((TextView) v.findViewById(R.id.txt_artist))
                    .getText().toString();

            if (!actionMode) {
                actionMode = true;
                inflateActionModeMenu();
            }
            if (selectedArtists != null) {
                toggleSelection(fragment,
                        selectedArtist);
                ((adapter_artist_recyclerview) fragment.recyclerView.getAdapter())
                        .refreshPos(position);
            }
            // Returns true to report the long click as handled.
            return true;
        }

    }

    /**
     * Shows the progress bar first, queries the artist cursor in the background, and then either
     * installs it in a new adapter or, after cancellation, closes it in onCancelled.
     */
    private class ArtistLoader
            extends
            AsyncTask<Object, Object, Object> {
        final sakalam_ar fragment;

        private ArtistLoader(final sakalam_ar fragment

        ) {
            this.fragment = fragment;
        }

        @Override
        protected final Object doInBackground(final Object... parameters) {
            return MusicUtils.getCursorArtiAlbuGend(fragment.getContext(), MusicUtils.ARTISTS);
        }

        @Override
        protected final void onCancelled(Object cursor) {
            // A cancelled load's cursor is never shown, so it is closed here.
            if (cursor != null) {
                ((Cursor) cursor).close();
            }
        }

        @Override
        protected final void onPostExecute(final Object cursor) {
            super.onPostExecute(cursor);

            // The progress bar is hidden whether or not a usable cursor arrived.
            if (progressBar != null)
                progressBar
                        .setVisibility(View.INVISIBLE);
            if ((cursor != null) && !isCancelled()) {
                // Remember the scroll position so it survives the adapter swap
                int firstPosition = -1;
                int topOffset = 0;
                try {
                    firstPosition = layoutManager
                            .findFirstVisibleItemPosition();
                    final View view = recyclerView
                            .getChildAt(0);
                    if (view != null) {
                        topOffset = view.getTop() - recyclerView.getPaddingTop();
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // If the failure comes after firstPosition was read, the scroll is still
                    // restored, using an offset of -1.
                    topOffset = -1;
                }
                // The new adapter gets the fragment's selection list, so a reload keeps the
                // current selection.
                final adapter_artist_recyclerview adapter = new adapter_artist_recyclerview(
                        getActivity(), (Cursor) cursor, selectedArtists);
                adapter.setFolderColor(MyApplication
                        .getSecColor());
                adapter.setMmenuClick(fragment);
                // The old adapter is taken before the swap, and its cursor is released only after
                // the new adapter is attached.
                final adapter_artist_recyclerview old = (adapter_artist_recyclerview) recyclerView.getAdapter();
                recyclerView.setAdapter(adapter);
                // The replaced list's cursor is closed.
                if (old != null) {
                    old.changeCursor(null);
                }

                if (firstPosition != -1) {
                    layoutManager.scrollToPositionWithOffset(
                            firstPosition, topOffset);
                }

            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background query starts, so the bar shows for the
            // whole load.
            progressBar.setVisibility(View.VISIBLE);
        }

    }

}
