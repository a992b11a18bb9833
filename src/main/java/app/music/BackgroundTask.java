/*
 * Runs one of four background or main-thread jobs, chosen by kind, with the meaning of first,
 * second and third depending on that kind. Kind 0 runs on the main handler after CacheLoadTask and
 * hands a finished album-art bitmap, or null on failure, to every consumer waiting on that key.
 * Kind 1 asks the server whether a newer player version exists and always posts the resulting
 * UpdateInfo, or null, to an UpdateDialogCallback through UiTask kind 3. Kind 2 forwards a
 * downloaded file and error text to a DownloadCallback. Any other kind streams an APK file into a
 * PackageInstaller session and commits it; the install outcome arrives later as a broadcast to
 * InstallStatusReceiver.
 */
package app.music;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

import java.util.function.Consumer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import ru.brivonor.music.Engine;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run(); the constructor takes it last, after the three payload slots.
     */
    public final int kind;
    public final Object first;
    public final Serializable second;
    public final Object third;

    public BackgroundTask(Object first, Serializable second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object third = this.third;
        Serializable second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                String key = (String) first;
                ArrayList callbacks = (ArrayList) second;
                Bitmap bitmap = (Bitmap) third;
                // Removing the key from the shared waiters map before notifying detaches this
                // list, so later lookups of the key no longer find it.
                AlbumArtCache.waiters.remove(key);
                // Consumers are called under the list's own monitor; each one receives the same
                // bitmap, which is null when CacheLoadTask failed to load it.
                synchronized (callbacks) {
                    Iterator it = callbacks.iterator();
                    while (it.hasNext()) {
                        ((Consumer) it.next()).accept(bitmap);
                    }
                }
                break;
            case 1:
                String currentVersion = (String) first;
                String source = (String) second;
                UpdateInfo update = null;
                try {
                    // For example, currentVersion "1.2" with an empty source gives
                    // "/version/player?flavor=site&version=1.2", while source "a b" appends
                    // "&source=a+b".
                    String path = "/version/player?flavor=site&version=" + URLEncoder.encode(currentVersion, "UTF-8")
                            + (source.length() == 0 ? "" : "&source=" + URLEncoder.encode(source, "UTF-8"));
                    // A missing "data" object or an "app" value other than "player" leaves update
                    // null, which is then reported as no update.
                    JSONObject data = new JSONObject(ApiClient.request(path, "GET")).optJSONObject("data");
                    if (data != null && Intrinsics.areEqual(data.optString("app"), "player")) {
                        String version = data.optString("version");
                        String apkUrl = data.optString("apkUrl");
                        // optString turns a JSON null into the text "null", so it is mapped back
                        // to an empty link here and for storeUrl and releaseNotes below.
                        if (Intrinsics.areEqual(apkUrl, "null")) {
                            apkUrl = "";
                        }
                        String storeUrl = data.optString("storeUrl");
                        if (Intrinsics.areEqual(storeUrl, "null")) {
                            storeUrl = "";
                        }
                        // The store flavor needs a store link, any other flavor an APK link
                        boolean hasLink;
                        if (Intrinsics.areEqual(data.optString("flavor"), "store")) {
                            Intrinsics.checkNotNull(storeUrl);
                            hasLink = storeUrl.length() > 0;
                        } else {
                            Intrinsics.checkNotNull(apkUrl);
                            hasLink = apkUrl.length() > 0;
                        }
                        if (hasLink) {
                            Engine engine = Engine.INSTANCE;
                            Intrinsics.checkNotNull(version);
                            // An UpdateInfo is built only when Engine.isNewer accepts the server
                            // version against the running one; an equal or older version leaves
                            // update null.
                            if (engine.isNewer(version, currentVersion)) {
                                Intrinsics.checkNotNull(apkUrl);
                                Intrinsics.checkNotNull(storeUrl);
                                String releaseNotes = data.optString("releaseNotes");
                                if (Intrinsics.areEqual(releaseNotes, "null")) {
                                    releaseNotes = "";
                                }
                                Intrinsics.checkNotNullExpressionValue(releaseNotes, "let(...)");
                                boolean required = data.optBoolean("required");
                                update = new UpdateInfo(version, apkUrl, storeUrl, releaseNotes, required);
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                // Posted in every case, so the callback always runs on the main thread exactly
                // once per check.
                DownloadState.mainHandler.post(new UiTask((UpdateDialogCallback) third, update, 3));
                break;
            case 2:
                ((DownloadCallback) first).invoke((File) second, (String) third);
                break;
            default:
                Context context = (Context) first;
                File file = (File) second;
                UpdateDialogCallback updateDialogCallback = (UpdateDialogCallback) third;
                // The error text lives in a Ref holder so that the same object can be handed to
                // UiTask kind 4, which reads its element on the main thread; empty means no error.
                Ref.ObjectRef objectRef = new Ref.ObjectRef();
                objectRef.element = "";
                try {
                    PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
                    Intrinsics.checkNotNullExpressionValue(packageInstaller, "getPackageInstaller(...)");
                    // A full install; the session is tied to this app's own package
                    // name.
                    PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                    // Ties the session to this app's package name.
                    sessionParams.setAppPackageName(context.getPackageName());
                    int sessionId = packageInstaller.createSession(sessionParams);
                    PackageInstaller.Session session = packageInstaller.openSession(sessionId);
                    try {
                        // The session entry is named "base.apk", starts at offset 0 and declares
                        // the file's full length as its size.
                        OutputStream output = session.openWrite("base.apk", 0L, file.length());
                        try {
                            FileInputStream input = new FileInputStream(file);
                            try {
                                Intrinsics.checkNotNull(output);
                                // Copies the file into the session through a 64 KiB buffer.
                                ByteStreamsKt.copyTo(input, output, 65536);
                            } catch (Throwable inputError) {
                                // closeFinally closes the stream, attaching any close failure to
                                // the original error, before the error is rethrown to the outer
                                // handler.
                                CloseableKt.closeFinally(input, inputError);
                                throw inputError;
                            }
                            input.close();
                            // fsync forces the written bytes to storage before the stream is
                            // closed and the session committed.
                            session.fsync(output);
                        } catch (Throwable outputError) {
                            CloseableKt.closeFinally(output, outputError);
                            throw outputError;
                        }
                        output.close();
                        // FLAG_MUTABLE is required from API 31 so the installer can add its status
                        // extras.
                        int mutableFlag = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                        // The status broadcast is limited to this package and uses the action that
                        // DownloadCallback registers InstallStatusReceiver for.
                        Intent statusIntent = new Intent("ru.brivonor.music.UPDATE_STATUS").setPackage(context.getPackageName());
                        Intrinsics.checkNotNullExpressionValue(statusIntent, "setPackage(...)");
                        // The session id doubles as the request code so each session gets its own
                        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes one that already
                        // exists.
                        session.commit(PendingIntent.getBroadcast(context, sessionId, statusIntent, mutableFlag | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                    } catch (Throwable sessionError) {
                        CloseableKt.closeFinally(session, sessionError);
                        throw sessionError;
                    }
                    session.close();
                } catch (Exception e) {
                    // A null message falls back to the exception's simple class name, so an
                    // IOException without text yields "...: IOException".
                    String message = e.getMessage();
                    if (message == null) {
                        message = e.getClass().getSimpleName();
                    }
                    objectRef.element = "не удалось начать установку: ".concat(message);
                }
                // Only a failure is posted here; after a successful commit the outcome comes
                // through the install status broadcast instead.
                if (((String) objectRef.element).length() > 0) {
                    DownloadState.mainHandler.post(new UiTask(updateDialogCallback, objectRef, 4));
                    break;
                }
                break;
        }
    }
}
