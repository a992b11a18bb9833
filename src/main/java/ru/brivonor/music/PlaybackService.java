/*
 * Keeps playback alive as a foreground service: onCreate starts Engine, creates a silent
 * low-importance channel, activates a MediaSession, goes foreground with a media notification
 * built from the engine state, registers a receiver for the noisy-audio broadcast, and posts a
 * position task on the main handler. The notification buttons are PendingIntents back to this
 * service with custom actions, which onStartCommand maps onto Engine calls. onDestroy undoes these
 * steps: it clears running, removes the task, unregisters the receiver, abandons any audio focus
 * request, and deactivates and releases the session. buildNotification needs the session, which
 * onCreate assigns before the first build.
 */
package ru.brivonor.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.music.AudioFocusHandler;
import app.music.MediaSessionCallback;
import app.music.MediaUtils;
import app.music.NoisyAudioReceiver;
import app.music.PlaybackInfo;
import app.music.PlaybackTicker;
import app.music.Song;

import app.text.ProviderFunction;

import com.brivonor.music.R;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;


public final class PlaybackService extends Service {

    public final Handler handler = new Handler(Looper.getMainLooper());

    public MediaSession session;

    /**
     * Created on first use; in this class it is read only when onDestroy abandons focus.
     */
    public final Lazy audioManager;
    /**
     * Non-null only while a focus request exists; onDestroy abandons it and clears both the
     * request and focusHeld.
     */
    public AudioFocusRequest focusRequest;
    public boolean focusHeld;

    public final NoisyAudioReceiver noisyReceiver;

    public final PlaybackTicker positionTask;

    /**
     * The artwork is used only while lastArtKey equals the current song's art value.
     */
    public Bitmap artwork;
    public String lastArtKey = "";
    public String artKey = "";

    public long lastUpdateTime;
    public long listenedMs;
    public String playKey = "";
    public boolean wasPlaying;

    public final AudioFocusHandler focusListener;

    /**
     * True from onCreate to onDestroy; volatile, so other threads see the current value.
     */
    public static volatile boolean running;

    public PlaybackService() {
        ProviderFunction provider = new ProviderFunction(1, this);
        this.audioManager = LazyKt.lazy(provider);
        this.noisyReceiver = new NoisyAudioReceiver();
        this.positionTask = new PlaybackTicker(this, 1);
        this.focusListener = new AudioFocusHandler(this);
    }

