/*
 * Checks back handling on the activity's screen stack. Back removes the top screen and its root
 * child. With nothing left, the task moves to the background without the activity finishing.
 */
package ru.brivonor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;

import org.junit.Test;

import ui.EqualizerPanel;
import ui.LibraryView;

public class BackTest extends AppTest {
    /**
     * A key down and up pair followed by 300 ms of looper time, so any closing animation can
     * finish.
     */
    private static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idleFor(300);
    }

    @Test
    public void backPopsTheTopScreenElseSendsTheAppToTheBackground() {
        MainActivity activity = launch();
        LibraryView home = activity.home;
        // The left header button opens the equalizer, and openPlayer then stacks the player on
        // top, giving three root children.
        tap(home.headerView, home.headerView.leftRect.centerX(), home.headerView.leftRect.centerY());
        activity.openPlayer();
        assertEquals(3, activity.root.getChildCount());
        pressBack(activity);
        assertTrue(activity.screens.get(0) instanceof EqualizerPanel);
        assertEquals(1, activity.screens.size());
        assertEquals(2, activity.root.getChildCount());
        pressBack(activity);
        assertEquals(1, activity.root.getChildCount());
        // The home view is left alone, and the task has not moved yet.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        pressBack(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The last back moves the task behind without finishing the activity.
        assertFalse(activity.isFinishing());
    }
}
