package ru.brivonor.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.music.ApiClient;
import stubs.AppStart;
import stubs.MediaStoreStub;
import stubs.MusicApiStub;

/** Runs the app as MainActivity joins it, against the API and media stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    public static final String AUDIO = "android.permission.READ_MEDIA_AUDIO";
    protected static MusicApiStub api;
    protected Application app;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startStandIns() {
        if (api == null) api = MusicApiStub.start();
        api.failNext(0);
        api.searchDelayMs = 0;
        ApiClient.host = api.baseUrl();
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        Engine.INSTANCE.stop();
        Engine.INSTANCE.nSetShuffle(false);
        Engine.INSTANCE.nSetRepeatOne(false);
    }

    @After
    public void stopEngine() {
        Engine.INSTANCE.stop();
    }

    /** Starts the activity with the audio permission granted, as the system dialog would. */
    protected MainActivity launch() {
        shadowOf(app).grantPermissions(AUDIO);
        return launchAsIs();
    }

    protected MainActivity launchAsIs() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        layout(activity);
        return activity;
    }

    /** Measures, lays out and draws the window, so the self-drawn views set their hit areas. */
    protected static void layout(MainActivity activity) {
        AppStart.draw(activity);
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A finger down and up at (x, y) in the view's own coordinates, held for holdMs. */
    protected static void tap(View view, float x, float y, long holdMs) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + holdMs, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tap(View view, float x, float y) {
        tap(view, x, y, 10);
    }

    /** One touch event of the given action at (x, y), with no looper run. */
    protected static void touch(View view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Runs the main looper while its clock moves on by ms. */
    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One pass of the activity's 100 ms ticker. */
    protected static void tick() {
        idleFor(100);
    }

    /** The screen on top of the activity's stack. */
    protected static View top(MainActivity activity) {
        return activity.screens.get(activity.screens.size() - 1);
    }

    /** Starts the engine afresh on this test's files dir, as a new process would (nInit runs). */
    protected void restartEngine() throws ReflectiveOperationException {
        java.lang.reflect.Field started = Engine.class.getDeclaredField("started");
        started.setAccessible(true);
        started.setBoolean(null, false);
        Engine.INSTANCE.start(app);
    }
}
