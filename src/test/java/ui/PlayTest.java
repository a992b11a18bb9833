/*
 * Checks how taps reach playback: short and long taps on local rows queue the whole list and open
 * the player, while a long tap on a server row opens that song's composer and queues nothing. The
 * mini player test plays the list through the engine and compares the mini player's snapshot,
 * drawn pixels and redraws with engine state, then uses its toggle, next and cover areas.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;

import ru.brivonor.music.AppTest;
import ru.brivonor.music.Engine;
import ru.brivonor.music.MainActivity;

public class PlayTest extends AppTest {
    private static void tapRow(SongList list, int row, long holdMs) {
        // Taps the middle of the given row; with a hold of the long-press timeout plus 100 ms it
        // becomes a long tap.
        tap(list, list.getWidth() / 2f, (row + 0.5f) * list.rowHeight, holdMs);
    }

    @Test
    public void tapAndLongTapOnTheLocalTabQueueTheListAndOpenThePlayer() {
        MainActivity activity = launch();
        SongList list = activity.home.getList();
        waitFor(() -> list.getSongs().size() == 4);
        tapRow(list, 1, 10);
        // The engine queue must be the very list object the view shows, not a copy.
        assertSame(list.getSongs(), Engine.INSTANCE.getQueue());
        assertEquals(1, Engine.INSTANCE.state().index);
        assertTrue(top(activity) instanceof PlayerView);

        // Back pops the player so the long tap below starts from the bare home view.
        activity.onBackPressed();
        assertTrue(activity.screens.isEmpty());
        tapRow(list, 2, ViewConfiguration.getLongPressTimeout() + 100);
        assertSame(list.getSongs(), Engine.INSTANCE.getQueue());
        assertEquals(2, Engine.INSTANCE.state().index);
        assertTrue(top(activity) instanceof PlayerView);
    }

    @Test
    public void longTapOnAServerSongOpensItsComposer() {
        MainActivity activity = launch();
        LibraryView home = activity.home;
        tap(home.tabBar, home.tabBar.getWidth() * 0.75f, 10);
        waitFor(() -> home.getList().getSongs().size() == 8);
        layout(activity);
        tapRow(home.getList(), 0, ViewConfiguration.getLongPressTimeout() + 100);
        // An empty queue shows the long tap did not start playback.
        assertTrue(Engine.INSTANCE.getQueue().isEmpty());
        assertEquals("c3", ((ComposerScreen) top(activity)).composerId);
    }

    @Test
    public void miniPlayerShowsTheSongAndProgressAndActsOnTheEngine() throws Exception {
        MainActivity activity = launch();
        MiniPlayer mini = activity.home.miniPlayer;
        waitFor(() -> activity.home.getList().getSongs().size() == 4);
        assertEquals(View.GONE, mini.getVisibility());
        Engine.INSTANCE.setQueue(activity.home.getList().getSongs(), 0, true);
        tick();
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals(0, mini.item.index);
        assertTrue(mini.item.playing);
        long position = mini.item.position;
        // The 150 ms sleep lets real playback time pass, so the next snapshot's position must be
        // larger.
        Thread.sleep(150);
        tick();
        assertTrue(mini.item.position > position);

        layout(activity);
        Bitmap shot = Bitmap.createBitmap(mini.getWidth(), mini.getHeight(), Bitmap.Config.ARGB_8888);
        mini.draw(new Canvas(shot));
        // The next button is lit while the queue has a next song.
        int next = shot.getPixel((int) (mini.nextRect.centerX() - 2 * PaintUtils.density), (int) mini.nextRect.centerY());
        assertTrue(Integer.toHexString(next), Color.red(next) > 0xC0);
        tap(mini, mini.toggleRect.centerX(), mini.toggleRect.centerY());
        tick();
        assertFalse(mini.item.playing);
        tap(mini, mini.nextRect.centerX(), mini.nextRect.centerY());
        tick();
        assertEquals(1, mini.item.index);
        // Acting on the mini player's buttons must not push the full player.
        assertTrue(activity.screens.isEmpty());
        // Paused on the last song, shuffle alone lights next, and the mini player redraws for it.
        Engine.INSTANCE.setQueue(activity.home.getList().getSongs(), 3, false);
        tick();
        // Clearing the invalidation flag first ensures that only the shuffle change can cause the
        // redraw checked below.
        shadowOf(mini).clearWasInvalidated();
        Engine.INSTANCE.nSetShuffle(true);
        tick();
        assertTrue(shadowOf(mini).wasInvalidated());
        tap(mini, mini.coverRect.centerX(), mini.coverRect.centerY());
        assertTrue(top(activity) instanceof PlayerView);
    }

    /** Lets the activity's 100 ms playback ticker run once. */}
