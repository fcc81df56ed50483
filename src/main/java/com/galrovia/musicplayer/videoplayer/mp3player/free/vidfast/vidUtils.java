/*
 * Static MediaStore and time-formatting helpers for the video screens: collecting every video id
 * in one bucket and turning millisecond durations into clock text.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.vidfast;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

public class vidUtils {

    private static final long[] EMPTY_IDS = new long[0];

    /**
     * Returns the ids of videos whose bucket display name equals bucketName, ordered by title; the
     * array length is the row count. A null cursor or a thrown exception gives the shared empty
     * array.
     */
    public static long[] getVideoIdsfromPath(final Context context, final String bucketName) {

        Cursor cursor = null;

        try {

            int idColumnIndex;
            int count;
            long[] idList;

            cursor = context.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null,
                    MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " = ?",
                    new String[]{bucketName},
                    MediaStore.Video.Media.TITLE + " ASC");

            if (cursor != null) {

                count = cursor.getCount();
                idList = new long[count];

                if (cursor.moveToFirst()) {
                    idColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);

                    for (int i = 0; i < count; i++) {
                        idList[i] = cursor.getLong(idColumnIndex);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
                return idList;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return EMPTY_IDS;
    }


    /**
     * Splits milliseconds into hours, minutes and seconds and drops leftover milliseconds. 3725000
     * gives 1 h with 125000 left, then 2 min with 5000 left, then 5 s, so "01:02:05". 65000 gives
     * "01:05", since the hour part appears only when it is nonzero.
     */
    public static String toFormattedTime(int millis) {

        String formattedTime = "";

        try {
            int hours = millis / MilliSeconds.ONE_HOUR;
            millis -= hours * MilliSeconds.ONE_HOUR;

            int minutes = millis / MilliSeconds.ONE_MINUTE;
            millis -= minutes * MilliSeconds.ONE_MINUTE;

            int seconds = millis / MilliSeconds.ONE_SECOND;

            if (hours > 0) {
                formattedTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            } else {
                formattedTime = String.format("%02d:%02d", minutes, seconds);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return formattedTime;

    }

    /**
     * Millisecond lengths used by toFormattedTime: 1000, 60 * 1000 and 60 * 60 * 1000.
     */
    public class MilliSeconds {

        public static final int ONE_SECOND = 1000;
        public static final int ONE_MINUTE = 60000;
        public static final int ONE_HOUR = 3600000;
    }
}
