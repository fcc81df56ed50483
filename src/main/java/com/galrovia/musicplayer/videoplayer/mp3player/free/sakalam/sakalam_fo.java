/*
 * Browses the device's folders as a list of audio-bearing subfolders and playable audio files,
 * starting at external storage or at a folder pinned in shared preferences. A background
 * FileListLoadTask does the first listing, while navigation, refresh and back steps list the
 * folder synchronously through listDirectoryContents and hand absolute paths to Adapter_dir via
 * buildDisplayNames. currentDir, currentFiles and hasParent are shared state: when hasParent is
 * true, row 0 is a "..." entry and every other row maps to currentFiles[row - 1]. A long press
 * enters a selection mode whose toolbar actions, like the per-row popup menus, turn paths into
 * long ids and pass them to MusicUtils.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import android.widget.Toast;

import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MediaPlaybackService;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MainActivity;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.Adapter_dir;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ItemClickSupport;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.PairValsForAudioUnderDir;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.animatedPopUp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment that is also the adapter's stickyListener, so the adapter can report clicks on its
 * home, pin and per-row menu controls back here once setListener has been called in onPostExecute.
 */
public class sakalam_fo extends Fragment implements Adapter_dir.stickyListener {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Holds adapter row positions, not currentFiles indexes, so a stored position of 3 with
     * hasParent true stands for currentFiles[2]; the same list object is passed to the adapter on
     * every refresh.
     */
    private ArrayList<Integer> selectedItems;
    /**
     * True while the selection toolbar is shown; it decides whether a tap toggles a row, whether
     * back leaves selection, and which menu onCreateOptionsMenu builds.
     */
    private boolean inActionMode = false;
    private Adapter_dir adapter;
    /**
     * Only the latest load task is kept; startLoadTask and the destroy callbacks cancel it if it
     * has not finished.
     */
    private FileListLoadTask loadTask;
    /**
     * Folder currently shown; it changes on navigation, home and fallback, and is compared with
     * the pinned path to pick the pin icon.
     */
    private File currentDir;
    /**
     * Filtered listing of currentDir, with media folders first and then audio files; every
     * row-to-file lookup in this class indexes into it.
     */
    private File[] currentFiles;
    /**
     * Private preference file "aby" that stores only the pinned folder path under stickyPathKey.
     */
    private SharedPreferences prefs;
    private String stickyPathKey = "STICKDPATH";
    /**
     * Value stored under stickyPathKey when no folder is pinned; getString also returns it as the
     * default when the key is absent.
     */
    String placeholderPath = "--";
    /**
     * Set once fallBackToRoot has run, so the pinned path is checked against a failed load at most
     * once per fragment instance.
     */
    private boolean stickyHandled = false;
    /**
     * True when row 0 is the "..." entry, which shifts every file row by one; it starts true and
     * is recomputed from the folder's parent on going up or home.
     */
    private boolean hasParent = true;
    private ProgressBar progressBar;
    /**
     * Static cache of folder paths from MusicUtils.getDistinctMediaDirs, shared by all instances,
     * filled on first use in listDirectoryContents and emptied by clearDistinctMediaDirs.
     */
    private static ArrayList<String> distinctMediaDirs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        selectedItems = new ArrayList<Integer>();

        // The pinned path is read here, before any view exists, so the first load can open
        // directly in that folder.
        prefs = getActivity().getSharedPreferences("aby",
                Context.MODE_PRIVATE);
        currentDir = Environment.getExternalStorageDirectory();

        // The pinned folder is used only if it still exists and can be read; otherwise browsing
        // starts at the external storage root.
        if (prefs != null && !prefs.getString(stickyPathKey, placeholderPath).equals(placeholderPath)) { // previously sticky exists
            File f = new File(prefs.getString(stickyPathKey, placeholderPath));
            if (f.exists() && f.canRead())
                currentDir = new File(prefs.getString(stickyPathKey,
                        placeholderPath));
        }

