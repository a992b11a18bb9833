/*
 * Finds which of two companion store packages are installed and opens one of them.
 * listInstalledStores returns the installed names with the most recently updated first.
 * openStorePage first tries a page link for the given id in an installed store, then each store's
 * launcher, then installer listings and a download page. Every attempt swallows its exception and
 * moves on, so the method returns after the first activity that starts and shows nothing if all
 * fail.
 */
package app.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;

public abstract class StoreLauncher {
    /**
     * The candidates probed by listInstalledStores; the returned order comes from update times
     * rather than from this list.
     */
    public static final List STORE_PACKAGES;

    static {
        List<String> listAsList = Arrays.asList("com.brivonor.app", "com.brivonor.site");
        Intrinsics.checkNotNullExpressionValue(listAsList, "asList(...)");
        STORE_PACKAGES = listAsList;
    }

    /** Installed store packages, most recently updated first. */
    public static ArrayList listInstalledStores(Context context) {
        ArrayList arrayList = new ArrayList();
        for (String packageName : (List<String>) STORE_PACKAGES) {
            Pair packageEntry = null;
            // getPackageInfo throws for a package that is not installed, so the catch leaves
            // packageEntry null and that name is skipped.
            try {
                Long lastUpdateTime = context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
                packageEntry = new Pair(packageName, lastUpdateTime);
            } catch (Exception ignored) {
            }
            if (packageEntry != null) {
                arrayList.add(packageEntry);
            }
        }
        PackageTimeComparator packageTimeComparator = new PackageTimeComparator();
        Collection sorted;
        // Two entries are sorted with PackageTimeComparator, for example times 200 and 100 put the
        // 200 one first; zero entries give an empty list and one a singleton.
        if (arrayList.size() > 1) {
            Object[] array = arrayList.toArray(new Object[0]);
            Intrinsics.checkNotNullParameter(array, "<this>");
            if (array.length > 1) {
                Arrays.sort(array, packageTimeComparator);
            }
            sorted = Arrays.asList(array);
            Intrinsics.checkNotNullExpressionValue(sorted, "asList(...)");
        } else {
            sorted = EmptyList.INSTANCE;
            int size = arrayList.size();
            if (size != 0) {
                if (size != 1) {
                    sorted = new ArrayList(arrayList);
                } else {
                    sorted = Collections.singletonList(arrayList.get(0));
                    Intrinsics.checkNotNullExpressionValue(sorted, "singletonList(...)");
                }
            }
        }
        ArrayList packageNames = new ArrayList(sorted.size());
        Iterator it = sorted.iterator();
        while (it.hasNext()) {
            // Only package names are returned; the update times are dropped once sorting is done.
            packageNames.add((String) ((Pair) it.next()).getFirst());
        }
        return packageNames;
    }

    public static void openStorePage(Context context, String str) {
        List<String> installedStores = listInstalledStores(context);
        // A null or empty id skips the page link and goes straight to launching a store app.
        if (str != null && str.length() != 0) {
            for (String store : installedStores) {
                String strConcat = "https://v.music.example/u/".concat(str);
                // setPackage pins the link to that store, and if the store cannot handle it,
                // startActivity throws, so the next store is tried.
                Intent intentPackage = new Intent("android.intent.action.VIEW", Uri.parse(strConcat)).setPackage(store);
                Intrinsics.checkNotNullExpressionValue(intentPackage, "setPackage(...)");
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed when `context` is not an Activity.
                    context.startActivity(intentPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (Exception ignored) {
                }
            }
        }
        for (String store : installedStores) {
            // getLaunchIntentForPackage can return null for a package without a launcher activity,
            // and such stores are skipped.
            Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(store);
            if (launchIntentForPackage != null) {
                try {
                    context.startActivity(launchIntentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (Exception ignored) {
                }
            }
        }
        // no store app could be opened: fall back to store listings and the download page
        String installerPackage = DownloadState.installerPackage(context);
        ArrayList arrayList = new ArrayList();
        // One particular installer package also gets its own store deep link, tried before the
        // others.
        if (installerPackage.equals("ru.vk.store")) {
            arrayList.add(new Intent("android.intent.action.VIEW", Uri.parse("rustore://apps.rustore.ru/app/com.brivonor.app")));
        }
        // A non-empty installer name other than this app's own package gets a market details
        // intent pinned to that installer.
        if (installerPackage.length() > 0 && !installerPackage.equals(context.getPackageName())) {
            arrayList.add(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.brivonor.app")).setPackage(installerPackage));
        }
        // The download page is always added last, so a browser is the final fallback.
        arrayList.add(new Intent("android.intent.action.VIEW", Uri.parse("https://music.example/download.html")));
        Iterator it = arrayList.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            Object next = it.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            try {
                context.startActivity(((Intent) next).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception ignored) {
            }
        }
    }
}
