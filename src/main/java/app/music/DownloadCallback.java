/*
 * Acts as a callback that works on MainActivity, with kind deciding what it does. The no-argument
 * invoke opens the equalizer panel (kinds 0 and 10) or the player (1 and 5), rechecks permissions
 * (2), or pops the top screen (4, 6 and 9); any other kind returns the decoded icon bitmap instead
 * of Unit. The two-argument invoke opens a composer screen (3), reports download progress (7), or
 * handles a finished download for any other kind. Screens pushed here get further DownloadCallback
 * instances as their close and open-player actions, so one class covers both opening and closing.
 */
package app.music;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.brivonor.music.R;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import ru.brivonor.music.MainActivity;
import ui.ComposerScreen;
import ui.EqualizerPanel;
import ui.LibraryView;

public final class DownloadCallback implements Function0, Function2 {
    public final int kind;
    public final MainActivity activity;

    public DownloadCallback(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0: {
                EqualizerPanel equalizerPanel = new EqualizerPanel(mainActivity);
                // Kind 6 pops the panel again when it is closed.
                equalizerPanel.setOnClose(new DownloadCallback(mainActivity, 6));
                mainActivity.pushScreen(equalizerPanel);
                return Unit.INSTANCE;
            }
            case 1: {
                mainActivity.openPlayer();
                return Unit.INSTANCE;
            }
            case 2: {
                mainActivity.checkPermissions(true);
                return Unit.INSTANCE;
            }
            case 4: {
                mainActivity.popScreen();
                return Unit.INSTANCE;
            }
            case 5: {
                mainActivity.openPlayer();
                return Unit.INSTANCE;
            }
            case 6: {
                mainActivity.popScreen();
                return Unit.INSTANCE;
            }
            case 9: {
                mainActivity.popScreen();
                return Unit.INSTANCE;
            }
            case 10: {
                EqualizerPanel equalizerPanel2 = new EqualizerPanel(mainActivity);
                equalizerPanel2.setOnClose(new DownloadCallback(mainActivity, 6));
                mainActivity.pushScreen(equalizerPanel2);
                return Unit.INSTANCE;
            }
            default:
                // The only no-argument branch that returns a value other than Unit.
                return BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.krug_icon);
        }
    }

    @Override
    public final Object invoke(Object first, Object second) {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 3: {
                String id = (String) first;
                String name = (String) second;
                Intrinsics.checkNotNullParameter(id, "id");
                Intrinsics.checkNotNullParameter(name, "name");
                ComposerScreen composerScreen = new ComposerScreen(mainActivity, id, name);
                // Closing pops the composer screen via kind 4, and its open-player action goes
                // through kind 5.
                composerScreen.setOnClose(new DownloadCallback(mainActivity, 4));
                composerScreen.setOnOpenPlayer(new DownloadCallback(mainActivity, 5));
                mainActivity.pushScreen(composerScreen);
                return Unit.INSTANCE;
            }
            case 7: {
                // Progress is a fraction: 512 of 2048 bytes gives 0.25. A total of 0 or less skips
                // the update, which avoids dividing by zero when the length is unknown.
                long downloaded = (Long) first;
                long total = (Long) second;
                if (total > 0L) {
                    LibraryView libraryView = mainActivity.home;
                    if (libraryView != null) {
                        libraryView.getUpdate().setProgress((float) downloaded / total);
                    } else {
                        // Reaching this point with home never assigned throws rather than dropping
                        // the progress.
                        Intrinsics.throwUninitializedPropertyAccessException("home");
                        throw null;
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                File file = (File) first;
                String error = (String) second;
                Intrinsics.checkNotNullParameter(error, "error");
                LibraryView libraryView2 = mainActivity.home;
                if (libraryView2 != null) {
                    // Progress is reset to -1 before the status text is shown, for both failure
                    // and install.
                    libraryView2.getUpdate().setProgress(-1.0f);
                    // A null file means the download failed, and the error text becomes the
                    // status.
                    if (file == null) {
                        LibraryView libraryView3 = mainActivity.home;
                        if (libraryView3 != null) {
                            libraryView3.getUpdate().setStatus(error);
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("home");
                            throw null;
                        }
                    } else {
                        LibraryView libraryView4 = mainActivity.home;
                        if (libraryView4 != null) {
                            libraryView4.getUpdate().setStatus("Устанавливаю…");
                            UpdateDialogCallback updateDialogCallback = new UpdateDialogCallback(mainActivity, 4);
                            Context applicationContext = mainActivity.getApplicationContext();
                            Intrinsics.checkNotNull(applicationContext);
                            // Any receiver left from an earlier install is unregistered first so
                            // that only one receives status broadcasts; an exception from an
                            // already unregistered receiver is ignored.
                            InstallStatusReceiver oldReceiver = DownloadState.receiver;
                            if (oldReceiver != null) {
                                try {
                                    applicationContext.unregisterReceiver(oldReceiver);
                                } catch (Exception ignored) {
                                }
                            }
                            // The receiver keeps the activity, which it uses to launch the
                            // installer confirmation screen.
                            InstallStatusReceiver receiver = new InstallStatusReceiver(updateDialogCallback, mainActivity);
                            DownloadState.receiver = receiver;
                            // Only senders holding this package-scoped permission can deliver the
                            // status broadcast to the receiver.
                            String permission = applicationContext.getPackageName() + ".permission.INSTALL_STATUS";
                            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED;
                            // older versions use the four-argument overload.
                            if (Build.VERSION.SDK_INT >= 33) {
                                applicationContext.registerReceiver(receiver, new IntentFilter("ru.brivonor.music.UPDATE_STATUS"), permission, null, Context.RECEIVER_NOT_EXPORTED);
                            } else {
                                applicationContext.registerReceiver(receiver, new IntentFilter("ru.brivonor.music.UPDATE_STATUS"), permission, null);
                            }
                            // Writing the APK into an installer session is file I/O, so
                            // BackgroundTask's install kind runs on a new thread.
                            new Thread(new BackgroundTask(applicationContext, file, updateDialogCallback, 3)).start();
                        } else {
                            Intrinsics.throwUninitializedPropertyAccessException("home");
                            throw null;
                        }
                    }
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("home");
                throw null;
            }
        }
    }
}
