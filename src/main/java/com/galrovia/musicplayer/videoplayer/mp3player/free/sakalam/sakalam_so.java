/*
 * Shows every song on the device in a scrolling list and lets the user play, queue, sort and act
 * on them. A background task loads the song cursor, then onPostExecute swaps in a new adapter and
 * puts back the scroll position. A tap plays all songs starting at the tapped row. A long press
 * starts a selection mode: the toolbar menu is swapped, taps toggle rows, and bulk actions run on
 * the selected positions. The actionModeActive flag and the selectedItems list are shared by the
 * click handlers, the menus and each adapter that gets built, and together they drive this mode.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

/**
 * Implementing menuClick lets each adapter call menuClicked when a row's menu icon is pressed,
 * because onPostExecute registers this fragment with every new adapter.
 */
public class sakalam_so extends Fragment implements MusicUtils.Defs,adapter_details_recyclerview.menuClick {
    private RecyclerView recyclerView;
    private LoadSongsTask songLoadTask;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    /**
     * True from the first long press until exitActionMode runs. It decides whether a tap plays or
     * toggles, and which menu onCreateOptionsMenu builds.
     */
    private boolean actionModeActive = false;
    /**
     * Holds adapter positions, not song ids. It is created in onCreateView, and the same instance
     * is passed to every adapter built in onPostExecute, so the adapter draws from the live
     * selection.
     */
    private ArrayList<Integer> selectedItems;


    class ItemClickHandler implements ItemClickSupport.OnItemClickListener {

