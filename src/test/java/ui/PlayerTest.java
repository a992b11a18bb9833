/*
 * Checks the full player against a two-song server queue built on the stub's file URLs: it shows
 * the tall cover, seeks by dragging the progress bar, and each button changes the engine's state
 * or opens another screen. The test moves through play, next, prev, shuffle and repeat, then the
 * composer, equalizer and menu areas, popping screens between them so that the player stays on
 * top.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;

import app.music.AlbumArtCache;
import app.music.Song;
import ru.brivonor.music.AppTest;
import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;

public class PlayerTest extends AppTest {
    private static Song serverSong(String id) {
        String files = api.baseUrl() + "/files/";
        // The argument 185000 is the song length in milliseconds, which the seek numbers below
        // depend on.
        return new Song(files + "a" + id + ".mp3", "Трек " + id, "Анна Лебедева", "Классика",
                files + "cover" + id + ".png", id, 185000, "c1", true, files + "cover" + id + "-tall.png");
    }

    private static void tapCenter(View v, RectF r) {
        tap(v, r.centerX(), r.centerY());
    }

    @Test
    public void playerShowsArtSeeksAndRunsItsButtons() {
        MainActivity activity = launch();
        Song first = serverSong("1");
        Engine.INSTANCE.setQueue(List.of(first, serverSong("2")), 0, true);
        activity.openPlayer();
        PlayerView player = (PlayerView) top(activity);
        layout(activity);
        // The tall cover is looked up at 1080 px, the width of the laid-out screen.
        waitFor(() -> AlbumArtCache.getCached(first.artTall, 1080) != null);
        layout(activity);
        assertEquals(first.artTall, player.coverKey);
        assertNotEquals(0xFF2A1F4A, player.accentColor);

        RectF bar = player.progressRect;
        touch(player, MotionEvent.ACTION_DOWN, bar.left + bar.width() / 4, bar.centerY());
        touch(player, MotionEvent.ACTION_MOVE, bar.left + bar.width() / 2, bar.centerY());
        // Moving to the bar's midpoint previews half of 185000 ms, which is 92500, before anything
        // is committed.
        assertEquals(92500, player.seekPosition);
        touch(player, MotionEvent.ACTION_UP, bar.left + bar.width() / 2, bar.centerY());
        long position = Engine.INSTANCE.state().position;
        // After release the engine may already have played a little, so up to 2 s past the seek
        // point is allowed.
        assertTrue(position + "", position >= 92500 && position < 94500);

        tapCenter(player, player.playRect);
        assertFalse(Engine.INSTANCE.state().playing);
        tapCenter(player, player.nextRect);
        assertEquals(1, Engine.INSTANCE.state().index);
        tick();
        // The second song is the last one, with shuffle and repeat off, so another tap on next
        // must leave the state version unchanged.
        long version = Engine.INSTANCE.state().version;
        tapCenter(player, player.nextRect);
        assertEquals(version, Engine.INSTANCE.state().version);
        tapCenter(player, player.prevRect);
        assertEquals(0, Engine.INSTANCE.state().index);

        tapCenter(player, player.shuffleRect);
        assertTrue(Engine.INSTANCE.state().shuffle);
        tapCenter(player, player.shuffleRect);
        assertFalse(Engine.INSTANCE.state().shuffle);
        tapCenter(player, player.repeatRect);
        assertTrue(Engine.INSTANCE.state().repeatOne);

        tapCenter(player, player.composerRect);
        assertEquals("c1", ((ComposerScreen) top(activity)).composerId);
        activity.popScreen();
        tapCenter(player, player.eqRect);
        assertTrue(top(activity) instanceof EqualizerPanel);
        activity.popScreen();
        tapCenter(player, player.menuRect);
        // The menu area closes the player, which removes it from the screen stack.
        assertFalse(activity.screens.contains(player));
    }
}
