/*
 * Turns PackageInstaller status broadcasts for the committed update session into one message for
 * UpdateDialogCallback. Success gives an empty string, cancellation and failures give user-facing
 * text, and a missing status counts as failure. When the installer asks for user action, the
 * receiver launches the supplied confirmation intent through its stored context, but only after
 * checking that the intent resolves to a system app from another package.
 */
package app.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;

public final class InstallStatusReceiver extends BroadcastReceiver {
    public final UpdateDialogCallback callback;
    public final Context context;

    public InstallStatusReceiver(UpdateDialogCallback updateDialogCallback, Context context) {
        this.callback = updateDialogCallback;
        this.context = context;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // A broadcast without a status extra is treated as STATUS_FAILURE.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        UpdateDialogCallback updateDialogCallback = this.callback;
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer's confirmation screen travels as the standard Intent extra.
            Intent confirmIntent = (Intent) intent.getParcelableExtra("android.intent.extra.INTENT");
            if (confirmIntent != null) {
                try {
                    PackageManager packageManager = context.getPackageManager();
                    ComponentName resolveActivity = confirmIntent.resolveActivity(packageManager);
                    // Only a system installer from another package may show the confirmation
                    if (!(resolveActivity == null || Intrinsics.areEqual(resolveActivity.getPackageName(), context.getPackageName()))) {
                        // Only a system app is accepted; a non-system target falls through to the
                        // failure message below.
                        if ((packageManager.getApplicationInfo(resolveActivity.getPackageName(), 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            confirmIntent.removeFlags(195);
                            confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                // Uses the context given at construction rather than the
                                // receiver's context parameter.
                                this.context.startActivity(confirmIntent);
                                return;
                            } catch (Exception e) {
                                updateDialogCallback.accept("установщик не открылся");
                                return;
                            }
                        }
                    }
                } catch (Exception e2) {
                    updateDialogCallback.accept("установщик не открылся");
                    return;
                }
            }
            // Reached when there is no confirmation intent, or it resolves to nothing, to this
            // app's own package or to a non-system app.
            updateDialogCallback.accept("установщик не открылся");
            return;
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            updateDialogCallback.accept("");
        } else if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
            String stringExtra = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
            updateDialogCallback.accept(stringExtra != null ? "установка не удалась: ".concat(stringExtra) : "установка не удалась");
        } else {
            updateDialogCallback.accept("установка отменена");
        }
    }
}
