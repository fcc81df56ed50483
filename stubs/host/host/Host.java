/*
 * Sets up the host for a Robolectric run, standing in for what a device gives the app: the media
 * provider (MediaStoreProvider), the media scanner (its scan broadcast indexes the file) and the
 * length of each track for ShadowMediaPlayer, so that playback advances and completes, and the
 * device's bass boost effect.
 */
package host;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

public final class Host {
    private Host() {
    }

    /**
     * Registers the media store, the scanner and the players' track lengths; copies the media
     * folder (if any) under the external storage directory and indexes its files. Returns the
     * folder under external storage.
     */
    public static File setUp(final Context context, File mediaFolder) throws IOException {
        // Services from an earlier run are dropped, so deliverStartedServices creates them afresh.
        services.clear();
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The display draws in real time: a frame waits for the clock instead of moving it on.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // The device's audio effects beside the equalizer: a bass boost.
        org.robolectric.shadows.ShadowAudioEffect.addEffect(new android.media.audiofx.AudioEffect.Descriptor(
                android.media.audiofx.AudioEffect.EFFECT_TYPE_BASS_BOOST.toString(),
                "8631f300-72e2-11df-b57e-0002a5d5c51b", "Auxiliary", "Bass Boost", "Host"));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        final Map<String, ShadowMediaPlayer.MediaInfo> infos = new HashMap<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String s = ReflectionHelpers.getField(source, "dataSource");
            synchronized (infos) {
                ShadowMediaPlayer.MediaInfo info = infos.get(s);
                if (info == null) {
                    // The length is looked up once per data source string and then cached; a
                    // source the media store lacks gets 0.
                    info = new ShadowMediaPlayer.MediaInfo((int) duration(context, s), 0);
                    infos.put(s, info);
                }
                return info;
            }
        });
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                File f = new File(intent.getData().getPath());
                if (f.isDirectory()) {
                    index(context, f);
                } else if (f.isFile()) {
                    MediaStoreProvider.scanFile(context, f);
                }
            }
        }, filter);
        if (mediaFolder == null) {
            return null;
        }
        File target = new File(Environment.getExternalStorageDirectory(), mediaFolder.getName());
        copy(mediaFolder, target);
        index(context, target);
        return target;
    }

    private static final Map<ComponentName, Service> services = new HashMap<>();

    /**
     * Creates the app's service as the system would and hands its binder to every bindService
     * for it; returns the service.
     */
    public static <T extends Service> T runService(Context context, Class<T> cls) {
        T service = Robolectric.buildService(cls).create().get();
        ComponentName name = new ComponentName(context, cls);
        services.put(name, service);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent(context, cls)));
        return service;
    }

    /** Delivers the startService calls made so far to the services, creating them as needed. */
    public static void deliverStartedServices() {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            Service service = services.get(name);
            if (service == null) {
                try {
                    service = runService(RuntimeEnvironment.getApplication(),
                            Class.forName(name.getClassName()).asSubclass(Service.class));
                } catch (ClassNotFoundException e) {
                    // A component whose class can't be loaded is skipped, and its intent is
                    // dropped.
                    continue;
                }
            }
            // Every start gets flags 0 and start id 1, unlike the system, whose start ids rise
            // with each request.
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Indexes every media file under the folder. */
    public static void index(Context context, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        // Files are scanned in name order, so on a fresh store the row ids follow that order.
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                index(context, f);
            } else {
                MediaStoreProvider.scanFile(context, f);
            }
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            String[] names = from.list();
            java.util.Arrays.sort(names);
            for (String n : names) {
                copy(new File(from, n), new File(to, n));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The length in ms of the media behind a player's data source, from the media store. */
    private static long duration(Context context, String source) {
        Uri uri;
        String where;
        String[] args;
        if (source.startsWith("content://media/")) {
            Uri u = Uri.parse(source);
            uri = Uri.parse("content://media/external/" + u.getPathSegments().get(1) + "/media");
            where = "_id=?";
            args = new String[]{u.getLastPathSegment()};
        } else {
            String path = source.startsWith("file://") ? Uri.parse(source).getPath() : source;
            uri = Uri.parse("content://media/external/" + (path.toLowerCase().endsWith(".mp4") ? "video" : "audio") + "/media");
            where = "_data=?";
            args = new String[]{path};
        }
        Cursor c = context.getContentResolver().query(uri, new String[]{"duration"}, where, args, null);
        try {
            return c != null && c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
