/*
 * Reads the music library from the media store and carries out the app's actions on songs. Every
 * query goes through query(), which opens ScanningProgress once when the provider returns no
 * cursor. Song lists go through songs() and notExcluded(), which add the excluded folders kept in
 * shared preferences. Playback calls reach the service through service(): the binding made by
 * bindToService, or else MainActivity.mService. Deleting starts kalayukafiles for confirmation,
 * then delete() removes each file, its queue entry and its row; the nested Cutter writes a chosen
 * span of an MP3 or WAV file.
 */
package com.galrovia.musicplayer.videoplayer.mp3player.free;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aby.fileaccesstone.FilePermissonUtil;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.Activity_permission;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MainActivity;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MediaPlaybackService;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.ScanningProgress;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.kalayukafiles;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.ArtworkUtils;
import com.galrovia.musicplayer.videoplayer.mp3player.free.extras.PairValsForAudioUnderDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import info.androidhive.materialdesign.IMediaPlaybackService;

/**
 * The library's data (songs, albums, artists, genres, folders from the media store) and the
 * actions on songs, over the media store and the playback service.
 */
public class MusicUtils {

    public interface Defs {
    }

    /**
     * Called by actionmodePressed after any item, whether it matched an action or not.
     */
    public interface eventListener {
        void oncomplete();
    }

    /**
     * The token's wrapper is the key in connections, so unbindFromService needs the very token
     * that bindToService returned.
     */
    public static class ServiceToken {
        final ContextWrapper wrappedContext;

        ServiceToken(ContextWrapper context) {
            wrappedContext = context;
        }
    }

    /**
     * Kind codes. getSongCursorForArtiAlbu treats any value but ARTISTS as an album;
     * getCursorArtiAlbuGend treats any value but ARTISTS or ALBUMS as genres.
     */
    public static final int ARTISTS = 100;
    public static final int ALBUMS = 101;
    public static final int GENRES = 102;
    /**
     * Request code of the kalayukafiles confirmation; the activity that gets the result tells it
     * apart by this value.
     */
    private static final int DELETE_REQUEST = 134;
    /**
     * Song cursors keep _id first, so ids(c, 0) reads song ids from them.
     */
    private static final String[] SONG_COLUMNS = {"_id", "title", "artist", "album_id", "duration", "album"};
    /**
     * Base of every song selection; the other clauses are appended to it with AND.
     */
    private static final String MUSIC = "is_music=1 AND title != ''";
    private static final String KEY_SONG_SORT = "song_sort";
    private static final String KEY_ALBUM_SORT = "album_sort";
    private static final String KEY_ARTIST_SORT = "artist_sort";
    private static final String KEY_EXCLUDED = "excluded_dirs";
    /**
     * Minimum song length in seconds, 30 by default; shorter tracks go to getAllminiSongCursor
     * instead.
     */
    private static final String KEY_THRESHOLD = "key_threshold";
    /**
     * Maps a stored sort name to an ORDER BY clause; sort() looks the preference up here.
     */
    private static final HashMap<String, String> SORTS = new HashMap<>();
    private static final HashMap<String, String> ALBUM_SORTS = new HashMap<>();
    private static final HashMap<String, String> ARTIST_SORTS = new HashMap<>();

    static {
        SORTS.put("title", "title_key");
        SORTS.put("album", "album_key, track");
        SORTS.put("artist", "artist_key, title_key");
        SORTS.put("date_added", "date_added DESC");
        SORTS.put("duration", "duration DESC");
        // Two keys give the same album order, so either stored value sorts by album name.
        ALBUM_SORTS.put(MediaStore.Audio.Albums.DEFAULT_SORT_ORDER, "album_key");
        ALBUM_SORTS.put(MediaStore.Audio.Albums.ALBUM, "album_key");
        ALBUM_SORTS.put(MediaStore.Audio.Albums.ARTIST, "artist, album_key");
        ALBUM_SORTS.put(MediaStore.Audio.Albums.NUMBER_OF_SONGS, "numsongs DESC");
        ARTIST_SORTS.put(MediaStore.Audio.Artists.ARTIST_KEY, "artist_key");
        ARTIST_SORTS.put(MediaStore.Audio.Artists.ARTIST, "artist_key");
        ARTIST_SORTS.put(MediaStore.Audio.Artists.NUMBER_OF_TRACKS, "number_of_tracks DESC");
    }

    /**
     * Set when the connection from bindToService is made; cleared on disconnect or when the last
     * token is unbound.
     */
    private static IMediaPlaybackService sService;
    private static final HashMap<Context, ServiceConnection> connections = new HashMap<>();
    /**
     * Never reset in this class, so ScanningProgress is started at most once while the class stays
     * loaded.
     */
    private static boolean scanningShown;

    /**
     * A bound service wins; otherwise MainActivity's reference is used, which may also be null, so
     * every caller checks.
     */
    private static IMediaPlaybackService service() {
        return sService != null ? sService : MainActivity.mService;
    }

