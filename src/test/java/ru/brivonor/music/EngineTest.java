/*
 * Drives Engine.INSTANCE directly. The tests cover what follows a track's end under repeat and
 * shuffle, the previous-track rule, seek clamping, version comparison, and saving and reloading
 * the equalizer. Several tests rely on real-time sleeps while the engine plays.
 */
package ru.brivonor.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import app.music.Equalizer;
import app.music.PlaybackInfo;
import app.music.Song;

public class EngineTest extends AppTest {
    /**
     * The shared engine instance; AppTest stops it and turns shuffle and repeat off before each
     * test.
     */
    private static final Engine engine = Engine.INSTANCE;

    /** Three tracks of the given length; content:// sources count as opened. */
    private static List<Song> queue(long ms) {
        return List.of(song(1, ms), song(2, ms), song(3, ms));
    }

    private static Song song(int id, long ms) {
        return new Song("content://media/external/audio/media/" + id, "t" + id, "", "", "", "" + id, ms, "", false, "");
    }

    /** Plays a queue whose start track lasts 300 ms and the others a minute, past that end. */
    private static PlaybackInfo afterEnd(int start) throws InterruptedException {
        engine.setQueue(List.of(song(1, start == 0 ? 300 : 60000), song(2, start == 1 ? 300 : 60000),
                song(3, start == 2 ? 300 : 60000)), start, true);
        // Sleeping 350 ms runs past the start track's 300 ms end, so the returned state shows what
        // the engine did at the end.
        Thread.sleep(350);
        return engine.state();
    }

    @Test
    public void trackEndFollowsRepeatShuffleAndOrder() throws InterruptedException {
        PlaybackInfo s = afterEnd(0);
        assertEquals(1, s.index);
        assertTrue(s.playing);
        s = afterEnd(2);
        assertEquals(2, s.index);
        assertFalse(s.playing);
        // The last track with no repeat stops and stays at its end, 300 ms.
        assertEquals(300, s.position);

        engine.nSetRepeatOne(true);
        s = afterEnd(1);
        assertEquals(1, s.index);
        // Repeat-one keeps the same index and starts it again from under 300 ms.
        assertTrue(s.playing && s.position < 300);
        engine.nSetRepeatOne(false);

        engine.nSetShuffle(true);
        s = afterEnd(2);
        // With shuffle on, the end of the last track moves to another index and keeps playing.
        assertNotEquals(2, s.index);
        assertTrue(s.playing);
    }

    @Test
    public void previousRestartsAfterThreeSecondsAndSeekIsClamped() {
        engine.setQueue(queue(60000), 1, false);
        // At position 0 of track 1, previous moves to track 0.
        engine.nPrevious();
        assertEquals(0, engine.state().index);
        engine.setQueue(queue(60000), 1, false);
        engine.nSeek(5000);
        // Five seconds in, previous restarts track 1 at 0 instead of moving back.
        engine.nPrevious();
        assertEquals(1, engine.state().index);
        assertEquals(0, engine.state().position);

        engine.nSeek(-5);
        assertEquals(0, engine.state().position);
        engine.nSeek(90000);
        // Seeks are clamped to the range 0 to 60,000, the track's length.
        assertEquals(60000, engine.state().position);
    }

    @Test
    public void versionsCompareByNumberedParts() {
        // Parts compare as numbers, so 10 beats 9.
        assertTrue(engine.isNewer("1.10", "1.9"));
        assertFalse(engine.isNewer("1.9", "1.10"));
        // A trailing zero part makes no difference, so 1.2 and 1.2.0 compare equal.
        assertFalse(engine.isNewer("1.2", "1.2.0"));
        assertFalse(engine.isNewer("1.2.0", "1.2"));
        assertFalse(engine.isNewer("9.9", "9.9"));
        assertTrue(engine.isNewer("9.9", "1.0"));
    }

    @Test
    public void savedEqualizerIsReadBackAtStartAndADamagedFileIsIgnored() throws Exception {
        restartEngine();
        float[] bands = {-0.5f, 12f, -12f, 0.25f, 0f, 3.5f, -3.5f, 1f, -1f, 7.75f};
        // Only the call with true persists; the zeroed settings that follow are not saved, so the
        // restart reads back the first set.
        engine.setEq(new Equalizer(true, bands, true, 0.5f), true);
        engine.setEq(new Equalizer(false, new float[10], false, 0f), false);
        restartEngine();
        Equalizer eq = engine.eq();
        assertArrayEquals(bands, eq.bands, 0f);
        assertTrue(eq.enabled && eq.adaptive);
        assertEquals(0.5f, eq.preamp, 0f);

        File saved = new File(app.getFilesDir(), "equalizer.dat");
        // Overwrites the saved file with a two-line file that cannot fill the ten bands; after a
        // restart the bands in use stay as before.
        Files.writeString(saved.toPath(), "1.0000\n2.0000\n");
        restartEngine();
        assertArrayEquals(bands, engine.eq().bands, 0f);
    }
}
