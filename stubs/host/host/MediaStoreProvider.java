/*
 * Stand-in for Android's media provider (authority "media"), which the host has and Robolectric
 * lacks. It keeps the media store in SQLite: audio, albums and artists as views over the audio rows,
 * genres, playlists, video, album art and the audio search suggestions, and indexes files as the
 * media scanner would (tags and length with jaudiotagger, a video's length from its MP4 header).
 */
package host;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaStoreProvider extends ContentProvider {
    private static final String AUDIO_COLS = "a._id AS _id, a._data, a._display_name, a._size, a.mime_type,"
            + " a.title, a.title_key, a.artist_id, r.artist, lower(r.artist) AS artist_key, a.album_id,"
            + " l.album, lower(l.album) AS album_key, a.duration, a.track, a.year, a.date_added,"
            + " a.date_modified, a.is_music, a.is_ringtone, a.is_alarm, a.is_notification, a.is_podcast,"
            + " a.bookmark, a.composer, a.bucket_id, a.bucket_display_name";
    private static final String AUDIO_FROM = " FROM audio_t a JOIN artists_t r ON r._id = a.artist_id"
            + " JOIN albums_t l ON l._id = a.album_id";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        // The version stays 1 and onUpgrade is empty, so the tables are made only when
        // mediastore.db does not exist yet.
        helper = new SQLiteOpenHelper(getContext(), "mediastore.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE artists_t (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
                db.execSQL("CREATE TABLE albums_t (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
                db.execSQL("CREATE TABLE audio_t (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT,"
                        + " artist_id INTEGER, album_id INTEGER, duration INTEGER, track INTEGER, year INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, is_music INTEGER DEFAULT 1,"
                        + " is_ringtone INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0,"
                        + " is_notification INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0, bookmark INTEGER,"
                        + " composer TEXT, bucket_id TEXT, bucket_display_name TEXT)");
                // artist_key and album_key are lower-cased names and title_key is the lower-cased
                // title, not the platform's collation keys, so sorting by them is a plain
                // lower-case sort.
                db.execSQL("CREATE VIEW audio AS SELECT " + AUDIO_COLS + AUDIO_FROM);
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id,"
                        + " count(*) AS numsongs, min(year) AS minyear, max(year) AS maxyear,"
                        + " (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art"
                        + " FROM audio GROUP BY album_id");
                db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                        + " count(DISTINCT album_id) AS number_of_albums, count(*) AS number_of_tracks"
                        + " FROM audio GROUP BY artist_id");
                db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE genre_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, audio_id INTEGER,"
                        + " genre_id INTEGER)");
                db.execSQL("CREATE VIEW genre_members AS SELECT audio.*, g.audio_id, g.genre_id"
                        + " FROM genre_map g JOIN audio ON audio._id = g.audio_id");
                db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
                        + " _data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                // A member's _id here is its playlist_map row id, not the track's, which is
                // audio_id; members/N addresses that map row.
                db.execSQL("CREATE VIEW playlist_members AS SELECT " + AUDIO_COLS.replace("a._id AS _id", "p._id AS _id")
                        + ", p.audio_id, p.playlist_id, p.play_order FROM playlist_map p JOIN audio_t a ON a._id = p.audio_id"
                        + " JOIN artists_t r ON r._id = a.artist_id JOIN albums_t l ON l._id = a.album_id");
                db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, title TEXT, _size INTEGER, mime_type TEXT, duration INTEGER,"
                        + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id TEXT,"
                        + " bucket_display_name TEXT, resolution TEXT, width INTEGER, height INTEGER)");
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                        + " _display_name TEXT, title TEXT, mime_type TEXT, date_added INTEGER)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table or view a Uri names, and the row id or owner id it carries. */
    private static final class Target {
        String table;
        String where;
        String[] args = new String[0];
        String insertTable;
    }

    private Target target(Uri uri) {
        List<String> s = uri.getPathSegments();
        Target t = new Target();
        int n = s.size();
        if (n < 2) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        String kind = s.get(1);
        String sub = n > 2 ? s.get(2) : "";
        if (kind.equals("video") || kind.equals("images")) {
            t.table = t.insertTable = kind;
            if (n > 3) {
                t.where = "_id=?";
                t.args = new String[]{s.get(3)};
            }
            return t;
        }
        if (!kind.equals("audio")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        switch (sub) {
            case "media":
                t.table = "audio";
                t.insertTable = "audio_t";
                if (n > 3) {
                    t.where = "_id=?";
                    t.args = new String[]{s.get(3)};
                    if (n > 4 && s.get(4).equals("genres")) {
                        t.table = "genres";
                        t.where = "_id IN (SELECT genre_id FROM genre_map WHERE audio_id=?)";
                    }
                }
                return t;
            case "albums":
            case "artists":
                t.table = sub;
                if (n > 3) {
                    t.where = "_id=?";
                    t.args = new String[]{s.get(3)};
                    if (n > 4 && s.get(4).equals("albums")) {
                        t.table = "albums";
                        t.where = "artist_id=?";
                    }
                }
                return t;
            case "genres":
                t.table = t.insertTable = "genres";
                if (n > 3) {
                    t.args = new String[]{s.get(3)};
                    if (n > 4) {
                        t.table = "genre_members";
                        t.insertTable = "genre_map";
                        t.where = "genre_id=?";
                    } else {
                        t.where = "_id=?";
                    }
                }
                return t;
            case "playlists":
                t.table = t.insertTable = "playlists";
                if (n > 3) {
                    t.where = "_id=?";
                    t.args = new String[]{s.get(3)};
                    if (n > 4) {
                        t.table = "playlist_members";
                        t.insertTable = "playlist_map";
                        t.where = "playlist_id=?";
                        if (n > 5) {
                            t.where = "playlist_id=? AND _id=?";
                            t.args = new String[]{s.get(3), s.get(5)};
                        }
                    }
                }
                return t;
            case "albumart":
                t.table = t.insertTable = "album_art";
                if (n > 3) {
                    t.where = "album_id=?";
                    t.args = new String[]{s.get(3)};
                }
                return t;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String and(String a, String b) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        return b == null || b.isEmpty() ? a : "(" + a + ") AND (" + b + ")";
    }

    private static String[] concat(String[] a, String[] b) {
        if (b == null) {
            return a;
        }
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        List<String> s = uri.getPathSegments();
        if (s.size() > 3 && s.get(2).equals("search")) {
            // The text is the fifth segment, as in .../audio/search/search_suggest_query/Be, else
            // the first selection argument. Projection, selection and sort order are ignored, and
            // LIKE matches anywhere, ignoring case only for ASCII.
            String text = s.size() > 4 ? s.get(4) : (selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "");
            String like = "%" + text.trim() + "%";
            Cursor c = db.rawQuery("SELECT _id, title AS " + SearchManager.SUGGEST_COLUMN_TEXT_1
                    + ", artist AS " + SearchManager.SUGGEST_COLUMN_TEXT_2
                    + ", 'content://media/external/audio/media/' || _id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA
                    + " FROM audio WHERE is_music=1 AND (title LIKE ? OR artist LIKE ? OR album LIKE ?) ORDER BY title_key",
                    new String[]{like, like, like});
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }
        Target t = target(uri);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(t.table);
        String limit = uri.getQueryParameter("limit");
        Cursor c = qb.query(db, projection, and(t.where, selection), concat(t.args, selectionArgs),
                null, null, sortOrder, limit);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any Uri, where the platform provider names one.
        return null;
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        if (t.insertTable == null) {
            throw new UnsupportedOperationException("Can't insert into " + uri);
        }
        ContentValues v = new ContentValues(values);
        if (t.insertTable.equals("playlist_map")) {
            v.put("playlist_id", Long.parseLong(t.args[0]));
        } else if (t.insertTable.equals("genre_map")) {
            v.put("genre_id", Long.parseLong(t.args[0]));
        } else if (t.insertTable.equals("audio_t")) {
            return ContentUris.withAppendedId(uri, insertAudio(v));
        } else if (t.insertTable.equals("playlists") && !v.containsKey("date_added")) {
            v.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = helper.getWritableDatabase().insertWithOnConflict(t.insertTable, null, v,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        changed(uri);
        return ContentUris.withAppendedId(uri, t.insertTable.equals("album_art") ? v.getAsLong("album_id") : id);
    }

    private long idFor(SQLiteDatabase db, String table, String col, String name) {
        Cursor c = db.query(table, new String[]{"_id"}, col + "=?", new String[]{name}, null, null, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put(col, name);
        return db.insert(table, null, v);
    }

    /** Inserts an audio row; artist and album names become their ids, a genre name its member row. */
    private long insertAudio(ContentValues v) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String artist = v.getAsString("artist");
        String album = v.getAsString("album");
        String genre = v.getAsString("genre");
        v.remove("artist");
        v.remove("album");
        v.remove("genre");
        v.put("artist_id", idFor(db, "artists_t", "artist", artist == null || artist.isEmpty() ? "<unknown>" : artist));
        v.put("album_id", idFor(db, "albums_t", "album", album == null || album.isEmpty() ? "<unknown>" : album));
        String title = v.getAsString("title");
        if (title != null) {
            v.put("title_key", title.toLowerCase(Locale.ROOT));
        }
        // Rescanning a path already stored replaces its row under a new _id, because _data is
        // unique and ids autoincrement, unlike the platform scanner, which keeps the row.
        long id = db.insertWithOnConflict("audio_t", null, v, SQLiteDatabase.CONFLICT_REPLACE);
        if (genre != null && !genre.isEmpty()) {
            ContentValues g = new ContentValues();
            g.put("audio_id", id);
            g.put("genre_id", idFor(db, "genres", "name", genre));
            db.insert("genre_map", null, g);
        }
        changed(Uri.parse("content://media/external/audio/media"));
        return id;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        if ("true".equals(uri.getQueryParameter("move"))) {
            List<String> s = uri.getPathSegments();
            // A move is .../playlists/P/members/F?move=true with play_order as the target; both F
            // and the target count places in play order from 0, not play_order values.
            return moveMember(db, Long.parseLong(s.get(3)), Integer.parseInt(s.get(5)), values.getAsInteger("play_order"));
        }
        String table = t.insertTable;
        String where = and(t.where, selection);
        if ("audio_t".equals(table)) {
            ContentValues v = new ContentValues(values);
            if (v.containsKey("artist")) {
                v.put("artist_id", idFor(db, "artists_t", "artist", v.getAsString("artist")));
                v.remove("artist");
            }
            if (v.containsKey("album")) {
                v.put("album_id", idFor(db, "albums_t", "album", v.getAsString("album")));
                v.remove("album");
            }
            if (v.containsKey("title")) {
                v.put("title_key", v.getAsString("title").toLowerCase(Locale.ROOT));
            }
            values = v;
        }
        if (table == null) {
            throw new UnsupportedOperationException("Can't update " + uri);
        }
        int n = db.update(table, values, where, concat(t.args, selectionArgs));
        changed(uri);
        return n;
    }

    /** Moves the member at index from of the playlist's play order to index to, and renumbers. */
    private int moveMember(SQLiteDatabase db, long playlist, int from, int to) {
        Cursor c = db.query("playlist_map", new String[]{"_id"}, "playlist_id=?",
                new String[]{String.valueOf(playlist)}, null, null, "play_order, _id");
        List<Long> ids = new ArrayList<>();
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size()) {
            return 0;
        }
        // Members [a, b, c, d] moved from 0 to 2 become [b, c, a, d], and play_order is then
        // rewritten 0 to 3 in that order.
        ids.add(to, ids.remove(from));
        for (int i = 0; i < ids.size(); i++) {
            ContentValues v = new ContentValues();
            v.put("play_order", i);
            db.update("playlist_map", v, "_id=?", new String[]{String.valueOf(ids.get(i))});
        }
        changed(Uri.parse("content://media/external/audio/playlists"));
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = t.insertTable;
        String where = and(t.where, selection);
        String[] args = concat(t.args, selectionArgs);
        int n;
        if ("audio_t".equals(table)) {
            // The where runs against the audio view, so view columns such as artist may be used;
            // each statement binds the same args, and the playlist and genre links go first.
            String ids = "SELECT _id FROM audio WHERE " + (where == null ? "1" : where);
            db.execSQL("DELETE FROM playlist_map WHERE audio_id IN (" + ids + ")", args);
            db.execSQL("DELETE FROM genre_map WHERE audio_id IN (" + ids + ")", args);
            n = db.delete("audio_t", "_id IN (" + ids + ")", args);
        } else if (table == null) {
            throw new UnsupportedOperationException("Can't delete " + uri);
        } else {
            if ("playlists".equals(table)) {
                db.execSQL("DELETE FROM playlist_map WHERE playlist_id IN (SELECT _id FROM playlists WHERE "
                        + (where == null ? "1" : where) + ")", args);
            }
            n = db.delete(table, where, args);
        }
        changed(uri);
        return n;
    }

    /** Opens albumart/id: the inserted art file, else the art embedded in one of the album's files. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Target t = target(uri);
        if (!"album_art".equals(t.table) || t.where == null) {
            throw new FileNotFoundException(uri.toString());
        }
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT _data FROM album_art WHERE album_id=?", t.args);
        String path = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        if (path != null && new File(path).isFile()) {
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        c = db.rawQuery("SELECT _data FROM audio WHERE album_id=?", t.args);
        try {
            while (c.moveToNext()) {
                byte[] art = embeddedArt(new File(c.getString(0)));
                if (art != null) {
                    // Embedded art is rewritten to albumart_<album id> in the cache folder on
                    // every open, and the first track with art wins.
                    File out = new File(getContext().getCacheDir(), "albumart_" + t.args[0]);
                    FileOutputStream os = new FileOutputStream(out);
                    os.write(art);
                    os.close();
                    return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
                }
            }
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(e.getMessage());
        } finally {
            c.close();
        }
        throw new FileNotFoundException(uri.toString());
    }

    private static byte[] embeddedArt(File f) {
        try {
            Tag tag = AudioFileIO.read(f).getTag();
            Artwork art = tag == null ? null : tag.getFirstArtwork();
            return art == null ? null : art.getBinaryData();
        } catch (Exception e) {
            return null;
        }
    }

    private static final String[] AUDIO_EXT = {".mp3", ".wav", ".m4a", ".ogg", ".flac", ".aac"};
    private static final String[] VIDEO_EXT = {".mp4", ".3gp", ".m4v"};

    private static boolean endsWith(String name, String[] exts) {
        for (String e : exts) {
            if (name.toLowerCase(Locale.ROOT).endsWith(e)) {
                return true;
            }
        }
        return false;
    }

    /** The media scanner's work for one file; returns the row's Uri, or null if it is no media. */
    public static Uri scanFile(Context context, File file) {
        String name = file.getName();
        File dir = file.getParentFile();
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", name);
        v.put("_size", file.length());
        v.put("date_added", System.currentTimeMillis() / 1000);
        v.put("date_modified", file.lastModified() / 1000);
        v.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
        v.put("bucket_display_name", dir.getName());
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        if (endsWith(name, VIDEO_EXT)) {
            v.put("title", base);
            v.put("mime_type", "video/mp4");
            // Every video is typed video/mp4 whatever its extension, and its length comes only
            // from the MP4 header; without an mvhd box it is 0.
            v.put("duration", mp4Duration(file));
            v.put("datetaken", file.lastModified());
            return context.getContentResolver().insert(Uri.parse("content://media/external/video/media"), v);
        }
        if (!endsWith(name, AUDIO_EXT)) {
            return null;
        }
        v.put("title", base);
        // Everything but .wav is typed audio/mpeg, .ogg, .flac and .m4a included, unlike the
        // platform scanner.
        v.put("mime_type", name.toLowerCase(Locale.ROOT).endsWith(".wav") ? "audio/x-wav" : "audio/mpeg");
        try {
            AudioFile af = AudioFileIO.read(file);
            v.put("duration", af.getAudioHeader().getTrackLength() * 1000L);
            if (af.getAudioHeader().getPreciseTrackLength() > 0) {
                // The precise length wins when known: 3.2505 s gives 3250 ms, where whole seconds
                // would give 3000.
                v.put("duration", (long) (af.getAudioHeader().getPreciseTrackLength() * 1000));
            }
            Tag tag = af.getTag();
            if (tag != null) {
                put(v, "title", tag.getFirst(FieldKey.TITLE));
                put(v, "artist", tag.getFirst(FieldKey.ARTIST));
                put(v, "album", tag.getFirst(FieldKey.ALBUM));
                put(v, "genre", tag.getFirst(FieldKey.GENRE));
                put(v, "composer", tag.getFirst(FieldKey.COMPOSER));
            }
        } catch (Exception e) {
            v.put("duration", 0);
        }
        return context.getContentResolver().insert(Uri.parse("content://media/external/audio/media"), v);
    }

    private static void put(ContentValues v, String key, String value) {
        if (value != null && !value.trim().isEmpty()) {
            v.put(key, value.trim());
        }
    }

    /** The movie's length in milliseconds from the mvhd box of an MP4 file, 0 if none is found. */
    static long mp4Duration(File file) {
        try (RandomAccessFile f = new RandomAccessFile(file, "r")) {
            return findMvhd(f, 0, f.length());
        } catch (Exception e) {
            return 0;
        }
    }

    private static long findMvhd(RandomAccessFile f, long start, long end) throws java.io.IOException {
        long pos = start;
        while (pos + 8 <= end) {
            f.seek(pos);
            // A box starts with a 4-byte big-endian size and a 4-byte type; size 1 means a 64-bit
            // size follows, and size 0 runs to the end. Only top-level boxes and moov's children
            // are searched.
            long size = f.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            f.readFully(type);
            String box = new String(type, "ISO-8859-1");
            long header = 8;
            if (size == 1) {
                size = f.readLong();
                header = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < header) {
                return 0;
            }
            if (box.equals("moov")) {
                return findMvhd(f, pos + header, pos + size);
            }
            if (box.equals("mvhd")) {
                int version = f.readUnsignedByte();
                f.skipBytes(3);
                long scale;
                long duration;
                if (version == 1) {
                    f.skipBytes(16);
                    scale = f.readInt() & 0xffffffffL;
                    duration = f.readLong();
                } else {
                    f.skipBytes(8);
                    scale = f.readInt() & 0xffffffffL;
                    duration = f.readInt() & 0xffffffffL;
                }
                // Version 0 with timescale 600 and duration 90000 gives 90000 * 1000 / 600 =
                // 150000 ms.
                return scale == 0 ? 0 : duration * 1000 / scale;
            }
            pos += size;
        }
        return 0;
    }
}
