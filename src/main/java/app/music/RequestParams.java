/*
 * Supplies lists to Function0 callers. For mode 0 it requests /music/genres, treats a missing
 * "data" array as empty, reads every entry as a string and drops the empty ones. Checked
 * exceptions from the request or JSON parsing escape unchecked through rethrow.
 */
package app.music;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;
import ru.brivonor.music.Engine;
import kotlin.ranges.RangesKt;

/**
 * Mode 0 fetches the genre names, mode 1 returns Engine.getFrequencies(), and any other mode
 * returns Engine.getPresets().
 */
public final class RequestParams implements Function0 {
    public final int mode;

    public RequestParams(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        try {
            int length;
            switch (this.mode) {
                case 0:
                    JSONObject response = new JSONObject(ApiClient.request("/music/genres", "GET"));
                    JSONArray genres = response.optJSONArray("data");
                    if (genres == null) {
                        genres = new JSONArray();
                    }
                    // The half-open range 0 until length covers each array index once; an empty
                    // array gives an empty range.
                    IntRange range = RangesKt.until(0, genres.length());
                    Intrinsics.checkNotNullParameter(range, "<this>");
                    // The size is only a capacity hint for the list; a range that is not a
                    // Collection gets the default of 10.
                    if ((Object) range instanceof Collection) {
                        length = ((Collection) (Object) range).size();
                    } else {
                        length = 10;
                    }
                    ArrayList names = new ArrayList(length);
                    Iterator it = range.iterator();
                    while (((IntIterator) it).hasNext()) {
                        names.add(genres.optString(((IntIterator) it).nextInt()));
                    }
                    ArrayList result = new ArrayList();
                    Iterator it2 = names.iterator();
                    while (it2.hasNext()) {
                        Object next = it2.next();
                        String genre = (String) next;
                        Intrinsics.checkNotNull(genre);
                        // Empty names are dropped, so ["rock", "", "jazz"] becomes ["rock",
                        // "jazz"].
                        if (genre.length() > 0) {
                            result.add(next);
                        }
                    }
                    return result;
                case 1:
                    return Engine.INSTANCE.getFrequencies();
                default:
                    return Engine.INSTANCE.getPresets();
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
