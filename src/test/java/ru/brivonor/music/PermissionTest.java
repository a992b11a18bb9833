/*
 * Checks the runtime permission flow of the main activity. The first launch asks for audio and
 * notifications, and later launches ask for audio only. A tap on the empty list asks again or
 * opens the app settings, depending on whether the system still shows its dialog. A grant from the
 * dialog or from settings fills the local list.
 */
package ru.brivonor.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import ui.LibraryView;
import ui.SongList;

public class PermissionTest extends AppTest {
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";

    @Test
    public void audioIsAskedAtStartAndNotificationsOnlyOnce() {
        MainActivity first = launchAsIs();
        // The empty list then shows the need-audio-access text.
        assertArrayEquals(new String[] {AUDIO, NOTIFY}, shadowOf(first).getLastRequestedPermission().requestedPermissions);
        assertTrue(first.home.getList().getEmpty().startsWith("Нужен доступ к аудиофайлам"));
        controller.pause().stop().destroy();
        MainActivity second = launchAsIs();
        // After the first activity is destroyed, a new launch asks for audio only.
        assertArrayEquals(new String[] {AUDIO}, shadowOf(second).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tappingTheEmptyListAsksAgainOrOpensSettings() {
        MainActivity activity = launchAsIs();
        ShadowActivity shadow = shadowOf(activity);
        SongList list = activity.home.getList();
        ShadowActivity.PermissionsRequest atStart = shadow.getLastRequestedPermission();
        // Denied once: the system still shows its dialog, so the tap asks again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        // A tap anywhere in the empty list reacts; 500,300 is just a point inside it.
        tap(list, 500, 300);
        assertNotSame(atStart, shadow.getLastRequestedPermission());
        assertArrayEquals(new String[] {AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
        // Denied for good: only the app settings can grant it.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, false);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Drains earlier started activities so the next read shows what the tap started.
        while (shadow.getNextStartedActivity() != null) { }
        tap(list, 500, 300);
        Intent settings = shadow.getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The request is unchanged, so the tap opened settings without asking again.
        assertEquals(asked, shadow.getLastRequestedPermission());
    }

    @Test
    public void aGrantScansTheLibrary() {
        MainActivity activity = launchAsIs();
        LibraryView home = activity.home;
        shadowOf(app).grantPermissions(AUDIO);
        // Request code 1 with result 0, which is PERMISSION_GRANTED, starts the library scan.
        activity.onRequestPermissionsResult(1, new String[] {AUDIO}, new int[] {0});
        // The media provider set up for tests yields four songs, and the status bar counts them.
        waitFor(() -> home.getList().getSongs().size() == 4);
        assertEquals("4 композиции", home.statusBar.text);
    }

    @Test
    public void aGrantMadeInSettingsIsSeenWhenTheLocalTabOpensAgain() {
        MainActivity activity = launchAsIs();
        LibraryView home = activity.home;
        shadowOf(app).grantPermissions(AUDIO);
        // Moving to the right-hand tab and back to the left one makes the local tab look at the
        // permission again.
        tap(home.tabBar, home.tabBar.getWidth() * 0.75f, 10);
        tap(home.tabBar, home.tabBar.getWidth() * 0.25f, 10);
        waitFor(() -> home.getList().getSongs().size() == 4);
    }
}
