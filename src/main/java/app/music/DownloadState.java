package app.music;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

/** State of the update download, shared by the activity, the download thread and the installer. */
public final class DownloadState {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** True while an update download runs. */
    public static volatile boolean active;
    /** The install status receiver that is registered now, or null. */
    public static InstallStatusReceiver receiver;

    private DownloadState() {
    }

    /** The package that installed this app, or "" when there is none. */
    public static String installerPackage(Context context) {
        String installer = null;
        try {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= 30) {
                installer = pm.getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(context.getPackageName());
            }
        } catch (Exception ignored) {
        }
        return installer == null ? "" : installer;
    }
}
