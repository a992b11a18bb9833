/*
 * Checks the update offer. A newer release shows on the banner with its notes, closing the banner
 * skips that version, and a resume checks again only after enough time has passed. A required
 * release still shows despite the skip. check() runs one version check on the test thread and
 * reads back the offer the banner kept, which pins down which releases are accepted.
 */
package app.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.brivonor.music.AppTest;
import ru.brivonor.music.MainActivity;
import ui.OfferBanner;

public class UpdateTest extends AppTest {
    /**
     * Resets the API's version answer so later tests get its default release again.
     */
    @After
    public void newestRelease() {
        api.versionData = null;
    }

    @Test
    public void resumeOffersNewerVersionWithNotesAndHideSkipsItUnlessMandatory() {
        MainActivity activity = launch();
        OfferBanner banner = activity.home.getUpdate();
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("9.9", banner.getOffer().version);
        layout(activity);
        // A tap near the banner's left edge, outside the close area, opens the release notes.
        tap(banner, 50, banner.getHeight() / 2f);
        AlertDialog notes = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Что нового в 9.9", shadowOf(notes).getTitle().toString());
        assertEquals("Новый эквалайзер.\nИсправлены ошибки \"докачки\".", shadowOf(notes).getMessage().toString());
        notes.dismiss();

        tap(banner, banner.closeRect.centerX(), banner.closeRect.centerY());
        assertEquals(View.GONE, banner.getVisibility());
        // Closing the banner stores the offered version as the one to skip.
        assertEquals("9.9", app.getSharedPreferences("music", 0).getString("skipVersion", null));
        long checked = activity.lastUpdateCheck;
        controller.pause().resume();
        // A resume right after the last check does not check again.
        assertEquals(checked, activity.lastUpdateCheck);

        api.versionData = "{'app':'player','version':'9.9','apkUrl':'/files/player-9.9.apk','required':true}";
        // Moving the last check back 31 minutes lets the next resume check again. The release is
        // marked required, so it shows even though 9.9 is skipped.
        activity.lastUpdateCheck -= 31 * 60_000;
        controller.pause().resume();
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        api.versionData = null;
        activity.lastUpdateCheck -= 31 * 60_000;
        controller.pause().resume();
        // The default answer is the skipped, non-required 9.9, so the banner hides again.
        waitFor(() -> banner.getVisibility() == View.GONE);
    }

    /**
     * Runs the check task directly on this thread, then idles the main looper so the result it
     * posts reaches the banner.
     */
    private static UpdateInfo check(MainActivity activity, String data) {
        api.versionData = data;
        new BackgroundTask("1.0", "", new UpdateDialogCallback(activity, 3), 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.home.getUpdate().getOffer();
    }

    @Test
    public void checkKeepsOnlyAStrictlyNewerPlayerReleaseWithALink() {
        MainActivity activity = launch();
        waitFor(() -> activity.home.getUpdate().getOffer() != null);
        UpdateInfo site = check(activity, "{'app':'player','version':'1.0.1','apkUrl':'/a.apk','storeUrl':null,'releaseNotes':null}");
        assertEquals("/a.apk", site.apkUrl);
        // Missing store URL and notes come back as empty strings, not null.
        assertEquals("", site.pageUrl);
        assertEquals("", site.notes);
        UpdateInfo store = check(activity, "{'app':'player','version':'2','flavor':'store','apkUrl':null,'storeUrl':'https://s'}");
        assertEquals("", store.apkUrl);
        assertEquals("https://s", store.pageUrl);
        // A store build offering only an APK is dropped, as is a site build offering only a store
        // page.
        assertNull(check(activity, "{'app':'player','version':'2','flavor':'store','apkUrl':'/a.apk'}"));
        assertNull(check(activity, "{'app':'player','version':'2','apkUrl':null,'storeUrl':'https://s'}"));
        // A different app's release is ignored, and so is the same or an older version than the
        // installed 1.0.
        assertNull(check(activity, "{'app':'other','version':'2','apkUrl':'/a.apk'}"));
        assertNull(check(activity, "{'app':'player','version':'1.0','apkUrl':'/a.apk'}"));
        assertNull(check(activity, "{'app':'player','version':'0.9','apkUrl':'/a.apk'}"));
        assertEquals("9.9", check(activity, null).version);
        api.failNext(1);
        // When the request fails, the banner's offer is cleared to null.
        assertNull(check(activity, null));
    }
}
