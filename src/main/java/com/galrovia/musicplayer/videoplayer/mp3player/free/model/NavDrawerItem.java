/*
 * Holds a title and a notification flag for one drawer entry; the no-argument constructor leaves
 * the title null and the flag false until the setters are called.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.model;

public class NavDrawerItem {
    private String title;
    private boolean showNotify;

    public NavDrawerItem(){

    }

    public NavDrawerItem(boolean showNotify, String title){
        this.showNotify = showNotify;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowNotify() {
        return showNotify;
    }

    public void setShowNotify(boolean showNotify) {
        this.showNotify = showNotify;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
