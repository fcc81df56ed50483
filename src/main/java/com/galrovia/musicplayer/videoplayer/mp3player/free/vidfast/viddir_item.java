/*
 * Data holder for one video folder. The setters fill in the bucket id, name, date, path, item
 * count and new flag, but getters exist only for the name, the count as text and the flag. getType
 * always reports TYPE_DATA from ListItem.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast;

/**
 * A video folder (media-store bucket) in the videos page.
 */
public class viddir_item implements ListItem {
    private long bucketId;
    private String bucketName;
    private String dateTaken;
    private String data;
    private int totalCount;
    private boolean newTag;

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setDateTaken(String dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    /**
     * The count is converted to text on each call, so a later setTotalCount is reflected.
     */
    public String getTotalCountString() {
        return String.valueOf(totalCount);
    }

    public void setNewTag(boolean newTag) {
        this.newTag = newTag;
    }

    public boolean isNewtag() {
        return newTag;
    }

    @Override
    public int getType() {
        return TYPE_DATA;
    }
}
