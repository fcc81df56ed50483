/*
 * Shows a list of songs from a cursor and starts playback from the row the user taps. A floating
 * button starts from a random row instead, and each row's menu icon opens a popup of song actions.
 * A long press enters selection mode: the toolbar menu is replaced by an action menu, and taps
 * then add or remove row positions in a list that this fragment shares with the adapter. A chosen
 * action runs over the songs at the selected positions, and then selection mode ends. The adapter
 * starts with a null cursor, so rows appear only once changeCursor supplies one.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam;

import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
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

import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MediaPlaybackService;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.adapter_details_recyclerview;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ItemClickSupport;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.animatedPopUp;

import java.util.ArrayList;
import java.util.List;

public class sakalam_details extends Fragment implements adapter_details_recyclerview.menuClick {


    private RecyclerView recyclerView;
    private FloatingActionButton shuffleButton;
    private adapter_details_recyclerview detailsAdapter;
    /**
     * Positions of the selected rows. The same list object is passed to the adapter in onCreate,
     * so clearing or changing it here also changes the list the adapter holds.
     */
    private ArrayList<Integer> selectedItems;
    /**
     * True from the first long press until exitActionMode runs. It decides whether a tap toggles
     * selection or starts playback, and whether the options menu is replaced by the action menu.
     */
    private boolean inActionMode = false;

    private void toggleSelection(int pos) {
        // Adds the position if it is absent and removes it if present. The value is boxed so that
        // remove deletes that value and not the element at that index: with selection [5, 2], a
        // plain remove(2) would index past the end.
        if (selectedItems.contains(pos))
            selectedItems.remove(Integer.valueOf(pos));
        else
            selectedItems.add(pos);

        // Deselecting the last selected row ends selection mode without a separate cancel.
        if (selectedItems.size() <= 0) {
            exitActionMode();
        }

    }

    /**
     * The flag is reset even before the view exists. Clearing the selection and refreshing every
     * row only happens once the view exists, because recyclerView is set in onCreateView.
     */
    private void exitActionMode() {
        inActionMode = false;
        if (recyclerView != null) {

            if (selectedItems != null) {
                selectedItems.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            // Invalidating the menu makes onCreateOptionsMenu run again with inActionMode false,
            // so the action menu is not inflated and the normal menu returns.
            appCompatActivity.supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks up the activity's toolbar and clears whatever it shows before inflating the action
     * menu, so the two menus never mix. It does nothing if the layout has no toolbar.
     */
    private void inflateActionMenu() {

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_activity);
        }
    }

    /**
     * Swaps the adapter's cursor, recolours the rows and shuffle button with the current primary
     * colour, then shows the button. It is skipped entirely until onCreate has built the adapter.
     */
    public void changeCursor(Cursor cursor) {
        if (detailsAdapter != null) {
            detailsAdapter.changeCursor(cursor);
            detailsAdapter.setFolderColor(MyApplication.getPrimaryColor());
            shuffleButton.setBackgroundTintList(
                    ColorStateList.valueOf(MyApplication.getPrimaryColor())
            );
            shuffleButton.show();
        }
    }

    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment object, with its adapter and selection list, across configuration
        // changes. onCreate then runs once, while onCreateView reattaches the same adapter to each
        // new RecyclerView.
        setRetainInstance(true);
        this.setHasOptionsMenu(true);
        selectedItems = new ArrayList<>();
        detailsAdapter = new adapter_details_recyclerview(getContext(), null, selectedItems);
        detailsAdapter.setMmenuClick(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Whenever the menu is rebuilt during selection mode, for example after
        // supportInvalidateOptionsMenu, the action menu is put back on the toolbar.
        if (inActionMode) {
            inflateActionMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void menuClicked(final View clickedview, final int position) {
        // The label order must match the case numbers in the switch below: index 0 plays, 3 queues
        // all, 9 shows details.
        String menuaactions[] = {
                getResources().getString(R.string.play),
                getResources().getString(R.string.playnext),
                getResources().getString(R.string.addtoqueue),
                getResources().getString(R.string.addtoqueueall),
                getResources().getString(R.string.addtoplaylist),
                getResources().getString(R.string.send),
                getResources().getString(R.string.delete),
                getResources().getString(R.string.cut),
                getResources().getString(R.string.setasringtone),
                getResources().getString(R.string.details)
        };


        final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();

        // With no cursor or an empty one, no popup is shown.
        if (cursor != null && cursor.getCount() > 0) {

            // Any exception while reading the row or building the popup is printed, and no popup
            // appears.
            try {
                cursor.moveToPosition(position);
                final String title = cursor.getString(cursor.getColumnIndex("title"));
                final long songId = cursor.getLong(cursor.getColumnIndex("_id"));


                animatedPopUp popUpMenu = new animatedPopUp(getContext(), clickedview.findViewById(R.id.img_menu), menuaactions);

                popUpMenu.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                    @Override
                    public void onPopUpClicked(View clickedView, int menuPos) {

                        // Single-song actions wrap songId in a one-element array. Cases 0 and 3
                        // act on every row of the cursor instead, and are posted to a Handler so
                        // they run after the click callback returns.
                        switch (menuPos) {
                            case 0:
                                new Handler().post(new PlayAllTask());
                                break;
                            case 1:
                                MusicUtils.addToCurrentPlaylist(getContext(), new long[]{songId}, MediaPlaybackService.NEXT);
                                break;
                            case 2:
                                MusicUtils.addToCurrentPlaylist(getContext(), new long[]{songId}, MediaPlaybackService.LAST);
                                break;
                            case 3:
                                new Handler().post(new AddAllToQueueTask());
                                break;
                            case 4:
                                MusicUtils.addToPlaylist(getContext(), new long[]{songId});
                                break;
                            case 5:
                                MusicUtils.sendbyId(getContext(), new long[]{songId}, false);
                                break;
                            case 6:
                                MusicUtils.deleteByIds(getActivity(), new long[]{songId}, false);
                                break;
                            case 7:
                                MusicUtils.cutSong(getContext(), songId);
                                break;
                            case 8:
                                MusicUtils.setRingtone(getContext(), songId, title);
                                break;
                            case 9:
                                MusicUtils.getDetailsFrmId(getContext(), songId, false);
                                break;
                            default:
                                break;

                        }

                    }

                    class PlayAllTask implements Runnable{
                        @Override
                        public final void run(){
                            // Plays all songs in the cursor, starting at the row whose menu opened
                            // this popup.
                            MusicUtils.playAll(getContext(), MusicUtils.getSongsIdsFromCursor(getContext(), cursor), position);
                        }
                    }

                    class AddAllToQueueTask implements Runnable{
                        @Override
                        public final void run(){
                            MusicUtils.addToCurrentPlaylist(getContext(), MusicUtils.getSongsIdsFromCursor(getContext(), cursor), MediaPlaybackService.LAST);
                        }
                    }

                });
                popUpMenu.showPopUp();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each of the six action ids is passed to MusicUtils.actionmodePressed with the ids of the
        // selected rows. ActionModeCompleteListener then ends selection mode when MusicUtils
        // reports completion.
        switch (item.getItemId()) {
            case R.id.acti_action_playselecd:
            case R.id.acti_action_playnextc:
            case R.id.acti_action_delete:
            case R.id.acti_action_shareslctd:
            case R.id.acti_action_addtoqueue:
            case R.id.acti_action_addtoplaylist:
                if (recyclerView == null)
                    return true;

                Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();

                if (cursor != null)
                    MusicUtils.actionmodePressed(
                            getActivity(),
                            MusicUtils.getSongsIdsFromCursorAtPostions(getActivity(), cursor, getSelectedItems()),
                            item.getItemId(),
                            new ActionModeCompleteListener()
                    );

                // The item counts as handled even when the view or cursor is missing. Ids not
                // listed return false so other handlers can take them.
                return true;

            case R.id.acti_action_modecancel:
                exitActionMode();
                return true;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_details, container, false);

        recyclerView = (RecyclerView) rootview.findViewById(R.id.recyclerview_details);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Attaches the adapter created in onCreate, so a recreated view keeps the retained cursor
        // and selection.
        recyclerView.setAdapter(detailsAdapter);
        shuffleButton = (FloatingActionButton) rootview.findViewById(R.id.txt_shuffle_all);
        shuffleButton.setBackgroundTintList(ColorStateList.valueOf(MyApplication.getPrimaryColor()));

        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickListener());
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemLongClickListener());
        rootview.findViewById(R.id.txt_shuffle_all).setOnClickListener(new ShuffleClickListener());
        return rootview;
    }

    /**
     * Bridges MusicUtils' completion callback back to exitActionMode.
     */
    class ActionModeCompleteListener implements MusicUtils.eventListener {
        @Override
        public final void oncomplete() {
            exitActionMode();
        }
    }

    /**
     * Plays every song in the cursor, starting at the index abyutils.randInt returns for the row
     * count. Any failure inside the posted task is printed instead of propagating.
     */
    class ShuffleClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            final Cursor cursor = ((adapter_details_recyclerview) recyclerView.getAdapter()).getCursor();
            if (cursor != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            MusicUtils.playAll(getContext(), MusicUtils.getSongsIdsFromCursor(getContext(), cursor), abyutils.randInt(cursor.getCount()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    class ItemClickListener implements ItemClickSupport.OnItemClickListener {
        @Override
        public final void onItemClicked(RecyclerView recyclerView, final int position, View v) {
            if (inActionMode) {
                toggleSelection(position);
                (((adapter_details_recyclerview) sakalam_details.this.recyclerView.getAdapter())).refreshPos(position);
                return;
            }

            final Cursor cursor = ((adapter_details_recyclerview) sakalam_details.this.recyclerView.getAdapter()).getCursor();
            if (cursor != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public final void run() {
                        MusicUtils.playAll(getContext(), MusicUtils.getSongsIdsFromCursor(getContext(), cursor), position);
                    }
                });
            }
        }
    }

    class ItemLongClickListener implements ItemClickSupport.OnItemLongClickListener {
        @Override
        public final boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {

            if (!inActionMode) {
                inActionMode = true;
                inflateActionMenu();
            }
            if (selectedItems != null) {
                toggleSelection(position);
                (((adapter_details_recyclerview) sakalam_details.this.recyclerView.getAdapter())).refreshPos(position);
            }
            return true;
        }
    }
}
