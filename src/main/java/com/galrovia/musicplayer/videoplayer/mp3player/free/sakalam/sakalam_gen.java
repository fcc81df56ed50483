/*
 * Shows a list of genres loaded on a background thread and offers actions on the songs of each
 * genre. onActivityCreated starts GenreLoadTask. The task fetches a genre cursor through
 * MusicUtils.getCursorArtiAlbuGend, then on the main thread hides the progress bar and binds the
 * cursor to a new adapter_genres_recyclerview. A tap and a long press both copy the genre name and
 * id from the tapped row's text views into the shared genreName and genreId fields. A tap hands
 * the genre's song cursor to MainActivity.fillDetaildata; a long press opens a popup to play,
 * queue, add to a playlist, send or delete the genre's songs.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MediaPlaybackService;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MainActivity;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.adapter_genres_recyclerview;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ItemClickSupport;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.animatedPopUp;

public class sakalam_gen extends Fragment implements MusicUtils.Defs {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * The load currently in flight or last run; each refresh replaces it, and cancelLoadTask sets
     * it to null only when it cancels an unfinished task.
     */
    private GenreLoadTask loadTask;
    /**
     * Name and id text of the last tapped or long-pressed row; the id is kept as a string and
     * parsed with Long.valueOf after trimming.
     */
    private String genreName;
    private String genreId;

    /**
     * A finished task is left alone and stays referenced; an unfinished one is cancelled with
     * interruption, and its onCancelled then closes any cursor it had already produced.
     */
    private void cancelLoadTask() {
        if(loadTask != null
                && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fragments get onActivityCreated after onCreateView, so recyclerView and progressBar
        // exist before the load task's onPreExecute and onPostExecute use them.
        refreshAsynchTask();
    }

    /**
     * Delegates to MainActivity.doublebackexit when hosted there; under any other activity a back
     * press does nothing here.
     */
    public void onBack() {
        if(getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).doublebackexit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar2);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // A tap opens the genre's song list and a long press opens the action popup, both through
        // the listeners below.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new GenreClickListener(this));
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new GenreLongClickListener(this));
        return view;
    }

    @Override
    public void onDestroy() {
        cancelLoadTask();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancelling in onDestroyView as well as onDestroy stops a load from outliving the views
        // it would fill; the second call finds loadTask null or finished and does nothing.
        cancelLoadTask();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // No reload happens on resume; the list changes only when refreshAsynchTask is called
        // again.
        super.onResume();
    }

    /**
     * Public so the list can be reloaded from outside. An unfinished previous task is cancelled,
     * so AsyncTask routes its result to onCancelled, which closes the cursor instead of binding
     * it.
     */
    public void refreshAsynchTask() {
        if(loadTask != null
                && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
        }
        loadTask = new GenreLoadTask(this);
        loadTask.execute();
    }

    /**
     * Keeps its own reference to the fragment and reaches the fragment's views through it on the
     * main thread.
     */
    private class GenreLoadTask extends AsyncTask<Object, Void, Object> {

        final sakalam_gen fragment;

        private GenreLoadTask(sakalam_gen fragment) {
            this.fragment = fragment;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            // Runs off the main thread; the Object returned is the genre cursor, cast back in
            // onPostExecute, and null leaves the current list untouched.
            return MusicUtils.getCursorArtiAlbuGend(fragment.getContext(), MusicUtils.GENRES);
        }

        @Override
        protected final void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The spinner is hidden before the cancel and null checks, so it stops even when
            // nothing new is shown.
            if (fragment.progressBar != null) {
                fragment.progressBar.setVisibility(View.INVISIBLE);
            }
            if (isCancelled() || result == null) {
                return;
            }
            // Each successful load builds a fresh adapter around the new cursor and replaces the
            // previous one.
            adapter_genres_recyclerview adapter = new adapter_genres_recyclerview(fragment.getActivity(), (Cursor) result);
            adapter.setFolderColor(MyApplication.getSecColor());
            fragment.recyclerView.setAdapter(adapter);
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
            // Runs on the main thread before doInBackground, so the spinner is visible for the
            // whole load.
            fragment.progressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Long press on a genre row: resolves the genre's song ids and shows a six-item action popup
     * anchored to the row's menu icon.
     */
    class GenreLongClickListener implements ItemClickSupport.OnItemLongClickListener{

        final sakalam_gen fragment;

        GenreLongClickListener(sakalam_gen fragment){
            this.fragment = fragment;
        }

        @Override
        public final boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
            fragment.genreName = ((TextView) v.findViewById(R.id.txt_genre)).getText().toString();
            fragment.genreId = ((TextView) v.findViewById(R.id.txt_genre_id)).getText().toString();
            // Long.valueOf throws NumberFormatException if the id text is not a whole number after
            // trimming, so the popup is then never shown.
            final long id = Long.valueOf(fragment.genreId.trim());
            // These ids only decide whether the popup appears; each action looks the ids up again
            // when chosen, acting on the genre's songs at that moment.
            long[] idsarray = MusicUtils.getSongsIdsFromGenreId(fragment.getActivity(), id);
            // With a null name or no ids nothing is shown, yet the method still returns true and
            // consumes the long press.
            if (fragment.genreName != null && idsarray != null) {
                // The order of these labels is the order of the switch cases below: play 0, play
                // next 1, add to queue 2, add to playlist 3, send 4, delete 5; reordering one
                // means reordering the other.
                final String[] items = new String[] {
                        fragment.getActivity().getResources().getString(R.string.play),
                        fragment.getActivity().getResources().getString(R.string.playnext),
                        fragment.getActivity().getResources().getString(R.string.addtoqueue),
                        fragment.getActivity().getResources().getString(R.string.addtoplaylist),
                        fragment.getActivity().getResources().getString(R.string.send),
                        fragment.getActivity().getResources().getString(R.string.delete)
                };
                animatedPopUp mpopup = new animatedPopUp(fragment.getActivity(), v.findViewById(R.id.img_menu), items);
                mpopup.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
                    @Override
                    public final void onPopUpClicked(View view, int position) {
                        switch(position){
                            case 0:
                                // Cases 0 to 3 act only under MainActivity and are posted to a
                                // Handler on the current thread's looper, so they run after this
                                // click callback returns; cases 4 and 5 run at once with no host
                                // check.
                                if(fragment.getActivity() instanceof MainActivity){
                                    Handler handler = new Handler();
                                    class PlayGenreTask implements Runnable{
                                        @Override
                                        public final void run() {
                                            // Plays the genre's songs from the first one, index 0.
                                            MusicUtils.playAll(fragment.getActivity(), MusicUtils.getSongCursorForGenreId(fragment.getActivity(), id), 0);
                                        }
                                    }
                                    handler.post(new PlayGenreTask());
                                }
                                break;
                            case 1:
                                if(fragment.getActivity() instanceof MainActivity){
                                    Handler handler = new Handler();
                                    class AddGenreAsNextTask implements Runnable {
                                        @Override
                                        public final void run() {
                                            // MediaPlaybackService.NEXT places the genre's songs
                                            // right after the current track, while case 2 uses
                                            // LAST to append them to the end of the queue.
                                            MusicUtils.addToCurrentPlaylist(fragment.getActivity(), MusicUtils.getSongsIdsFromGenreId(fragment.getActivity(), id), MediaPlaybackService.NEXT);
                                        }
                                    }
                                    handler.post(new AddGenreAsNextTask());
                                }
                                break;
                            case 2:
                                if(fragment.getActivity() instanceof MainActivity){
                                    Handler handler = new Handler();

                                    class AddGenreToQueueTask implements Runnable {
                                        @Override
                                        public final void run() {
                                            MusicUtils.addToCurrentPlaylist(fragment.getActivity(), MusicUtils.getSongsIdsFromGenreId(fragment.getActivity(), id), MediaPlaybackService.LAST);
                                        }
                                    }
                                    handler.post(new AddGenreToQueueTask());
                                }
                                break;
                            case 3:
                                if(fragment.getActivity() instanceof MainActivity){
                                    Handler handler = new Handler();

                                    class AddGenreToPlaylistTask implements Runnable {
                                        @Override
                                        public final void run() {
                                            MusicUtils.addToPlaylist(fragment.getActivity(), MusicUtils.getSongsIdsFromGenreId(fragment.getActivity(), id));
                                        }
                                    }
                                    handler.post(new AddGenreToPlaylistTask());
                                }
                                break;
                            case 4:
                                // Send and delete take the same fresh id lookup as the other
                                // actions and run directly inside the popup callback.
                                MusicUtils.sendbyId(fragment.getActivity(),MusicUtils.getSongsIdsFromGenreId(fragment.getActivity(), id), false);
                                break;
                            case 5:
                                MusicUtils.deleteByIds(fragment.getActivity(), MusicUtils.getSongsIdsFromGenreId(fragment.getActivity(), id), false);
                                break;
                        }
                    }});
                mpopup.showPopUp();
            }
            // Returning true marks the long press as handled whether or not the popup opened.
            return true;
        }
    }

    /**
     * Tap on a genre row: opens that genre's songs through MainActivity.
     */
    class GenreClickListener implements ItemClickSupport.OnItemClickListener {

        final sakalam_gen fragment;

        GenreClickListener(sakalam_gen fragment){
            this.fragment = fragment;
        }

        @Override
        public final void onItemClicked(RecyclerView recyclerView, int position, View v) {
            fragment.genreName = ((TextView) v.findViewById(R.id.txt_genre)).getText().toString();
            fragment.genreId = ((TextView) v.findViewById(R.id.txt_genre_id)).getText().toString();
            // The song cursor is built with the trimmed, parsed genre id and handed over together
            // with the genre name; under any other host activity the tap only updates the two
            // fields.
            if(fragment.getActivity() instanceof MainActivity) {
                ((MainActivity) fragment.getActivity()).fillDetaildata(MusicUtils.getSongCursorForGenreId(fragment.getActivity(), Long.valueOf(fragment.genreId.trim())), fragment.genreName);
            }
        }
    }
}
