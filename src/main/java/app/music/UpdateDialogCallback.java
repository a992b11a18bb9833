/*
 * A Consumer whose type picks how an update offer, a status string or a Song is routed into
 * MainActivity. Offers can be applied, shown in a notes dialog, skipped or matched against the
 * home banner. Status text goes to the update view. Any other type opens a composer screen. The
 * skip and banner cases share the skipVersion entry in the "music" preferences: the version
 * written there is suppressed by the banner check unless the offer is mandatory.
 */
package app.music;

import android.app.AlertDialog;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import ru.brivonor.music.MainActivity;
import ui.ComposerScreen;
import ui.LibraryView;
import ui.OfferBanner;
import java.util.function.Consumer;

public final class UpdateDialogCallback implements Consumer {
    public final int type;
    public final MainActivity activity;

    public UpdateDialogCallback(MainActivity mainActivity, int i) {
        this.type = i;
        this.activity = mainActivity;
    }

    @Override
    public final void accept(Object obj) {
        // 8 is View.GONE; the banner case switches it to 0, View.VISIBLE, only when an offer
        // survives the skip check.
        int i = 8;
        UpdateInfo updateInfo = null;
        String str = "";
        MainActivity mainActivity = this.activity;
        switch (this.type) {
            case 0: {
                UpdateInfo info = (UpdateInfo) obj;
                Intrinsics.checkNotNullParameter(info, "o");
                mainActivity.handleUpdate(info);
                return;
            }
            case 1: {
                UpdateInfo info = (UpdateInfo) obj;
                Intrinsics.checkNotNullParameter(info, "o");
                // An empty apkUrl makes the positive button lead to the store instead of
                // updating. Either way it goes through UpdateClickListener. "Позже" only closes
                // the dialog.
                new AlertDialog.Builder(mainActivity).setTitle("Что нового в ".concat(info.version)).setMessage(info.notes).setPositiveButton(info.apkUrl.length() == 0 ? "В магазин" : "Обновить", new UpdateClickListener(mainActivity, info)).setNegativeButton("Позже", null).show();
                return;
            }
            case 2: {
                UpdateInfo info = (UpdateInfo) obj;
                Intrinsics.checkNotNullParameter(info, "o");
                // Mode 0 is private mode, and apply writes asynchronously while the banner is
                // cleared at once without waiting for the write.
                mainActivity.getSharedPreferences("music", 0).edit().putString("skipVersion", info.version).apply();
                LibraryView libraryView = mainActivity.home;
                if (libraryView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("home");
                    throw null;
                }
                OfferBanner updateView = libraryView.updateView;
                updateView.setOffer(null);
                // A gone banner takes no space.
                updateView.setVisibility(View.GONE);
                return;
            }
            case 3: {
                UpdateInfo info = (UpdateInfo) obj;
                String string = mainActivity.getSharedPreferences("music", 0).getString("skipVersion", "");
                LibraryView libraryView = mainActivity.home;
                if (libraryView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("home");
                    throw null;
                }
                // a skipped version is offered again only when it is mandatory
                if (info != null && (!info.version.equals(string) || info.mandatory)) {
                    updateInfo = info;
                }
                OfferBanner updateView = libraryView.updateView;
                updateView.setOffer(updateInfo);
                if (updateInfo != null) {
                    i = 0;
                }
                updateView.setVisibility(i);
                return;
            }
            case 4: {
                String status = (String) obj;
                Intrinsics.checkNotNullParameter(status, "e");
                LibraryView libraryView = mainActivity.home;
                if (libraryView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("home");
                    throw null;
                }
                if (status.length() != 0) {
                    str = status;
                }
                libraryView.getUpdate().setStatus(str);
                return;
            }
            default: {
                // The composer screen is built from the song's composerId and artist, wired so
                // that closing it and opening the player go through DownloadCallback modes 4 and
                // 5, then handed to pushScreen.
                Song song = (Song) obj;
                Intrinsics.checkNotNullParameter(song, "s");
                String composerId = song.composerId;
                String artist = song.artist;
                ComposerScreen composerScreen = new ComposerScreen(mainActivity, composerId, artist);
                composerScreen.setOnClose(new DownloadCallback(mainActivity, 4));
                composerScreen.setOnOpenPlayer(new DownloadCallback(mainActivity, 5));
                mainActivity.pushScreen(composerScreen);
                return;
            }
        }
    }
}
