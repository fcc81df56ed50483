/*
 * Holds one video's id, title, duration, path, content URI and date taken, and lets lists of
 * videos travel between components as Parcelable extras. getType always returns 0, the data type
 * defined in ListItem.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast;

import android.os.Parcel;
import android.os.Parcelable;

public class VideoItem implements ListItem, Parcelable {
    private String dateTaken;
    private String duration;
    private long id;
    private String path;
    private String title;
    private String videoUri;


    /**
     * Rebuilds items through the private Parcel constructor, and the CREATOR field needs it.
     */
    static class VideoItemCreator implements Creator<VideoItem> {
        VideoItemCreator() {
        }

        public final VideoItem createFromParcel(Parcel parcel) {
            return new VideoItem(parcel);
        }

        public final VideoItem[] newArray(int length) {
            return new VideoItem[length];
        }
    }

    public VideoItem(long id, String title, String duration, String videoUri, String path, String dateTaken) {

        this.id = id;
        this.title = title;
        this.duration = duration;
        this.videoUri = videoUri;
        this.path = path;
        this.dateTaken = dateTaken;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them: id, title, duration, path,
     * videoUri. Changing the order on one side only would swap the strings. dateTaken is not part
     * of the parcel.
     */
    private VideoItem(Parcel parcel) {
        this.id = parcel.readLong();
        this.title = parcel.readString();
        this.duration = parcel.readString();
        this.path = parcel.readString();
        this.videoUri = parcel.readString();
    }

    public long getId() {
        return this.id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getDuration() {
        return this.duration;
    }

    public String getDateTaken() {
        return this.dateTaken;
    }

    public String getvideoUri() {
        return this.videoUri;
    }

    public String getPath() {
        return this.path;
    }


    public int getType() {
        return 0;
    }


    public int describeContents() {
        return 0;
    }


    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeString(this.title);
        parcel.writeString(this.duration);
        parcel.writeString(this.path);
        parcel.writeString(this.videoUri);
    }


    /**
     * The Parcelable contract requires this public static field named CREATOR so that items can be
     * rebuilt, for example by getParcelableArrayListExtra.
     */
    public static final Creator<VideoItem> CREATOR = new VideoItemCreator();
}
