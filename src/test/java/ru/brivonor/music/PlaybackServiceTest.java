/*
 * Checks the playback service. Playback makes the activity start it, and its notification actions,
 * media session callbacks, audio focus changes, the noisy-audio broadcast and task removal reach
 * the shared engine. It also checks that a server song is reported as played once after ten
 * seconds. play() starts two server songs and the service, and serviceTick() moves the looper
 * clock by one 500 ms service tick.
 */
package ru.brivonor.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Looper;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import app.music.Song;
import ui.PlayerView;

public class PlaybackServiceTest extends AppTest {
    /**
     * The controller of the service under test, destroyed after each test that built one.
     */
    private ServiceController<PlaybackService> service;

    @After
    public void destroyService() {
        if (service != null) service.destroy();
    }

    /**
     * A server song whose audio and cover URLs point at the test API. It is 185,000 ms long, with
     * composer c1, and flagged true.
     */
    private Song serverSong(String id) {
        String h = api.baseUrl();
        return new Song(h + "/files/a" + id + ".mp3", "Песня " + id, "Автор", "", h + "/files/cover" + id + ".png", id, 185000, "c1", true, "");
    }

    /** Plays two server songs and starts the service as the activity's ticker asks the system to. */
    private PlaybackService play() {
        Engine.INSTANCE.setQueue(Arrays.asList(serverSong("1"), serverSong("3")), 0, true);
        // Waits until buffering ends so the service sees a playing engine.
        waitFor(() -> !Engine.INSTANCE.state().buffering);
        service = Robolectric.buildService(PlaybackService.class).create().startCommand(0, 1);
        serviceTick();
        return service.get();
    }

    /** One 500 ms service tick on the looper clock. */
    private static void serviceTick() {
        idleFor(500);
    }

