/*
 * Torch states that the flash utilities pass to setTorchMode.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.fla;

public enum  TorchMode {
    None,
    Unavailable,
    SwitchedOn,
    SwitchedOff
}
