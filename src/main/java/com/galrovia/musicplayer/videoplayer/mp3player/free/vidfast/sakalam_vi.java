/*
 * Shows device videos on two flipper pages: folders, one per MediaStore bucket display name, and
 * the videos of a chosen folder. FolderListLoader runs loadFolders in the background and pushes
 * folderItems to the folder adapter. A folder click stores bucketName and starts VideoListLoader,
 * whose onPostExecute builds VideoItems from the cursor and flips to the video page; rowExpanded
 * tracks which page is showing. A long click enters selection mode, where selectedVideoPositions,
 * shared with the video adapter, collects rows for the toolbar delete and share actions. Popups on
 * rows and folders send, delete or show details through MusicUtils by MediaStore id.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast;

import android.content.ContentUris;
import android.content.Intent;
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
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MainActivity;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ItemClickSupport;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.animatedPopUp;

import java.util.ArrayList;
import java.util.List;

/**
 * Both adapters and their backing lists are created once in onCreate and kept across configuration
 * changes by setRetainInstance. The loaders and listeners below refill these same list objects
 * rather than replacing them.
 */
public class sakalam_vi extends Fragment implements Dirlstadapter.dirmenuClick, Videolstadapter.vidmenuClick {
    /**
     * Bundle key under which onSaveInstanceState records that the video page is showing. It is
     * written only when true, and onCreateView reads it with a false default.
     */
    private static final String rowExpandedKey = "wasrowexpnd";
    /**
     * Age limit in days for a folder's new tag. hasNewVideos turns it into seconds, e.g. 3 days is
     * 3 * 86400 = 259200 seconds before now.
     */
    public static int newTagDays = 3;
    private RecyclerView videoRecycler = null;
    /**
     * Written by VideoListLoader on its background thread, then read and closed in its
     * onPostExecute on the main thread.
     */
    private Cursor videoCursor = null;
    /**
     * Bucket display name of the folder last opened or acted on from a folder popup;
     * refreshAsynchTask reloads the videos of this bucket.
     */
    private String bucketName;
    /**
     * True while the flipper shows the video page (child 1). It keeps a reload from flipping a
     * second time and decides what Back and Home do.
     */
    private boolean rowExpanded = false;
    private Videolstadapter videoAdapter;
    private Dirlstadapter folderAdapter;
    private ArrayList<ListItem> folderItems;
    private ArrayList<Integer> folderSelectedPositions;
    private ArrayList<VideoItem> videoItems;
    /**
     * Adapter positions of the selected video rows. The same list object is handed to the video
     * adapter, so changes made here appear once the adapter redraws.
     */
    private ArrayList<Integer> selectedVideoPositions;
    /**
     * True while long-click selection is active; taps then toggle rows instead of starting
     * playback.
     */
    private boolean selectionMode = false;
    private ViewFlipper flipper;
    private String folderName;
    private RecyclerView folderRecycler;
    /**
     * Holds the last started loader so a newer request or onDestroy can cancel it while it is
     * still running.
     */
    private FolderListLoader folderListTask;
    private VideoListLoader videoListTask;


    public sakalam_vi() {
    }

