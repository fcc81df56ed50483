/*
 * Shows a list of songs, loaded on a background thread by MusicUtils.getAllminiSongCursor, with
 * three ways to act on them. A tap plays the whole list starting at the tapped row. The row menu,
 * reached through the adapter's menuClick callback, opens a popup of actions for that one song. A
 * long press enters a selection mode: the toolbar switches to the action-mode menu, and the
 * selected positions feed batch actions in onOptionsItemSelected. selectedItems is created in
 * onCreateView and handed to each new adapter, so the listeners, the adapter and the batch actions
 * all see one list. Each reload keeps the scroll position and closes the replaced adapter's
 * cursor.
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

/**
 * Implementing menuClick lets adapter_details_recyclerview call menuClicked with the row's view
 * and position once the load task registers this fragment on it.
 */
public class sakalam_min extends Fragment implements MusicUtils.Defs, adapter_details_recyclerview.menuClick {

    private RecyclerView recyclerView;
    /**
     * Kept as a field so a reload can read the first visible position and scroll back to it.
     */
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private DetailsLoadTask loadTask;
    /**
     * Adapter positions of the selected rows, held as boxed Integers; the same list object is
     * passed to every adapter the load task creates.
     */
    private ArrayList<Integer> selectedItems;
    /**
     * True from the first long press until exitActionMode; while set, a tap toggles selection
     * instead of playing.
     */
    private boolean actionMode = false;

    /**
     * Removes with Integer.valueOf so List.remove(Object) runs rather than remove(int index): with
     * the list holding [5], toggling position 5 removes the value 5 instead of trying index 5 and
     * throwing. Deselecting the last item ends selection mode.
     */
    static void toggleSelection(sakalam_min fragment, int pos) {
        if (fragment.selectedItems.contains(pos)) {
            fragment.selectedItems.remove(Integer.valueOf(pos));
            if (fragment.selectedItems.size() <= 0) {
                fragment.exitActionMode();
            }
        } else {
            fragment.selectedItems.add(pos);
        }
    }

