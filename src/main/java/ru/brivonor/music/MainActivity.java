/*
 * Hosts the app's screens: onCreate builds a FrameLayout root with the LibraryView home at the
 * bottom, and further screens are stacked over it in the screens list, sliding in on push and
 * fading out on pop. onCreate must run first, because it assigns root and home, which almost every
 * other method dereferences; it also fixes a persistent device id, starts Engine, wires the home
 * callbacks and makes a first permission pass. onResume restarts the refresh task on the
 * main-thread handler (onPause removes it), reloads the library once audio access exists, and at
 * most every half hour starts a background update check; handleUpdate then opens a store page or
 * downloads an APK. Insets held in insetTop and insetBottom reach every screen through
 * applyInsets.
 */
package ru.brivonor.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.music.AlbumArtCache;
import app.music.ApiClient;
import app.music.BackgroundTask;
import app.music.DownloadCallback;
import app.music.DownloadState;
import app.music.DownloadTask;
import app.music.InsetsPaddingListener;
import app.music.PlaybackTicker;
import app.music.UiTask;
import app.music.UpdateDialogCallback;
import app.music.UpdateInfo;
import app.music.WindowUtils;

import app.text.StringHelpersKt;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

import ui.ComposerScreen;
import ui.EqualizerPanel;
import ui.LibraryView;
import ui.PaintUtils;
import ui.PlayerView;

public final class MainActivity extends Activity {

    /**
     * Overlay stack above home, in push order, so the last element is the visible top screen; home
     * is never in this list, so popping can never remove it.
     */
    public final ArrayList<View> screens = new ArrayList<>();

    /**
     * Assigned only in onCreate; views added later draw over earlier ones, which is why pushed
     * screens cover home.
     */
    public FrameLayout root;

    public LibraryView home;
    /**
     * Bound to the main looper, so anything posted here, such as refreshTask, runs on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last known top and bottom insets, copied to home and to each stacked screen by applyInsets;
     * both stay zero until something assigns them.
     */
    public float insetTop;
    public float insetBottom;

    /**
     * Starts at zero, so on any real clock the first onResume always passes the 30-minute test and
     * checks for an update.
     */
    public long lastUpdateCheck;
    public long lastSeen = -1;

    /**
     * Posted in onResume after any pending copy is removed, and removed in onPause, so it is
     * queued only while the activity is in the foreground.
     */
    public final PlaybackTicker refreshTask = new PlaybackTicker(this, 0);

    /**
     * Pushes the stored insets to home and then to each stacked screen by type: PlayerView and
     * ComposerScreen get both values, EqualizerPanel only the top one, and any other view gets
     * none. pushScreen calls this, so a new screen has current insets before it animates in.
     */
    public final void applyInsets() {
        LibraryView libraryView = this.home;
        if (libraryView == null) {
            // Kotlin lateinit guard: it throws if onCreate has not yet assigned home, so the null
            // assignment after it is never reached in practice.
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView = null;
        }
        libraryView.setInsetTop(this.insetTop);
        LibraryView libraryView2 = this.home;
        if (libraryView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView2 = null;
        }
        libraryView2.setInsetBottom(this.insetBottom);

        ArrayList<View> screenList = this.screens;
        for (View element : screenList) {
            View v = element;
            if (v instanceof PlayerView) {
                ((PlayerView) v).setInsetTop(this.insetTop);
                PlayerView playerView = (PlayerView) v;
                playerView.setInsetBottom(this.insetBottom);
                // Only the player is explicitly redrawn after its insets change.
                v.invalidate();
            } else {
                if (v instanceof EqualizerPanel) {
                    ((EqualizerPanel) v).setInsetTop(this.insetTop);
                } else {
                    if (v instanceof ComposerScreen) {
                        ((ComposerScreen) v).setInsetTop(this.insetTop);
                        ComposerScreen composerScreen = (ComposerScreen) v;
                        composerScreen.setInsetBottom(this.insetBottom);
                    }

                }
            }
        }
    }

