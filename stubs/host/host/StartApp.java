/*
 * Starts the app as its host would, under Robolectric: the host stand-ins set up, a media folder
 * indexed (sample-media/, or -Dmedia=<folder>), the launcher activity started, the storage
 * permission granted when Activity_permission asks for it (as a user tapping Allow), and the main
 * screen reached. It prints the text of each visible view and writes target/screen.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dmedia=<folder>]
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MainActivity;
import com.galrovia.musicplayer.videoplayer.mp3player.free.activity.MediaPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    /** The main screen's lifecycle, as the system drives it. */
    public static org.robolectric.android.controller.ActivityController<MainActivity> mainController;

    /** Lets the main looper and the background tasks run for a while. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's part of a start: returns the main screen, reached through the permission asking. */
    public static MainActivity start(File media) throws Exception {
        Host.setUp(RuntimeEnvironment.getApplication(), media);
        Host.runService(RuntimeEnvironment.getApplication(), MediaPlaybackService.class);
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        if (next != null) {
            Activity asking = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // Unlike Android, which shows a permission dialog and reports back only after the user
            // answers, the host grants every permission at once and hands the activity an
            // all-granted result.
            app.grantPermissions(STORAGE);
            int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                    PackageManager.PERMISSION_GRANTED};
            asking.onRequestPermissionsResult(2424, STORAGE, results);
            next = shadowOf(asking).getNextStartedActivity();
            if (next == null) {
                throw new IllegalStateException("Allowing the permission started nothing");
            }
        } else {
            next = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        }
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainController.get();
        settle(3000);
        return main;
    }

    /** The text of each visible view, in order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int w = root.getWidth() > 0 ? root.getWidth() : 1080;
        int h = root.getHeight() > 0 ? root.getHeight() : 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void run() throws Exception {
        MainActivity main = start(new File(System.getProperty("media", "sample-media")));
        for (String text : visibleTexts(main.getWindow().getDecorView())) {
            System.out.println(text);
        }
        File png = new File("target/screen.png");
        screenshot(main, png);
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
