/*
 * Covers the update path from the home banner through to the package installer. It resumes a
 * partial APK download, restarts when the server ignores Range, and reports short or failed
 * transfers. It hands the file to a PackageInstaller session and maps each installer status to a
 * banner message. It also covers the fallbacks used when the app may not install packages or no
 * APK link is offered: the unknown-sources settings screen, then store intents in order of
 * preference.
 */
package app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import ru.brivonor.music.AppTest;
import ru.brivonor.music.MainActivity;
import ui.OfferBanner;

public class InstallTest extends AppTest {
    /**
     * Sends a down and up pair at the centre of the banner's button area with no looper run in
     * between, so the tests control when posted work runs. buttonRect is only set once the banner
     * has been laid out.
     */
    private static void tapButton(OfferBanner banner) {
        long t = SystemClock.uptimeMillis();
        float x = banner.buttonRect.centerX(), y = banner.buttonRect.centerY();
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Sets whether the app may request package installs before launch, then waits for the update
     * banner to become visible and lays it out again so its hit areas are current.
     */
    private MainActivity launchWithOffer(boolean mayInstall) {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(mayInstall);
        MainActivity activity = launch();
        waitFor(() -> activity.home.getUpdate().getVisibility() == View.VISIBLE);
        layout(activity);
        return activity;
    }

    /**
     * Builds a resolve entry pointing at an activity named "A" in pkg, so the package manager will
     * resolve an intent to that package.
     */
    private static ResolveInfo handler(String pkg) {
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = "A";
        return resolve;
    }

    @Test
    public void updateResumesTheDownloadWithProgressAndInstallsItThroughASession() throws Exception {
        MainActivity activity = launchWithOffer(true);
        OfferBanner banner = activity.home.getUpdate();
        File dir = new File(activity.getCacheDir(), "update");
        dir.mkdirs();
        // Seeds a 50,000-byte partial file under the name the download resumes from, so the
        // transfer continues from there instead of starting over.
        Files.write(new File(dir, "music-9.9.part").toPath(), new byte[50_000]);
        tapButton(banner);
        long end = System.currentTimeMillis() + 10_000;
        while (DownloadState.active && System.currentTimeMillis() < end) Thread.sleep(10);
        // Runs posted tasks one at a time so the earliest progress value is read before later ones
        // replace it. With 50,000 of 200,000 bytes already present, the first reported fraction is
        // past 0.25.
        for (int i = 0; i < 100 && banner.getProgress() == 0f; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue("first progress " + banner.getProgress(), banner.getProgress() > 0.25f && banner.getProgress() < 1f);
        waitFor(() -> !banner.getStatus().isEmpty() && !banner.getStatus().equals("Устанавливаю…"));
        // A progress of -1 is what the banner holds once the transfer and install hand-off are
        // over.
        assertEquals(-1f, banner.getProgress(), 0f);
        byte[] apk = Files.readAllBytes(new File(dir, "music-9.9.apk").toPath());
        assertEquals(200_000, apk.length);
        // The first 50,000 bytes still match the seeded zeros, so the remaining bytes were
        // appended after the kept prefix.
        assertTrue(Arrays.equals(new byte[50_000], Arrays.copyOf(apk, 50_000)));
        // A session was created for this app's own package, which shows the APK went to the
        // installer through a session.
        PackageInstaller.SessionInfo session = app.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals(app.getPackageName(), session.getAppPackageName());
        // Robolectric's committed session broadcasts no status extra, which the receiver reads as a failure.
        assertEquals("установка не удалась", banner.getStatus());
    }

    /** Answers 200 with all of body, ignoring Range, except the first answer, which stops halfway. */
    private static ServerSocket rangeIgnoringServer(byte[] body) throws Exception {
        // Port 0 picks any free port, and the server listens only on loopback with a backlog of
        // 10.
        ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // n counts accepted connections, so only the first answer is cut short.
            for (int n = 0; ; n++) {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Reads and discards request lines up to the blank line that ends the headers,
                    // so the Range header is never looked at.
                    while (!in.readLine().isEmpty()) { }
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
                    // Content-Length always promises the whole body, but the first answer sends
                    // only half. For a 1,000-byte body the client gets 500 bytes and then end of
                    // stream.
                    out.write(body, 0, n == 0 ? body.length / 2 : body.length);
                } catch (Exception e) {
                    // accept throws once the test closes the socket through try-with-resources,
                    // and that ends this thread.
                    return;
                }
            }
        }).start();
        return server;
    }

    /**
     * Starts a download for version 9.9 from url, then waits until progress turns negative,
     * meaning the attempt has ended, and returns the status it left.
     */
    private static String download(MainActivity activity, String url) {
        OfferBanner banner = activity.home.getUpdate();
        activity.handleUpdate(new UpdateInfo("9.9", url, "", "", false));
        waitFor(() -> banner.getProgress() < 0);
        return banner.getStatus();
    }

    @Test
    public void downloadRestartsWhenRangeIsIgnoredAndReportsShortOrFailedTransfers() throws Exception {
        MainActivity activity = launchWithOffer(true);
        File dir = new File(activity.getCacheDir(), "update");
        byte[] body = new byte[1000];
        Arrays.fill(body, (byte) 7);
        try (ServerSocket server = rangeIgnoringServer(body)) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/music.apk";
            // The API's next answer fails, so the download of the relative APK path ends with the
            // no-connection status.
            api.failNext(1);
            assertEquals("нет связи — докачаем при следующей попытке", download(activity, "/files/player-9.9.apk"));
            assertEquals("файл скачался не целиком", download(activity, url));
            // The 500 bytes received before the server stopped are kept as the partial file.
            assertEquals(500, new File(dir, "music-9.9.part").length());
            // A server error on the resumed request keeps what was downloaded.
            api.failNext(1);
            assertEquals("нет связи — докачаем при следующей попытке", download(activity, "/files/player-9.9.apk"));
            assertEquals(500, new File(dir, "music-9.9.part").length());
            // The whole file goes to the installer; its session may answer before download() returns.
            download(activity, url);
            assertTrue(Arrays.equals(body, Files.readAllBytes(new File(dir, "music-9.9.apk").toPath())));
            waitFor(() -> !activity.home.getUpdate().getStatus().equals("Устанавливаю…"));
            assertEquals("установка не удалась", activity.home.getUpdate().getStatus());
        }
    }

    @Test
    public void statusReceiverShowsEachInstallOutcome() {
        MainActivity activity = launch();
        OfferBanner banner = activity.home.getUpdate();
        // The receiver reports to the banner through an UpdateDialogCallback for this activity.
        InstallStatusReceiver receiver = new InstallStatusReceiver(new UpdateDialogCallback(activity, 4), activity);
        // Each row is an installer status, an optional message extra and the expected banner
        // status. Status 3 is an aborted install, 0 is success and clears the status, 1 is a
        // failure with or without a reason, and -1 is a pending user action that comes without an
        // intent to open.
        Object[][] cases = {{3, null, "установка отменена"}, {0, null, ""}, {1, "нет места", "установка не удалась: нет места"},
                {1, null, "установка не удалась"}, {-1, null, "установщик не открылся"}};
        for (Object[] c : cases) {
            receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, (int) c[0])
                    .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, (String) c[1]));
            // The banner status is checked after each case, so every row is judged on its own.
            assertEquals(c[2], banner.getStatus());
        }
        // Pending user action: the system installer's confirmation opens, without URI grants.
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A package resolving the confirm action is installed with FLAG_SYSTEM, so the receiver
        // finds a system installer to hand the confirmation to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(confirm, handler("com.android.packageinstaller"));
        PackageInfo installer = new PackageInfo();
        installer.packageName = "com.android.packageinstaller";
        installer.applicationInfo = new ApplicationInfo();
        installer.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(installer);
        receiver.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, -1)
                .putExtra(Intent.EXTRA_INTENT, new Intent(confirm).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The flags are exactly FLAG_ACTIVITY_NEW_TASK, so the URI read grant carried by the
        // incoming intent was dropped.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void withoutInstallPermissionOrApkTheUpdateGoesToSettingsOrStores() {
        MainActivity activity = launchWithOffer(false);
        OfferBanner banner = activity.home.getUpdate();
        // Without install permission, the tap asks the user to allow installs and opens this app's
        // unknown-sources settings page.
        tapButton(banner);
        assertEquals("Разрешите установку обновлений — и нажмите «Обновить» ещё раз", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        String pkg = app.getPackageName();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // Records the store package as this app's installer, which brings its store intents into
        // the fallback list.
        pm.setInstallSourceInfo(pkg, "ru.vk.store", "ru.vk.store");
        // The new offer has no APK URL, only a page URL, so the tap has to open a store.
        banner.setOffer(new UpdateInfo("9.9", "", "https://store.example/p", "", false));
        layout(activity);
        // With activity checking on, startActivity fails for intents nothing resolves, so each tap
        // reaches the first intent that still has a handler.
        shadowOf(app).checkActivities(true);
        // The three intents in order of preference: the store's own app scheme, a market listing
        // aimed at the installing store's package, and the offer's web page.
        Intent[] intents = {new Intent(Intent.ACTION_VIEW, Uri.parse("rustore://apps.rustore.ru/app/" + pkg)),
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)).setPackage("ru.vk.store"),
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://store.example/p"))};
        for (Intent intent : intents) pm.addResolveInfoForIntent(intent, handler("ru.vk.store"));
        for (Intent intent : intents) {
            tapButton(banner);
            Intent started = shadowOf(app).getNextStartedActivity();
            assertTrue(started + " for " + intent, intent.filterEquals(started));
            // Removing this handler makes the intent unresolvable, so the next tap falls through
            // to the next intent in the list.
            pm.removeResolveInfosForIntent(intent, "ru.vk.store");
        }
        // With no handler left for any of them, the tap ends in the store-not-opened toast.
        tapButton(banner);
        assertEquals("Магазин не открылся", ShadowToast.getTextOfLatestToast());
        // Turns activity checking off again.
        shadowOf(app).checkActivities(false);
    }
}
