// The program's start under Robolectric (the host), not a test: README runs it with
//   mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
// It launches MainActivity against the stand-ins, prints what the main screen shows and saves
// target/start.png. It asserts nothing and holds no app logic of its own.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.music.ApiClient;
import app.music.Song;
import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;
import ui.LibraryView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        MusicApiStub api = MusicApiStub.start();
        ApiClient.host = api.baseUrl();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        // The audio permission, granted as the system dialog would.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_AUDIO");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LibraryView home = activity.home;
        run(() -> !home.getList().getSongs().isEmpty() && home.getUpdate().getVisibility() == View.VISIBLE);
        print(home);

        // Switch to the server tab with a tap on its right half, as a user would.
        draw(activity);
        View tabs = home.tabBar;
        long t = SystemClock.uptimeMillis();
        float x = tabs.getWidth() * 0.75f, y = tabs.getHeight() / 2f;
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        tabs.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        run(() -> !"loading".equals(home.loadState));
        print(home);

        Bitmap bitmap = draw(activity);
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
        Engine.INSTANCE.stop();
        api.stop();
    }

    /** Runs the main looper until the condition holds, at most 10 s. */
    private static void run(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) return;
            Thread.sleep(20);
        }
    }

    /** Measures, lays out and draws the window at 1080x2200 into a bitmap. */
    public static Bitmap draw(MainActivity activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2200);
        Bitmap bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void print(LibraryView home) {
        System.out.println("tab: " + home.tabBar.labels[home.tab]);
        System.out.println("status: " + home.statusBar.text);
        List<Song> songs = home.getList().getSongs();
        if (songs.isEmpty()) System.out.println("  (" + home.getList().getEmpty().replace('\n', ' ') + ")");
        for (Song s : songs) System.out.println("  " + s.title + " — " + s.artist);
        boolean banner = home.getUpdate().getVisibility() == View.VISIBLE && home.getUpdate().getOffer() != null;
        System.out.println("update banner: " + (banner ? "visible, version " + home.getUpdate().getOffer().version : "hidden"));
    }
}
