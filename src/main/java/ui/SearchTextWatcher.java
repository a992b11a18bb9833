/*
 * Applies search text as it is typed. On tab 0 it filters the local list at once; on other tabs it
 * schedules a remote load 450 ms after the last change.
 */
package ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class SearchTextWatcher implements TextWatcher {
    public final LibraryView owner;

    public SearchTextWatcher(LibraryView libraryView) {
        this.owner = libraryView;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        String str;
        if (editable == null || (str = editable.toString()) == null) {
            str = "";
        }
        if (this.owner.tab == 0) {
            this.owner.localQuery = str;
            this.owner.updateLocalFilter();
            return;
        }
        // Unchanged text schedules nothing, so repeated callbacks with the same query cause no
        // extra load.
        if (str.equals(this.owner.remoteQuery)) {
            return;
        }
        this.owner.remoteQuery = str;
        // Debounce the remote search: drop the pending load and schedule a new one.
        if (this.owner.trackLoader != null) {
            LibraryView libraryView = this.owner;
            // Removing the pending loader before posting a new one means a burst of keystrokes,
            // each under 450 ms apart, triggers only one load.
            libraryView.mainHandler.removeCallbacks(libraryView.trackLoader);
        }
        TrackLoader trackLoader = new TrackLoader(this.owner, 1);
        this.owner.mainHandler.postDelayed(trackLoader, 450L);
        this.owner.trackLoader = trackLoader;
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }
}
