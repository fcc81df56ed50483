/*
 * Lists every song from MusicUtils.getAllSongCursor in a RecyclerView. A tap opens the song in
 * MusicUtils.cutSong, and a long press pauses playback and opens it with
 * MusicUtils.playUsingOpenWith. CutterLoadTask loads the cursor off the main thread; it is started
 * in onActivityCreated, after onCreateView has created the RecyclerView, and hands the cursor to a
 * new adapter when it finishes. The click handlers read the track id from the adapter's cursor at
 * the tapped position inside a posted runnable. cancelLoad stops an unfinished load when the view
 * or the fragment is destroyed.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.adapter_mp3cutter_recyclerview;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ItemClickSupport;

public class Fragment_mp3cutter extends Fragment implements MusicUtils.Defs {
    private CutterLoadTask loadTask;
    private RecyclerView recyclerView;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cancels a still-running load from an earlier call, so only the newest task delivers its
        // cursor.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new CutterLoadTask(this);
        (loadTask).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the album layout, which provides the rv RecyclerView.
        View v = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Both listeners are registered through ItemClickSupport on the same RecyclerView.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickHandler(this));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemLongClickHandler(this));

        return v;
    }

    private class CutterLoadTask extends AsyncTask<Object, Object, Object> {
        final Fragment_mp3cutter owner;
        private CutterLoadTask(Fragment_mp3cutter owner){
            this.owner=owner;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Runs on a background thread; its cursor goes to onPostExecute, or to onCancelled if
            // the task was cancelled.
            return MusicUtils.getAllSongCursor(owner.getActivity());
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // A null cursor leaves the list without an adapter; otherwise the adapter takes the
            // cursor and receives MyApplication.getSecColor through setFolderColor.
            if (isCancelled() || result == null) {
                return;
            } else {
                adapter_mp3cutter_recyclerview adapter = new adapter_mp3cutter_recyclerview(owner.getActivity(), (Cursor) result);
                adapter.setFolderColor(MyApplication.getSecColor());
                owner.recyclerView.setAdapter(adapter);
            }
        }

        @Override
        protected void onCancelled(Object result) {
            // A cancelled load's cursor is never shown, so it is closed here.
            if (result != null) {
                ((Cursor) result).close();
            }
        }
    }

    class ItemClickHandler implements ItemClickSupport.OnItemClickListener {
        final Fragment_mp3cutter owner;
        ItemClickHandler(Fragment_mp3cutter owner){
            this.owner=owner;
        }

        @Override
        public void onItemClicked(RecyclerView parent, final int position, View v) {
            adapter_mp3cutter_recyclerview adapter = (adapter_mp3cutter_recyclerview) owner.recyclerView.getAdapter();
            // Posting runs the cut after this click has been handled; the runnable fetches the
            // cursor again when it runs, rather than using the one checked here.
            if (adapter.getCursor() != null) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        Cursor cursor = ((adapter_mp3cutter_recyclerview) owner.recyclerView.getAdapter()).getCursor();
                        if (cursor != null) {
                            if (cursor.getCount() > 0) {
                                try {
                                    // The row position is used as the cursor position, so rows
                                    // must follow cursor order; a failed id lookup or cut is
                                    // printed and swallowed.
                                    cursor.moveToPosition(position);
                                    long trackID = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));

                                    MusicUtils.cutSong(owner.getActivity(), trackID);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    class ItemLongClickHandler implements ItemClickSupport.OnItemLongClickListener{
        final Fragment_mp3cutter owner;
        ItemLongClickHandler(Fragment_mp3cutter owner){
            this.owner=owner;
        }

        @Override
        public boolean onItemLongClicked(RecyclerView recyclerView,  final int position, View v) {
            new Handler().post(new Runnable() {

                @Override
                public void run() {
                    Cursor cursor = ((adapter_mp3cutter_recyclerview) owner.recyclerView.getAdapter()).getCursor();
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            try {
                                cursor.moveToPosition(position);
                                long songId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                                // Playback is paused before the song is handed to
                                // playUsingOpenWith.
                                MusicUtils.pause();
                                MusicUtils.playUsingOpenWith(owner.getActivity(), songId);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            // Returning true marks the long press as consumed.
            return true;
        }
    }

    @Override
    public void onDestroyView() {
        // Called from both destroy hooks; once a load has been cancelled loadTask is null, so a
        // second call finds nothing to cancel.
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        cancelLoad();
        super.onDestroy();
    }

    private void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {

            // cancel(true) also interrupts the background thread, and onCancelled closes the
            // cursor of a cancelled task.
            loadTask.cancel(true);
            loadTask = null;
        }
    }

}