    /** Service ticks, spaced in real time (the listened-time count follows the wall clock), until cond holds. */
    private static void tickUntil(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!cond.getAsBoolean()) {
            // Fails after 15 seconds of real time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            serviceTick();
            Thread.sleep(20);
        }
    }

    private static boolean playing() {
        return Engine.INSTANCE.state().playing;
    }

    @Test
    public void playbackStartsTheServiceWhoseNotificationDrivesTheEngineAndOpensThePlayer() throws Exception {
        MainActivity activity = launch();
        Engine.INSTANCE.setQueue(Arrays.asList(serverSong("1"), serverSong("3")), 0, true);
        tick();
        // One activity tick while playing asks the system to start the playback service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlaybackService.class.getName(), started.getComponent().getClassName());

        service = Robolectric.buildService(PlaybackService.class, started).create().startCommand(0, 1);
        PlaybackService s = service.get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Песня 1", n.extras.getString(Notification.EXTRA_TITLE));
        String[] titles = new String[4];
        for (int i = 0; i < 4; i++) titles[i] = n.actions[i].title.toString();
        // The four notification actions are previous, pause, next and close, in that order.
        assertArrayEquals(new String[] {"Назад", "Пауза", "Дальше", "Закрыть"}, titles);

        ShadowNotificationManager nm = shadowOf(app.getSystemService(NotificationManager.class));
        // The large icon appears once the cover has been fetched, which happens off the main
        // thread, so this keeps ticking until it does.
        tickUntil(() -> nm.getNotification(1) != null && nm.getNotification(1).getLargeIcon() != null);

        // Delivers the pause action's intent straight to the service.
        s.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 2);
        assertFalse(playing());
        serviceTick();
        // After a tick, the second action's label switches to play.
        assertEquals("Играть", nm.getNotification(1).actions[1].title.toString());
        s.onStartCommand(shadowOf(n.actions[2].actionIntent).getSavedIntent(), 0, 3);
        assertEquals(1, Engine.INSTANCE.state().index);
        s.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 4);
        assertEquals(0, Engine.INSTANCE.state().index);

        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The notification's content intent brings the player to the top of a running activity,
        // and it also opens the player in a newly built one.
        controller.newIntent(open);
        assertTrue(top(activity) instanceof PlayerView);
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(fresh.screens.get(0) instanceof PlayerView);

        // The close action clears the engine's current track; the next tick stops the service.
        s.onStartCommand(shadowOf(n.actions[3].actionIntent).getSavedIntent(), 0, 5);
        assertNull(Engine.INSTANCE.current());
        serviceTick();
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void mediaSessionControlsReachTheEngine() {
        PlaybackService s = play();
        // The system delivers a controller's commands through the session's callback stub.
        MediaSession.CallbackStub stub = ReflectionHelpers.getField(s.session, "mCbStub");
        stub.onPause("other", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(playing());
        stub.onPlay("other", 0, 0);
        stub.onNext("other", 0, 0);
        stub.onSeekTo("other", 0, 0, 60_000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playing());
        assertEquals(1, Engine.INSTANCE.state().index);
        // Seeking to 60,000 on the second track leaves its position at or past that point.
        assertTrue(Engine.INSTANCE.state().position >= 60_000);
        stub.onPrevious("other", 0, 0);
        // At 60 seconds the first previous restarts the track, and the second moves back to index
        // 0.
        stub.onPrevious("other", 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Engine.INSTANCE.state().index);

        serviceTick();
        PlaybackState state = ReflectionHelpers.getField(s.session, "mPlaybackState");
        // The first custom action set on the session's playback state clears the current track.
        stub.onCustomAction("other", 0, 0, state.getCustomActions().get(0).getAction(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Engine.INSTANCE.current());
    }

    @Test
    public void audioFocusLossPausesAndRegainResumesOnlyWhatTheLossPaused() {
        PlaybackService s = play();
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertNotNull("focus is requested while playing", request);

        // A transient loss pauses playback, and the tick keeps the focus request.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        serviceTick();
        assertNull("a transient loss keeps the request", audio.getLastAbandonedAudioFocusRequest());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(playing());

        // A pause by the user before the loss is not undone by the later gain, and the paused tick
        // gives focus up.
        Engine.INSTANCE.nPause();
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse("a user's pause is kept", playing());
        serviceTick();
        assertSame(request.audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());

        Engine.INSTANCE.nPlay();
        serviceTick();
        request = audio.getLastAudioFocusRequest();
        // A permanent loss pauses playback for good. The next play builds a new focus request.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse("a permanent loss does not resume", playing());
        Engine.INSTANCE.nPlay();
        serviceTick();
        assertNotSame("the next play asks again", request, audio.getLastAudioFocusRequest());
    }

    @Test
    public void noisyAudioPausesAndRemovingThePausedTaskStops() {
        PlaybackService s = play();
        // Removing the task while playing leaves playback and the service running.
        s.onTaskRemoved(null);
        assertTrue("playing goes on without the task", playing());
        assertFalse(shadowOf(s).isStoppedBySelf());

        // The noisy-audio broadcast pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(playing());

        // Removing the task while paused clears the current track and stops the service.
        s.onTaskRemoved(null);
        assertNull(Engine.INSTANCE.current());
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void aServerSongIsReportedOnceAfterTenSecondsOfPlay() throws Exception {
        // listenedMs follows the wall clock, so ticks are spaced in real time. At 9.5 s plus 200
        // ms, about 9.7 s, the play must not be reported yet.
        long before = api.playsOf("1");
        PlaybackService s = play();
        tickUntil(() -> s.listenedMs >= 9_500);
        Thread.sleep(200);
        assertEquals("not before 10 s", before, api.playsOf("1"));
        tickUntil(() -> api.playsOf("1") == before + 1);
        // Five more ticks and a pause still leave one report, so each song is sent once.
        for (int i = 0; i < 5; i++) serviceTick();
        Thread.sleep(200);
        assertEquals("once", before + 1, api.playsOf("1"));
    }
}
