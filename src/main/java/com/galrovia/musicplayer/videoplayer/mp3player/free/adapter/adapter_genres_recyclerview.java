/*
 * Lists genres from a cursor and fills each row's track count in the background. Binding a row
 * sets the name, stores the genre _ID in a text view, clears the count text, tags it with the
 * position and starts a GenreCountTask. That task runs loadTrackCount off the UI thread, which
 * queries the genre's members and caches the count per position in trackCounts. onPostExecute then
 * writes the count only if the view's tag still matches. The menu icon triggers the row's long
 * click instead of having a listener of its own, and section names come from the first character
 * of the genre name.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.R;
import com.galrovia.musicplayer.videoplayer.mp3player.free.secindx.fastRecyclerView;

import java.lang.ref.WeakReference;

public class adapter_genres_recyclerview extends CursorRecyclerViewAdapter<adapter_genres_recyclerview.ViewHolder> implements fastRecyclerView.SectionedAdapter {
    private Context context;
    /**
     * Painted behind the cover on every bind. setFolderColor changes only the stored value, so
     * rows show a new color only when bound again.
     */
    private int folderColor = 0xFFEA2700;
    // Track counts cached by adapter position
    private String[] trackCounts;

    public adapter_genres_recyclerview(Context context, Cursor cursor) {
        super(cursor);
        this.context = context;
        // trackCounts is sized once, from this cursor's row count, and this class never resizes
        // it. A null cursor leaves it null, and every lookup then throws inside loadTrackCount and
        // gives null.
        if (cursor != null) {
            trackCounts = new String[cursor.getCount()];
        }
    }

    public void setFolderColor(int color) {
        if (folderColor != color)
            folderColor = color;
    }

    /**
     * Takes two arguments, the genre id and then the position as a string. The TextView is held
     * weakly, so a pending count does not keep a detached row alive.
     */
    class GenreCountTask extends AsyncTask<String, Void, String> {
        private final WeakReference<TextView> textRef;
        private String position;

        public GenreCountTask(TextView view) {
            this.textRef = new WeakReference<TextView>(view);
        }

        @Override
        protected String doInBackground(String... args) {
            // A task cancelled before it starts skips the query.
            if (isCancelled()) {
                return null;
            }
            // Kept for onPostExecute, which compares it with the view's tag.
            position = args[1];
            return loadTrackCount(args[0], args[1]);
        }

        @Override
        protected void onPostExecute(String count) {
            // A null count, from an empty genre, a failed query or a position outside the cache,
            // leaves the cleared text as it is.
            if (!isCancelled() && count != null) {
                try {
                    if (textRef != null) {
                        final TextView txtCount = textRef.get();
                        // A row reused for another genre meanwhile keeps that genre's count.
                        if (txtCount != null && position.equals(txtCount.getTag())) {
                            txtCount.setText(count + " " + context.getString(R.string.tracks));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Counts the genre's members, using the cached value for this position when present
    private String loadTrackCount(String genreId, String position) {
        String trackCount = null;
        try {
            // A position outside the array, or a null array, throws here, and the catch returns
            // null.
            if (trackCounts[Integer.parseInt(position)] != null) {
                trackCount = trackCounts[Integer.parseInt(position)];
            } else {
                // Queries the members of this genre on the external volume. Only the row count is
                // used, so the projection holds a single column. Long.valueOf throws on a
                // non-numeric id, which the catch turns into null.
                Cursor musiccursor = context.getContentResolver().query(
                        MediaStore.Audio.Genres.Members.getContentUri("external",
                                Long.valueOf(genreId)),
                        new String[]{MediaStore.Audio.Media.DISPLAY_NAME},
                        null, null, null);
                if (musiccursor == null) {
                    return trackCount;
                }
                // A genre with no members fails moveToFirst, so nothing is cached. It is queried
                // again on every bind and shows no count.
                if (musiccursor.moveToFirst()) {
                    // For example, 8 member rows give "8", stored at trackCounts[position] for
                    // later binds.
                    trackCount = String.valueOf(musiccursor.getCount());
                    trackCounts[Integer.parseInt(position)] = trackCount;
                }
                musiccursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return trackCount;
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        Cursor cursor = getCursor();
        String result = null;
        if (cursor != null) {
            try {
                cursor.moveToPosition(position);
                String name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                if (name != null && name.length() > 0) {
                    result = String.valueOf(name.charAt(0));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor, final int position) {
        if (null != cursor) {
            viewHolder.menuImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands the tap to whatever long-click handling the row has, so the menu icon
                    // and a long press act the same.
                    viewHolder.itemView.performLongClick();
                }
            });

            viewHolder.coverImage.setBackgroundColor(folderColor);
            viewHolder.genreNameText.setText(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.GenresColumns.NAME)));
            String gId = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
            String pos = String.valueOf(position);
            // Cleared and tagged before the task starts, so a recycled row shows no stale count
            // while it waits. For example, a row rebound from position 3 to 10 gets the tag "10",
            // and a late result for "3" is then dropped.
            viewHolder.trackCountText.setText("");
            viewHolder.trackCountText.setTag(pos);
            // A new task starts on every bind, including rebinds of the same row. The cache makes
            // repeats skip the query once a count is known.
            new GenreCountTask(viewHolder.trackCountText).execute(gId, pos);
            // Stores the genre _ID in the row's own text view.
            viewHolder.genreIdText.setText(gId);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_genres, parent, false));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView genreNameText;
        final TextView genreIdText;
        final TextView trackCountText;
        final ImageView menuImage;
        final ImageView coverImage;

        public ViewHolder(View v) {
            super(v);
            genreNameText = (TextView) v.findViewById(R.id.txt_genre);
            genreIdText = (TextView) v.findViewById(R.id.txt_genre_id);
            trackCountText = (TextView) v.findViewById(R.id.txt_trackno);
            menuImage = (ImageView) v.findViewById(R.id.img_menu);
            coverImage = (ImageView) v.findViewById(R.id.img_cover);
        }
    }
}
