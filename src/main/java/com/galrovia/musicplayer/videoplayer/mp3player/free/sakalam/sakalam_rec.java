/*
 * Lists recently added songs, loading the cursor off the main thread with RecentSongsTask and
 * putting in a new adapter each time a load finishes. A plain tap plays the whole list from the
 * tapped row. A long press starts a selection mode in which taps toggle row positions in
 * selectedItems, the toolbar shows action items, and onOptionsItemSelected applies the chosen
 * action to the selected songs' ids. Each row's menu button opens a popup of single-song actions.
 * The same selectedItems list is handed to every adapter the task creates, and exitActionMode
 * clears it and redraws.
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

import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MediaPlaybackService;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MainActivity;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.adapter_details_recyclerview;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ItemClickSupport;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.animatedPopUp;

import java.util.ArrayList;
import java.util.List;

public class sakalam_rec extends Fragment implements MusicUtils.Defs, adapter_details_recyclerview.menuClick {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private RecentSongsTask recentTask;
    private ProgressBar progressBar;
    /**
     * Holds adapter positions, not song ids. It is created in onCreateView, so it is null before
     * the view exists.
     */
    private ArrayList<Integer> selectedItems;
    /**
     * While true, taps toggle selection, the toolbar shows the action menu and back leaves
     * selection mode instead of exiting.
     */
    private boolean actionMode = false;

    /**
     * Removing the last selected position also ends selection mode.
     */
    static void toggleSelection(sakalam_rec instance, int postion) {
        if (instance.selectedItems.contains(postion)) {
            // The cast makes remove() match by value; remove(int) would instead drop the element
            // at that index.
            instance.selectedItems.remove((Integer) postion);
            if (instance.selectedItems.size() <= 0) {
                instance.exitActionMode();
            }
        } else {
            instance.selectedItems.add(postion);
        }
    }

    /**
     * Replaces the activity toolbar's items with the action-mode menu, and does nothing if the
     * layout has no toolbar.
     */
    private void updateToolbarMenu() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    /**
     * supportInvalidateOptionsMenu makes onCreateOptionsMenu run again, and with actionMode now
     * false it no longer inflates the action menu.
     */
    private void exitActionMode() {
        actionMode = false;
        if (selectedItems != null) {
            selectedItems.clear();/*No need to set adapter selected items, they are setted already*/
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    private void cancelRecentTask() {
        // Only an unfinished task is cancelled. cancel(true) may interrupt the query, and
        // onCancelled closes any cursor that was produced.
        if (recentTask != null && recentTask.getStatus() != AsyncTask.Status.FINISHED) {
            recentTask.cancel(true);
            recentTask = null;
        }
    }

    public List<Integer> getSelectedItems() {
        return this.selectedItems;
    }

    @Override
    public void menuClicked(final View v, final int pos) {

        // The index of each entry is the case number in the popup switch below (0 play through 10
        // search), so reordering this array means renumbering the cases.
        final String[] values = {
                getResources().getString(R.string.play),
                getResources().getString(R.string.playnext),
                getResources().getString(R.string.addtoqueue),
                getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist),
                getResources().getString(R.string.send),
                getResources().getString(R.string.delete),
                getResources().getString(R.string.cut),
                getResources().getString(R.string.setasringtone),
                getResources().getString(R.string.details),
                getResources().getString(R.string.search_hint)
        };

        final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
        // With no cursor or no rows, no popup is shown.
        if (cursor == null || cursor.getCount() <= 0) return;
        try {
            // This moves the adapter's own cursor. The title and id are copied into finals so that
            // the popup actions use this row even if the cursor moves later.
            cursor.moveToPosition(pos);
            final String songname = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            final long songid = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            animatedPopUp poper = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), values);
            poper.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                @Override
                public void onPopUpClicked(View view, int pos) {
                    // This pos shadows the row position; it is the index of the chosen popup
                    // entry.
                    switch (pos) {
                        case 0: {
                            // Play and add-all are posted to a Handler on the current thread, so
                            // they run after this click callback has returned.
                            Handler handler = new Handler();
                            PlayRunnable r = new PlayRunnable();
                            handler.post(r);
                        }
                        break;
                        case 1:
                            // NEXT puts the song right after the current one, while case 2 uses
                            // LAST to append it.
                            MusicUtils.addToCurrentPlaylist(getActivity(), new long[]{songid}, MediaPlaybackService.NEXT);
                            break;
                        case 2:
                            MusicUtils.addToCurrentPlaylist(getActivity(), new long[]{songid}, MediaPlaybackService.LAST);
                            break;
                        case 3: {
                            Handler handler = new Handler();
                            AddAllRunnable r = new AddAllRunnable();
                            handler.post(r);
                        }
                        break;

                        case 4:
                            MusicUtils.addToPlaylist(getActivity(), new long[]{songid});
                            break;
                        case 5:
                            MusicUtils.sendbyId(getActivity(), new long[]{songid}, false);
                            break;
                        case 6:
                            MusicUtils.deleteByIds(getActivity(), new long[]{songid}, false);
                            break;
                        case 7:
                            MusicUtils.cutSong(getActivity(), songid);
                            break;
                        case 8:
                            MusicUtils.setRingtone(getActivity(), songid, songname);
                            break;
                        case 9:
                            MusicUtils.getDetailsFrmId(getActivity(), songid, false);
                            break;
                        case 10:
                            MusicUtils.songThirayukaIntentil(getActivity(), songid, 103);
                            break;
                    }

                }

                class PlayRunnable implements Runnable {
                    @Override
                    public void run() {
                        MusicUtils.playAll(getActivity(), new long[]{songid}, 0);
                    }
                }

                class AddAllRunnable implements Runnable {
                    @Override
                    public void run() {
                        // Unlike the other cases, this adds every song in the cursor, not only the
                        // tapped row.
                        long[] songsIdsFromCursor = MusicUtils.getSongsIdsFromCursor(getActivity(), cursor);
                        MusicUtils.addToCurrentPlaylist(getActivity(), songsIdsFromCursor, MediaPlaybackService.LAST);
                    }
                }
            });

            poper.showPopUp();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load starts here because onCreateView has already run, so the progress bar and
        // RecyclerView it uses exist.
        refreshAsynchTask();
    }

    /**
     * Back first leaves selection mode; only outside it is MainActivity's doublebackexit called.
     */
    public void onBack() {

        try {
            if (actionMode) {
                exitActionMode();
                return;
            }

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).doublebackexit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (actionMode) {
            updateToolbarMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        this.layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(this.layoutManager);

        selectedItems = new ArrayList<>();
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickListener(this));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemLongClickListener(this));

        return view;
    }

    @Override
    public void onDestroy() {
        cancelRecentTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelRecentTask();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // All six actions share one path: selected positions are mapped to song ids, and
            // actionmodePressed receives the menu id plus a listener that leaves selection mode
            // when done. If the cursor is null the item is still consumed, but selection mode
            // stays on.
            case R.id.action_playsel:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
                Cursor tracksCursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
                if (tracksCursor != null) {
                    long[] tracksIdsFromCursor = MusicUtils.getSongsIdsFromCursorAtPostions(getActivity(), tracksCursor, getSelectedItems());
                    MusicUtils.actionmodePressed(getActivity(), tracksIdsFromCursor, item.getItemId(), new ActionCompleteListener(this));
                }
                return true;
            case R.id.action_modecancel:
                exitActionMode();
                return true;
            default:
                // Returning false leaves unknown items to other handlers.
                return false;
        }
    }

    /**
     * Cancels any unfinished load before starting a new one. A cancelled AsyncTask gets
     * onCancelled instead of onPostExecute, so only the newest load replaces the adapter.
     */
    public void refreshAsynchTask() {
        if (recentTask != null && recentTask.getStatus() != AsyncTask.Status.FINISHED) {
            recentTask.cancel(true);
        }
        recentTask = new RecentSongsTask(this);
        recentTask.execute();
    }

    /**
     * MusicUtils calls this once an action-mode operation finishes, which clears the selection and
     * restores the normal menu.
     */
    class ActionCompleteListener implements MusicUtils.eventListener {
        final sakalam_rec fragment;

        ActionCompleteListener(sakalam_rec fragment) {
            this.fragment = fragment;
        }

        public final void oncomplete() {
            fragment.exitActionMode();
        }
    }

    class ItemLongClickListener implements ItemClickSupport.OnItemLongClickListener {
        final sakalam_rec fragment;

        ItemLongClickListener(sakalam_rec fragment) {
            this.fragment = fragment;
        }

        /**
         * The first long press turns on selection mode, then the pressed row is toggled. Returning
         * true consumes the press, so no plain click follows.
         */
        public final boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
            if (!fragment.actionMode) {
                fragment.actionMode = true;
                fragment.updateToolbarMenu();
            }
            if (fragment.selectedItems != null) {
                toggleSelection(fragment, position);
                ((adapter_details_recyclerview) fragment.recyclerView.getAdapter()).refreshPos(position);
            }
            return true;
        }
    }

    class ItemClickListener implements ItemClickSupport.OnItemClickListener {
        final sakalam_rec fragment;

        ItemClickListener(sakalam_rec fragment) {
            this.fragment = fragment;
        }

        /**
         * In selection mode a tap only toggles the row. Otherwise every song in the cursor is
         * queued and playback starts at the tapped position.
         */
        public final void onItemClicked(RecyclerView recyclerView, final int position, View v) {
            if (fragment.actionMode) {
                toggleSelection(fragment, position);
                ((adapter_details_recyclerview) fragment.recyclerView.getAdapter()).refreshPos(position);
            } else {
                final Cursor cursor = ((adapter_details_recyclerview) fragment.recyclerView.getAdapter()).getCursor();
                if (cursor != null) {

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            long[] toPlay = MusicUtils.getSongsIdsFromCursor(fragment.getActivity(), cursor);
                            MusicUtils.playAll(fragment.getActivity(), toPlay, position);
                        }
                    });
                }
            }
        }
    }

    /**
     * A raw AsyncTask whose result is the Cursor returned by getRecentSongCursor.
     */
    private class RecentSongsTask extends AsyncTask {
        final sakalam_rec fragment;

        private RecentSongsTask(sakalam_rec fragment) {
            this.fragment = fragment;
        }

        protected final Object doInBackground(Object... params) {
            return MusicUtils.getRecentSongCursor(fragment.getContext());
        }

        protected final void onCancelled(Object result) {
            // A cancelled load's cursor is never shown, so it is closed here.
            if (result != null) {
                ((Cursor) result).close();
            }
        }

        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (fragment.progressBar != null) fragment.progressBar.setVisibility(View.INVISIBLE);
            // A cursor from a cancelled load is skipped here and closed in onCancelled instead.
            if (!isCancelled() && result != null) {
                int position;
                int top;
                try {
                    // The scroll position is saved before the adapter is replaced. For example, if
                    // row 12 is first with its top at -30 and padding 8, top becomes -38 and
                    // scrollToPositionWithOffset(12, -38) restores the same view.
                    position = fragment.layoutManager.findFirstVisibleItemPosition();
                    try {
                        View v = fragment.recyclerView.getChildAt(0);
                        top = (v == null) ? 0 : (v.getTop() - fragment.recyclerView.getPaddingTop());
                    } catch (Exception e) {
                        // If only the offset fails, the position is still restored, with an offset
                        // of -1.
                        top = -1;
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    // A position of -1 skips the scroll restore below.
                    position = -1;
                    top = -1;
                    e.printStackTrace();
                }

                // A new adapter is built for each load and reuses the fragment's selectedItems, so
                // any existing selection stays visible.
                adapter_details_recyclerview adapter = new adapter_details_recyclerview(fragment.getActivity(), (Cursor) result, fragment.selectedItems);
                adapter.setMmenuClick(fragment);
                adapter.setFolderColor(MyApplication.getSecColor());
                fragment.recyclerView.setAdapter(adapter);
                if (position != -1) fragment.layoutManager.scrollToPositionWithOffset(position, top);
            }
        }

        protected final void onPreExecute() {
            super.onPreExecute();
            // Unlike onPostExecute, there is no null check here, so the task must only start after
            // onCreateView has set progressBar.
            fragment.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
