/*
 * Checks StoreLauncher's choice of store page. It falls back from the installing store's app link
 * to its market listing. It lists the installed store apps newest first, opens the composer page
 * in the newest store that can show it, and launches the newest store when no page is given. Each
 * store package is faked in the package manager with intent filters through handler().
 */
package app.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

import ru.brivonor.music.AppTest;

public class StoreLauncherTest extends AppTest {
    private ShadowPackageManager pm;

    /** Installs pkg (once) with an activity for action + category (+ scheme). */
    private void handler(String pkg, long updated, String action, String category, String scheme) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.lastUpdateTime = updated;
        // Only the first call for a package installs it, so its lastUpdateTime comes from that
        // first call.
        if (pm.getInternalMutablePackageInfo(pkg) == null) pm.installPackage(info);
        // The activity name joins the action and the scheme, so each filter gets its own activity;
        // a null scheme just appends "null".
        ComponentName activity = new ComponentName(pkg, pkg + "." + action + scheme);
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void opensTheStorePageInOrderOfPreference() throws Exception {
        pm = shadowOf(app.getPackageManager());
        ShadowApplication shadowApp = shadowOf(app);
        // Makes startActivity fail for unresolved intents, so the launcher has to move past
        // intents nothing answers.
        shadowApp.checkActivities(true);
        handler("ru.vk.store", 0, Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "market");

        // No store app, installed by RuStore: rustore:// (nothing answers it), then its listing,
        // before the download page (ServerTabTest).
        pm.setInstallSourceInfo(app.getPackageName(), "ru.vk.store", "ru.vk.store");
        StoreLauncher.openStorePage(app, "c1");
        Intent started = shadowApp.getNextStartedActivity();
        // The market listing is used for the app's own package and aimed at the installing store's
        // package.
        assertEquals("market://details?id=com.brivonor.app", started.getDataString());
        assertEquals("ru.vk.store", started.getPackage());

        handler("com.brivonor.app", 1000, Intent.ACTION_VIEW, Intent.CATEGORY_DEFAULT, "https");
        handler("com.brivonor.app", 1000, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        handler("com.brivonor.site", 2000, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        // Both packages have launcher activities; the one updated at 2000 comes before the one
        // updated at 1000.
        assertEquals(Arrays.asList("com.brivonor.site", "com.brivonor.app"), StoreLauncher.listInstalledStores(app));
        // The newest store can't show the composer's page, the older one can.
        StoreLauncher.openStorePage(app, "c1");
        started = shadowApp.getNextStartedActivity();
        // Only the older package declares an https view filter, so the composer page c1 opens
        // there.
        assertEquals("https://v.music.example/u/c1", started.getDataString());
        assertEquals("com.brivonor.app", started.getPackage());
        // Without a page, the newest store is launched.
        StoreLauncher.openStorePage(app, null);
        assertEquals("com.brivonor.site", shadowApp.getNextStartedActivity().getComponent().getPackageName());
    }
}