        @Override
        public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
            // In selection mode a tap only toggles the row, and refreshPos redraws just that row
            // instead of the whole list.
            if (actionModeActive) {
                toggleSelection(sakalam_so.this, position);
                ((adapter_details_recyclerview) sakalam_so.this.recyclerView.getAdapter()).refreshPos(position);
            } else {
                // The cursor is captured as final so the posted runnable can read it after this
                // method returns.
                final Cursor cursor=((adapter_details_recyclerview)sakalam_so.this.recyclerView.getAdapter()).getCursor();
                if(cursor!=null)
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            MusicUtils.playAll(getActivity(), MusicUtils.getSongsIdsFromCursor(getActivity(),cursor), position);
                        }
                    });
            }
        }
    }

    class ItemLongClickHandler implements ItemClickSupport.OnItemLongClickListener {
        @Override
        public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
            // Only the first long press enters the mode and swaps the toolbar menu. Later long
            // presses just toggle rows like taps.
            if (!actionModeActive) {
                actionModeActive = true;
                inflateActionModeMenu();
            }
            if (selectedItems != null) {
                // A long press on a row that is already selected deselects it. If it was the only
                // selected row, toggleSelection leaves the mode again.
                toggleSelection(sakalam_so.this, position);
                ((adapter_details_recyclerview) sakalam_so.this.recyclerView.getAdapter()).refreshPos(position);
            }
            return true;
        }
    }

    /**
     * The cast in remove((Integer) position) makes Java pick List.remove(Object), which removes by
     * value. Without it remove(int) would drop the element at index position, so removing position
     * 5 from [5] would throw. When the selection becomes empty, the mode ends.
     */
    static void toggleSelection(sakalam_so albumsActivity, int position) {
        if (albumsActivity.selectedItems.contains(position))
            albumsActivity.selectedItems.remove((Integer) position);
        else
            albumsActivity.selectedItems.add(position);
        if(albumsActivity.selectedItems.size()<=0)
            albumsActivity.exitActionMode();
    }

    /**
     * Passed to MusicUtils.actionmodePressed so that selection mode ends once a bulk action
     * reports it is complete.
     */
    class ActionCompleteListener implements MusicUtils.eventListener {

        @Override
        public void oncomplete() {
            exitActionMode();
        }
    }

    /**
     * The flag is cleared and the list emptied before the full redraw, so every highlight goes
     * away.
     */
    private void exitActionMode() {
        actionModeActive = false;
        if (selectedItems != null) {
            selectedItems.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    private void inflateActionModeMenu() {
        // Looks up the toolbar in the host activity's layout and replaces its menu directly,
        // without going through onCreateOptionsMenu. If no toolbar exists, nothing changes.
        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts only once the activity exists, because the task needs a context and an
        // activity for the adapter.
        refreshAsynchTask();
    }

    /**
     * In selection mode back only leaves the mode. Otherwise it hands off to MainActivity's
     * double-back exit, and does nothing if the host is another activity. Exceptions are printed
     * and swallowed.
     */
    public void onBack() {
        try{
            if(actionModeActive)
                exitActionMode();
            else  if (getActivity() instanceof  MainActivity)
                ((MainActivity)getActivity()).doublebackexit();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

   // ---------------------------to load the song------------------
    private class LoadSongsTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a worker thread. It returns the song cursor in the stored sort order, or
            // null, which onPostExecute ignores.
            return MusicUtils.getAllSongCursor(getContext());
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The progress bar is hidden before the early return, so a failed load does not leave
            // it spinning.
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);
            // On cancel or a null cursor, the current adapter and list stay as they were.
            if (isCancelled() || result == null)
                return;
            // remember the scroll position so it can be restored after the adapter is replaced
            int firstVisible = -1;
            int topOffset = 0;
            try {
                 // findFirstVisibleItemPosition gives RecyclerView.NO_POSITION (-1) on an empty
                 // list, so the restore step below is skipped.
                 firstVisible = layoutManager.findFirstVisibleItemPosition();
                View view = recyclerView.getChildAt(0);
                if (view != null) {
                    // A row scrolled partly off screen has a negative top. For example, top -30
                    // with padding 0 gives an offset of -30, so the restored row again sits 30
                    // pixels above the edge.
                    topOffset = view.getTop() - recyclerView.getPaddingTop();
                }
            } catch (Exception e) {
                e.printStackTrace();
                topOffset = -1;
            }
            // A fresh adapter is built on each load, and it receives the same selectedItems list,
            // so selected positions carry over across reloads.
            adapter_details_recyclerview adapter=new adapter_details_recyclerview(getActivity(), (Cursor) result, selectedItems);
            adapter.setMmenuClick(sakalam_so.this);
            adapter.setFolderColor(MyApplication.getSecColor());
            // The old adapter is taken before setAdapter replaces it, so its cursor can still be
            // reached and released once the new list is attached.
            adapter_details_recyclerview old = (adapter_details_recyclerview) recyclerView.getAdapter();
            recyclerView.setAdapter(adapter);
            // The replaced list's cursor is closed.
            if (old != null) {
                old.changeCursor(null);
            }

            if (firstVisible != -1) {
                layoutManager.scrollToPositionWithOffset(firstVisible, topOffset);
            }


        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work starts. It shows the spinner that
            // onPostExecute hides.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_album,container,false);
        recyclerView=(RecyclerView)view.findViewById(R.id.rv);
        progressBar=(ProgressBar)view.findViewById(R.id.progressBar2);
        layoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // A new list is made each time the view is created, so any selection from an earlier view
        // is dropped.
        selectedItems = new ArrayList<Integer>();
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickHandler());
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemLongClickHandler());
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancelling here and in onDestroyView keeps a load that finishes late from touching views
        // that no longer exist.
        cancelLoadTask();
        super.onDestroy();
    }


    private void cancelLoadTask() {
        // Only an unfinished task is cancelled, and cancel(true) may interrupt its worker thread.
        // A finished task keeps its reference until refreshAsynchTask replaces it.
        if (songLoadTask != null && songLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
            songLoadTask.cancel(true);
            songLoadTask = null;
        }
    }


    @Override
    public void onDestroyView() {
        cancelLoadTask();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (actionModeActive) {
            // While selection mode is on, a menu rebuild puts back the action-mode toolbar menu
            // instead of the sort menu.
            inflateActionModeMenu();
        } else
            inflater.inflate(R.menu.menu_songs, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       // Handle item selection
        boolean val = false;
        // Each sort entry saves a sort key and reloads the list. Both action_defaulto and
        // action_title save "title".
        switch (item.getItemId()) {
            case R.id.action_defaulto:
                MusicUtils.setSongSortOrder(getActivity(), "title");
                refreshAsynchTask();
                val = true;
                break;
            case R.id.action_album:
                MusicUtils.setSongSortOrder(getActivity(), "album");
                refreshAsynchTask();
                val = true;
                break;
            case R.id.action_artist:
                MusicUtils.setSongSortOrder(getActivity(), "artist");
                refreshAsynchTask();
                val = true;
                break;
            case R.id.action_title:
                MusicUtils.setSongSortOrder(getActivity(), "title");
                refreshAsynchTask();
                val = true;
                break;
            case R.id.action_date:
                MusicUtils.setSongSortOrder(getActivity(), "date_added");
                refreshAsynchTask();
                val = true;
                break;
            case R.id.action_duration:
                MusicUtils.setSongSortOrder(getActivity(), "duration");
                refreshAsynchTask();
                val = true;
                break;

            // Every bulk action maps the selected positions to song ids through the current
            // cursor. It then passes the menu id on, so actionmodePressed can pick the operation.
            // The item counts as handled even when the cursor is null.
            case R.id.action_delete:
            case R.id.action_playsel:
            case R.id.action_playnextc:
            case R.id.action_addtoplaylist:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
                Cursor cursor=((adapter_details_recyclerview)recyclerView.getAdapter()).getCursor();
                if(cursor!=null) {
                    MusicUtils.actionmodePressed(getActivity(), MusicUtils.getSongsIdsFromCursorAtPostions(getActivity(),cursor, getSelectedItems()), item.getItemId(), new ActionCompleteListener());
                }
                val = true;
                break;
            case R.id.action_modecancel:
                exitActionMode();
                val=true;
                break;

        }
        // Returning false for an unmatched id lets other menu handlers process it.
        return val;
    }

    /**
     * Returns the live list rather than a copy, so callers see and can change the real selection.
     */
    public List<Integer> getSelectedItems()
    {
        return selectedItems;
    }

    /**
     * Any running load is cancelled first, so two loads do not both replace the adapter. A new
     * task is made each time because an AsyncTask instance can only execute once.
     */
    public void refreshAsynchTask() {
        cancelLoadTask();
        songLoadTask = new LoadSongsTask();
        songLoadTask.execute();
    }

    @Override
    public void menuClicked(View view, final int position) {
        // The order of these labels must match the indices 0 to 10 in the switch below. Adding or
        // reordering one means changing both.
        final String[] items = new String[]{getResources().getString(R.string.play), getResources().getString(R.string.playnext), getResources().getString(R.string.addtoqueue), getResources().getString(R.string.addtoqueueall), getResources().getString(R.string.addtoplaylist), getResources().getString(R.string.send), getResources().getString(R.string.delete), getResources().getString(R.string.cut), getResources().getString(R.string.setasringtone), getResources().getString(R.string.details),getResources().getString(R.string.search_hint)};


        final Cursor cursor=((adapter_details_recyclerview)recyclerView.getAdapter()).getCursor();
        // With a missing or empty cursor, no popup is shown.
        if (cursor != null && cursor.getCount() > 0)
        try {
            // Title and _id are read now and captured as finals, so a later popup choice uses this
            // row's song even if the cursor moves in the meantime.
            cursor.moveToPosition(position);
                final String title=cursor.getString(cursor.getColumnIndex("title"));
                final long songId=cursor.getLong(cursor.getColumnIndex("_id"));
                // The popup is anchored on the menu icon inside the clicked row view.
                animatedPopUp dialog=new animatedPopUp(getActivity(),view.findViewById(R.id.img_menu),items);
                dialog.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                    @Override
                    public void onPopUpClicked(View view, int position) {
                        // This position is the index of the popup entry, and it hides the row
                        // position of the outer method.
                        switch (position) {
                            case 0:
                                // Play hands playAll a one-item list, so only this song plays,
                                // starting at index 0.
                                new Handler().post(new PlayAllRunnable());
                                break;
                            case 1:
                                // NEXT inserts the song right after the current track, while LAST
                                // in the next case adds it to the end of the queue.
                                MusicUtils.addToCurrentPlaylist(getActivity(), new long[]{songId},MediaPlaybackService.NEXT);
                                break;
                            case 2:
                                MusicUtils.addToCurrentPlaylist(getActivity(),new long[]{songId},MediaPlaybackService.LAST);
                                break;
                            case 3:
                                // Queue all adds every song in the captured cursor, not just this
                                // row.
                                new Handler().post(new QueueAllRunnable());
                                break;
                            case 4:
                                MusicUtils.addToPlaylist(getActivity(), new long[]{songId});
                                break;
                            case 5:
                                MusicUtils.sendbyId(getActivity(), new long[]{songId},false);
                                break;
                            case 6:
                                MusicUtils.deleteByIds(getActivity(), new long[]{songId},false);
                                break;
                            case 7:
                                MusicUtils.cutSong(getActivity(),songId);
                                break;
                            case 8:
                                MusicUtils.setRingtone(getActivity(),songId,title);
                                break;
                            case 9:
                                MusicUtils.getDetailsFrmId(getActivity(),songId,false);
                                break;
                            case 10:
                                MusicUtils.songThirayukaIntentil(getActivity(),songId,103);
                                break;
                        }
                    }

                    class QueueAllRunnable implements Runnable {
                        @Override
                        public void run() {
                                // The whole cursor is read when this runs, so the queue follows
                                // the list's current sort order.
                                MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getSongsIdsFromCursor(getActivity(),cursor), MediaPlaybackService.LAST);
                        }
                    }

                    class PlayAllRunnable implements Runnable {
                        @Override
                        public void run() {
                            MusicUtils.playAll(getActivity(), new long[]{songId}, 0);
                        }
                    }
                });
               dialog.showPopUp();

       } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
