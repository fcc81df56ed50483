/*
 * Shows albums in a grid and lets the user open one, act on one through a popup, or select several
 * for batch actions. AlbumLoadTask fetches the album cursor off the main thread. Each load,
 * whether at start or after a sort change, builds a new adapter that shares selectedAlbums and
 * restores the scroll position. A long click enters action mode, which swaps the toolbar menu. The
 * mode ends when the last selection is removed, on cancel, on back, or when a batch action reports
 * completion through ActionCompleteListener.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.sakalam;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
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
import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.abyutils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MainActivity;
import com.galrovia.musicplayer.videoplayer.mp3player.free.adapter.adapter_album_recyclerview;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ItemClickSupport;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.animatedPopUp;

import java.util.ArrayList;

public class sakalam_al extends Fragment implements adapter_album_recyclerview.menuClick, MusicUtils.Defs {
    /**
     * Title of the most recently clicked row; it is overwritten by clicks, long clicks and
     * popup-menu clicks.
     */
    private String selectedAlbum;
  /**
   * Album titles chosen in action mode; each new adapter receives this same list, so selections
   * stay marked across reloads.
   */
  private  ArrayList<String> selectedAlbums = null;
    /**
     * Decides whether a click toggles a selection or opens the album, and which menu
     * onCreateOptionsMenu shows.
     */
    private boolean actionMode = false;
    private RecyclerView recyclerView;

    /**
     * Latest load; it is cancelled when the view or the fragment is destroyed if still unfinished.
     */
    private AlbumLoadTask refreshTask;
    private ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    private TextView warningText;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here, after onCreateView has set up the views that the task's callbacks use.
        refreshAsynchTask();

    }

    public void onBack() {
        try{
            // In action mode, back only clears the selection; otherwise MainActivity decides
            // whether to exit. Any exception is printed and ignored.
            if (actionMode){
                exitActionMode();
            }else if (getActivity() instanceof MainActivity){
                ((MainActivity) getActivity()).doublebackexit();
            }
        }catch (Exception e){
            e.printStackTrace();

        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The cast relies on the GridLayoutManager installed in onCreateView; the span count is
        // recomputed for the new screen configuration.
        GridLayoutManager layoutManager=(GridLayoutManager) recyclerView.getLayoutManager();
        layoutManager.setSpanCount(abyutils.getColumnCount(getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // In action mode the toolbar's menu is replaced directly, and the album menu is not
        // inflated.
        if (actionMode){
            showActionModeMenu();
        }else
            inflater.inflate(R.menu.menu_album, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.fragment_album,
                container,
                false);
        warningText=(TextView) rootview.findViewById(R.id.txt_warn);
        recyclerView=(RecyclerView) rootview.findViewById(R.id.rv);
        progressBar=(ProgressBar) rootview.findViewById(R.id.progressBar2);
        // Also kept in a field so onPostExecute can read and restore the scroll position.
        layoutManager=new GridLayoutManager(getActivity(),abyutils.getColumnCount(getActivity()) );


        recyclerView.setLayoutManager(layoutManager);
        // A fresh list is made on each view creation, so selections do not outlive the view.
        selectedAlbums=new ArrayList<>();
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // The row's displayed title is the album key, so two albums with the same title
                // share one selection entry.
                selectedAlbum  = ((TextView) v.findViewById(R.id.txt_album)).getText().toString();

                // In action mode only the clicked row is redrawn after toggling; otherwise the
                // album's songs are handed to MainActivity.
                if (actionMode){
                    if (selectedAlbums!=null){
                        toggleSelection(sakalam_al.this,selectedAlbum);
                        ((adapter_album_recyclerview) sakalam_al.this.recyclerView.getAdapter()).refreshPos(position);
                    }
                }else
                    if ( getActivity() instanceof  MainActivity){
                        ((MainActivity) getActivity()).fillDetaildata(MusicUtils.getSongCursorForArtiAlbu(getActivity(),selectedAlbum,MusicUtils.ALBUMS),selectedAlbum);
                    }

            }
        });


        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
                selectedAlbum  = ((TextView) v.findViewById(R.id.txt_album)).getText().toString();
                // The first long press enters action mode, and the same press then toggles its
                // album, so with an empty list that album becomes selected.
                if (!actionMode){
                    actionMode=true;
                    showActionModeMenu();
                }

                if (selectedAlbums!=null){
                    toggleSelection(sakalam_al.this,selectedAlbum);

                    ((adapter_album_recyclerview) sakalam_al.this.recyclerView.getAdapter()).refreshPos(position);
                }

                // Reports the long press as handled.
                return true;
            }
        });

        return rootview;
    }

    @Override
    public void onDestroy() {
        cancelRefreshTask();
        super.onDestroy();
    }

    private void cancelRefreshTask() {
        // The reference is cleared only when a running task was cancelled; a finished task stays
        // referenced.
        if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
            refreshTask.cancel(true);
            refreshTask=null;
        }
    }

    @Override
    public void onDestroyView() {

        cancelRefreshTask();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Unknown items return false so other menu handlers can take them.
        boolean wascalled=true;
        switch (item.getItemId()){
            case R.id.action_playsel:
            case R.id.action_playnextc:
            case R.id.action_delete:
            case R.id.action_shareslctd:
            case R.id.action_addtoqueue:
            case R.id.action_addtoplaylist:
               // All songs of every selected album are resolved to ids; the listener ends action
               // mode once MusicUtils reports completion.
               long[]ids=MusicUtils.getSongsIdsFromAlbumArtistNames(getActivity(),getSelectedAlbums(),MusicUtils.ALBUMS);
                MusicUtils.actionmodePressed(getActivity(),ids,item.getItemId(),new ActionCompleteListener(this));
                break;
            case R.id.action_defaulto:
                // Each sort choice stores a MediaStore album column as the sort order and then
                // reloads the grid.
                MusicUtils.setAlbumSortOrder(getActivity(), MediaStore.Audio.Albums.DEFAULT_SORT_ORDER);
                refreshAsynchTask();
                break;
            case R.id.action_album:
                MusicUtils.setAlbumSortOrder(getActivity(), MediaStore.Audio.Albums.ALBUM);
                refreshAsynchTask();
                break;
            case R.id.action_artist:
                MusicUtils.setAlbumSortOrder(getActivity(), MediaStore.Audio.Albums.ARTIST);
                refreshAsynchTask();
                break;
            case R.id.action_modecancel:

                exitActionMode();
                break;
            case R.id.action_songsn:
                MusicUtils.setAlbumSortOrder(getActivity(), MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                refreshAsynchTask();
                break;

            default:
                wascalled=false;
                break;
        }
     return   wascalled;
    }

    /**
     * Loads the album cursor in the background and swaps it into a new adapter on the main thread.
     */
    private class AlbumLoadTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBar.setVisibility(View.VISIBLE);


        }

        @Override
        protected Object doInBackground(Object... params) {
            Cursor cursor;

            cursor = MusicUtils.getCursorArtiAlbuGend(getContext(), MusicUtils.ALBUMS);

            return cursor;
        }

        @Override
        protected void onCancelled(Object result) {
            // A cancelled load's cursor is never shown, so it is closed here.
            if (result != null) {
                ((Cursor) result).close();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            if (progressBar!=null){
                progressBar.setVisibility(View.INVISIBLE);
            }

            // A cancelled task or a null cursor shows the warning text instead of replacing the
            // list.
            if (!isCancelled()&&result!=null) {

                warningText.setVisibility(View.GONE);// hide any warning text that might be visible already

                // A position of -1 means no scroll restore. The offset is the first child's top
                // minus the top padding; with a top of -30 and padding 0 it is -30, which keeps a
                // partly scrolled row in place.
                int position=-1;
                int offset=0;
                try{
                    position = layoutManager.findFirstVisibleItemPosition();

                        View mview = recyclerView.getChildAt(0);
                        if(mview!=null)
                            offset = mview.getTop() - recyclerView.getPaddingTop();

                }catch (Exception e){
                    e.printStackTrace();
                    // Position may already be set here, so a restore can still run with this
                    // offset.
                    offset=-1;
                }


                adapter_album_recyclerview adapter =new adapter_album_recyclerview(getActivity(),(Cursor)result,selectedAlbums);
                adapter.setMmenuClick(sakalam_al.this);
                // Replacing the adapter resets scrolling, which is why the position was captured
                // beforehand.
                recyclerView.setAdapter(adapter);

                // restore the previous scroll position after the adapter is replaced
                if(position!=-1)
                    layoutManager.scrollToPositionWithOffset(position,offset);




            }else {
                warningText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void refreshAsynchTask() {

        // A cancelled AsyncTask gets onCancelled rather than onPostExecute, so an older load
        // cannot overwrite the newer result.
        if (refreshTask != null && refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
            refreshTask.cancel(true);
        }
        refreshTask=new AlbumLoadTask();
        // execute runs tasks serially on the default executor, so the new load starts after the
        // previous one's background work returns.
        refreshTask.execute();

    }

    private void showActionModeMenu() {

        // If the activity has no toolbar with this id, the menu is left unchanged.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(R.menu.action_mode_fragments);
        }
    }

    private void exitActionMode() {
        // Resetting the flag before invalidating lets onCreateOptionsMenu inflate the album menu
        // again; notifying the whole adapter redraws every row unselected.
        actionMode=false;
       if (selectedAlbums!=null){
            selectedAlbums.clear();
           recyclerView.getAdapter().notifyDataSetChanged();

        }
        ((AppCompatActivity) getActivity()).supportInvalidateOptionsMenu();

    }

    public String[] getSelectedAlbums() {
       return selectedAlbums.toArray(new String[selectedAlbums.size()]);
    }


    /**
     * Removing the last title ends action mode; for example, toggling A when the selection is {A}
     * leaves it empty and exits.
     */
    static void toggleSelection(sakalam_al s, String albumname) {


        if (s.selectedAlbums.contains(albumname)){
            s.selectedAlbums.remove(albumname);

            if (s.selectedAlbums.size()<=0)
               s.exitActionMode();
        }
        else
           s.selectedAlbums.add(albumname);


    }

    @Override
    public void menuClicked(View v, int pos) {
        selectedAlbum  = ((TextView) v.findViewById(R.id.txt_album)).getText().toString();
        // Songs are looked up by the row's title, and the popup is shown only when ids were found.
        final long[]ids=MusicUtils.getSongsIdsFromAlbum_name(getActivity(),selectedAlbum);
     if (selectedAlbum!=null&&ids!=null){
         // The order of these labels fixes the positions used below: 0 play, 1 play next, 2 queue,
         // 3 playlist, 4 send, 5 delete.
         animatedPopUp popUp = new animatedPopUp(getActivity(), v.findViewById(R.id.img_menu), new String[]{getActivity().getResources().getString(R.string.play),
                 getActivity().getResources().getString(R.string.playnext),
                 getActivity().getResources().getString(R.string.addtoqueue),
                 getActivity().getResources().getString(R.string.addtoplaylist),
                 getActivity().getResources().getString(R.string.send),
                 getActivity().getResources().getString(R.string.delete)});

         popUp.setOnPopupClickListener(new animatedPopUp.OnPopupClickListener() {
             @Override
             public void onPopUpClicked(View v,int position) {

                 switch (position){
                     case 0:
                         // The Handler is bound to the calling thread's looper, so the action runs
                         // after the popup click handling returns.
                         new Handler().post(new Runnable() {
                             @Override
                             public void run() {
                                 MusicUtils.playAll(getActivity(),ids,0);
                             }
                         });
                         break;
                     case 1:
                         new Handler().post(new Runnable() {
                             @Override
                             public void run() {
                                 MusicUtils.addToCurrentPlaylist(getActivity(),ids,MediaPlaybackService.NEXT);
                             }
                         });
                         break;
                     case 2:
                         new Handler().post(new Runnable() {
                             @Override
                             public void run() {
                                 MusicUtils.addToCurrentPlaylist(getActivity(),ids,MediaPlaybackService.LAST);
                             }
                         });
                         break;
                     case 3:
                         new Handler().post(new Runnable() {
                             @Override
                             public void run() {
                                 MusicUtils.addToPlaylist(getActivity(),ids);
                             }
                         });
                         break;
                     case 4:
                         // Send and delete run directly, without being posted.
                         MusicUtils.sendbyId(getActivity(),ids,false);
                         break;
                     case 5:
                         MusicUtils.deleteByIds(getActivity(),ids,false);
                         break;
                 }

             }
         });  popUp.showPopUp();

     }
    }

    /**
     * Passed to MusicUtils batch actions so that finishing one clears the selection and restores
     * the album menu.
     */
    class ActionCompleteListener implements MusicUtils.eventListener{

        final sakalam_al fragment;

        ActionCompleteListener(sakalam_al fragment)
        {
            this.fragment=fragment;
        }

        @Override
        public void oncomplete() {
            fragment.exitActionMode();
        }
    }

}
