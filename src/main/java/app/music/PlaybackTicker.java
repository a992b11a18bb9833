/*
 * A self-rescheduling Runnable whose type picks one of two loops, and each run reads a fresh
 * Engine.state(). With type 0 its owner is MainActivity, and every 100 ms it pushes that state
 * into the mini players, song lists and pushed screens. It also starts PlaybackService once
 * playback begins and shows each new engine error. With any other type its owner is
 * PlaybackService, and every 500 ms it manages audio focus and counts listened time. It also
 * refreshes the media session, the notification and the album artwork. Each run posts itself again
 * on the owner's handler, so one post keeps it ticking.
 */
package app.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.brivonor.music.R;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;

import kotlin.Lazy;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;
import ru.brivonor.music.PlaybackService;
import ui.ComposerScreen;
import ui.LibraryView;
import ui.PlayerView;
import ui.SongList;

public final class PlaybackTicker implements Runnable {
    /**
     * Picks the branch in run: 0 is the activity tick and anything else the service tick; owner
     * must be a MainActivity or a PlaybackService to match, or the casts fail.
     */
    public final int type;
    public final ContextWrapper owner;

    public PlaybackTicker(ContextWrapper contextWrapper, int i) {
        this.type = i;
        this.owner = contextWrapper;
    }

    @Override
    public final void run() {
        long lastUpdateTime;
        String screenSource;
        String homeSource;
        Bitmap albumArt;
        switch (this.type) {
            case 0:
                // activity tick: refreshes the visible player state every 100 ms
                Engine engine = Engine.INSTANCE;
                PlaybackInfo state = engine.state();
                LibraryView libraryView = ((MainActivity) this.owner).home;
                if (libraryView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("home");
                    throw null;
                }
                Intrinsics.checkNotNullParameter(state, "s");
                libraryView.miniPlayer.bind(state);
                libraryView.updateListPadding();
                // getOrNull gives null when state.index lies outside the queue, for example -1 or
                // past the end, and the source then falls back to an empty string.
                Song current = (Song) CollectionsKt.getOrNull(engine.getQueue(), state.index);
                if (current == null || (homeSource = current.source) == null) {
                    homeSource = "";
                }
                String currentSource = homeSource;
                SongList songList = libraryView.songList;
                // The list is redrawn only when the highlighted source or the play state has
                // changed, so the 100 ms tick does not invalidate the view every time.
                if (!currentSource.equals(songList.getCurrentSource()) || state.playing != songList.getPlaying()) {
                    songList.setCurrentSource(currentSource);
                    songList.setPlaying(state.playing);
                    songList.invalidate();
                }
                // Screens pushed over the home view get the same state: player views directly, and
                // composer screens through their own mini player and a track list with the same
                // change check.
                Iterator<View> it = ((MainActivity) this.owner).screens.iterator();
                Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
                while (it.hasNext()) {
                    Object next = it.next();
                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                    View view = (View) next;
                    if (view instanceof PlayerView) {
                        ((PlayerView) view).setState(state);
                    } else if (view instanceof ComposerScreen) {
                        ComposerScreen composerScreen = (ComposerScreen) view;
                        composerScreen.miniPlayer.bind(state);
                        composerScreen.updateBottomPadding();
                        Song queued = (Song) CollectionsKt.getOrNull(Engine.INSTANCE.getQueue(), state.index);
                        if (queued == null || (screenSource = queued.source) == null) {
                            screenSource = "";
                        }
                        String queuedSource = screenSource;
                        SongList trackList = composerScreen.trackList;
                        if (!queuedSource.equals(trackList.getCurrentSource()) || state.playing != trackList.getPlaying()) {
                            trackList.setCurrentSource(queuedSource);
                            trackList.setPlaying(state.playing);
                            trackList.invalidate();
                        }
                    }
                }
                // Playback started from the activity side brings up the foreground service, which
                // owns focus and the media session; a failed start is swallowed and retried on the
                // next tick while running stays false.
                if (state.playing && !PlaybackService.running) {
                    Context context = (MainActivity) this.owner;
                    if (!PlaybackService.running) {
                        try {
                            context.startForegroundService(new Intent(context, PlaybackService.class));
                        } catch (Exception ignored) {
                        }
                    }
                }
                MainActivity mainActivity = (MainActivity) this.owner;
                long lastSeen = mainActivity.lastSeen;
                // A negative lastSeen means no error id has been recorded yet, so the first id is
                // only stored; after that, each change of errorId shows Engine.nError() once in a
                // long toast.
                if (lastSeen < 0) {
                    mainActivity.lastSeen = state.errorId;
                } else {
                    long errorId = state.errorId;
                    if (errorId != lastSeen) {
                        mainActivity.lastSeen = errorId;
                        Toast.makeText(mainActivity, Engine.INSTANCE.nError(), 1).show();
                    }
                }
                ((MainActivity) this.owner).handler.postDelayed(this, 100L);
                break;
            default:
                // service tick: audio focus, media session and notification every 500 ms
                PlaybackService playbackService = (PlaybackService) this.owner;
                Engine serviceEngine = Engine.INSTANCE;
                PlaybackInfo serviceState = serviceEngine.state();
                Song song = (Song) CollectionsKt.getOrNull(serviceEngine.getQueue(), serviceState.index);
                Handler handler = playbackService.handler;
                // With no song at the current index, the service removes its notification and
                // stops itself, yet the handler post still keeps the tick going.
                if (song == null) {
                    playbackService.stopForeground(Service.STOP_FOREGROUND_REMOVE);
                    playbackService.stopSelf();
                    handler.postDelayed(this, 500L);
                    return;
                }
                Lazy audioManager = playbackService.audioManager;
                // Focus is requested only while playing and not already held; the request is kept
                // so it can be abandoned later, and because focusHeld records whether it was
                // granted, a denied request is retried on the next tick.
                if (serviceState.playing) {
                    if (!playbackService.focusHeld) {
                        AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).setOnAudioFocusChangeListener(playbackService.focusListener, handler).build();
                        playbackService.focusRequest = focusRequest;
                        playbackService.focusHeld = ((AudioManager) audioManager.getValue()).requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    }
                } else if (!playbackService.wasPlaying) {
                    AudioFocusRequest audioFocusRequest = playbackService.focusRequest;
                    if (audioFocusRequest != null) {
                        ((AudioManager) audioManager.getValue()).abandonAudioFocusRequest(audioFocusRequest);
                    }
                    playbackService.focusRequest = null;
                    playbackService.focusHeld = false;
                }
                long now = System.currentTimeMillis();
                // playKey joins song id and state version, for example a1#3, so a change in either
                // one resets listenedMs to 0 for that tick.
                if (!Intrinsics.areEqual(playbackService.playKey, song.id + "#" + serviceState.version)) {
                    playbackService.playKey = song.id + "#" + serviceState.version;
                    playbackService.listenedMs = 0L;
                } else if (serviceState.playing && !serviceState.buffering && (lastUpdateTime = playbackService.lastUpdateTime) > 0) {
                    long previous = playbackService.listenedMs;
                    long elapsed = now - lastUpdateTime;
                    // Each step is capped at 1000 ms, so a tick delayed by a 5000 ms stall adds
                    // only 1000 ms instead of the whole gap.
                    if (elapsed > 1000) {
                        elapsed = 1000;
                    }
                    playbackService.listenedMs = previous + elapsed;
                    // runs once a remote song has played for 10 s
                    if (song.remote && previous < 10000 && previous + elapsed >= 10000) {
                        // previous below 10000 with the new total at or above it holds on a single
                        // tick per playKey, for example 9600 + 500 = 10100, so PlayTrackTask is
                        // queued on ApiClient.executor just once.
                        ExecutorService executor = ApiClient.executor;
                        Intrinsics.checkNotNullParameter(song.id, "songId");
                        executor.execute(new PlayTrackTask(0, song.id));
                    }
                }
                // Stored on every path, including a reset, so the next tick measures elapsed time
                // from this moment.
                playbackService.lastUpdateTime = now;
                MediaSession mediaSession = playbackService.session;
                if (mediaSession == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("session");
                    throw null;
                }
                // The playback state is rebuilt every tick with the action mask 823, the current
                // position and a rate of 1 or 0, plus the custom close action that
                // MediaSessionCallback.onCustomAction handles.
                PlaybackState.Builder builderActions = new PlaybackState.Builder().setActions(823L);
                boolean playing = serviceState.playing;
                mediaSession.setPlaybackState(builderActions.setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED, serviceState.position, playing ? 1.0f : 0.0f).addCustomAction(new PlaybackState.CustomAction.Builder("ru.brivonor.music.CLOSE", "Закрыть", R.drawable.ic_close).build()).build());
                Bitmap bitmap = playbackService.artwork;
                String art = song.art;
                // artReady is true only when the cached bitmap was loaded for this song's art key.
                boolean artReady = bitmap != null && Intrinsics.areEqual(playbackService.lastArtKey, art);
                // metadataKey changes when the song, play state, duration or artwork readiness
                // changes, and only then are the session metadata and notification 1 rebuilt;
                // ResultCallback clears artKey when artwork arrives to force this rebuild.
                String metadataKey = song.id + "|" + serviceState.playing + "|" + serviceState.duration + "|" + artReady;
                if (!Intrinsics.areEqual(metadataKey, playbackService.artKey)) {
                    playbackService.artKey = metadataKey;
                    MediaSession session = playbackService.session;
                    if (session == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("session");
                        throw null;
                    }
                    // An empty artist is replaced by a fixed fallback label in the metadata.
                    MediaMetadata.Builder builderPutLong = new MediaMetadata.Builder().putString("android.media.metadata.TITLE", song.title).putString("android.media.metadata.ARTIST", song.artist.length() == 0 ? "Неизвестный исполнитель" : song.artist).putString("android.media.metadata.ALBUM", song.album).putLong("android.media.metadata.DURATION", serviceState.duration);
                    Bitmap cachedArt = playbackService.artwork;
                    if (cachedArt != null) {
                        if (Intrinsics.areEqual(playbackService.lastArtKey, art)) {
                            albumArt = cachedArt;
                        } else {
                            albumArt = null;
                        }
                        if (albumArt != null) {
                            builderPutLong.putBitmap("android.media.metadata.ALBUM_ART", albumArt);
                        }
                    }
                    session.setMetadata(builderPutLong.build());
                    NotificationManager notificationManager = playbackService.getSystemService(NotificationManager.class);
                    Notification notification = playbackService.buildNotification(serviceState);
                    notificationManager.notify(1, notification);
                }
                // A new art key clears the cached bitmap and starts a load whose result
                // ResultCallback keeps only if lastArtKey still matches; because this runs after
                // the metadata block, the first tick for a new song publishes metadata without
                // art.
                if (!Intrinsics.areEqual(playbackService.lastArtKey, art)) {
                    playbackService.lastArtKey = art;
                    playbackService.artwork = null;
                    AlbumArtCache.load(art, 512, new ResultCallback(playbackService, song, 0));
                }
                handler.postDelayed(this, 500L);
                return;
        }
    }
}
