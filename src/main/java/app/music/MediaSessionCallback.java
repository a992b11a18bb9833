/*
 * Forwards media session transport commands from any media controller straight to the Engine
 * singleton. Stop and the custom close action both call Engine.stop rather than pause.
 */
package app.music;

import android.media.session.MediaSession;
import android.os.Bundle;

import kotlin.jvm.internal.Intrinsics;
import ru.brivonor.music.Engine;

public final class MediaSessionCallback extends MediaSession.Callback {
    @Override
    public final void onPause() {
        Engine.INSTANCE.nPause();
    }

    @Override
    public final void onPlay() {
        Engine.INSTANCE.nPlay();
    }

    @Override
    public final void onSeekTo(long position) {
        Engine.INSTANCE.nSeek(position);
    }

    @Override
    public final void onSkipToNext() {
        Engine.INSTANCE.nNext();
    }

    @Override
    public final void onSkipToPrevious() {
        Engine.INSTANCE.nPrevious();
    }

    @Override
    public final void onStop() {
        Engine.INSTANCE.stop();
    }

    @Override
    public final void onCustomAction(String action, Bundle bundle) {
        Intrinsics.checkNotNullParameter(action, "action");
        // Matches the custom action id that PlaybackTicker adds to every playback state it
        // publishes; any other custom action is ignored.
        if (action.equals("ru.brivonor.music.CLOSE")) {
            Engine.INSTANCE.stop();
        }
    }
}
