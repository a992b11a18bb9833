package ru.brivonor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import org.junit.Test;

import app.music.ApiClient;
import ui.LibraryView;

public class StartTest extends AppTest {
    @Test
    public void startShowsTheMainScreenAndKeepsTheDeviceId() {
        MainActivity activity = launch();
        LibraryView home = activity.home;
        assertEquals(0, home.tab);
        waitFor(() -> home.getList().getSongs().size() == 4);
        String device = app.getSharedPreferences("music", Context.MODE_PRIVATE).getString("device", null);
        assertNotNull(device);
        assertEquals(device, ApiClient.deviceId);
        assertEquals("4 композиции", home.statusBar.text);
    }
}
