/*
 * Vertical screen for one composer: a back header, a profile card, a track list that fills the
 * remaining space, and a mini player at the bottom. The constructor wires the callbacks, shows a
 * loading placeholder and calls loadTracks. loadTracks runs a search request for composerId on
 * ApiClient's executor, and a SongsCallback receives the result. The list's bottom padding depends
 * on the system inset and on whether the mini player is visible, and updateBottomPadding
 * recomputes it.
 */
package ui;

import android.view.View;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;

import app.music.ApiClient;
import app.music.SearchRequest;
import app.music.UiTask;
import ru.brivonor.music.MainActivity;
import kotlin.jvm.functions.Function0;

public final class ComposerScreen extends LinearLayout {
    public final String composerId;
    public final BackHeader header;
    public final ProfileCard profileCard;
    public final SongList trackList;
    public final MiniPlayer miniPlayer;
    public Function0 onClose;
    public Function0 onOpenPlayer;
    /**
     * System bottom inset in px; it is passed to the mini player and used in the list padding.
     */
    public float insetBottom;

    public ComposerScreen(MainActivity mainActivity, String composerId, String name) {
        super(mainActivity);
        this.composerId = composerId;
        BackHeader backHeader = new BackHeader(mainActivity, name, new ActionCallback(this, 0));

        this.header = backHeader;
        this.profileCard = new ProfileCard(mainActivity);
        this.trackList = new SongList(mainActivity);
        this.miniPlayer = new MiniPlayer(mainActivity);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setBackgroundColor(-15593450);
        this.addView(backHeader);
        this.addView(this.profileCard);
        // Height 0 with weight 1 makes the list take all the space left by the header, card and
        // mini player.
        this.addView(this.trackList, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.addView(this.miniPlayer);
        // The hidden mini player takes no room.
        this.miniPlayer.setVisibility(View.GONE);
        ActionCallback openCallback = new ActionCallback(this, 1);

        this.miniPlayer.setOnOpen(openCallback);
        this.trackList.setEmpty("Загружаю…");
        this.trackList.setOnTap(new SongsCallback(this, 0));
        this.trackList.setOnEmptyTap(new ActionCallback(this, 2));
        this.loadTracks();
    }

    // Requests the composer's tracks on the background executor.
    public final void loadTracks() {
        // Each call restores the loading placeholder before queuing the request.
        this.trackList.setEmpty("Загружаю…");
        ExecutorService executorService = ApiClient.executor;

        UiTask uiTask = new UiTask(new SearchRequest(this.composerId, 1), new SongsCallback(this, 1), 0);

        // The request runs on the shared executor instead of the calling thread.
        executorService.execute(uiTask);
    }

    public final void updateBottomPadding() {
        float padding;
        // A visible mini player sits below the list and gets the inset through setInsetBottom, so
        // the list adds only 8 dp. Otherwise the list pads by the inset plus 8 dp.
        if(this.miniPlayer.getVisibility() == View.VISIBLE) {
            padding = 8.0f * PaintUtils.density;
        }
        else {
            float inset = this.insetBottom;
            padding = inset + 8.0f * PaintUtils.density;
        }
        // Equal values are skipped so setBottomPad is not called again with no change.
        if(this.trackList.getBottomPad() == padding) {
            return;
        }

        this.trackList.setBottomPad(padding);
    }

    public final float getInsetBottom() {
        return this.insetBottom;
    }

    public final float getInsetTop() {
        return this.header.getInsetTop();
    }

    public final MiniPlayer getMini() {
        return this.miniPlayer;
    }

    public final Function0 getOnClose() {
        return this.onClose;
    }

    public final Function0 getOnOpenPlayer() {
        return this.onOpenPlayer;
    }

    public final void setInsetBottom(float insetBottom) {
        this.insetBottom = insetBottom;
        // The mini player receives the inset before the list padding is recomputed from it.
        this.miniPlayer.setBottomInset(insetBottom);
        this.updateBottomPadding();
    }

    public final void setInsetTop(float top) {
        this.header.setInsetTop(top);
        this.header.requestLayout();
    }

    public final void setOnClose(Function0 onClose) {
        this.onClose = onClose;
    }

    public final void setOnOpenPlayer(Function0 onOpenPlayer) {
        this.onOpenPlayer = onOpenPlayer;
    }
}