        // The adapter starts without data; onPostExecute fills it and attaches it to the
        // RecyclerView once the first listing is ready.
        adapter = new Adapter_dir(getActivity(), null, selectedItems);


    }

    /**
     * Inflates the folder layout and gives the RecyclerView a vertical LinearLayoutManager, which
     * refreshAsynchTask later queries for the first visible row.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_folder,
                container, false);
        recyclerView = (RecyclerView) rootView
                .findViewById(R.id.recyclerview_folder);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar2);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    /**
     * Runs after onCreateView, so recyclerView and progressBar exist when the load task touches
     * them in onPreExecute.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        startLoadTask();
        // Tap and long-press listeners are separate objects that keep a reference to this fragment
        // and read its fields directly.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(
                new ItemClickListener(sakalam_fo.this));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(
                new ItemLongClickListener(sakalam_fo.this));


    }

    /**
     * Restarts the background listing of currentDir; homeClicked and fallBackToRoot call it after
     * changing currentDir.
     */
    private void startLoadTask() {
        try {

            // Detaching the adapter hides the old rows and their click targets until onPostExecute
            // attaches the refreshed adapter.
            recyclerView.setAdapter(null);
            // An unfinished previous task is cancelled with interruption so its result cannot
            // overwrite the listing that is about to load.
            if (loadTask != null
                    && loadTask.getStatus() != AsyncTask.Status.FINISHED)
                loadTask.cancel(true);
            loadTask = new FileListLoadTask(sakalam_fo.this);
            loadTask.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exposes the live selection list itself, so callers that change it change the fragment's
     * selection.
     */
    public List<Integer> getSelectedItems() {
        return selectedItems;
    }

    /**
     * Leaves selection mode: clears the positions, redraws every row so highlights vanish, and
     * invalidates the options menu so onCreateOptionsMenu rebuilds the normal menu.
     */
    private void exitActionMode() {
        inActionMode = false;
        if (selectedItems != null) {
            selectedItems.clear();
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        // Assumes the host is an AppCompatActivity; any other host type makes this cast throw.
        AppCompatActivity activity_main = (AppCompatActivity) getActivity();
        activity_main.supportInvalidateOptionsMenu();

    }

    /**
     * Replaces the activity toolbar's items with the selection-mode menu whose item ids
     * onOptionsItemSelected handles.
     */
    private void showActionModeMenu() {
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }

    }

    /**
     * Raw AsyncTask that lists currentDir off the main thread and then, on the main thread, either
     * fills the adapter or hands over to fallBackToRoot.
     */
    private class FileListLoadTask extends AsyncTask {

        /**
         * Explicit reference to the fragment whose progress bar, adapter and fields the task
         * updates.
         */
        final sakalam_fo fragment;

        private FileListLoadTask(sakalam_fo fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            fragment.progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Returns the File[] from listDirectoryContents, or null when cancelled before starting or
         * when the folder cannot be listed or is empty.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            if (isCancelled())
                return null;
            else
                return fragment.listDirectoryContents();
        }

        /**
         * Runs on the main thread, so changing views and fragment fields here is done on the UI
         * thread.
         */
        @Override
        protected void onPostExecute(Object res) {
            super.onPostExecute(res);
            if (!isCancelled()) {
                if (fragment.progressBar != null)
                    fragment.progressBar.setVisibility(View.INVISIBLE);

                if (res == null) { // 1st load root dir
                    fallBackToRoot(this.fragment);
                } else { // load dir file list
                    // The untyped AsyncTask result is cast back to the File[] that doInBackground
                    // produced.
                    fragment.currentFiles = (File[]) res;
                    if (fragment.currentFiles == null)
                        fallBackToRoot(this.fragment);
                    else {

                        // Display names are built from the currentFiles just assigned, so the
                        // adapter rows and currentFiles line up position by position.
                        fragment.adapter.refresh(
                                fragment.buildDisplayNames(),
                                fragment.selectedItems);
                        // Folder tint comes from the application's secondary colour, and
                        // setListener registers this fragment for the adapter's home, pin and menu
                        // callbacks.
                        fragment.adapter.setFolderColor(MyApplication.getSecColor());
                        fragment.adapter.setListener(this.fragment);
                        fragment.recyclerView.setAdapter(fragment.adapter);

                    }
                }
            }

        }
    }

    /**
     * Handles a load that returned null. Only on its first call, and only when the failed folder
     * is the pinned one, it unpins it, switches to the storage root and reloads; other failures
     * leave the list without an adapter.
     */
    static void fallBackToRoot(sakalam_fo fragment) {

        if (!fragment.stickyHandled) { // called only once
            try {
                if (fragment.prefs != null) {
                    // Reads the pin again rather than trusting onCreate, since stickyClicked may
                    // have changed it in between.
                    String oldStickyPath = fragment.prefs.getString(
                            fragment.stickyPathKey, fragment.placeholderPath);
                    String currentPath = fragment.currentDir.getAbsolutePath();

                    // fall back to root in case sticky and current path are the
                    // same
                    if (currentPath.equals(oldStickyPath)) {
                        // Clearing the pin first means a second failure at the storage root is not
                        // treated as a pinned-folder failure.
                        fragment.prefs.edit()
                                .putString(fragment.stickyPathKey,
                                        fragment.placeholderPath).apply();
                        fragment.currentDir = Environment
                                .getExternalStorageDirectory();
                        // Starts a new task that may itself end in fallBackToRoot; stickyHandled
                        // is set right after, so that later call does nothing.
                        fragment.startLoadTask();
                    }
                }
                // Set even when the paths differ, so later failed loads never reset the pin.
                fragment.stickyHandled = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns currentFiles into the adapter's row strings and, as a side step, picks the pin or
     * unpin icon depending on whether currentDir is the pinned folder.
     */
    private String[] buildDisplayNames() {
        String[] names = {};
        try {
            // The pin icon is chosen before the names are built; stickyClicked relies on this
            // refresh to flip the icon after toggling the pin.
            if (adapter != null && prefs != null) {
                String oldStickyPath = prefs.getString(stickyPathKey,
                        placeholderPath);
                String currentPath = currentDir.getAbsolutePath();
                if (currentPath.equals(oldStickyPath)) {
                    adapter.setStickyIcon(R.drawable.ic_pin);
                } else {
                    adapter.setStickyIcon(R.drawable.ic_unpin);
                }
            }

            // With hasParent true, three files give four rows: "..." at 0 and the files' absolute
            // paths at 1 to 3.
            names = new String[currentFiles.length + (hasParent ? 1 : 0)];

            if (hasParent)
                names[0] = "...";

            // Rows carry absolute paths rather than names; the row index is i + 1 when the "..."
            // row is present.
            for (int i = 0; i < currentFiles.length; i++) {
                // A file that cannot be read leaves its slot null. If currentFiles is null,
                // reading its length throws inside the try and the empty array set above is
                // returned.
                if (currentFiles[i].canRead())
                    names[hasParent ? i + 1 : i] = currentFiles[i]
                            .getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return names;
    }

    /**
     * Moves up one folder synchronously on the main thread, without the load task or progress bar.
     */
    private void goToParentDir() {
        try {

            // currentDir changes before the listing is checked, so if the parent yields null the
            // adapter keeps the previous rows and currentFiles while currentDir already names the
            // parent.
            currentDir = currentDir.getParentFile();
            // The "..." row remains only while the new folder itself has a parent; at the
            // filesystem root it disappears and row indexes stop being shifted.
            hasParent = currentDir.getParent() != null;

            File[] files = listDirectoryContents();
            if (files != null) {
                currentFiles = files;
                adapter.refresh(buildDisplayNames(), selectedItems);
            }
        } catch (Exception e) {
            e.printStackTrace();

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override

    public void onResume() {
        super.onResume();
    }

    /**
     * Relists currentDir on the calling thread and restores the scroll position; passing true
     * first drops the media-folder cache so it is fetched again.
     */
    public void refreshAsynchTask(boolean clearCache) {
        if (clearCache)
            clearDistinctMediaDirs();

        try {
            // Records the first visible row and how far its top sits below the list's top padding,
            // so the same row can be placed at the same offset after the refresh.
            int index = layoutManager.findFirstVisibleItemPosition();
            View v = recyclerView.getChildAt(0);
            // With a top padding of 16 and the first child's top at 40, the offset is 24; with no
            // child the offset is 0.
            int top = (v == null) ? 0 : v.getTop() - recyclerView.getPaddingTop();

            // If the folder now lists nothing this sets currentFiles to null, and
            // buildDisplayNames then hands the adapter an empty array.
            currentFiles = listDirectoryContents();
            adapter.refresh(buildDisplayNames(), selectedItems);

            // findFirstVisibleItemPosition returns -1 when nothing is shown, in which case the
            // scroll is left as is.
            if (index != -1)
                layoutManager.scrollToPositionWithOffset(index, top);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists currentDir and keeps readable, non-hidden media folders plus readable audio files. It
     * returns null when the folder cannot be listed or has no entries, but an empty array when
     * entries exist and none pass the filters, so onPostExecute falls back only in the first case.
     */
    private File[] listDirectoryContents() {

        File[] files = currentDir.listFiles();
        if (files != null && files.length != 0) {
            List<File> audioFiles = new ArrayList<>();
            List<File> mediaDirs = new ArrayList<>();

            // Only directories and files that can be read are considered at all.
            for (File f : files) {
                if (f.canRead()) {
                    if (f.isDirectory()) {
                        try {
                            // A folder is dropped when it is hidden, holds a .nomedia file, or
                            // sits under /proc/, /sys/ or /dev/.
                            if (!f.isHidden()) {
                                String abs = f.getAbsolutePath();
                                if (!(new File(abs + "/.nomedia").exists()) &&
                                        !abs.startsWith("/proc/") &&
                                        !abs.startsWith("/sys/") &&
                                        !abs.startsWith("/dev/")) {
                                    // The media-folder list is fetched lazily on the first
                                    // candidate folder and then reused until
                                    // clearDistinctMediaDirs empties it.
                                    if(distinctMediaDirs == null) {
                                        distinctMediaDirs = MusicUtils.getDistinctMediaDirs(getActivity());
                                    }
                                    // A folder is kept only when its exact absolute path appears
                                    // in the cached list; an exception for one folder skips just
                                    // that folder.
                                    if (distinctMediaDirs != null && distinctMediaDirs.contains(abs)) // is media dir
                                        mediaDirs.add(f);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Non-directories are kept only when checkFileExtension accepts their
                        // name.
                        if (checkFileExtension(f.getName()))
                            audioFiles.add(f);
                    }
                }
            }

            // Both groups are sorted case-insensitively by name before being joined.
            Collections.sort(audioFiles, new FileNameComparator());
            Collections.sort(mediaDirs, new FileNameComparator());

            // Folders are inserted in front of the files, so "Zed", "music", "b.mp3" and "A.ogg"
            // come out as music, Zed, A.ogg, b.mp3.
            audioFiles.addAll(0, mediaDirs); // pre pending media dirs
            return audioFiles.toArray(new File[audioFiles.size()]);
        }
        return null;
    }

    /**
     * Drops the shared media-folder cache so the next listing asks MusicUtils again; this affects
     * every instance because the field is static.
     */
    private static void clearDistinctMediaDirs() {
        if (distinctMediaDirs != null) {
            distinctMediaDirs.clear();
            distinctMediaDirs = null;
        }
    }

    /**
     * Accepts a filename whose text after its last dot, upper-cased with Locale.ROOT, names a
     * SupportedFileFormat constant; "song.MP3" is accepted, while "clip.mpeg", "noext" and ".mp3"
     * are not.
     */
    public static boolean checkFileExtension(String filename) {
        boolean res = false;
        String ext = null;
        int dotPos = filename.lastIndexOf('.');
        // dotPos must be above 0, so a name whose only dot is its first character has no
        // extension.
        if (dotPos > 0)
            ext = filename.substring(dotPos + 1);
        if (ext != null) {

            try {
                // Matching goes through the constant names rather than getFilesuffix; valueOf
                // throws for names with no constant, and the empty catch turns that into false.
                SupportedFileFormat format = SupportedFileFormat
                        .valueOf(ext.toUpperCase(java.util.Locale.ROOT));
                if (format != null)
                    res = true;
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * Orders files by lower-cased name, so "Beta" sorts after "alpha".
     */
    private static class FileNameComparator implements Comparator<File> {
        public int compare(File f1, File f2) {
            return f1.getName().toLowerCase()
                    .compareTo(f2.getName().toLowerCase());
        }
    }

    /**
     * Back handling in priority order: leave selection mode, otherwise go up a folder while a
     * "..." row exists, otherwise pass the press to MainActivity's double-back exit.
     */
    public void onBack() {
        try {
            if (inActionMode) { // if in action mode exit it
                exitActionMode();
            } else if (hasParent) { // parent folders exist

                goToParentDir();
            } else if (getActivity() instanceof MainActivity) { // back press to exit app
                ((MainActivity) getActivity()).doublebackexit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels an unfinished load so it does not touch the views being torn down, and clears the
     * static media-folder cache.
     */
    @Override
    public void onDestroyView() {
        try {
            if (loadTask != null
                    && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
                loadTask.cancel(true);
                loadTask = null;
            }

            clearDistinctMediaDirs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * Cancels an unfinished load again, since the task may outlive the view callbacks.
     */
    @Override
    public void onDestroy() {
        if (loadTask != null
                && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    /**
     * Audio file extensions listed in the folder view
     */
    public enum SupportedFileFormat {
        /**
         * Each constant name doubles as the upper-case extension that checkFileExtension looks up.
         */
        AAC("aac"), M4A("m4a"), MP3("mp3"), MID("mid"), WAV("wav"), MIDI("midi"), FLAC(
                "flac"), AMR("amr"), OGG("ogg");

        private final String filesuffix;

        SupportedFileFormat(final String filesuffix) {
            this.filesuffix = filesuffix;
        }

        public final String getFilesuffix() {
            return filesuffix;
        }
    }

    /**
     * Handles the selection toolbar: every action item gathers the selected folders and files into
     * one id array for MusicUtils.actionmodePressed, while the cancel item only leaves selection
     * mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {

            // All six action items share one path; the item id is passed on so
            // MusicUtils.actionmodePressed can tell them apart.
            case R.id.action_playsel:
            case R.id.action_addtoplaylist:
            case R.id.action_addtoqueue:
            case R.id.action_delete:
            case R.id.action_playnextc:
            case R.id.action_shareslctd:
                /*
                 * Extract the selected Directories
				 */

                String[] dirAbsapthpaths = null;
                // With currentFiles null, no folder paths are collected and dirAbsapthpaths stays
                // null.
                if (currentFiles != null) {
                    List<Integer> selectedpositions = getSelectedItems();
                    List<String> dirpaths = new ArrayList<String>();

                    // Folders on the excluded list are left out even when selected, so their
                    // contents are never acted on.
                    List<String> excpathlist = MusicUtils
                            .getExcludedDirs(getActivity());

                    for (Integer i : selectedpositions) {

                        // Selected row positions are mapped back through the "..." offset: with
                        // hasParent true, row 3 reads currentFiles[2]; non-folders are left for
                        // getSelectedFilePaths.
                        if (!currentFiles[hasParent ? i - 1
                                : i].isDirectory()) {
                            continue;
                        } else {
                            String path = currentFiles[hasParent ? i - 1 : i]
                                    .getAbsolutePath();
                            if (path == null
                                    || excpathlist != null
                                    && excpathlist.contains(path))
                                continue;
                            dirpaths.add(currentFiles[hasParent ? i - 1 : i]
                                    .getAbsolutePath());
                        }
                    }
                    // Selected folders are converted to absolute-path strings before being passed
                    // to MusicUtils.
                    dirAbsapthpaths = dirpaths
                            .toArray(new String[dirpaths.size()]);
                }

                /*
                 * Extract the selected Files except Directories
                 */

                String[] abspaths = getSelectedFilePaths();

                /*
                 * Get the Song Ids lists
                 */

                long[] songlistFrmFolders = MusicUtils
                        .getAllSongsUnderSelectedDir(getActivity(),
                                dirAbsapthpaths);

                // Selected single files are resolved by absolute path, separately from the folder
                // ids above.
                long[] songlistFrmselctedFiles = MusicUtils
                        .getMediaItemIdsFromAbspaths(getActivity(),
                                abspaths);
                // When neither lookup returns an array nothing is dispatched, yet the item still
                // counts as handled and selection mode stays on.
                if (songlistFrmFolders != null || songlistFrmselctedFiles != null) {
                    // Making a single list
                    long[] list = new long[(
                            songlistFrmselctedFiles == null ? 0
                                    : songlistFrmselctedFiles.length)
                            + (songlistFrmFolders == null ? 0
                            : songlistFrmFolders.length)];

                    // Folder ids come first and file ids follow: with 4 folder ids and 2 file ids
                    // the combined array has 6 entries and the file ids start at index 4.
                    if (songlistFrmFolders != null)
                        System.arraycopy(
                                songlistFrmFolders,
                                0,
                                list,
                                0,
                                songlistFrmFolders.length);
                    if (songlistFrmselctedFiles != null)
                        System.arraycopy(
                                songlistFrmselctedFiles,
                                0,
                                list,
                                songlistFrmFolders == null ? 0
                                        : songlistFrmFolders.length,
                                songlistFrmselctedFiles.length);

                    // ActionCompleteListener leaves selection mode when MusicUtils reports the
                    // action finished, not immediately here.
                    MusicUtils
                            .actionmodePressed(getActivity(),
                                    list, item.getItemId(), new ActionCompleteListener(this));
                }
                res = true;
                break;

            // The cancel item leaves selection mode without dispatching anything.
            case R.id.action_modecancel:
                exitActionMode();
                res = true;
        }
        return res;
    }

    /**
     * In selection mode the toolbar's menu is swapped directly instead of inflating the fragment's
     * normal menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (inActionMode)
            showActionModeMenu();
        else
            super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Long press enters selection mode if needed and toggles the pressed row.
     */
    class ItemLongClickListener implements ItemClickSupport.OnItemLongClickListener {

        final sakalam_fo fragment;

        ItemLongClickListener(sakalam_fo fragment) {
            this.fragment = fragment;
        }

        @Override
        public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
            // showActionModeMenu runs only on the press that turns selection mode on.
            if (!fragment.inActionMode) {
                fragment.inActionMode = true;
                fragment.showActionModeMenu();
            }
            // A long press on the "..." row still turns selection mode on, while toggleSelection
            // adds nothing for that row.
            if (fragment.selectedItems != null) {
                toggleSelection(fragment, position);
                ((Adapter_dir) fragment.recyclerView.getAdapter())
                        .refreshPos(position);
            }
            // Returning true consumes the long press so it is not also treated as a tap.
            return true;
        }
    }

    /**
     * Tap handler: toggles rows in selection mode, goes up on "...", opens folders, and plays
     * tapped files.
     */
    class ItemClickListener implements ItemClickSupport.OnItemClickListener {

        final sakalam_fo fragment;

        ItemClickListener(sakalam_fo fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
            // Locks on this listener object, so taps handled through this listener run one at a
            // time.
            synchronized (this) {
                if (fragment.inActionMode) {
                    toggleSelection(fragment, position);
                    ((Adapter_dir) fragment.recyclerView
                            .getAdapter()).refreshPos(position);
                } else if (fragment.hasParent && position == 0) { // back press of directory tree
                    // Row 0 is "..." only when hasParent is true; otherwise row 0 is an ordinary
                    // entry and falls through.
                    fragment.goToParentDir();

                } else if (fragment.currentFiles != null) { // regular click event
                    int len = fragment.currentFiles.length;
                    if (len > 0) {
                        // Converts the row to a currentFiles index and ignores rows past the end,
                        // such as row 5 in a list of 5 files with a "..." row.
                        int pos = (fragment.hasParent) ? position - 1 : position;
                        if (pos < len) {
                            try {
                                final int rowPosition = position;
                                if (fragment.currentFiles[pos].isDirectory()) { // directory icon is clicked then go to down folder
                                    String path = fragment.currentFiles[fragment.hasParent ? position - 1
                                            : position].getAbsolutePath();
                                    View menu;
                                    // An excluded folder is not opened; a tap instead clicks the
                                    // row's img_menu view when the row has one, and does nothing
                                    // if it has none.
                                    if (path != null
                                            && MusicUtils.isDirectoryExcluded(
                                            fragment.getActivity(), path)
                                            && (menu = v
                                            .findViewById(R.id.img_menu)) != null) {
                                        menu.performClick();
                                    } else {
                                        // Navigation is synchronous: currentDir moves to the
                                        // tapped folder, and since that folder has a parent the
                                        // "..." row is shown.
                                        fragment.currentDir = fragment.currentFiles[fragment.hasParent ? position - 1
                                                : position];
                                        fragment.hasParent = true;

                                        // If the new folder lists nothing, currentFiles becomes
                                        // null and the adapter keeps the previous rows until the
                                        // next refresh.
                                        fragment.currentFiles = fragment.listDirectoryContents();
                                        if (fragment.currentFiles != null) {
                                            fragment.adapter
                                                    .refresh(fragment.buildDisplayNames(),
                                                            fragment.selectedItems);
                                        }
                                    }


                                } else {

                                    // Playback is posted to the main thread's queue, so the tap
                                    // returns first; rowPosition is final so the runnable can read
                                    // it later.
                                    new Handler().post(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                // The helper returns an id array and the tapped
                                                // file's place in it; playAll starts at that place.
                                                PairValsForAudioUnderDir abc = MusicUtils
                                                        .getAllSongsUnderSelectedFile(
                                                                fragment.getActivity(),
                                                                fragment.currentFiles[fragment.hasParent ? rowPosition - 1
                                                                        : rowPosition]);

                                                // When the file is not in the media database yet, a
                                                // scan is requested; playback is then still
                                                // attempted with the values returned above.
                                                if (abc.getPos() == -1) { // file not scanned into media db
                                                    MusicUtils
                                                            .scanMedia(
                                                                    fragment.getActivity(),
                                                                    fragment.currentFiles[fragment.hasParent ? rowPosition - 1
                                                                            : rowPosition]);
                                                }
                                                MusicUtils.playAll(
                                                        fragment.getActivity(),
                                                        abc.getids(),
                                                        abc.getPos());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });


                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds or removes one row position from the selection; removing the last one leaves selection
     * mode.
     */
    static void toggleSelection(sakalam_fo fragment, int position) {
        try {
            // With a "..." row present, position 0 can never be selected, which keeps the
            // row-to-index mapping from producing -1.
            if (!fragment.hasParent || position != 0) { // don't allow to select parent directory
                if (fragment.selectedItems.contains(position)) {
                    // Integer.valueOf makes remove drop the matching value; remove(int) would
                    // instead delete by list index.
                    fragment.selectedItems.remove(Integer.valueOf(position));
                    if (fragment.selectedItems.size() <= 0)
                        fragment.exitActionMode();
                } else {
                    fragment.selectedItems.add(position);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shows the popup for a row's menu button: a folder menu offering either just include (when
     * excluded) or play, queue, playlist, send, exclude and delete; or a ten-item file menu.
     */
    @Override
    public void rightMenuClicked(final View v, int pos) {
        // Row 0 is skipped whether or not the "..." row exists, so without a parent row the first
        // entry never opens a menu.
        if (pos != 0 && currentFiles != null) {

            int len = currentFiles.length;
            if (len > 0) {
                // Row 4 with hasParent true reads currentFiles[3]; indexes at or past the end are
                // ignored.
                int p = (hasParent) ? pos - 1 : pos;
                if (p < len) {
                    if (currentFiles[p].isDirectory()) {
                        final String absolutePath = currentFiles[hasParent ? pos - 1
                                : pos].getAbsolutePath();
                        // The exclusion state is read once when the popup opens, and it decides
                        // both the menu items and what popup item 0 means.
                        final boolean excluded = absolutePath != null && MusicUtils
                                .isDirectoryExcluded(getActivity(), absolutePath);
                        // The popup is anchored to the row's img_menu view and lists localized
                        // strings in the order the switch below expects.
                        animatedPopUp fileopenoptionm = new animatedPopUp(
                                getActivity(), v.findViewById(R.id.img_menu),
                                excluded ? new String[]{getActivity()
                                        .getResources().getString(
                                                R.string.incld)}
                                        : new String[]{
                                        getActivity().getResources()
                                                .getString(R.string.play),
                                        getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.playnext),
                                        getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.addtoqueue),
                                        getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.addtoplaylist),
                                        getActivity()
                                                .getResources()
                                                .getString(R.string.send),
                                        getActivity().getResources()
                                                .getString(R.string.excld),
                                        getActivity()
                                                .getResources()
                                                .getString(
                                                        R.string.delete)

                                }
                        );

                        // Popup indexes map to list positions: 0 include or play, 1 play next, 2
                        // queue at end, 3 add to playlist, 4 send, 5 exclude, 6 delete.
                        fileopenoptionm
                                .setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {

                                    // Each runnable looks up the folder's ids when it runs, not
                                    // when the popup opens.
                                    class PlayDirRunnable implements Runnable {
                                        @Override
                                        public void run() {
                                            MusicUtils
                                                    .playAll(getActivity(),
                                                            MusicUtils.getAllSongsUnderSelectedDir(
                                                                    getActivity(),
                                                                    new String[]{absolutePath}), 0);
                                        }
                                    }

                                    class QueueDirNextRunnable implements Runnable {
                                        @Override
                                        public void run() {
                                            MusicUtils
                                                    .addToCurrentPlaylist(
                                                            getActivity(),
                                                            MusicUtils.getAllSongsUnderSelectedDir(
                                                                    getActivity(),
                                                                    new String[]{absolutePath}), MediaPlaybackService.NEXT);
                                        }
                                    }

                                    class QueueDirToEndRunnable implements Runnable {
                                        @Override
                                        public void run() {
                                            MusicUtils
                                                    .addToCurrentPlaylist(
                                                            getActivity(),
                                                            MusicUtils.getAllSongsUnderSelectedDir(
                                                                    getActivity(),
                                                                    new String[]{absolutePath}), MediaPlaybackService.LAST);
                                        }
                                    }

                                    class AddDirToPlaylistRunnable implements Runnable {
                                        @Override
                                        public void run() {
                                            MusicUtils
                                                    .addToPlaylist(
                                                            getActivity(),
                                                            MusicUtils.getAllSongsUnderSelectedDir(
                                                                    getActivity(),
                                                                    new String[]{absolutePath}));
                                        }
                                    }

                                    // pos here is the popup item index, shadowing the row position
                                    // passed to rightMenuClicked.
                                    @Override
                                    public void onPopUpClicked(View v,
                                                               int pos) {
                                        switch (pos) {

                                            case 0:
                                                // For an excluded folder the only item is include;
                                                // it toggles the folder off the excluded list and
                                                // redraws the adapter's excluded markers.
                                                if (excluded) {
                                                    MusicUtils
                                                            .toogleExcludedDirs(
                                                                    getActivity(),
                                                                    absolutePath);
                                                    if (adapter != null)
                                                        adapter.refreshEXdirs(getActivity());
                                                    break;
                                                }
                                                // Play, queue and playlist actions are posted to a
                                                // Handler, so the popup click returns before the id
                                                // lookup and playback call run.
                                                new Handler()
                                                        .post(new PlayDirRunnable());
                                                break;
                                            case 1:
                                                new Handler()
                                                        .post(new QueueDirNextRunnable());
                                                break;

                                            case 2:
                                                new Handler()
                                                        .post(new QueueDirToEndRunnable());
                                                break;

                                            case 3:
                                                new Handler()
                                                        .post(new AddDirToPlaylistRunnable());
                                                break;

                                            case 4:
                                                MusicUtils
                                                        .sendbyId(
                                                                getActivity(),
                                                                MusicUtils.getAllSongsUnderSelectedDir(
                                                                        getActivity(),
                                                                        new String[]{absolutePath}),
                                                                false);
                                                break;

                                            // Toggles the folder onto the excluded list and asks
                                            // the adapter to reread exclusions; no listing reload
                                            // happens here.
                                            case 5:
                                                MusicUtils
                                                        .toogleExcludedDirs(
                                                                getActivity(),
                                                                absolutePath);
                                                if (adapter != null)
                                                    adapter.refreshEXdirs(getActivity());
                                                break;
                                            // Sending and deleting run directly in the click, with
                                            // false passed as the last argument to each MusicUtils
                                            // call.
                                            case 6:
                                                MusicUtils
                                                        .deleteByIds(
                                                                getActivity(),
                                                                MusicUtils.getAllSongsUnderSelectedDir(
                                                                        getActivity(),
                                                                        new String[]{absolutePath}),
                                                                false);
                                                break;

                                        }
                                    }

                                });
                        fileopenoptionm.showPopUp();

                    } else { // file selected
                        // The file popup order is play, play next, queue, queue all in folder, add
                        // to playlist, send, delete, cut, ringtone, details, matching cases 0 to 9
                        // below.
                        animatedPopUp fileopenoptionm = new animatedPopUp(
                                getActivity(), v.findViewById(R.id.img_menu),
                                new String[]{
                                        getResources().getString(
                                                R.string.play),
                                        getResources().getString(
                                                R.string.playnext),
                                        getResources().getString(
                                                R.string.addtoqueue),
                                        getResources().getString(
                                                R.string.addtoqueueall),
                                        getResources().getString(
                                                R.string.addtoplaylist),
                                        getResources().getString(
                                                R.string.send),
                                        getResources().getString(
                                                R.string.delete),
                                        getResources().getString(
                                                R.string.cut),
                                        getResources().getString(
                                                R.string.setasringtone),
                                        getResources().getString(
                                                R.string.details)
                                }
                        );
                        // Kept under its own name because onPopUpClicked's pos hides it. Each
                        // runnable converts it to a currentFiles index when it runs, reading
                        // currentFiles at that time.
                        final int rowPosition = pos;
                        // Every file action re-reads currentFiles by rowPosition at run time, so a
                        // listing change before it runs can point it at a different file.
                        fileopenoptionm
                                .setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {

                                    // Plays only the tapped file: its absolute path is turned into
                                    // ids and playback starts at index 0.
                                    class PlayFileRunnable implements Runnable {
                                        @Override
                                        public void run() {

                                            MusicUtils
                                                    .playAll(getActivity(),
                                                            MusicUtils.getMediaItemIdsFromAbspaths(
                                                                    getActivity(),
                                                                    new String[]{currentFiles[hasParent ? rowPosition
                                                                            - 1
                                                                            : rowPosition]
                                                                            .getAbsolutePath()}), 0);
                                        }
                                    }

                                    class QueueFileNextRunnable implements Runnable {
                                        @Override
                                        public void run() {
                                            MusicUtils
                                                    .addToCurrentPlaylist(
                                                            getActivity(),
                                                            MusicUtils.getMediaItemIdsFromAbspaths(
                                                                    getActivity(),
                                                                    new String[]{currentFiles[hasParent ? rowPosition
                                                                            - 1
                                                                            : rowPosition]
                                                                            .getAbsolutePath()}), MediaPlaybackService.NEXT);
                                        }
                                    }

                                    class QueueFileToEndRunnable implements Runnable {
                                        @Override
                                        public void run() {

                                            MusicUtils
                                                    .addToCurrentPlaylist(
                                                            getActivity(),
                                                            MusicUtils.getMediaItemIdsFromAbspaths(
                                                                    getActivity(),
                                                                    new String[]{currentFiles[hasParent ? rowPosition
                                                                            - 1
                                                                            : rowPosition]
                                                                            .getAbsolutePath()}), MediaPlaybackService.LAST);
                                        }
                                    }

                                    // Unlike the single-file queue actions, queues every id the
                                    // helper returns for this file, not only the file's own id.
                                    class QueueFileSongsRunnable implements Runnable {
                                        @Override
                                        public void run() {

                                            MusicUtils
                                                    .addToCurrentPlaylist(
                                                            getActivity(),
                                                            MusicUtils.getAllSongsUnderSelectedFile(
                                                                    getActivity(),
                                                                    currentFiles[hasParent ? rowPosition
                                                                            - 1
                                                                            : rowPosition])
                                                                    .getids()
                                                            , MediaPlaybackService.LAST);
                                        }
                                    }

                                    class AddFileToPlaylistRunnable implements Runnable {
                                        @Override
                                        public void run() {
                                            MusicUtils
                                                    .addToPlaylist(
                                                            getActivity(),
                                                            MusicUtils.getMediaItemIdsFromAbspaths(
                                                                    getActivity(),
                                                                    new String[]{currentFiles[hasParent ? rowPosition
                                                                            - 1
                                                                            : rowPosition]
                                                                            .getAbsolutePath()}));
                                        }
                                    }

                                    // pos is the popup item index; the row position comes from the
                                    // captured rowPosition instead.
                                    @Override
                                    public void onPopUpClicked(View v,
                                                               int pos) {
                                        switch (pos) {
                                            case 0:
                                                new Handler()
                                                        .post(new PlayFileRunnable());
                                                break;

                                            case 1:
                                                new Handler()
                                                        .post(new QueueFileNextRunnable());
                                                break;

                                            case 2:
                                                new Handler()
                                                        .post(new QueueFileToEndRunnable());
                                                break;

                                            case 3:
                                                new Handler()
                                                        .post(new QueueFileSongsRunnable());
                                                break;
                                            case 4:
                                                new Handler()
                                                        .post(new AddFileToPlaylistRunnable());
                                                break;
                                            case 5:
                                                MusicUtils
                                                        .sendbyId(
                                                                getActivity(),
                                                                MusicUtils.getMediaItemIdsFromAbspaths(
                                                                        getActivity(),
                                                                        new String[]{currentFiles[hasParent ? rowPosition - 1
                                                                                : rowPosition]
                                                                                .getAbsolutePath()}),
                                                                false);
                                                break;

                                            case 6:
                                                MusicUtils
                                                        .deleteByIds(
                                                                getActivity(),
                                                                MusicUtils.getMediaItemIdsFromAbspaths(
                                                                        getActivity(),
                                                                        new String[]{currentFiles[hasParent ? rowPosition - 1
                                                                                : rowPosition]
                                                                                .getAbsolutePath()}),
                                                                false);

                                                break;
                                            // Cut, ringtone and details use the first id for the
                                            // path; an empty id array throws inside the try and is
                                            // printed.
                                            case 7:
                                                try {
                                                    String path = currentFiles[hasParent ? rowPosition - 1
                                                            : rowPosition].getAbsolutePath();
                                                    // The path is resolved to a single id before it is
                                                    // handed to cutSong.
                                                    long id = MusicUtils
                                                            .getMediaItemIdsFromAbspaths(
                                                                    getActivity(),
                                                                    new String[]{path})[0];
                                                    MusicUtils.cutSong(
                                                            getActivity(),
                                                            id);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            // Passes the file's id and its file name to
                                            // setRingtone.
                                            case 8:
                                                try {
                                                    long id = MusicUtils
                                                            .getMediaItemIdsFromAbspaths(
                                                                    getActivity(),
                                                                    new String[]{currentFiles[hasParent ? rowPosition - 1
                                                                            : rowPosition]
                                                                            .getAbsolutePath()})[0];
                                                    MusicUtils
                                                            .setRingtone(
                                                                    getActivity(),
                                                                    id,
                                                                    currentFiles[hasParent ? rowPosition - 1
                                                                            : rowPosition]
                                                                            .getName());
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            // Opens details for the file's first id, with false as
                                            // the last argument.
                                            case 9:
                                                try {
                                                    long id = MusicUtils
                                                            .getMediaItemIdsFromAbspaths(
                                                                    getActivity(),
                                                                    new String[]{currentFiles[hasParent ? rowPosition - 1
                                                                            : rowPosition]
                                                                            .getAbsolutePath()})[0];
                                                    MusicUtils
                                                            .getDetailsFrmId(
                                                                    getActivity(),
                                                                    id,
                                                                    false);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                break;


                                        }
                                    }
                                });
                        fileopenoptionm.showPopUp();

                    }
                }
            }
        }

    }

    /**
     * Returns a new fragment; neither argument is stored or read.
     */
    public static sakalam_fo newInstance(int sectionNumber,
                                         String titles) {

        return new sakalam_fo();
    }

    /**
     * Returns absolute paths of the selected rows that are not folders, or null when no listing is
     * loaded.
     */
    private String[] getSelectedFilePaths() {
        if (currentFiles != null) {
            List<Integer> selectedpositions = getSelectedItems();
            List<String> filepaths = new ArrayList<>();

            for (Integer i : selectedpositions) {

                // Uses the same "..." offset as onOptionsItemSelected; row 0 is never selected
                // with a parent row, so i - 1 stays at 0 or above.
                if (currentFiles[hasParent ? i - 1 : i].isDirectory()) {
                    continue;
                } else {
                    filepaths.add(currentFiles[hasParent ? i - 1 : i]
                            .getAbsolutePath());
                }
            }
            return filepaths.toArray(new String[filepaths.size()]);

        }
        return null;
    }

    /**
     * Callback given to MusicUtils.actionmodePressed; completion of the toolbar action clears the
     * selection and restores the normal menu.
     */
    class ActionCompleteListener implements MusicUtils.eventListener {

        final sakalam_fo fragment;

        ActionCompleteListener(sakalam_fo fragment) {
            this.fragment = fragment;
        }

        @Override
        public void oncomplete() {
            fragment.exitActionMode();
        }
    }


    @Override
    public void homeClicked(View view) {
        // The selection belongs to the folder that is left.
        if (inActionMode) {
            exitActionMode();
        }
        // Home always means the external storage root, and the "..." row is shown only if that
        // root has a parent.
        currentDir = Environment.getExternalStorageDirectory();
        hasParent = currentDir.getParent() != null;

        try {
            // On KitKat and later, a media-scanner broadcast is sent for the public Music folder
            // before reloading.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent scanFileIntent = new Intent(
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                File file = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_MUSIC);
                Uri uri = Uri.fromFile(file);

                scanFileIntent.setData(uri);
                getActivity().sendBroadcast(scanFileIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The media-folder cache is dropped so the reload fetches a fresh list.
        clearDistinctMediaDirs();
        // Reloads through the background task, which also detaches the adapter until the new
        // listing is ready.
        startLoadTask();
    }

    /**
     * Toggles the pin: pressing it on the pinned folder clears the pin, and pressing it anywhere
     * else pins the current folder and shows a toast.
     */
    @Override
    public void stickyClicked(View view) {

        if (prefs != null) {
            String currentPath = currentDir.getAbsolutePath();
            // Unpinning uses commit, which writes synchronously, while pinning below uses apply,
            // which writes in the background.
            if (currentPath.equals(prefs.getString(stickyPathKey, placeholderPath)))
                prefs.edit().putString(stickyPathKey, placeholderPath).commit();
            else {
                prefs.edit().putString(stickyPathKey, currentDir.getAbsolutePath()).apply();
                Toast.makeText(getActivity(), R.string.home_dir_set, Toast.LENGTH_LONG).show();
            }
            // Refreshing rebuilds the names mainly so buildDisplayNames can switch between the pin
            // and unpin icon.
            if (adapter != null)
                adapter.refresh(buildDisplayNames(), selectedItems);
        }
    }
}