    /** Starts the playback service (so it outlives the binding) and binds the caller to it. */
    public static ServiceToken bindToService(Activity activity, final ServiceConnection callback) {
        // An activity embedded in another one binds through its parent.
        Activity realActivity = activity.getParent() != null ? activity.getParent() : activity;
        ContextWrapper wrapper = new ContextWrapper(realActivity);
        // bindService below passes flags 0, which doesn't create the service. Starting it first
        // lets the binding connect and keeps the service running after unbinding.
        wrapper.startService(new Intent(wrapper, MediaPlaybackService.class));
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                sService = IMediaPlaybackService.Stub.asInterface(service);
                // The shared reference is set before the caller's callback runs, so the callback
                // can already use service().
                if (callback != null) {
                    callback.onServiceConnected(name, service);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                if (callback != null) {
                    callback.onServiceDisconnected(name);
                }
                // Cleared after the callback, so the callback still sees the old reference.
                sService = null;
            }
        };
        if (wrapper.bindService(new Intent().setClass(wrapper, MediaPlaybackService.class), connection, 0)) {
            connections.put(wrapper, connection);
            return new ServiceToken(wrapper);
        }
        // A failed bind stores no connection; unbindFromService ignores the null token.
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        ServiceConnection connection = connections.remove(token.wrappedContext);
        if (connection != null) {
            token.wrappedContext.unbindService(connection);
        }
        // The shared reference is cleared only when no token remains, and service() can still fall
        // back to MainActivity.mService.
        if (connections.isEmpty()) {
            sService = null;
        }
    }

    public static void pause() {
        try {
            if (service() != null) {
                service().pause();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the list from the position (negative: the service picks one at random); a null or
     * empty list does nothing.
     */
    public static void playAll(Context context, long[] list, int position) {
        // Without a service the call is dropped, with no message.
        if (list == null || list.length == 0 || service() == null) {
            return;
        }
        try {
            service().open(list, position);
            service().play();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void playAll(Context context, Cursor cursor, int position) {
        // The cursor's rows are read but the cursor stays open; the caller still owns it and must
        // close it.
        playAll(context, getSongsIdsFromCursor(context, cursor), position);
    }

    /** Mode 2 puts the songs after the playing one, 3 at the end of the queue. */
    public static void addToCurrentPlaylist(Context context, long[] list, int mode) {
        if (list == null || list.length == 0 || service() == null) {
            return;
        }
        try {
            // The service places the songs. The toast fills songs_add_queue's number with the
            // count, so 3 ids show 3.
            service().enqueue(list, mode);
            Toast.makeText(context, String.format(Locale.getDefault(),
                    context.getString(R.string.songs_add_queue), list.length), Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public static void playPlaylist(Context context, Long playlistId) {
        playAll(context, getSongListForPlaylist(context, playlistId), 0);
    }

    public static long[] getSongListForPlaylist(Context context, Long playlistId) {
        // Members come in play order. ids() closes the cursor and returns null if the query
        // failed, which playAll ignores.
        Cursor c = query(context, MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        return ids(c, 0);
    }

    /** Fills MainActivity's now-playing bar from the service; hides it when nothing is loaded. */
    public static void updateNowPlaying(Activity activity) {
        View bar = activity.findViewById(R.id.nowplaying);
        // An activity without the bar is left alone.
        if (bar == null) {
            return;
        }
        try {
            IMediaPlaybackService s = service();
            if (s == null || s.getAudioId() == -1) {
                bar.setVisibility(View.INVISIBLE);
                return;
            }
            bar.setVisibility(View.VISIBLE);
            ((TextView) activity.findViewById(R.id.title)).setText(s.getTrackName());
            // A null artist and the media store's unknown marker both show the unk_artist text.
            String artist = s.getArtistName();
            ((TextView) activity.findViewById(R.id.artist)).setText(
                    artist == null || MediaStore.UNKNOWN_STRING.equals(artist) ? activity.getString(R.string.unk_artist) : artist);
            ((ImageView) activity.findViewById(R.id.cover)).setImageBitmap(getArtwork(activity, s.getAudioId(), s.getAlbumId()));
            ImageView playPause = (ImageView) activity.findViewById(R.id.menu_playpause);
            playPause.setImageResource(s.isPlaying() ? R.drawable.widget_music_pause : R.drawable.widget_music_play);
            // The listener calls service() at click time, so it acts on whatever service is
            // reachable then, not the one read above.
            playPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (service().isPlaying()) {
                            service().pause();
                        } else {
                            service().play();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** Plays the song that a search suggestion names (its intent data: the song's media Uri). */
    public static void handleSearchClick(String intentData, Context context) {
        if (intentData == null) {
            return;
        }
        try {
            // A Uri ending in /42 plays song 42. A last segment that is missing or not a number
            // throws NumberFormatException, which is logged, and nothing plays.
            long id = Long.parseLong(Uri.parse(intentData).getLastPathSegment());
            playAll(context, new long[]{id}, 0);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /** Queries the media store; when it doesn't answer, shows ScanningProgress until it does. */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
                               String[] selectionArgs, String sortOrder) {
        Cursor c = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        // Only an Activity can start ScanningProgress, and ScanningProgress never starts another
        // one; scanningShown limits it to once. The null cursor is still returned, so callers must
        // check it.
        if (c == null && context instanceof Activity && !(context instanceof ScanningProgress) && !scanningShown) {
            scanningShown = true;
            ((Activity) context).startActivityForResult(new Intent(context, ScanningProgress.class), 0);
        }
        return c;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String sort(Context context, HashMap<String, String> sorts, String key, String def) {
        // The stored name maps to a clause, so "duration" gives "duration DESC". An unknown name
        // falls back to the default's clause; if def has no entry either, the result is null.
        String order = sorts.get(prefs(context).getString(key, def));
        return order == null ? sorts.get(def) : order;
    }

    /** The selection that leaves out songs in excluded folders, with its arguments added to args. */
    private static String notExcluded(Context context, String selection, List<String> args) {
        // Each excluded folder adds a clause with two placeholders. The list passed in must
        // already hold the selection's own arguments, since these are appended after them.
        StringBuilder where = new StringBuilder(selection);
        for (String dir : getExcludedDirs(context)) {
            where.append(" AND substr(_data, 1, length(?)) != ?");
            // The trailing slash makes this a folder prefix: excluding /music/a hides
            // /music/a/x.mp3 but not /music/ab/x.mp3. The first copy feeds length(?), the second
            // the comparison.
            args.add(dir + "/");
            args.add(dir + "/");
        }
        return where.toString();
    }

    private static Cursor songs(Context context, Uri uri, String selection, List<String> args, String sort) {
        String where = notExcluded(context, selection, args);
        // notExcluded extends the list passed in, so each call needs a fresh list.
        return query(context, uri, SONG_COLUMNS, where, args.toArray(new String[args.size()]), sort);
    }

    private static List<String> args(String... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    private static long thresholdMillis(Context context) {
        // Converts seconds to milliseconds in long arithmetic; the default 30 gives 30000,
        // compared against the duration column.
        return prefs(context).getInt(KEY_THRESHOLD, 30) * 1000L;
    }

    public static Cursor getAllSongCursor(Context context) {
        // Songs at or above the threshold, in the stored song sort, which is title by default.
        return songs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MUSIC + " AND duration >= ?",
                args(String.valueOf(thresholdMillis(context))), sort(context, SORTS, KEY_SONG_SORT, "title"));
    }

    public static Cursor getAllminiSongCursor(Context context) {
        // The complement of getAllSongCursor: songs shorter than the threshold, always ordered by
        // title.
        return songs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MUSIC + " AND duration < ?",
                args(String.valueOf(thresholdMillis(context))), "title_key");
    }

    /** The songs added in the last two weeks, newest first. */
    public static Cursor getRecentSongCursor(Context context) {
        // date_added is in seconds, so the bound is now minus 1209600 seconds, which is 14 days.
        long since = System.currentTimeMillis() / 1000 - 14 * 24 * 3600;
        return songs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MUSIC + " AND date_added > ?",
                args(String.valueOf(since)), "date_added DESC, title_key");
    }

    public static Cursor getSongCursorForArtiAlbu(Context context, String name, int kind) {
        // An artist's songs are ordered by album and then title; an album's songs by track number
        // and then title.
        return songs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MUSIC + (kind == ARTISTS ? " AND artist = ?" : " AND album = ?"), args(name),
                kind == ARTISTS ? "album_key, title_key" : "track, title_key");
    }

    public static Cursor getSongCursorForGenreId(Context context, long genreId) {
        // The genre's member table, filtered by MUSIC and the excluded folders but not by the
        // threshold.
        return songs(context, MediaStore.Audio.Genres.Members.getContentUri("external", genreId), MUSIC,
                args(), "title_key");
    }

    /** 100 artists, 101 albums, 102 genres, with the columns their adapters read. */
    public static Cursor getCursorArtiAlbuGend(Context context, int kind) {
        // Artist and album orders come from the stored sort preferences; genres are always ordered
        // by name.
        switch (kind) {
            case ARTISTS:
                return query(context, MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        new String[]{"_id", "artist", "number_of_tracks", "number_of_albums"}, null, null,
                        sort(context, ARTIST_SORTS, KEY_ARTIST_SORT, MediaStore.Audio.Artists.ARTIST_KEY));
            case ALBUMS:
                return query(context, MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{"_id", "album", "artist", "numsongs"}, null, null,
                        sort(context, ALBUM_SORTS, KEY_ALBUM_SORT, MediaStore.Audio.Albums.DEFAULT_SORT_ORDER));
            default:
                return query(context, MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI,
                        new String[]{"_id", "name"}, null, null, "name");
        }
    }

    public static void setSongSortOrder(Context context, String order) {
        prefs(context).edit().putString(KEY_SONG_SORT, order).apply();
    }

    public static void setAlbumSortOrder(Context context, String order) {
        prefs(context).edit().putString(KEY_ALBUM_SORT, order).apply();
    }

    public static void setArtistSortOrder(Context context, String order) {
        prefs(context).edit().putString(KEY_ARTIST_SORT, order).apply();
    }

    public static Cursor getSongDetailsCurFrmId(Context context, long songId) {
        // cutSong reads this row by position (1 is _data, 3 is title, 6 is duration), so the
        // column order must stay as it is.
        return query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id", "_data", "album_id", "title", "artist", "album", "duration", "_size"},
                "_id=?", new String[]{String.valueOf(songId)}, null);
    }

    public static String getExactPath(Context context, String path) {
        try {
            // Resolves ".." and links; if the path can't be resolved, the input comes back
            // unchanged.
            return new File(path).getCanonicalPath();
        } catch (Exception e) {
            return path;
        }
    }

    private static long[] ids(Cursor c, int column) {
        // A null cursor gives null, not an empty array; callers treat null as no songs.
        if (c == null) {
            return null;
        }
        // The array is sized from getCount and filled by moveToNext. The cursor is then closed, so
        // it can't be reused.
        long[] list = new long[c.getCount()];
        for (int i = 0; c.moveToNext(); i++) {
            list[i] = c.getLong(column);
        }
        c.close();
        return list;
    }

    public static long[] getSongsIdsFromCursor(Context context, Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        // Throws if the cursor has no _id column.
        int column = cursor.getColumnIndexOrThrow("_id");
        long[] list = new long[cursor.getCount()];
        // Reads from row 0 whatever the cursor's current position is, and leaves the cursor on its
        // last row.
        for (int i = 0; i < list.length && cursor.moveToPosition(i); i++) {
            list[i] = cursor.getLong(column);
        }
        return list;
    }

    /**
     * The ids follow the order of positions, not the cursor's order: positions [4, 1] give row 4's
     * id, then row 1's.
     */
    public static long[] getSongsIdsFromCursorAtPostions(Context context, Cursor cursor, List<Integer> positions) {
        int column = cursor.getColumnIndexOrThrow("_id");
        long[] list = new long[positions.size()];
        for (int i = 0; i < list.length; i++) {
            cursor.moveToPosition(positions.get(i));
            list[i] = cursor.getLong(column);
        }
        return list;
    }

    public static long[] getAllSongs(Context context) {
        List<String> a = args();
        // Every song minus the excluded folders, with no duration threshold.
        String where = notExcluded(context, MUSIC, a);
        return ids(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, where,
                a.toArray(new String[a.size()]), "title_key"), 0);
    }

    public static long[] getSongsIdsFromAlbumArtistNames(Context context, String[] names, int kind) {
        ArrayList<Long> all = new ArrayList<>();
        for (String name : names) {
            // Ids are appended name by name, so a song matching two names, or a repeated name,
            // appears twice. A failed query adds nothing.
            long[] ids = ids(getSongCursorForArtiAlbu(context, name, kind), 0);
            for (int i = 0; ids != null && i < ids.length; i++) {
                all.add(ids[i]);
            }
        }
        return toArray(all);
    }

    public static long[] getSongsIdsFromAlbum_name(Context context, String album) {
        return ids(getSongCursorForArtiAlbu(context, album, ALBUMS), 0);
    }

    public static long[] getSongsIdsFromArtist_name(Context context, String artist) {
        return ids(getSongCursorForArtiAlbu(context, artist, ARTISTS), 0);
    }

    public static long[] getSongsIdsFromGenreId(Context context, long genreId) {
        return ids(getSongCursorForGenreId(context, genreId), 0);
    }

    private static long[] toArray(List<Long> list) {
        long[] a = new long[list.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = list.get(i);
        }
        return a;
    }

    /** The songs in and under the folders. */
    public static long[] getAllSongsUnderSelectedDir(Context context, String[] dirs) {
        // Null folders give null; an empty array gives an empty result.
        if (dirs == null) {
            return null;
        }
        ArrayList<Long> all = new ArrayList<>();
        for (String dir : dirs) {
            // A prefix match on the folder plus a slash takes its subfolders too. Each folder's
            // songs come ordered by path, one folder after another.
            long[] ids = ids(songs(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    MUSIC + " AND substr(_data, 1, length(?)) = ?", args(dir + "/", dir + "/"), "_data"), 0);
            for (int i = 0; ids != null && i < ids.length; i++) {
                all.add(ids[i]);
            }
        }
        return toArray(all);
    }

    /** The songs of the file's folder and the file's index among them (-1 if it isn't indexed). */
    public static PairValsForAudioUnderDir getAllSongsUnderSelectedFile(Context context, File file) {
        // The trailing slash makes the prefix that all three placeholders receive.
        String dir = file.getParent() + "/";
        // instr finds no further slash only for files directly in the folder. With /m/a/, the path
        // /m/a/x.mp3 leaves x.mp3 and is kept; /m/a/b/y.mp3 leaves b/y.mp3 and is dropped. Neither
        // MUSIC nor the excluded folders apply here.
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data"},
                "substr(_data, 1, length(?)) = ? AND instr(substr(_data, length(?) + 1), '/') = 0",
                new String[]{dir, dir, dir}, "_data");
        if (c == null) {
            // A failed query gives no songs and no index.
            return new PairValsForAudioUnderDir(new long[0], -1);
        }
        long[] ids = new long[c.getCount()];
        int pos = -1;
        for (int i = 0; c.moveToNext(); i++) {
            ids[i] = c.getLong(0);
            // A plain string match against _data, so a path spelled differently from the stored
            // one leaves pos at -1.
            if (file.getAbsolutePath().equals(c.getString(1))) {
                pos = i;
            }
        }
        c.close();
        return new PairValsForAudioUnderDir(ids, pos);
    }

    public static long[] getMediaItemIdsFromAbspaths(Context context, String[] paths) {
        if (paths == null) {
            return null;
        }
        ArrayList<Long> all = new ArrayList<>();
        for (String path : paths) {
            // Each path needs an exact _data match; a path with no row adds nothing.
            long[] ids = ids(query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"},
                    "_data=?", new String[]{path}, null), 0);
            for (int i = 0; ids != null && i < ids.length; i++) {
                all.add(ids[i]);
            }
        }
        return toArray(all);
    }

    /** Every folder on the way from the root to a song's file. */
    public static ArrayList<String> getDistinctMediaDirs(Context context) {
        // All music, excluded folders included.
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data"},
                MUSIC, null, null);
        if (c == null) {
            return null;
        }
        ArrayList<String> dirs = new ArrayList<>();
        while (c.moveToNext()) {
            File dir = new File(c.getString(0)).getParentFile();
            // Climbing stops at the first folder already listed, because its ancestors were added
            // with it. /s/m/a.mp3 adds /s/m, /s and /; a later /s/n/c.mp3 adds only /s/n.
            while (dir != null && !dirs.contains(dir.getAbsolutePath())) {
                dirs.add(dir.getAbsolutePath());
                dir = dir.getParentFile();
            }
        }
        c.close();
        return dirs;
    }

    public static ArrayList<String> getExcludedDirs(Context context) {
        ArrayList<String> dirs = new ArrayList<>();
        // Folders are stored one per line; an empty preference splits into one empty string, which
        // is skipped.
        for (String dir : prefs(context).getString(KEY_EXCLUDED, "").split("\n")) {
            if (!dir.isEmpty()) {
                dirs.add(dir);
            }
        }
        return dirs;
    }

    public static boolean isDirectoryExcluded(Context context, String path) {
        for (String dir : getExcludedDirs(context)) {
            // A folder covers itself and everything below it; /a/b doesn't cover /a/bc.
            if (path.equals(dir) || path.startsWith(dir + "/")) {
                return true;
            }
        }
        return false;
    }

    public static void toogleExcludedDirs(Context context, String path) {
        ArrayList<String> dirs = getExcludedDirs(context);
        // Removes the path if it is listed, else adds it. The match is exact, so a subfolder of an
        // excluded folder is added as its own entry.
        if (!dirs.remove(path)) {
            dirs.add(path);
        }
        StringBuilder value = new StringBuilder();
        for (String dir : dirs) {
            value.append(dir).append('\n');
        }
        // The list is rewritten whole, each folder followed by a newline, which is the form
        // getExcludedDirs splits.
        prefs(context).edit().putString(KEY_EXCLUDED, value.toString()).apply();
    }

    /** The selection mode's actions, of the pages (action_*) and of the details pane (acti_action_*). */
    public static void actionmodePressed(Context context, long[] ids, int itemId, eventListener listener) {
        // Each action has two item ids, one from the pages and one from the details pane, and both
        // lead to the same call.
        if (itemId == R.id.action_playsel || itemId == R.id.acti_action_playselecd) {
            playAll(context, ids, 0);
        } else if (itemId == R.id.action_playnextc || itemId == R.id.acti_action_playnextc) {
            addToCurrentPlaylist(context, ids, MediaPlaybackService.NEXT);
        } else if (itemId == R.id.action_addtoqueue || itemId == R.id.acti_action_addtoqueue) {
            addToCurrentPlaylist(context, ids, MediaPlaybackService.LAST);
        } else if (itemId == R.id.action_addtoplaylist || itemId == R.id.acti_action_addtoplaylist) {
            addToPlaylist(context, ids);
        } else if (itemId == R.id.action_shareslctd || itemId == R.id.acti_action_shareslctd) {
            sendbyId(context, ids, false);
        } else if (itemId == R.id.action_delete || itemId == R.id.acti_action_delete) {
            // For the delete item the context must be an Activity, or the cast throws.
            deleteByIds((Activity) context, ids, false);
        }
        if (listener != null) {
            listener.oncomplete();
        }
    }

    /** Asks which playlist (an existing one or a new one) and adds the songs to it. */
    public static void addToPlaylist(final Context context, final long[] ids) {
        if (ids == null || ids.length == 0) {
            return;
        }
        final ContentResolver resolver = context.getContentResolver();
        Cursor c = PlaylistUtil.queryPlaylists(resolver);
        final ArrayList<Long> playlistIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // Row 0 is the new-playlist entry, so item which maps to playlistIds.get(which - 1).
        names.add(context.getString(R.string.new_playlist));
        while (c != null && c.moveToNext()) {
            // Column 0 is taken as the playlist id and column 1 as its name.
            playlistIds.add(c.getLong(0));
            names.add(c.getString(1));
        }
        if (c != null) {
            c.close();
        }
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle(R.string.addtoplaylist)
                .setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            newPlaylist(context, ids);
                        } else {
                            PlaylistUtil.addToPlaylist(context, ids, playlistIds.get(which - 1));
                        }
                    }
                }).show();
    }

    private static void newPlaylist(final Context context, final long[] ids) {
        final Dialog dialog = new Dialog(context, R.style.MyAlertDialogStyle);
        dialog.setTitle(R.string.new_playlist);
        dialog.setContentView(R.layout.diag_nw_playlist);
        final EditText name = (EditText) dialog.findViewById(R.id.playlist_name);
        ((Button) dialog.findViewById(R.id.btn_ok)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = name.getText().toString().trim();
                // An empty name keeps the dialog open.
                if (text.isEmpty()) {
                    return;
                }
                long id = PlaylistUtil.createPlaylist(context.getContentResolver(), text);
                // -1 from createPlaylist means no playlist was made, so nothing is added; the
                // dialog closes either way.
                if (id != -1) {
                    PlaylistUtil.addToPlaylist(context, ids, id);
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private static Uri mediaUri(long id, boolean isVideo) {
        return ContentUris.withAppendedId(isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /** Shares the songs (or videos) as their media Uris. */
    public static void sendbyId(Context context, long[] ids, boolean isVideo) {
        if (ids == null || ids.length == 0) {
            return;
        }
        Intent intent;
        // One item is shared with ACTION_SEND and a single stream; more items use
        // ACTION_SEND_MULTIPLE with a list.
        if (ids.length == 1) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, mediaUri(ids[0], isVideo));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (long id : ids) {
                uris.add(mediaUri(id, isVideo));
            }
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(isVideo ? "video/*" : "audio/*");
        // Lets the receiving app read the content Uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent, R.string.send);
    }

    public static void sendPlaylist(Context context, Long playlistId) {
        sendbyId(context, getSongListForPlaylist(context, playlistId), false);
    }

    private static void startChooser(Context context, Intent intent, int title) {
        Intent chooser = Intent.createChooser(intent, context.getString(title));
        // Starting an activity from a context that isn't an Activity needs a new task.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // When no app handles the intent, the user gets a failed toast instead of a crash.
            Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
        }
    }

    /** Asks to confirm (kalayukafiles, request 134) before deleting the songs or videos. */
    public static void deleteByIds(Activity activity, long[] ids, boolean isVideo) {
        if (ids == null || ids.length == 0) {
            return;
        }
        // The count fills the prompt's number, so 4 ids give the text for 4 items.
        String prompt = String.format(Locale.getDefault(), activity.getString(
                isVideo ? R.string.delete_videos_desc : R.string.delete_songs_desc), ids.length);
        // kalayukafiles gets the prompt, the kind and the ids under abyutils' keys, and answers
        // with request 134.
        activity.startActivityForResult(new Intent(activity, kalayukafiles.class)
                .putExtra(abyutils.desc, prompt)
                .putExtra(abyutils.isvideo, isVideo)
                .putExtra(abyutils.items, ids), DELETE_REQUEST);
    }

    public static void deleteTracks(Activity activity, long[] ids, boolean isVideo) {
        // Deletes directly, with no tree fallback; the outcome isn't returned.
        delete(activity, null, ids, isVideo);
    }

    public static boolean deleteTracksapi21(Activity activity, FilePermissonUtil util, long[] ids, boolean isVideo) {
        // With the util, a file that File.delete can't remove goes through the stored tree. The
        // first such call may open the tree picker and return false.
        return delete(activity, util, ids, isVideo);
    }

    /** Deletes the files and their rows, and takes them off the queue; false if a file stays. */
    private static boolean delete(Context context, FilePermissonUtil util, long[] ids, boolean isVideo) {
        boolean all = true;
        ContentResolver resolver = context.getContentResolver();
        for (long id : ids) {
            Uri uri = mediaUri(id, isVideo);
            Cursor c = resolver.query(uri, new String[]{"_data"}, null, null, null);
            // A row with no path is skipped and doesn't count as a failure.
            String path = c != null && c.moveToFirst() ? c.getString(0) : null;
            if (c != null) {
                c.close();
            }
            if (path == null) {
                continue;
            }
            File file = new File(path);
            // A file that is already missing counts as gone, so its row is still removed.
            boolean gone = util != null ? util.delete(file) : (!file.exists() || file.delete());
            if (!gone) {
                all = false;
                continue;
            }
            // The queue entry is removed only for songs, and only once the file is gone. The row
            // is deleted last, so a file that stays keeps its row.
            if (!isVideo && service() != null) {
                try {
                    service().removeTrack(id);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            resolver.delete(uri, null, null);
        }
        return all;
    }

    /** Marks the song as a ringtone and makes it the default one. */
    public static void setRingtone(Context context, long id, String title) {
        // Since API 23, setting the default ringtone needs the write-settings grant. Without it,
        // Activity_permission is opened and nothing is set, so the user must try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            Intent intent = new Intent(context, Activity_permission.class)
                    .putExtra(Activity_permission.permission_action, Activity_permission.MY_PERMISSIONS_WRITESETTINGS);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return;
        }
        Uri uri = mediaUri(id, false);
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
        // The song is flagged as an alarm as well as a ringtone.
        values.put(MediaStore.Audio.Media.IS_ALARM, 1);
        context.getContentResolver().update(uri, values, null, null);
        // The default ringtone becomes the song's content Uri.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        Toast.makeText(context, context.getString(R.string.ringtone_set, title), Toast.LENGTH_SHORT).show();
    }

    /** A dialog with the song's (or video's) name, path, size and length. */
    public static void getDetailsFrmId(Context context, long id, boolean isVideo) {
        Cursor c = query(context, isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                isVideo ? new String[]{"title", "_data", "_size", "duration"}
                        : new String[]{"title", "_data", "_size", "duration", "artist", "album"},
                "_id=?", new String[]{String.valueOf(id)}, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            return;
        }
        StringBuilder text = new StringBuilder();
        // Columns are read by position: 0 title, 1 path, 2 size, 3 duration, then 4 artist and 5
        // album for songs.
        text.append(context.getString(isVideo ? R.string.name : R.string.title)).append(": ").append(c.getString(0)).append('\n');
        if (!isVideo) {
            text.append(context.getString(R.string.details_artist)).append(": ").append(c.getString(4)).append('\n');
            text.append(context.getString(R.string.details_album)).append(": ").append(c.getString(5)).append('\n');
        }
        text.append(context.getString(R.string.path)).append(": ").append(c.getString(1)).append('\n');
        // Bytes are divided by 1048576 (1024 squared), so 5242880 bytes gives "5.00 MB".
        text.append(context.getString(R.string.size)).append(": ")
                .append(String.format(Locale.getDefault(), "%.2f MB", c.getLong(2) / 1048576f)).append('\n');
        text.append(context.getString(R.string.length)).append(": ").append(makeTimeStringMillSec(context, c.getLong(3)));
        c.close();
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).setTitle(R.string.details)
                .setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    /** Searches for the song (its title and artist) in the apps that search media. */
    public static void songThirayukaIntentil(Context context, long id, int type) {
        Cursor c = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"title", "artist"},
                "_id=?", new String[]{String.valueOf(id)}, null);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            return;
        }
        String title = c.getString(0);
        String artist = c.getString(1);
        c.close();
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH);
        // The free-text query joins title and artist with a space; the extras also name each one
        // separately.
        intent.putExtra(android.app.SearchManager.QUERY, title + " " + artist);
        intent.putExtra(MediaStore.EXTRA_MEDIA_TITLE, title);
        intent.putExtra(MediaStore.EXTRA_MEDIA_ARTIST, artist);
        intent.putExtra(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE);
        startChooser(context, intent, R.string.search_hint);
    }

    public static void playUsingOpenWith(Context context, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(mediaUri(id, false), "audio/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent, R.string.open_with);
    }

    /** Asks the media scanner to index the file. */
    public static void scanMedia(Context context, File file) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
    }

    /** The cutter: a dialog to pick a part of the song and save it as a new file beside it. */
    public static void cutSong(final Context context, long id) {
        Cursor c = getSongDetailsCurFrmId(context, id);
        if (c == null || !c.moveToFirst()) {
            if (c != null) {
                c.close();
            }
            return;
        }
        final String path = c.getString(1);
        final String title = c.getString(3);
        // Milliseconds are truncated to whole seconds, so 215900 gives 215, the seek bars'
        // maximum.
        final int seconds = (int) (c.getLong(6) / 1000);
        c.close();
        // Takes the text after the last dot, lower-cased. With no dot the whole path is taken,
        // which fails the check below.
        final String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (!ext.equals("mp3") && !ext.equals("wav")) {
            Toast.makeText(context, R.string.cant_cut, Toast.LENGTH_SHORT).show();
            return;
        }
        final Dialog dialog = new Dialog(context, R.style.MyAlertDialogStyle);
        dialog.setTitle(R.string.cut);
        dialog.setContentView(R.layout.diag_cutter);
        ((TextView) dialog.findViewById(R.id.txt_title)).setText(title);
        final SeekBar start = (SeekBar) dialog.findViewById(R.id.seek_start);
        final SeekBar end = (SeekBar) dialog.findViewById(R.id.seek_end);
        final TextView startText = (TextView) dialog.findViewById(R.id.txt_start);
        final TextView endText = (TextView) dialog.findViewById(R.id.txt_end);
        final EditText name = (EditText) dialog.findViewById(R.id.edt_name);
        name.setText(title + " cut");
        start.setMax(seconds);
        end.setMax(seconds);
        // Both bars span the song and the end bar starts at the last second, so the whole song is
        // selected at first.
        end.setProgress(seconds);
        startText.setText(makeTimeString(context, 0));
        endText.setText(makeTimeString(context, seconds));
        SeekBar.OnSeekBarChangeListener times = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // One listener serves both bars and refreshes both labels from the bars
                // themselves, whichever bar moved.
                startText.setText(makeTimeString(context, start.getProgress()));
                endText.setText(makeTimeString(context, end.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        };
        start.setOnSeekBarChangeListener(times);
        end.setOnSeekBarChangeListener(times);
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a range of at least one second and a non-empty name.
                if (end.getProgress() <= start.getProgress() || name.getText().toString().trim().isEmpty()) {
                    Toast.makeText(context, R.string.cut_range, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Written beside the source with the same extension; Files.write replaces any file
                // that already has that name.
                File out = new File(new File(path).getParentFile(), name.getText().toString().trim() + "." + ext);
                try {
                    if (ext.equals("mp3")) {
                        // Bar seconds become milliseconds for the cutter.
                        Cutter.cutMp3(new File(path), out, start.getProgress() * 1000L, end.getProgress() * 1000L);
                    } else {
                        Cutter.cutWav(new File(path), out, start.getProgress() * 1000L, end.getProgress() * 1000L);
                    }
                    // The scan lets the new file show up in the library.
                    scanMedia(context, out);
                    Toast.makeText(context, context.getString(R.string.cut_saved, out.getName()), Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                } catch (Exception e) {
                    // Any failure, such as an I/O error or a WAV file without a data chunk, keeps
                    // the dialog open and shows the failed toast.
                    e.printStackTrace();
                    Toast.makeText(context, R.string.failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    public static Bitmap getArtwork(Context context, long songId, long albumId) {
        try {
            return getArtwork(context, songId, albumId, true);
        } catch (FileNotFoundException e) {
            // Not thrown while the default is allowed.
            e.printStackTrace();
            return null;
        }
    }

    /** The album's art; with no art, the default picture if allowed, else null. */
    public static Bitmap getArtwork(Context context, long songId, long albumId, boolean allowDefault)
            throws FileNotFoundException {
        // A negative album id skips straight to the default picture, or null.
        if (albumId >= 0) {
            try {
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(
                        ContentUris.withAppendedId(ArtworkUtils.ARTWORK_URI, albumId), "r");
                if (pfd != null) {
                    FileDescriptor fd = pfd.getFileDescriptor();
                    // The descriptor is closed after decoding; a file that doesn't decode also
                    // falls through to the default.
                    Bitmap art = BitmapFactory.decodeFileDescriptor(fd);
                    pfd.close();
                    if (art != null) {
                        return art;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing art file is rethrown only when no default is wanted; other errors are
                // logged.
                if (!allowDefault) {
                    throw e;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return allowDefault ? BitmapFactory.decodeResource(context.getResources(), R.drawable.music_default) : null;
    }

    /** An id of the storage that holds the music, to tell a restored queue's card apart. */
    public static int getCardId(Context context) {
        // The hash of the external storage path, so the same path always gives the same id.
        return Environment.getExternalStorageDirectory().getAbsolutePath().hashCode();
    }

    /** The shake action: "No", "Pa" (pause), "Ne" (next) or "Pr" (previous). */
    public static String getshakeactionfrompref(SharedPreferences prefs, String key, String def) {
        // Returns the stored value unchanged, or def when nothing is stored.
        return prefs.getString(key, def);
    }

    public static String makeTimeString(Context context, long secs) {
        // Hours appear only when non-zero: 3725 gives 1:02:05 and 125 gives 2:05.
        long hours = secs / 3600;
        long mins = secs / 60 % 60;
        long s = secs % 60;
        return hours > 0 ? String.format(Locale.getDefault(), "%d:%02d:%02d", hours, mins, s)
                : String.format(Locale.getDefault(), "%d:%02d", mins, s);
    }

    public static String makeTimeStringMillSec(Context context, long millis) {
        // Milliseconds are truncated, so 59999 gives 0:59.
        return makeTimeString(context, millis / 1000);
    }

    /** Writes a part of an MP3 file (whole frames, its ID3v2 tag kept) or a WAV file (its samples). */
    static final class Cutter {
        /**
         * In cutMp3 the row is chosen by version and layer and the column by the header's 4-bit
         * bitrate index; entries are multiplied by 1000. Indexes 0 and 15 are rejected before the
         * lookup.
         */
        private static final int[][] BITRATES = {
                {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
                {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
                {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
                {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
        /**
         * Indexed by the header's 2-bit rate field, then halved or quartered for versions other
         * than 3.
         */
        private static final int[] RATES = {44100, 48000, 32000};

        static void cutMp3(File in, File out, long fromMs, long toMs) throws IOException {
            // The whole file is held in memory, and the part is built in a second buffer.
            byte[] data = readAll(in);
            int pos = 0;
            if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
                // The ID3v2 size is four 7-bit bytes after the 10-byte header. Bytes 0, 0, 2, 1
                // give 2·128 + 1 = 257, so frames start at 267, and the tag bytes are copied to
                // the output unchanged.
                pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(data, 0, pos);
            double time = 0;
            // Scans for frame headers byte by byte and stops when fewer than four bytes remain.
            while (pos + 4 <= data.length) {
                int h = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
                // The top 11 bits must all be set; otherwise the scan moves on by one byte.
                if ((h & 0xffe00000) != 0xffe00000) {
                    pos++;
                    continue;
                }
                int version = (h >> 19) & 3;
                int layer = (h >> 17) & 3;
                int bitrateIndex = (h >> 12) & 15;
                int rateIndex = (h >> 10) & 3;
                // A field value the tables can't index, or that the code doesn't accept as a
                // frame, makes the scan slide one byte on, as with a failed sync.
                if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                    pos++;
                    continue;
                }
                boolean mpeg1 = version == 3;
                // For version 3, layers 3, 2 and 1 take rows 0, 1 and 2. Other versions take row 3
                // for layer 3 and row 4 otherwise.
                int row = mpeg1 ? 3 - layer : (layer == 3 ? 3 : 4);
                int bitrate = BITRATES[row][bitrateIndex] * 1000;
                // Version 3 keeps the table rate; version 2 halves it and version 0 quarters it,
                // so 44100 becomes 22050 or 11025.
                int rate = RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
                int padding = (h >> 9) & 1;
                // Samples per frame: 384 for layer 3, 576 for layer 1 outside version 3, and 1152
                // otherwise.
                int samples = layer == 3 ? 384 : (layer == 1 && !mpeg1 ? 576 : 1152);
                // Worked example: version 3, layer 1, bitrate index 9 and rate index 0 give row 2,
                // 128000 bit/s, 44100 Hz and 1152 samples. That is 144 × 128000 / 44100 = 417
                // bytes, or 418 with padding.
                int length = layer == 3 ? (12 * bitrate / rate + padding) * 4 : samples / 8 * bitrate / rate + padding;
                // A frame that runs past the end ends the scan, so a cut-off last frame is
                // dropped.
                if (length <= 4 || pos + length > data.length) {
                    break;
                }
                String head = new String(data, pos + 4, Math.min(40, length - 4), "ISO-8859-1");
                if (head.contains("Xing") || head.contains("Info")) {
                    // The header frame counts the whole file's frames; the part gets none.
                    pos += length;
                    continue;
                }
                // A frame is kept when its start time lies in [fromMs, toMs). With the 26.12 ms
                // frames above, fromMs 10000 keeps frame 383 onwards, which starts at 10004.9 ms.
                double ms = time * 1000;
                if (ms >= fromMs && ms < toMs) {
                    os.write(data, pos, length);
                }
                // Time advances for every parsed frame, kept or not, but not for the skipped
                // header frame.
                time += (double) samples / rate;
                pos += length;
            }
            // Frames after toMs are still parsed but not written; the output holds the tag and the
            // kept frames only.
            writeAll(out, os.toByteArray());
        }

        static void cutWav(File in, File out, long fromMs, long toMs) throws IOException {
            byte[] data = readAll(in);
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // Chunks start after the 12-byte RIFF header, whose contents aren't checked.
            int pos = 12;
            int fmtPos = -1;
            int fmtLength = 0;
            while (pos + 8 <= data.length) {
                String id = new String(data, pos, 4, "US-ASCII");
                // The chunk size is little-endian and follows the 4-byte id.
                int size = b.getInt(pos + 4);
                if (id.equals("fmt ")) {
                    fmtPos = pos;
                    // The fmt chunk is remembered with its header and later copied whole into the
                    // output.
                    fmtLength = 8 + size;
                } else if (id.equals("data") && fmtPos >= 0) {
                    // Byte rate and block align sit 16 and 20 bytes into the fmt chunk, counting
                    // its 8-byte header. A data chunk met before any fmt chunk is passed over.
                    int byteRate = b.getInt(fmtPos + 16);
                    int align = b.getShort(fmtPos + 20);
                    // A declared size larger than the bytes present is cut down to what the file
                    // holds.
                    int dataSize = Math.min(size, data.length - pos - 8);
                    // Milliseconds become bytes, rounded down to whole blocks and capped at the
                    // data size: at 176400 bytes/s and align 4, 1500 ms gives 264600.
                    int from = (int) Math.min(dataSize, fromMs * byteRate / 1000 / align * align);
                    int to = (int) Math.min(dataSize, toMs * byteRate / 1000 / align * align);
                    // Output size: 12 RIFF header bytes, the fmt chunk, 8 data-chunk header bytes
                    // and the samples.
                    ByteBuffer o = ByteBuffer.allocate(12 + fmtLength + 8 + (to - from))
                            .order(ByteOrder.LITTLE_ENDIAN);
                    // The RIFF size counts everything after its own field: WAVE, the fmt chunk,
                    // the data header and the samples.
                    o.put("RIFF".getBytes("US-ASCII")).putInt(4 + fmtLength + 8 + (to - from)).put("WAVE".getBytes("US-ASCII"));
                    o.put(data, fmtPos, fmtLength);
                    o.put("data".getBytes("US-ASCII")).putInt(to - from).put(data, pos + 8 + from, to - from);
                    writeAll(out, o.array());
                    return;
                }
                // Chunks are padded to even length, so an odd size skips one more byte.
                pos += 8 + size + (size & 1);
            }
            // Reached when no data chunk follows a fmt chunk; cutSong then shows the failed toast.
            throw new IOException("Not a WAV file: " + in);
        }

        private static byte[] readAll(File f) throws IOException {
            return Files.readAllBytes(f.toPath());
        }

        private static void writeAll(File f, byte[] bytes) throws IOException {
            Files.write(f.toPath(), bytes);
        }
    }
}
