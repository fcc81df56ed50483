/*
 * Callback given to PlaylistUtil.renamePlaylist by the playlist fragment's long-press menu; each
 * event reloads that fragment's playlists.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.activity;

import com.galrovia.musicplayer.videoplayer.mp3player.free.PlaylistUtil;

class PlaylistRenameListener implements PlaylistUtil.OnPlaylistEventListener {
    final Fragment_playlist fragment;

    PlaylistRenameListener(Fragment_playlist fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onEvent() {
        fragment.loadPlaylists();
    }
}