    /**
     * Wraps a service intent carrying the given action; using action.hashCode() as the request
     * code gives each button its own PendingIntent, and FLAG_UPDATE_CURRENT refreshes one that
     * already exists.
     */
    public final Notification.Action buildAction(int icon, String title, String action) {
        Intent serviceIntent = new Intent(this, PlaybackService.class).setAction(action);
        PendingIntent pi = PendingIntent.getService(this, action.hashCode(), serviceIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Action action2 = new Notification.Action.Builder(Icon.createWithResource(this, icon), title, pi).build();
        Intrinsics.checkNotNullExpressionValue(action2, "build(...)");
        return action2;
    }

    public final Notification buildNotification(PlaybackInfo info) {
        String it;
        // An empty queue or an index out of range gives null, so the title falls back to the app
        // name and the artist to an empty string.
        Song current = (Song) CollectionsKt.getOrNull(Engine.INSTANCE.getQueue(), info.index);
        // SINGLE_TOP plus the openPlayer extra makes MainActivity open the player in onNewIntent
        // or onCreate.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("openPlayer", true), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder builder = new Notification.Builder(this, "playback").setSmallIcon(R.drawable.ic_notification).setColor(-7709441);
        if (current == null || (it = current.title) == null) {
            it = getString(R.string.app_name);
            Intrinsics.checkNotNullExpressionValue(it, "getString(...)");
        }
        Notification.Builder builder2 = builder.setContentTitle(it);
        String artist;
        if (current == null || (artist = current.artist) == null) {
            artist = "";
        }
        // The cached artwork is shown only when it belongs to the current song
        Notification.Builder builder3 = builder2.setContentText(artist).setLargeIcon(this.artwork == null || current == null || !Intrinsics.areEqual(this.lastArtKey, current.art) ? null : this.artwork);
        // Ongoing only while playing, so a paused notification can be swiped away, which fires the
        // CLOSE delete intent and stops the engine.
        Notification.Builder builder4 = builder3.setContentIntent(open).setOngoing(info.playing);
        Intent action = new Intent(this, PlaybackService.class).setAction("ru.brivonor.music.CLOSE");
        PendingIntent service = PendingIntent.getService(this, -332997271, action, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Visibility 1 is Notification.VISIBILITY_PUBLIC, so the controls also show on the lock
        // screen.
        Notification.Builder builder5 = builder4.setDeleteIntent(service).setVisibility(1).addAction(buildAction(R.drawable.ic_prev, "Назад", "ru.brivonor.music.PREV"));
        int icon = info.playing ? R.drawable.ic_pause : R.drawable.ic_play;
        String title = info.playing ? "Пауза" : "Играть";
        String str = "ru.brivonor.music.TOGGLE";
        Notification.Builder builder6 = builder5.addAction(buildAction(icon, title, str));
        int i2 = R.drawable.ic_next;
        String title2 = "Дальше";
        String str2 = "ru.brivonor.music.NEXT";
        Notification.Builder builder7 = builder6.addAction(buildAction(i2, title2, str2));
        int i3 = R.drawable.ic_close;
        String title3 = "Закрыть";
        String str3 = "ru.brivonor.music.CLOSE";
        Notification.Builder builder8 = builder7.addAction(buildAction(i3, title3, str3));
        Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
        MediaSession mediaSession = this.session;
        if (mediaSession == null) {
            Intrinsics.throwUninitializedPropertyAccessException("session");
            mediaSession = null;
        }
        // The compact view shows actions 0 to 2, which are previous, play/pause and next; close
        // appears only when expanded.
        Notification.Builder builder9 = builder8.setStyle(mediaStyle.setMediaSession(mediaSession.getSessionToken()).setShowActionsInCompactView(0, 1, 2));
        Notification build = builder9.build();
        Intrinsics.checkNotNullExpressionValue(build, "build(...)");
        return build;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        running = true;
        final Engine engine = Engine.INSTANCE;
        // The engine is also started here, so the service can run without the activity having been
        // created.
        engine.start(this);
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Low importance plus no sound or badge keeps the frequent notification updates silent.
        NotificationChannel channel = new NotificationChannel("playback", "Проигрыватель", NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.setSound(null, null);
        nm.createNotificationChannel(channel);
        this.session = new MediaSession(this, "muzyka-svoih");
        MediaSession mediaSession = this.session;
        if (mediaSession == null) {
            Intrinsics.throwUninitializedPropertyAccessException("session");
            mediaSession = null;
        }
        mediaSession.setCallback(new MediaSessionCallback());
        MediaSession mediaSession3 = this.session;
        if (mediaSession3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("session");
            mediaSession3 = null;
        }
        mediaSession3.setActive(true);
        Notification buildNotification = buildNotification(engine.state());
        // API 29+ goes through MediaUtils; older versions call startForeground with notification
        // id 1.
        if (Build.VERSION.SDK_INT >= 29) {
            MediaUtils.startForegroundNotification(this, buildNotification);
        } else {
            startForeground(1, buildNotification);
        }
        // AUDIO_BECOMING_NOISY is sent when output is about to switch to the speaker, for example
        // when headphones are unplugged.
        registerReceiver(this.noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        this.handler.post(this.positionTask);
    }

    @Override
    public final void onDestroy() {
        running = false;
        this.handler.removeCallbacks(this.positionTask);
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is ignored here.
            unregisterReceiver(this.noisyReceiver);
        } catch (Exception e) {
        }
        if (this.focusRequest != null) {
            AudioManager audioManager = (AudioManager) this.audioManager.getValue();
            audioManager.abandonAudioFocusRequest(this.focusRequest);
        }
        this.focusRequest = null;
        this.focusHeld = false;
        MediaSession mediaSession = this.session;
        if (mediaSession == null) {
            Intrinsics.throwUninitializedPropertyAccessException("session");
            mediaSession = null;
        }
        mediaSession.setActive(false);
        MediaSession mediaSession2 = this.session;
        if (mediaSession2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("session");
            mediaSession2 = null;
        }
        mediaSession2.release();
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int i, int i2) {
        // The system may pass a null intent; a null or unknown action changes nothing.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case "ru.brivonor.music.TOGGLE":
                    Engine.INSTANCE.nToggle();
                    break;
                case "ru.brivonor.music.NEXT":
                    Engine.INSTANCE.nNext();
                    break;
                case "ru.brivonor.music.PREV":
                    Engine.INSTANCE.nPrevious();
                    break;
                case "ru.brivonor.music.CLOSE":
                    Engine.INSTANCE.stop();
                    break;
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override 
    public final void onTaskRemoved(Intent intent) {
        Engine engine = Engine.INSTANCE;
        // When the task is swiped away, the service stops only if nothing is playing; active
        // playback carries on in the background.
        if (!engine.state().playing) {
            engine.stop();
            stopSelf();
        }
    }
}
