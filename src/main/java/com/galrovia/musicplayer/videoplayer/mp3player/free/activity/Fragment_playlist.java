/*
 * Shows the playlists returned by PlaylistUtil.queryPlaylists in a RecyclerView, with a fixed
 * recently-added entry at the top, and lets the user create, open, play, queue, send, rename, edit
 * and delete them. An AsyncTask reads the playlist rows off the main thread, and its onPostExecute
 * refills the shared playlists list and installs a fresh adapter. Create and rename reload through
 * loadPlaylists, while delete edits the list in place. The list and RecyclerView made in
 * onCreateView must exist before the first load, which onActivityCreated starts, and an unfinished
 * load is cancelled when the view or fragment is destroyed.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.galrovia.musicplayer.videoplayer.mp3player.free.MusicUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.MyApplication;
import com.galrovia.musicplayer.videoplayer.mp3player.free.PlaylistUtil;
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.adapter_playlist_recyclerview;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ItemClickSupport;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.playlistobj;

import java.util.ArrayList;

public class Fragment_playlist extends Fragment implements MusicUtils.Defs{

    private RecyclerView recyclerView;
    /**
     * Backing list for the adapter. After each successful load, index 0 is the recently-added
     * pseudo-entry and real playlists start at index 1, so list positions equal adapter positions.
     */
    private ArrayList<playlistobj> playlists;
    /**
     * The most recent load, kept so that a newer load or teardown can cancel it.
     */
    private LoadPlaylistsTask loadTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so recyclerView and playlists already exist when the task's
        // onPostExecute uses them.
        loadPlaylists();
    }
    private void cancelLoading() {
        // Only a task that is still pending or running is cancelled and cleared; a finished or
        // absent task is left alone. A cancelled AsyncTask skips onPostExecute, so a stale result
        // is never applied.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the new-playlist action never
        // appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_creat_playlist, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_new_playlist:
                // New-playlist dialog, with a name field and OK and cancel buttons from the
                // diag_nw_playlist layout.
                final Dialog dialog = new Dialog(getActivity(), R.style.MyAlertDialogStyle);
                dialog.setTitle(R.string.new_playlist);
                dialog.setContentView(R.layout.diag_nw_playlist);
                final Button button = (Button) dialog.findViewById(R.id.btn_ok);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Creates the playlist from whatever the field holds, then reloads so that
                        // the new row appears in the list.
                        PlaylistUtil.createPlaylist(getActivity().getContentResolver(),
                                ((EditText)dialog.findViewById(R.id.playlist_name)).getText().
                                        toString());
                        dialog.dismiss();
                        loadPlaylists();
                    }
                });
                final Button cancel = (Button) dialog.findViewById(R.id.btn_cancel);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                final EditText editText = (EditText) dialog.findViewById(R.id.playlist_name);
                // OK starts disabled because the field starts empty; the watcher below enables it
                // once a name is typed.
                button.setEnabled(false);
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        final String typedName = s.toString();
                        // An empty name disables OK again, for example after every character has
                        // been deleted.
                        if (typedName.equals(null) || typedName.equals("")) {
                            button.setEnabled(false);
                        }else{
                            try {
                                button.setEnabled(true);
                                // An existing playlist with this name would be overwritten
                                long id = PlaylistUtil.getPlaylist(getActivity().getContentResolver(), typedName);
                                // getPlaylist returns -1 when no playlist has this name. Typing
                                // "Road" with no such playlist labels the button create, while an
                                // existing "Road" labels it overwrite.
                                button.setText(id == -1?R.string.create:R.string.overwrite);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
                dialog.show();
                return true;
            default:
                break;
        }
        // Items other than the new-playlist action return false, leaving them to other handlers.
        return false;
    }
    /**
     * Starts a fresh background load, first cancelling any unfinished one so that only the newest
     * result reaches the list. It is package-private so PlaylistRenameListener can call it after a
     * rename.
     */
    final void loadPlaylists() {
        if (loadTask !=null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true); }
            loadTask = new LoadPlaylistsTask();
            loadTask.execute();
        }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Reuses the fragment_album layout; only its RecyclerView with id rv is used here.
        View rootView = inflater.inflate(R.layout.fragment_album,container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        // Stays empty until the first load finishes, and both click listeners bounds-check against
        // it, so taps before then do nothing.
        playlists = new ArrayList<>();
        recyclerView.setLayoutManager(mLayoutManager);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickListener());
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemLongClickListener());
        return rootView;
    }
    class ItemClickListener implements ItemClickSupport.OnItemClickListener {
        @Override
        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
            // Position 0 is the recently-added entry: it opens ActivityTrack with ACTION_VIEW and
            // the key rcntly_aded instead of an id. Any other row opens with ACTION_EDIT and that
            // playlist's id as a string. With rows [Recently added, Party], a tap on row 1 sends
            // Party's id.
            if (position >= 0 && position < playlists.size()) {
                try {
                    startActivity(new Intent(getActivity(),ActivityTrack.class).setAction
                            (position == 0 ?Intent.ACTION_VIEW : Intent.ACTION_EDIT)
                            .putExtra("playlist", position == 0 ? "rcntly_aded" :
                                    playlists.get(position).getId().toString()));
                }catch (Exception e){
                        // A failing startActivity is only logged, so the list stays open.
                        e.printStackTrace();
                }
            }
        }
    }
    /**
     * Long-press menu for real playlists. Position 0, the recently-added entry, gets no menu: the
     * handler returns false, leaving the press unhandled.
     */
    class ItemLongClickListener implements ItemClickSupport.OnItemLongClickListener {
         class CancelDialogListener implements DialogInterface.OnClickListener {
            public final void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }
        @Override
        public boolean onItemLongClicked(RecyclerView recyclerView, final int position, final View v) {
            // Only positions 1 to size-1 pass, so the fixed entry can never be renamed or deleted.
            if (position > 0 && position < playlists.size()) {
                final String name = (playlists.get(position)).getName();
                // Labels in the order the switch below handles them: 0 play, 1 play next, 2 add to
                // queue, 3 send, 4 rename, 5 edit, 6 delete. Reordering this array requires
                // reordering the cases.
                String[] playList = {
                        getString(R.string.play),
                        getString(R.string.playnext),
                        getString(R.string.addtoqueue),
                        getActivity().getResources().getString(R.string.send),
                        getActivity().getResources().getString(R.string.rename),
                        getActivity().getResources().getString(R.string.edit),
                        getString(R.string.delete)
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
                builder.setTitle(name);
                builder.setNegativeButton(android.R.string.cancel, new CancelDialogListener());
                builder.setItems(playList, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                               switch (which) {
                                   case 0:
                                       if (position >= 0 && position < playlists.size()) {
                                           // Play, queue and send are posted through a Handler, so
                                           // they run after this click callback has returned, on
                                           // the thread that created the Handler.
                                           new Handler().post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    MusicUtils.playPlaylist(getActivity(),playlists.get(position).getId());
                                                }
                                            });
                                        }
                                        dialog.dismiss();
                                        break;
                                    case 1:
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Loads the playlist's song list and adds it to the
                                                // current queue with mode NEXT; case 2 does the same
                                                // with LAST.
                                                MusicUtils.addToCurrentPlaylist(getActivity(),MusicUtils.getSongListForPlaylist(getActivity(),((playlistobj)playlists.get(position)).getId()),MediaPlaybackService.NEXT);
                                            }
                                        });
                                        dialog.dismiss();
                                        break;
                                    case 2:
                                        new Handler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                MusicUtils.addToCurrentPlaylist(getActivity(),MusicUtils.getSongListForPlaylist(getActivity(),((playlistobj)playlists.get(position)).getId()),MediaPlaybackService.LAST);
                                            }
                                        });
                                        dialog.dismiss();
                                        break;
                                   case 3:
                                       new Handler().post(new Runnable() {
                                           @Override
                                           public void run() {
                                               MusicUtils.sendPlaylist(getActivity(), playlists.get(position).getId());
                                           }
                                       });
                                       dialog.dismiss();
                                       break;
                                   case 4:
                                       // Rename passes the current id and name to PlaylistUtil.
                                       // PlaylistRenameListener reloads this fragment when
                                       // PlaylistUtil reports its event.
                                       PlaylistUtil.renamePlaylist(getActivity(), playlists.get(position).getId(), playlists.get(position).getName(), new PlaylistRenameListener(Fragment_playlist.this));
                                       dialog.dismiss();
                                       break;
                                   case 5:
                                       dialog.dismiss();
                                       try {
                                           // Edit opens the same screen as tapping a real
                                           // playlist: ACTION_EDIT with the id.
                                           startActivity(new Intent(getActivity(), ActivityTrack.class).setAction
                                                   (Intent.ACTION_EDIT).putExtra("playlist", playlists.get(position).getId().toString()));
                                       }catch (Exception e){
                                             e.printStackTrace();
                                       }
                                       break;
                                   case 6:
                                       dialog.dismiss();
                                       // Delete asks for confirmation first, with the playlist's
                                       // name as the message.
                                       AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.MyAlertDialogStyle);
                                       builder.setTitle(R.string.delete);
                                       builder.setMessage(playlists.get(position).getName());
                                       builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                               dialog.dismiss();
                                           }
                                       });
                                       class DeleteConfirmListener implements DialogInterface.OnClickListener {
                                           @Override
                                           public final void onClick(DialogInterface dialogInterface, int i) {
                                               // Deletes the MediaStore row whose URI is
                                               // EXTERNAL_CONTENT_URI with the playlist id
                                               // appended.
                                               getActivity().getContentResolver().delete(ContentUris.withAppendedId
                                               (MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlists.get(position).getId
                                               ()), null, null);
                                               // position was captured at long-press time. The list
                                               // is not reloaded here, so the rows after it shift
                                               // down by one and the adapter is told to redraw.
                                               playlists.remove(position);
                                               Fragment_playlist.this.recyclerView.getAdapter().notifyDataSetChanged();
                                               dialogInterface.dismiss();
                                           }
                                       }
                                       builder.setPositiveButton(R.string.delete, new DeleteConfirmListener());
                                       AlertDialog alert = builder.create();
                                       alert.show();
                                       break;
                               }
                            }
                     });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // Returning true marks the long press as handled.
                return true;
            }
            return false;
        }
    }

    @Override
    public void onDestroy() {
        // Calling this twice is harmless, because cancelLoading ignores a null or finished task.
        cancelLoading();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Stops a pending load before the view goes away, so its result is not applied to the
        // discarded RecyclerView.
        cancelLoading();
        super.onDestroyView();
    }

    /**
     * Uses raw ArrayList types. doInBackground yields playlistobj items, or null when the cursor
     * is null or the task is cancelled midway.
     */
    private class LoadPlaylistsTask extends AsyncTask<Void, ArrayList, ArrayList> {
        protected final ArrayList doInBackground(Void... params) {
            // Runs off the main thread. Column 0 of each row is read as the id and column 1 as the
            // name, so the query's column order matters.
            Cursor query = PlaylistUtil.queryPlaylists(getActivity().getContentResolver());
            if (query != null) {
                ArrayList arrayList = new ArrayList();
                while (query.moveToNext()) {
                    // Checked on every row so that a cancel stops early; the cursor is closed on
                    // this path as well as after the loop.
                    if (isCancelled()) {
                        query.close();
                        return null;
                    }
                    playlistobj playlist = new playlistobj();
                    playlist.setId(query.getLong(0));
                    playlist.setname(query.getString(1));
                    arrayList.add(playlist);
                }
                query.close();
                return arrayList;
            }
            return null;
        }
        protected final void onPostExecute(final ArrayList arrayList) {
            super.onPostExecute(arrayList);
            // A cancelled or empty-cursor load leaves the current list and adapter untouched.
            if (!isCancelled() && arrayList != null) {
                if (playlists != null) {
                    // Emptied before the refill, so repeated loads do not duplicate rows.
                    playlists.clear();
                }
                // Pseudo-entry for recently added songs, always shown first
                playlistobj recentlyAdded = new playlistobj();
                // This is the id given to the pseudo-entry. Clicks on position 0 never use it;
                // they pass rcntly_aded instead.
                recentlyAdded.setId(1000001L);
                recentlyAdded.setname(getString(R.string.recently_added));
                playlists.add(recentlyAdded);
                playlists.addAll(arrayList);
                // A new adapter is built on every load and tinted with the primary color from
                // MyApplication.
                adapter_playlist_recyclerview adapter = new adapter_playlist_recyclerview(getActivity(), playlists);
                adapter.setFolderColor(MyApplication.getPrimaryColor());
                recyclerView.setAdapter(adapter);
            }
        }
    }
}
