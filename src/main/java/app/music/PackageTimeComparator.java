/*
 * Compares kotlin Pairs whose second value is a Long time, taking the second argument's time as
 * the receiver, so larger times sort first, as StoreLauncher.listInstalledStores expects.
 */
package app.music;

import java.util.Comparator;
import kotlin.Pair;

/** Orders package entries by last update time, newest first. */
public final class PackageTimeComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object other) {
        Comparable comparable = (Long) ((Pair) other).getSecond();
        Comparable comparable2 = (Long) ((Pair) obj).getSecond();
        if (comparable == comparable2) {
            return 0;
        }
        return comparable.compareTo(comparable2);
    }
}
