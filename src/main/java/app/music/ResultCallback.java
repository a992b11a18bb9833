/*
 * A Consumer with two modes chosen by type. Type 0 receives a loaded album art Bitmap for a
 * PlaybackService and the Song it was requested for. Any other type receives remote search results
 * for a LibraryView, together with the query they were fetched for. Both modes store a result only
 * if it still matches current state.
 */
package app.music;

import android.graphics.Bitmap;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import ru.brivonor.music.PlaybackService;
import ui.LibraryView;
import kotlin.text.StringsKt;
import java.util.function.Consumer;

public final class ResultCallback implements Consumer {
    public final int type;
    public final Object first;
    public final Object second;

    public ResultCallback(Object first, Object second, int i) {
        this.type = i;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void accept(Object obj) {
        String str;
        switch (this.type) {
            case 0:
                Bitmap bitmap = (Bitmap) obj;
                PlaybackService playbackService = (PlaybackService) this.first;
                // ignore artwork that arrives after the song has changed
                if (Intrinsics.areEqual(playbackService.lastArtKey, ((Song) this.second).art)) {
                    playbackService.artwork = bitmap;
                    // Clearing artKey makes the next service tick's metadataKey differ, so the
                    // metadata and notification are rebuilt with the new bitmap.
                    playbackService.artKey = "";
                    break;
                }
                break;
            default:
                List list = (List) obj;
                LibraryView libraryView = (LibraryView) this.second;
                String string = StringsKt.trim((CharSequence) libraryView.remoteQuery).toString();
                // ignore results for a query that is no longer current
                if (Intrinsics.areEqual((String) this.first, string)) {
                    // A null list marks the load as failed with the state "error" and shows an
                    // empty list, while any non-null list, even an empty one, clears the state.
                    if (list == null) {
                        str = "error";
                    } else {
                        str = "";
                    }
                    libraryView.loadState = str;
                    libraryView.remoteSongs = list != null ? list : EmptyList.INSTANCE;
                    // The empty state view is refreshed only while tab 1 is selected.
                    if (libraryView.tab == 1) {
                        libraryView.updateEmptyState();
                        break;
                    }
                }
                break;
        }
    }
}
