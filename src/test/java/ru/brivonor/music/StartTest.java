/*
 * Launches the main activity and checks the home screen it builds: the library view as the root's
 * first child on the local tab, four scanned songs with their count, and a mini player that
 * appears once the engine has a queue. It also checks that the device id stored in the "music"
 * preferences matches the API client's across a relaunch, and that window insets reach the home
 * view, its header and list, and an open equalizer panel.
 */
package ru.brivonor.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;

import app.music.ApiClient;
import ui.EqualizerPanel;
import ui.LibraryView;
import ui.PaintUtils;

public class StartTest extends AppTest {
    @Test
    public void startShowsTheMainScreenAndKeepsTheDeviceId() {
        MainActivity activity = launch();
        LibraryView home = activity.home;
        assertEquals(home, activity.root.getChildAt(0));
        assertEquals(0, home.tab);
        assertArrayEquals(new String[] {"На телефоне", "Волна Звука"}, home.tabBar.labels);
        waitFor(() -> home.getList().getSongs().size() == 4);
        assertEquals("4 композиции", home.statusBar.text);
        // The mini player stays hidden until something plays.
        assertEquals(View.GONE, home.getMini().getVisibility());
        // Giving the engine a queue is what brings the mini player in; the 200 ms idle lets the
        // view pick up the new engine state.
        Engine.INSTANCE.setQueue(home.getList().getSongs(), 1, true);
        idleFor(200);
        assertEquals(View.VISIBLE, home.getMini().getVisibility());

        String device = app.getSharedPreferences("music", Context.MODE_PRIVATE).getString("device", null);
        assertNotNull(device);
        assertEquals(device, ApiClient.deviceId);
        // After a full destroy and relaunch the stored id must be reused, not replaced by a new
        // one.
        controller.pause().stop().destroy();
        launch();
        assertEquals(device, ApiClient.deviceId);
    }

    @Test
    public void windowInsetsReachTheScreens() {
        MainActivity activity = launch();
        LibraryView home = activity.home;
        // The equalizer panel is opened before the insets are sent, so they must also reach a
        // screen pushed over the home view.
        tap(home.headerView, home.headerView.leftRect.centerX(), home.headerView.leftRect.centerY());
        EqualizerPanel eq = (EqualizerPanel) activity.screens.get(0);
        // System bars take 60 px at the top and 90 px at the bottom and the keyboard reaches 500
        // px up, so the root's bottom padding checked below is 500 − 90 = 410.
        activity.root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, 90))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 500)).build());
        assertEquals(60f, home.insetTop, 0f);
        assertEquals(90f, home.insetBottom, 0f);
        assertEquals(60f, home.headerView.offset, 0f);
        // The list's bottom padding is the 90 px bar plus 8 dp of spacing.
        assertEquals(90f + 8 * PaintUtils.density, home.getList().getBottomPad(), 0f);
        assertEquals(60f, eq.getInsetTop(), 0f);
        // Only the part of the keyboard above the navigation bar pads the root.
        assertEquals(410, activity.root.getPaddingBottom());
    }
}
