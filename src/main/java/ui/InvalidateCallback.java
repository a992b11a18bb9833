package ui;

import android.graphics.Bitmap;
import android.view.View;
import java.util.function.Consumer;

/** Callback adapter: redraws the view once a bitmap has arrived. */
public final class InvalidateCallback implements Consumer {
    public final int kind;
    public final View view;

    public InvalidateCallback(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void accept(final Object p) {
        // p must be a Bitmap or null, otherwise the cast throws. A null bitmap leaves the view
        // unredrawn.
        final Bitmap bitmap = (Bitmap) p;
        // Kind picks the view class to cast to: 0 ProfileCard, 1 MiniPlayer, 2 PlayerView, and
        // any other kind SongList. A mismatched view throws.
        switch (kind) {
            case 0: {
                if (bitmap != null) ((ProfileCard) this.view).invalidate();
                break;
            }
            case 1: {
                if (bitmap != null) ((MiniPlayer) this.view).invalidate();
                break;
            }
            case 2: {
                if (bitmap != null) ((PlayerView) this.view).invalidate();
                break;
            }
            default: {
                if (bitmap != null) ((SongList) this.view).invalidate();
                break;
            }
        }
    }
}