    /**
     * Collects each missing permission and requests them in one dialog. On API 33+ the audio
     * permission is READ_MEDIA_AUDIO; below that it is READ_EXTERNAL_STORAGE. onCreate passes
     * interactive=false, so the startup pass never jumps to the settings screen.
     */
    public final void checkPermissions(boolean interactive) {
        ArrayList<String> needed = new ArrayList<>();
        String readMediaPermission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
        // Zero is PackageManager.PERMISSION_GRANTED.
        if (checkSelfPermission(readMediaPermission) != 0) {
            needed.add(readMediaPermission);
        }
        // The askedNotify flag is saved as soon as the permission is added, so notifications are
        // requested at most once, even if the user denies them.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != 0 && !getSharedPreferences("music", 0).getBoolean("askedNotify", false)) {
            needed.add("android.permission.POST_NOTIFICATIONS");
            getSharedPreferences("music", 0).edit().putBoolean("askedNotify", true).apply();
        }
        // Nothing missing means no dialog and no flag changes.
        if (needed.isEmpty()) {
            return;
        }
        // The audio permission was denied for good: only the app settings can grant it now
        if (interactive && checkSelfPermission(readMediaPermission) != 0 && !shouldShowRequestPermissionRationale(readMediaPermission) && getSharedPreferences("music", 0).getBoolean("askedAudio", false)) {
            startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName())));
            return;
        }
        // askedAudio is saved before the request, so a later interactive call can tell never-asked
        // (no rationale, flag false) from denied for good (no rationale, flag true), because both
        // cases report no rationale.
        getSharedPreferences("music", 0).edit().putBoolean("askedAudio", true).apply();
        // Request code 1; onRequestPermissionsResult ignores the code and re-checks in any case.
        requestPermissions((String[]) needed.toArray(new String[0]), 1);
    }

    /**
     * Does nothing when a PlayerView is already on top. Otherwise it drops each PlayerView deeper
     * in the stack without animation and pushes a fresh one; for example, [PlayerView,
     * EqualizerPanel] becomes [EqualizerPanel, new PlayerView].
     */
    public final void openPlayer() {
        View it = this.screens.isEmpty() ? null : this.screens.get(this.screens.size() - 1);
        if (it instanceof PlayerView) {
            return;
        }
        // The players are gathered into a separate list first, because removing from screens while
        // iterating it would throw ConcurrentModificationException.
        ArrayList<PlayerView> players = new ArrayList<>();
        for (View view : this.screens) {
            if (view instanceof PlayerView) {
                players.add((PlayerView) view);
            }
        }
        for (View view : players) {
            View old = view;
            this.screens.remove(old);

            FrameLayout frameLayout = this.root;
            if (frameLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("root");
                frameLayout = null;
            }
            frameLayout.removeView(old);
        }
        PlayerView playerView = new PlayerView(this);
        playerView.setOnClose(new DownloadCallback(this, 9));
        playerView.setOnEq(new DownloadCallback(this, 10));
        playerView.setOnComposer(new UpdateDialogCallback(this, 5));
        // The new player starts from the engine's current state snapshot.
        playerView.setState(Engine.INSTANCE.state());
        pushScreen(playerView);
    }

    /**
     * Returns false on an empty stack, so onBackPressed falls back to moving the task. The entry
     * leaves the list at once, so a quick second back press pops the next screen while this one
     * still fades out over 150 ms; the view itself goes to the end action.
     */
    public final boolean popScreen() {
        View it = this.screens.isEmpty() ? null : this.screens.remove(this.screens.size() - 1);
        View top = it;
        if (top == null) {
            return false;
        }
        top.animate().alpha(0.0F).translationY(24.0F * PaintUtils.density).setDuration(150L).withEndAction(new UiTask(this, top, 2)).start();
        return true;
    }

    /**
     * Adds the view to root and to the stack, then animates it from transparent and 24 dp lower
     * into place over 180 ms; at density 2.0 the start offset is 48 px.
     */
    public final void pushScreen(View v) {
        FrameLayout frameLayout = this.root;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            frameLayout = null;
        }
        frameLayout.addView(v);
        this.screens.add(v);
        applyInsets();
        v.setAlpha(0.0F);
        v.setTranslationY(24.0F * PaintUtils.density);
        v.animate().alpha(1.0F).translationY(0.0F).setDuration(180L).start();
    }

    /**
     * With no APK URL, it tries each store or web intent in order and stops at the first one that
     * starts; with an URL and the install permission, it starts a download unless one is already
     * active; without that permission, it shows a toast and opens the settings screen for it.
     */
    public final void handleUpdate(UpdateInfo info) {
        // Without a direct APK link the update goes through a store or the web page
        if (info.apkUrl.length() == 0) {
            String installer = DownloadState.installerPackage(this);
            String pkg = getPackageName();
            ArrayList<Intent> intents = new ArrayList<>();
            // One specific installer package gets its own store URI, which is tried before the
            // generic market one.
            if (installer.equals("ru.vk.store")) {
                intents.add(new Intent("android.intent.action.VIEW", Uri.parse("rustore://apps.rustore.ru/app/" + pkg)));
            }
            // When no installer name is known, no market intent is added, leaving only the web
            // page, if any.
            if (installer.length() > 0) {
                intents.add(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + pkg)).setPackage(installer));
            }
            String pageUrl = info.pageUrl;
            if (pageUrl.length() > 0) {
                intents.add(new Intent("android.intent.action.VIEW", Uri.parse(pageUrl)));
            }
            for (Intent next : intents) {
                try {
                    // An intent that cannot be handled throws, and the loop moves on to the next;
                    // the toast shows only when every intent has failed or the list is empty.
                    startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (Exception e) {
                }
            }
            Toast.makeText(this, "Магазин не открылся", 1).show();
            return;
        }
        if (getPackageManager().canRequestPackageInstalls()) {
            LibraryView libraryView = this.home;
            if (libraryView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("home");
                libraryView = null;
            }
            // The shown progress resets to zero on every tap, even when a download is already
            // running and no new one starts.
            libraryView.getUpdate().setProgress(0.0F);
            DownloadCallback onProgress = new DownloadCallback(this, 7);
            DownloadCallback onDone = new DownloadCallback(this, 8);
            // DownloadState.active is set here on the UI thread before the worker starts, so a
            // second tap during a download starts nothing.
            if (!DownloadState.active && info.apkUrl.length() != 0) {
                DownloadState.active = true;
                File dir = new File(getCacheDir(), "update");
                dir.mkdirs();
                File[] listFiles = dir.listFiles();
                // Remove leftovers of other versions
                if (listFiles != null) {
                    for (File file : listFiles) {
                        // Files not matched by the prefix test against "music-<version>." are
                        // deleted; for version 2.1, music-2.1.part and music-2.1.apk stay and
                        // music-2.0.apk goes.
                        if (!StringHelpersKt.startsWith(file.getName(), "music-" + info.version + ".")) {
                            file.delete();
                        }
                    }
                }
                // Both names share the version prefix, so the cleanup above keeps a partial
                // download of the same version.
                File partFile = new File(dir, "music-" + info.version + ".part");
                File target = new File(dir, "music-" + info.version + ".apk");
                // The download runs off the UI thread; progress and completion come back through
                // the two callbacks.
                new Thread(new DownloadTask(target, partFile, info, onProgress, onDone)).start();
                return;
            }
            return;
        }
        Toast.makeText(this, "Разрешите установку обновлений — и нажмите «Обновить» ещё раз", 1).show();
        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + getPackageName()));
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e2) {
        }
    }

    @Override
    public final void onBackPressed() {
        if (!popScreen()) {
            // With no overlay left, the task goes to the background instead of finishing the
            // activity.
            moveTaskToBack(true);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any view is built, because screen offsets and view sizes multiply by this
        // density.
        PaintUtils.density = getResources().getDisplayMetrics().density;
        Context applicationContext = getApplicationContext();
        AlbumArtCache.app = applicationContext;
        SharedPreferences prefs = getSharedPreferences("music", 0);
        // A random UUID is generated on first launch and saved, so later launches reuse it; it
        // changes only if the app's preferences are cleared.
        String device = prefs.getString("device", null);
        if (device == null) {
            device = UUID.randomUUID().toString();
            prefs.edit().putString("device", device).apply();
        }
        ApiClient.deviceId = device;
        // The engine starts before any view exists, so the screens can read its state.
        Engine.INSTANCE.start(this);
        if (Build.VERSION.SDK_INT >= 30) {
            WindowUtils.enableEdgeToEdge(getWindow());
        } else {
            // Lay the content out behind the status and navigation bars
            getWindow().getDecorView().setSystemUiVisibility(1792);
        }
        FrameLayout frameLayout = new FrameLayout(this);
        this.root = frameLayout;
        LibraryView libraryView = new LibraryView(this);
        this.home = libraryView;
        if (frameLayout == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            frameLayout = null;
        }
        // Home is added first, so it sits at the bottom and every pushed screen draws over it.
        frameLayout.addView(libraryView);
        FrameLayout frameLayout3 = this.root;
        if (frameLayout3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            frameLayout3 = null;
        }
        setContentView(frameLayout3);
        LibraryView libraryView2 = this.home;
        if (libraryView2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView2 = null;
        }
        libraryView2.setOnEq(new DownloadCallback(this, 0));
        LibraryView libraryView3 = this.home;
        if (libraryView3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView3 = null;
        }
        libraryView3.setOnOpenPlayer(new DownloadCallback(this, 1));
        LibraryView libraryView4 = this.home;
        if (libraryView4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView4 = null;
        }
        libraryView4.setOnAskPermission(new DownloadCallback(this, 2));

        LibraryView libraryView5 = this.home;
        if (libraryView5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView5 = null;
        }
        libraryView5.setOnComposer(new DownloadCallback(this, 3));

        LibraryView libraryView6 = this.home;
        if (libraryView6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView6 = null;
        }
        libraryView6.setOnUpdate(new UpdateDialogCallback(this, 0));
        LibraryView libraryView7 = this.home;
        if (libraryView7 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView7 = null;
        }
        libraryView7.setOnUpdateNotes(new UpdateDialogCallback(this, 1));
        LibraryView libraryView8 = this.home;
        if (libraryView8 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView8 = null;
        }
        libraryView8.setOnUpdateHide(new UpdateDialogCallback(this, 2));
        FrameLayout frameLayout4 = this.root;
        if (frameLayout4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            frameLayout4 = null;
        }
        frameLayout4.setOnApplyWindowInsetsListener(new InsetsPaddingListener(this));
        // At startup the permission pass stays non-interactive; home then re-checks its own
        // access.
        checkPermissions(false);
        LibraryView libraryView9 = this.home;
        if (libraryView9 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView9 = null;
        }
        libraryView9.checkPermission();
        Intent intent = getIntent();
        // PlaybackService's notification sends the openPlayer extra, so a cold start from the
        // notification lands on the player.
        if (intent != null && intent.getBooleanExtra("openPlayer", false)) {
            openPlayer();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        // The notification intent uses FLAG_ACTIVITY_SINGLE_TOP, so an existing top instance
        // receives it here instead of through onCreate.
        if (intent.getBooleanExtra("openPlayer", false)) {
            openPlayer();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stops the refresh task while the activity is not in the foreground.
        this.handler.removeCallbacks(this.refreshTask);
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(results, "grantResults");
        super.onRequestPermissionsResult(code, permissions, results);
        LibraryView libraryView = this.home;
        if (libraryView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("home");
            libraryView = null;
        }
        // Re-checks whatever the outcome or request code, so home reflects a grant or a denial
        // immediately.
        libraryView.checkPermission();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from queuing two copies of the task.
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.post(this.refreshTask);
        String readMediaPermission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
        if (checkSelfPermission(readMediaPermission) == 0) {
            LibraryView libraryView = this.home;
            if (libraryView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("home");
                libraryView = null;
            }
            // Audio access granted but no songs loaded means access came later, for example from
            // the settings screen, so the library is re-checked.
            if (libraryView.getList().getSongs().isEmpty()) {
                LibraryView libraryView2 = this.home;
                if (libraryView2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("home");
                    libraryView2 = null;
                }
                libraryView2.checkPermission();
            }
        }
        long now = System.currentTimeMillis();
        // Look for an update at most every 30 minutes
        if (now - this.lastUpdateCheck > 1800000) {
            // The time is saved before the thread starts, so a check that fails still waits 30
            // minutes; resuming 20 minutes later skips it.
            this.lastUpdateCheck = now;
            UpdateDialogCallback onUpdateInfo = new UpdateDialogCallback(this, 3);
            Context app = getApplicationContext();
            Intrinsics.checkNotNull(app);
            // A failed lookup or a null versionName sends an empty version string.
            String str = "";
            try {
                PackageInfo packageInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                String packageInfo2 = packageInfo.versionName;
                if (packageInfo2 != null) {
                    str = packageInfo2;
                }
            } catch (Exception e) {
            }
            String version = str;
            String installer = DownloadState.installerPackage(app);
            // The update check runs on a new thread and reports back through onUpdateInfo.
            new Thread(new BackgroundTask(version, installer, onUpdateInfo, 1)).start();
        }
    }
}