    /**
     * Swaps whatever the activity's toolbar shows for the action-mode menu; if the activity has no
     * view with that toolbar id, nothing changes.
     */
    private void inflateActionModeMenu() {Toolbar toolbar = ((Toolbar) getActivity().findViewById(R.id.toolbar));
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    /**
     * Clears the selection and redraws every row, then has the activity rebuild its options menu;
     * with actionMode now false, onCreateOptionsMenu no longer inflates the action-mode menu. The
     * cast needs an AppCompatActivity host.
     */
    private void exitActionMode() {actionMode = false;
        if (selectedItems != null) {
            selectedItems.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    private void cancelLoadTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Returns the live list, so callers see later toggles.
     */
    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Given to MusicUtils.actionmodePressed so that selection mode ends once a batch action
     * reports completion.
     */
    class ActionModeCompleteListener implements MusicUtils.eventListener {
        final sakalam_min fragment;

        ActionModeCompleteListener(sakalam_min fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void oncomplete() {
            fragment.exitActionMode();
        }
    }

    class DetailsLongClickListener implements ItemClickSupport.OnItemLongClickListener {
        final sakalam_min fragment;

        DetailsLongClickListener(sakalam_min fragment){
            this.fragment = fragment;
        }

        @Override
        public final boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
            // Only the first long press enters selection mode and swaps the toolbar menu; later
            // long presses just toggle their row.
            if (!fragment.actionMode) {
                fragment.actionMode = true;
                fragment.inflateActionModeMenu();
            }
            if (fragment.selectedItems != null) {
                // refreshPos redraws only the toggled row rather than the whole list.
                toggleSelection(fragment, position);
                ((adapter_details_recyclerview) fragment.recyclerView.getAdapter()).refreshPos(position);
            }
            return true;
        }
    }

    class DetailsClickListener implements ItemClickSupport.OnItemClickListener {

        final sakalam_min fragment;

        DetailsClickListener(sakalam_min fragment){
            this.fragment = fragment;
        }
        @Override
        public final void onItemClicked(RecyclerView recyclerView, final int position, View v) {
            if (fragment.actionMode) {
                toggleSelection(fragment, position);
                ((adapter_details_recyclerview) fragment.recyclerView.getAdapter()).refreshPos(position);
            } else {
                // The cursor is captured now and read when the posted Runnable runs after this
                // callback. Tapping the third row, position 2, plays all ids in the cursor
                // starting at index 2.
                final Cursor cursor = ((adapter_details_recyclerview) fragment.recyclerView.getAdapter()).getCursor();
                if (cursor != null) {
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            MusicUtils.playAll(fragment.getActivity(), MusicUtils.getSongsIdsFromCursor(fragment.getActivity(), cursor), position);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void menuClicked(View v, int pos) {
        // Label order is the case order in the switch below, from play at 0 to search at 10;
        // changing one needs the same change in the other.
        final String[] items = new String[]{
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
        // A null or empty cursor shows no popup.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                // The title and id are read once here and captured as finals, so later moves of
                // the shared cursor do not change which song the chosen action targets.
                cursor.moveToPosition(pos);
                final String selectedTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
                final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID));
                animatedPopUp mpopup = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), items);
                mpopup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                    @Override
                    public final void onPopUpClicked(View view, int position) {
                        switch (position) {
                            case 0:
                                // Only play and add-all-to-queue are posted to a Handler; the
                                // other actions run directly inside the popup callback.
                                Handler handler = new Handler();
                                class PlayDetailsTask implements Runnable {
                                    @Override
                                    public final void run() {
                                        MusicUtils.playAll(getActivity(), new long[]{id}, 0);
                                    }
                                }
                                handler.post(new PlayDetailsTask());
                                break;
                            case 1:
                                MusicUtils.addToCurrentPlaylist(getActivity(), new long[]{id}, MediaPlaybackService.NEXT);
                                break;
                            case 2:
                                MusicUtils.addToCurrentPlaylist(getActivity(), new long[]{id}, MediaPlaybackService.LAST);
                                break;
                            case 3:
                                Handler handler_ = new Handler();
                                class AddSelectionToQueueTask implements Runnable {

                                    @Override
                                    public final void run() {
                                        // Unlike the other cases, this one adds every song in the
                                        // list's cursor to the end of the queue, not only the
                                        // selected row.
                                        MusicUtils.addToCurrentPlaylist(getActivity(), MusicUtils.getSongsIdsFromCursor(getActivity(), cursor), MediaPlaybackService.LAST);
                                    }
                                }
                                handler_.post(new AddSelectionToQueueTask());
                                break;
                            case 4:
                                MusicUtils.addToPlaylist(getActivity(), new long[]{id});
                                break;
                            case 5:
                                MusicUtils.sendbyId(getActivity(), new long[]{id}, false);
                                break;
                            case 6:
                                MusicUtils.deleteByIds(getActivity(), new long[]{id}, false);
                                break;
                            case 7:
                                MusicUtils.cutSong(getActivity(), id);
                                break;
                            case 8:
                                // The ringtone action also takes the title read above.
                                MusicUtils.setRingtone(getActivity(), id, selectedTitle);
                                break;
                            case 9:
                                MusicUtils.getDetailsFrmId(getActivity(), id, false);
                                break;
                            case 10:
                                MusicUtils.songThirayukaIntentil(getActivity(), id, 103);
                                break;
                        }
                    }
                });
                mpopup.showPopUp();
            } catch (Exception e) {
                // Any exception while reading the row or building the popup is printed and the
                // popup is skipped.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshAsynchTask();
    }

    /**
     * A back press first leaves selection mode; only outside it does the host MainActivity get the
     * double-back exit, and exceptions are printed rather than thrown.
     */
    public void onBack() {
        try {
            if (actionMode) {
                exitActionMode();
            } else {if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).doublebackexit();
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment would not receive onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the activity rebuilds its menu during selection mode, the action-mode menu is put
        // back into the toolbar.
        if (actionMode) {
            inflateActionModeMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Created here, before any load or click can use it, and recreated with each new view.
        selectedItems = new ArrayList<>();
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new DetailsClickListener(this));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new DetailsLongClickListener(this));
        return view;
    }

    @Override
    public void onDestroy() {
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancelling first routes any cursor the unfinished load returns to onCancelled, where it
        // is closed, so nothing is bound to the view being torn down.
        cancelLoadTask();
        // The list goes with the view, so its cursor is closed; onActivityCreated loads it again.
        if (recyclerView.getAdapter() != null) {
            ((adapter_details_recyclerview) recyclerView.getAdapter()).changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        // Cancel leaves selection mode; the six batch ids share one path; anything else returns
        // false so other handlers can take it.
        switch (item.getItemId()) {
            case R.id.action_modecancel:
                exitActionMode();
                isHandled = true;
                break;
            case R.id.action_playnextc:
            case R.id.action_addtoqueue:
            case R.id.action_playsel:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoplaylist:
                isHandled = true;
                final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
                if (cursor != null) {
                    // The ids at the selected positions and the menu item id go to
                    // actionmodePressed, which picks the action; the listener leaves selection
                    // mode when it reports completion. With a null cursor the item is still
                    // consumed but nothing runs.
                    MusicUtils.actionmodePressed(getActivity(), MusicUtils.getSongsIdsFromCursorAtPostions(getActivity(), cursor, getSelectedItems()), item.getItemId(), new ActionModeCompleteListener(this));
                }
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled;
    }

    public void refreshAsynchTask() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        // An unfinished earlier load is cancelled and its cursor closed in its onCancelled, while
        // the new task becomes the one the fragment tracks.
        loadTask = new DetailsLoadTask(this);
        loadTask.execute();
    }

    private class DetailsLoadTask extends AsyncTask<Object, Void, Object> {

        final sakalam_min fragment;

        private DetailsLoadTask(sakalam_min fragment) {
            this.fragment = fragment;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Runs off the main thread; the returned Object is the song cursor, and null leaves
            // the current list in place.
            return MusicUtils.getAllminiSongCursor(fragment.getContext());
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.INVISIBLE);
            }
            if (isCancelled() || result == null) {
                return;
            }
            // Remember the scroll position so it can be restored after the adapter is replaced
            int index = -1;
            int top = -1;
            try {
                index = fragment.layoutManager.findFirstVisibleItemPosition();
                View v = fragment.recyclerView.getChildAt(0);
                // Offset of the first visible row from the list's top padding: with row 12 first,
                // its top at -30 px and padding 8 px, index is 12 and top is -38, and
                // scrollToPositionWithOffset(12, -38) later puts it back in place. With no child
                // view the offset is 0.
                top = (v == null) ? 0 : (v.getTop() - fragment.recyclerView.getPaddingTop());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Handing over the same selectedItems list keeps the current selection across the
            // reload.
            adapter_details_recyclerview adapter = new adapter_details_recyclerview(fragment.getActivity(), (Cursor) result, fragment.selectedItems);
            adapter.setMmenuClick(fragment);
            adapter.setFolderColor(MyApplication.getSecColor());
            // The old adapter is taken before the swap and its cursor is closed only after
            // setAdapter, so the list is never bound to a closed cursor.
            adapter_details_recyclerview old = (adapter_details_recyclerview) fragment.recyclerView.getAdapter();
            fragment.recyclerView.setAdapter(adapter);
            // The replaced list's cursor is closed.
            if (old != null) {
                old.changeCursor(null);
            }
            // findFirstVisibleItemPosition returns RecyclerView.NO_POSITION, which is -1, for an
            // empty list, and a failed read also leaves index at -1, so in both cases no scroll is
            // restored.
            if (index != -1) {
                fragment.layoutManager.scrollToPositionWithOffset(index, top);
            }

        }

        @Override
        protected final void onCancelled(Object result) {
            // A cancelled load's cursor is never shown, so it is closed here.
            if (result != null) {
                ((Cursor) result).close();
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background query, so the spinner covers the whole
            // load.
            fragment.progressBar.setVisibility(View.VISIBLE);
        }
    }
}
