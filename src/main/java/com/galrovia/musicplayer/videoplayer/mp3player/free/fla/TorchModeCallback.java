/*
 * Listener registered through setTorchModeCallback to receive torch state changes.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.fla;

public interface TorchModeCallback {
    void onTorchModeChanged(TorchMode currentTorchMode);
}
