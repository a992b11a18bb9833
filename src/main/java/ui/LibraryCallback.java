/*
 * Routes LibraryView events to a handler chosen by kind. A sort choice reloads results, update
 * events go to the owner's listeners, a genre list rebuilds the sort bar, a tab index switches
 * tabs, and a song index either starts playback or opens a composer. Each case reads and writes
 * the owner's fields directly and casts the argument to the type that its kind expects, so each
 * instance must be passed values of that type.
 */
package ui;

import kotlin.jvm.functions.Function2;
import java.util.function.Consumer;
import kotlin.jvm.functions.Function0;
import java.util.Arrays;
import java.util.List;
import app.music.Song;
import app.music.UpdateInfo;
import ru.brivonor.music.Engine;
import kotlin.collections.CollectionsKt;

// One listener class shared by several LibraryView callbacks; "kind" selects which one.
public final class LibraryCallback implements Consumer {
    public final int kind;
    public final LibraryView owner;

    public LibraryCallback(LibraryView libraryView, int i) {
        this.kind = i;
        this.owner = libraryView;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                int intValue = ((Integer) obj).intValue();
                this.owner.sortIndex = intValue;
                this.owner.sortSpinner.setSelected(intValue);
                // Clears both the stored remote query and the visible search text before
                // loadResults runs for the new sort.
                this.owner.remoteQuery = "";
                this.owner.searchField.setText("");
                this.owner.loadResults();
                return;
            case 1:
                UpdateInfo updateInfo = (UpdateInfo) obj;
                Consumer updateListener = this.owner.updateListener;
                if (updateListener != null) {
                    updateListener.accept(updateInfo);
                }
                return;
            case 2:
                UpdateInfo updateInfo2 = (UpdateInfo) obj;
                Consumer updateNotesListener = this.owner.updateNotesListener;
                if (updateNotesListener != null) {
                    updateNotesListener.accept(updateInfo2);
                }
                return;
            case 3:
                List list = (List) obj;
                // A null list is ignored, leaving the current sort bar unchanged.
                if (list != null) {
                    LibraryView libraryView = this.owner;
                    libraryView.genres = list;
                    // The two fixed entries come first, so genre g sits at position g+2; with two
                    // genres, sortIndex 3 selects the second genre.
                    List items = CollectionsKt.plus((java.util.Collection) Arrays.asList("Новое", "Популярное"), (Iterable) list);
                    TabBar tabBar = libraryView.sortSpinner;
                    tabBar.setItems(items);
                    // The selection is reapplied after setItems so the bar keeps showing the
                    // stored sortIndex.
                    tabBar.setSelected(libraryView.sortIndex);
                    return;
                }
                return;
            case 4:
                UpdateInfo updateInfo3 = (UpdateInfo) obj;
                Consumer updateHideListener = this.owner.updateHideListener;
                if (updateHideListener != null) {
                    updateHideListener.accept(updateInfo3);
                }
                return;
            case 5:
                this.owner.selectTab(((Integer) obj).intValue());
                return;
            case 6:
                int intValue2 = ((Integer) obj).intValue();
                LibraryView libraryView2 = this.owner;
                List<Song> list2 = libraryView2.songList.getSongs();
                // An index outside the current song list does nothing instead of throwing.
                if (intValue2 >= 0 && intValue2 < list2.size()) {
                    Engine.INSTANCE.setQueue(list2, intValue2, true);
                    Function0 action0 = libraryView2.openPlayerListener;
                    if (action0 != null) {
                        action0.invoke();
                    }
                }
                return;
            default:
                int intValue3 = ((Integer) obj).intValue();
                LibraryView libraryView3 = this.owner;
                // elementAtOrNull yields null for an out-of-range index. That skips the composer
                // branch, and the bounds check below then rejects the index.
                Song orDefault = (Song) CollectionsKt.elementAtOrNull(libraryView3.songList.getSongs(), intValue3);
                // On tab 1, a song with a non-empty composerId opens the composer with its id and
                // artist instead of playing. If composerListener is null, the tap does nothing at
                // all.
                if (libraryView3.tab == 1 && orDefault != null && orDefault.composerId.length() > 0) {
                    Function2 composerListener = libraryView3.composerListener;
                    if (composerListener != null) {
                        composerListener.invoke(orDefault.composerId, orDefault.artist);
                        return;
                    }
                    return;
                }
                List<Song> list3 = libraryView3.songList.getSongs();
                if (intValue3 >= 0 && intValue3 < list3.size()) {
                    Engine.INSTANCE.setQueue(list3, intValue3, true);
                    Function0 action02 = libraryView3.openPlayerListener;
                    if (action02 != null) {
                        action02.invoke();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