    /**
     * Counts the videos whose bucket display name equals bucketName, using the row count of a
     * MediaStore query. Returns 0 when the cursor is null or empty or the query throws.
     */
    private int countVideos(String bucketName) {

        int totalCount = 0;

        try {

            final Cursor cursor = getActivity().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?",
                    new String[]{bucketName},
                    MediaStore.Video.Media.DATE_TAKEN + " DESC");

            if ((cursor != null) && (cursor.getCount() > 0)) {
                totalCount = cursor.getCount();
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalCount;
    }

    /**
     * Reports whether the bucket holds any video whose DATE_ADDED, which MediaStore stores in
     * seconds, is later than now minus newTagDays days. With now at 1,000,000,000 seconds and
     * newTagDays 3, the bound is 999,740,800. Any failure yields false.
     */
    private boolean hasNewVideos(String bucketName) {

        boolean newTagExists = false;

        try {

            final Cursor cursor = getActivity().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ? " + " AND " +
                            MediaStore.Video.Media.DATE_ADDED + ">" + ((System.currentTimeMillis() / 1000) - (86400 * newTagDays)),
                    new String[]{bucketName},
                    null);

            if ((cursor != null) && (cursor.getCount() > 0)) {
                newTagExists = true;
            }

            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return newTagExists;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setHasOptionsMenu lets onCreateOptionsMenu swap in the selection menu. setRetainInstance
        // keeps this instance, its lists and its loaders across configuration changes, so onCreate
        // is not run again then.
        setHasOptionsMenu(true);
        setRetainInstance(true);
        folderItems = new ArrayList<>();
        folderSelectedPositions = new ArrayList<>();
        // The adapter is built over these list objects; later code clears and refills them in
        // place.
        folderAdapter = new Dirlstadapter(getActivity(), folderItems, folderSelectedPositions);
        folderAdapter.setDirmenuClick(this);

        videoItems = new ArrayList<>();
        selectedVideoPositions = new ArrayList<>();
        videoAdapter = new Videolstadapter(getActivity(), videoItems, selectedVideoPositions);
        videoAdapter.setVidmenuClick(this);
    }

    /**
     * Replaces whatever the activity toolbar shows with the entries of R.menu.frag_vid_list.
     * Nothing happens if the activity has no view with that toolbar id.
     */
    private void inflateSelectionMenu() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.frag_vid_list);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // This runs again after supportInvalidateOptionsMenu. In selection mode the toolbar menu
        // is rebuilt directly; otherwise it is left to the normal menu pass.
        if (selectionMode) {
            inflateSelectionMenu();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // Child 0 of the flipper serves as the folder page and child 1 as the video page.
        View rootView = layoutInflater.inflate(R.layout.fragment_video_cutter, viewGroup, false);

        flipper = (ViewFlipper) rootView.findViewById(R.id.fragment_create_gallery_flipper);

        folderRecycler = (RecyclerView) rootView.findViewById(R.id.folder_list_recyclerView);
        folderRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Both adapters take the app's secondary color each time the view is rebuilt.
        videoAdapter.setFolderColor(MyApplication.getSecColor());
        folderAdapter.setFolderColor(MyApplication.getSecColor());
        folderRecycler.setAdapter(folderAdapter);

        // ItemClickSupport attaches click handling to the RecyclerView itself, so the listener
        // classes below receive the adapter position of the tapped row.
        ItemClickSupport.addTo(folderRecycler).setOnItemClickListener(new FolderClickListener(this));

        // After a configuration change the saved flag reopens the video page. onDestroyView reset
        // rowExpanded, so it has to be set again here.
        if ((bundle != null) && (bundle.getBoolean(rowExpandedKey))) {
            flipper.setDisplayedChild(1);
            rowExpanded = true;

        } else {
            flipper.setDisplayedChild(0);
        }

        videoRecycler = (RecyclerView) rootView.findViewById(R.id.video_list_recyclerView);
        videoRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        videoRecycler.setAdapter(videoAdapter);

        ItemClickSupport.addTo(videoRecycler).setOnItemClickListener(new VideoClickListener(this));
        ItemClickSupport.addTo(videoRecycler).setOnItemLongClickListener(new VideoLongClickListener(this));

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Pending loaders are cancelled so their onPostExecute does not touch a fragment that is
        // going away.
        if (folderListTask != null && folderListTask.getStatus() != AsyncTask.Status.FINISHED) {
            folderListTask.cancel(true);
            folderListTask = null;
        }

        if (videoListTask != null && videoListTask.getStatus() != AsyncTask.Status.FINISHED) {
            videoListTask.cancel(true);
            videoListTask = null;
        }

        super.onDestroy();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The new view starts on the folder page unless onCreateView finds the saved flag, so this
        // field has to match that default.
        rowExpanded = false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stored only when true; a missing key reads back as false in onCreateView.
        if (rowExpanded) {
            outState.putBoolean(rowExpandedKey, rowExpanded);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With a saved state no load is started here, so the folder list shows whatever
        // folderItems already holds.
        if (savedInstanceState == null) {
            call_load_folder();

        }
    }

    /**
     * Runs on the FolderListLoader background thread. It queries one row per bucket and skips rows
     * with a null or empty display name. For each remaining bucket it runs two more queries
     * through countVideos and hasNewVideos, so N folders cost 1 + 2N queries. folderItems is
     * filled in place, and the adapter sees it only when updateFolderAdapter runs.
     */
    void loadFolders() {

        folderItems.clear();

        final String[] imColumns = {
                MediaStore.Video.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DATE_TAKEN,
                MediaStore.Video.Media.DATA
        };

        // the selection closes the WHERE clause early to group the rows into one row per bucket
        Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                imColumns,
                "1) GROUP BY 1,(2",
                null,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        );

        if (cursor != null && cursor.moveToFirst()) {

            final int bucketColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            final int dateColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
            final int imageThumbColumnIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
            final int bIDColumn = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_ID);

            do {
                final String listAlbum = cursor.getString(bucketColumnIndex);
                final String listDate = cursor.getString(dateColumnIndex);
                final String listData = cursor.getString(imageThumbColumnIndex);

                // BUCKET_ID is read with getInt and then widened to long.
                final long listBId = cursor.getInt(bIDColumn);

                if (listAlbum != null && listAlbum.length() > 0) {

                    final viddir_item item = new viddir_item();
                    item.setBucketId(listBId);
                    item.setBucketName(listAlbum);
                    item.setDateTaken(listDate);
                    item.setData(listData);
                    item.setTotalCount(countVideos(listAlbum));
                    item.setNewTag(hasNewVideos(listAlbum));
                    folderItems.add(item);
                }

            } while (cursor.moveToNext());

            if (cursor != null) {
                cursor.close();
            }

        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Hands the filled list to the adapter. An empty list, or a RecyclerView in the middle of
     * computing a layout, leaves the adapter's current data unchanged.
     */
    void updateFolderAdapter() {
        if ((folderItems != null) && (folderItems.size() > 0) && (folderRecycler != null) && (!folderRecycler.isComputingLayout())) {
            folderAdapter.setData(folderItems, folderSelectedPositions);
        }
    }

    /**
     * An empty result leaves the adapter showing its previous rows.
     */
    void refreshVideoData() {
        if ((videoItems != null) && (videoItems.size() > 0)) {
            videoAdapter.setData(videoItems, selectedVideoPositions);
        }
    }

    /**
     * Adds or removes one adapter position. remove(Integer.valueOf(...)) removes the value, not
     * the element at that index: with [4, 7] and position 4 the list becomes [7]. Removing the
     * last entry ends selection mode.
     */
    void toggleSelection(int position) {
        final boolean containsPos = selectedVideoPositions.contains(position);
        if (containsPos) {
            selectedVideoPositions.remove(Integer.valueOf(position));
            if (selectedVideoPositions.size() <= 0) {
                exitSelectionMode();
            }
        } else {
            selectedVideoPositions.add(position);
        }
    }

    /**
     * Clears the shared selection list and redraws every row so the highlights disappear. It then
     * invalidates the options menu so onCreateOptionsMenu runs again with selectionMode false.
     */
    private void exitSelectionMode() {
        selectionMode = false;
        if (selectedVideoPositions != null) {
            // Only the clear and redraw depend on the null check; the menu is invalidated in
            // either case.
            selectedVideoPositions.clear();
            videoRecycler.getAdapter().notifyDataSetChanged();
        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.action_delete:
            case R.id.action_shareslctd:

                // Both actions map selected adapter positions to MediaStore ids in the same order.
                // A position whose item is null leaves 0 in its slot.
                final List<Integer> selectedItems = getSelectedItems();
                if ((selectedItems != null) && (videoAdapter != null) && (videoAdapter.getItemCount() > 0) && selectedItems.size() > 0) {

                    final int size = selectedItems.size();
                    final long[] pos = new long[size];

                    for (int i = 0; i < size; i++) {
                        final VideoItem videoItem = videoAdapter.getItem((selectedItems.get(i)));
                        if (videoItem != null) {
                            pos[i] = videoItem.getId();
                        }
                    }

                    switch (item.getItemId()) {
                        case R.id.action_delete:
                            MusicUtils.deleteByIds(getActivity(), pos, true);
                            break;
                        case R.id.action_shareslctd:
                            MusicUtils.sendbyId(getActivity(), pos, true);
                            break;
                    }
                }

            // The delete and share cases have no break, so after acting they fall through to here.
            // Selection mode ends and true is returned, even when nothing was selected.
            case R.id.action_modecancel:
                exitSelectionMode();
                return true;

            // Home closes the video page and returns false. On the folder page it returns true
            // without doing anything.
            case android.R.id.home:

                if (hasRowExpanded()) {
                    collapseRows();
                    return false;

                } else {
                    return true;
                }
        }

        return false;

    }

    /**
     * Overflow menu for one video row. The popup's labels are send, delete and details, and the
     * clicked index picks the MusicUtils call. The item is looked up by the row position captured
     * when the menu opened.
     */
    @Override
    public void vidmenuClicked(final View view, final int position) {

        final String vidName = ((TextView) (view.findViewById(R.id.file_name))).getText().toString();

        if (vidName != null) {

            final animatedPopUp popup = new animatedPopUp(getActivity(),
                    view.findViewById(R.id.img_menu),
                    new String[]{getActivity().getResources().getString(R.string.send), getActivity().getResources().getString(R.string.delete), getActivity().getResources().getString(R.string.details)});

            popup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {

                @Override
                public void onPopUpClicked(View view, int adapterPosition) {

                    final VideoItem item = videoAdapter.getItem(position);

                    if (item != null) {

                        switch (adapterPosition) {
                            case 0:
                                // Each action is posted to a Handler on the current thread, so it
                                // runs after the popup click handler has returned.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MusicUtils.sendbyId(getActivity(), new long[]{item.getId()}, true);
                                    }
                                });
                                break;


                            case 1:
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (videoAdapter != null) {
                                            MusicUtils.deleteByIds(getActivity(), new long[]{item.getId()}, true);
                                        }
                                    }
                                });
                                break;

                            case 2:
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        MusicUtils.getDetailsFrmId(getActivity(), item.getId(), true);
                                    }
                                });

                                break;
                        }
                    }
                }

            });
            popup.showPopUp();

        }
    }


    /**
     * Overflow menu for a folder, offering send and delete. Both actions resolve the folder to
     * every video id in its bucket through vidUtils.getVideoIdsfromPath, and both store that
     * bucket in bucketName.
     */
    @Override
    public void dirmenuClicked(View view, final int position) {

        final animatedPopUp popup = new animatedPopUp(getActivity(),
                view.findViewById(R.id.img_menu),
                new String[]{getActivity().getResources().getString(R.string.send), getActivity().getResources().getString(R.string.delete)});

        popup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {

            @Override
            public void onPopUpClicked(View view, int adapterPosition) {
                switch (adapterPosition) {
                    case 0:
                        new Handler().post(new SendRunnable());
                        break;

                    case 1:
                        new Handler().post(new DeleteRunnable());
                        break;
                }
            }

            class DeleteRunnable implements Runnable {
                @Override
                public void run() {

                    if (folderAdapter != null) {
                        // The item is fetched again when the action runs, using the position
                        // captured when the popup opened.
                        final ListItem item = folderAdapter.getItem(position);
                        if (item != null) {
                            // Only items of type 0 are cast to viddir_item folders; items of other
                            // types are ignored.
                            if (item.getType() == 0) {
                                final viddir_item dir_item = (viddir_item) item;
                                bucketName = dir_item.getBucketName();
                                final long[] ids = vidUtils.getVideoIdsfromPath(getActivity(), bucketName);
                                MusicUtils.deleteByIds(getActivity(), ids, true);
                            }
                        }
                    }
                }
            }

            class SendRunnable implements Runnable {
                @Override
                public void run() {

                    if (folderAdapter != null) {
                        final ListItem item = folderAdapter.getItem(position);
                        if (item != null) {
                            if (item.getType() == 0) {
                                final viddir_item dir_item = (viddir_item) item;
                                bucketName = dir_item.getBucketName();
                                final long[] ids = vidUtils.getVideoIdsfromPath(getActivity(), bucketName);
                                MusicUtils.sendbyId(getActivity(), ids, true);
                            }
                        }
                    }
                }
            }

        });
        popup.showPopUp();

    }

    /**
     * Cancels a still-running folder load before starting a fresh one, so folderListTask holds
     * only the newest task.
     */
    public void call_load_folder() {

        if ((folderListTask != null) && (folderListTask.getStatus() != AsyncTask.Status.FINISHED)) {
            folderListTask.cancel(true);
        }

        folderListTask = new FolderListLoader(this);
        folderListTask.execute();

    }

    /**
     * Uses the same cancel-and-replace pattern for the video list; the bucket name goes to the
     * task as its single parameter.
     */
    public void call_loadVideo_list(final String bucketName) {
        folderName = bucketName;

        if ((videoListTask != null) && (videoListTask.getStatus() != AsyncTask.Status.FINISHED)) {
            videoListTask.cancel(true);
        }

        videoListTask = new VideoListLoader(this);
        videoListTask.execute(bucketName);
    }

    /**
     * Reloads the folder list and, when the video page is showing, the videos of the bucket last
     * opened.
     */
    public void refreshAsynchTask() {
        call_load_folder();
        if (rowExpanded && bucketName != null) {
            call_loadVideo_list(bucketName);
        }
    }

    /**
     * Steps the flipper back from the video page to the folder page.
     */
    public void collapseRows() {
        rowExpanded = false;
        flipper.showPrevious();
    }

    public boolean hasRowExpanded() {
        return rowExpanded;
    }

    public List<Integer> getSelectedItems() {
        return selectedVideoPositions;
    }

    /**
     * Back is handled in priority order. Selection mode is left first, then the video page is
     * closed, and only on the folder page is the press passed to doublebackexit of MainActivity.
     */
    public void onBack() {
        try {
            if (selectionMode) {
                exitSelectionMode();

            } else if (hasRowExpanded()) {
                collapseRows();

            } else if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).doublebackexit();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * AsyncTask that fills folderItems off the main thread and then updates the folder adapter on
     * the main thread.
     */
    private class FolderListLoader extends AsyncTask {

        public FolderListLoader(sakalam_vi fragment) {
        }

        @Override
        protected Object doInBackground(Object... params) {
            // The activity is checked first because every query in loadFolders goes through
            // getActivity().
            if (!isCancelled() && getActivity() != null) {
                loadFolders();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // Results are dropped when the task was cancelled or the activity is detached or
            // finishing.
            if (!isCancelled() && getActivity() != null && (!getActivity().isFinishing())) {
                updateFolderAdapter();
            }
        }
    }

    /**
     * Queries the videos of one bucket in the background, newest DATE_ADDED first, and builds the
     * VideoItem list on the main thread.
     */
    private class VideoListLoader extends AsyncTask<String, Void, Object> {

        private VideoListLoader(sakalam_vi fragment) {
        }

        private Void queryVideos(String... params) {
            if (!isCancelled()) {
                try {
                    videoCursor = getActivity().getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            null,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?",
                            new String[]{params[0]},
                            MediaStore.Video.Media.DATE_ADDED + " DESC");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(String... params) {

            if (!isCancelled()) {
                try {
                    // The result is kept in the videoCursor field for onPostExecute instead of
                    // being returned.
                    videoCursor = getActivity().getContentResolver().query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            null,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?",
                            new String[]{params[0]},
                            MediaStore.Video.Media.DATE_ADDED + " DESC");
                } catch (Exception e) {
                    e.printStackTrace();
                    // No earlier, closed cursor is read in its place.
                    videoCursor = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            // The lists are cleared and refilled only when the task still counts, so a cancelled
            // or late task leaves the current rows alone. The old selection is dropped because its
            // positions refer to the previous list.
            if ((!isCancelled()) && getActivity() != null && (!getActivity().isFinishing())) {

                videoItems.clear();
                selectedVideoPositions.clear();

                if (videoCursor != null && videoCursor.getCount() > 0) {

                    if (videoCursor.moveToFirst()) {

                        do {

                            final long vidId = videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                            final String vidName = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                            final String vidPath = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                            final String vidLength = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                            final String videDate = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));

                            // The cursor holds the duration as text. It is parsed as milliseconds
                            // and formatted, and a null or unparsable value leaves an empty
                            // string.
                            String finalVidLength = "";
                            if (vidLength != null) {
                                try {
                                    finalVidLength = vidUtils.toFormattedTime(Integer.parseInt(vidLength));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The playback URI is the external video content URI with the id
                            // appended as its last path segment.
                            final String uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, vidId).toString();
                            VideoItem video = new VideoItem(vidId, vidName, finalVidLength, uri, vidPath, videDate);
                            videoItems.add(video);

                        } while (videoCursor.moveToNext());
                    }
                }
                // Closed whether or not it had rows.
                if (videoCursor != null) {
                    videoCursor.close();
                }

                refreshVideoData();
                // When an already open bucket is reloaded the flipper stays where it is; only the
                // first load flips to the video page.
                if (!rowExpanded) {
                    flipper.showNext();
                }
                // Set after the flip so that later reloads of this bucket know the page is already
                // showing.
                rowExpanded = true;
            }
        }
    }

    /**
     * Opening a folder stores its bucket name for later refreshes and starts the video loader. The
     * flip to the video page happens when that loader finishes.
     */
    class FolderClickListener implements ItemClickSupport.OnItemClickListener {

        public FolderClickListener(sakalam_vi fragment) {
        }

        @Override
        public void onItemClicked(RecyclerView recyclerView, final int position, View v) {

            final Dirlstadapter adapter = (Dirlstadapter) recyclerView.getAdapter();

            final ListItem item = adapter.getItem(position);
            if (item != null) {
                if (item.getType() == 0) {
                    final viddir_item dir_item = (viddir_item) item;
                    bucketName = dir_item.getBucketName();
                    call_loadVideo_list(bucketName);
                }
            }
        }
    }

    class VideoClickListener implements ItemClickSupport.OnItemClickListener {

        public VideoClickListener(sakalam_vi fragment) {
        }

        @Override
        public void onItemClicked(RecyclerView recyclerView, final int position, View v) {

            // In selection mode a tap toggles the row and redraws only that row. Otherwise every
            // non-null adapter item is copied into a list, and the player activity starts with
            // that list and the tapped position.
            if (selectionMode) {
                toggleSelection(position);
                ((Videolstadapter) videoRecycler.getAdapter()).refreshPos(position);

            } else {

                final Videolstadapter adapter = (Videolstadapter) recyclerView.getAdapter();
                final ArrayList<VideoItem> videoItem = new ArrayList<>();

                for (int k = 0; k < adapter.getItemCount(); k++) {
                    final VideoItem item = adapter.getItem((k));
                    if (item != null) {
                        videoItem.add(item);
                    }
                }

                Intent intent = new Intent(getActivity(), Activity_vid_ply.class);
                intent.putParcelableArrayListExtra(abyutils.key_vid_list, videoItem);
                intent.putExtra(abyutils.key_vid_pos, position);
                startActivity(intent);
            }
        }
    }

    /**
     * A long click turns on selection mode, swaps the toolbar menu and toggles the pressed row. A
     * long click on a row that is already selected therefore deselects it and can end the mode.
     * Returning true consumes the event.
     */
    class VideoLongClickListener implements ItemClickSupport.OnItemLongClickListener {

        public VideoLongClickListener(sakalam_vi fragment) {
        }

        @Override
        public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {

            if (!selectionMode) {
                selectionMode = true;
                inflateSelectionMenu();
            }

            if (selectedVideoPositions != null) {

                toggleSelection(position);
                ((Videolstadapter) videoRecycler.getAdapter()).refreshPos(position);
            }
            return true;
        }
    }
}
