package app.music;

import java.util.Comparator;

/** Orders package entries by last update time, newest first. */
public final class PackageTimeComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object other) {
        Comparable comparable = (Long) ((a.b_2) other).b;
        Comparable comparable2 = (Long) ((a.b_2) obj).b;
        if (comparable == comparable2) {
            return 0;
        }
        return comparable.compareTo(comparable2);
    }
}
