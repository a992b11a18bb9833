/*
 * Pauses the Engine when the system broadcasts that audio output is becoming noisy, such as when
 * headphones are unplugged; any other action or a null intent is ignored.
 */
package app.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;
import ru.brivonor.music.Engine;

public final class NoisyAudioReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.media.AUDIO_BECOMING_NOISY")) {
            Engine.INSTANCE.nPause();
        }
    }
}
