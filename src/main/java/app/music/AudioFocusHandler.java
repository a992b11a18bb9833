/*
 * Reacts to audio focus changes by pausing or resuming the shared Engine. It updates the service's
 * wasPlaying and focusHeld flags, which the service tick in PlaybackTicker reads to decide whether
 * to request or abandon focus.
 */
package app.music;

import android.media.AudioManager;

import ru.brivonor.music.Engine;
import ru.brivonor.music.PlaybackService;

public final class AudioFocusHandler implements AudioManager.OnAudioFocusChangeListener {
    public final PlaybackService service;

    public AudioFocusHandler(PlaybackService playbackService) {
        this.service = playbackService;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        boolean running = PlaybackService.running;
        PlaybackService playbackService = this.service;
        // transient loss: pause and remember to resume on regain
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            Engine engine = Engine.INSTANCE;
            if (engine.state().playing) {
                // Setting wasPlaying keeps PlaybackTicker from abandoning focus while paused, so a
                // later AUDIOFOCUS_GAIN still reaches this listener and resumes playback.
                playbackService.wasPlaying = true;
                engine.nPause();
                return;
            }
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss clears both flags, so regaining focus never resumes playback, and
            // the next tick that finds playback running requests focus again.
            playbackService.wasPlaying = false;
            playbackService.focusHeld = false;
            Engine.INSTANCE.nPause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && playbackService.wasPlaying) {
            Engine.INSTANCE.nPlay();
            playbackService.wasPlaying = false;
        }
    }
}
