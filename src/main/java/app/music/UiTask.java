/*
 * Carries a value or action between threads, selected by kind. Kind 0 runs a Function0, turns any
 * Exception into a null result and posts a kind 1 UiTask to ApiClient.mainHandler, which hands the
 * result to the Consumer on the main thread. Kinds 3 and 4 are posted by BackgroundTask and pass
 * an UpdateInfo or an error-message holder to an UpdateDialogCallback. The default kind stores a
 * song list in a LibraryView.
 */
package app.music;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import kotlin.jvm.functions.Function0;
import java.util.function.Consumer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import ru.brivonor.music.MainActivity;
import ui.LibraryView;

/**
 * Kind 0 runs a Function0 and posts its result. Kinds 1 to 4 deliver values, and the default kind
 * fills the library.
 */
public final class UiTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The argument order (second, first) is reversed from the field order; callers such as
     * BackgroundTask pass the callback first and the value second.
     */
    public UiTask(Object second, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    /**
     * Builds the kind 1 delivery task used by kind 0: the consumer plus the value it will receive.
     */
    public UiTask(Consumer consumer, Object value) {
        this.kind = 1;
        this.first = consumer;
        this.second = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                Function0 action = (Function0) second;
                Object result = null;
                try {
                    result = action.invoke();
                } catch (Exception ignored) {
                }
                ApiClient.mainHandler.post(new UiTask((Consumer) first, result));
                break;
            case 1:
                ((Consumer) first).accept(second);
                break;
            case 2:
                MainActivity mainActivity = (MainActivity) second;
                ViewGroup viewGroup = mainActivity.root;
                if (viewGroup == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("root");
                    throw null;
                }
                // Kind 2 removes the given view from the activity's root; an unassigned root
                // throws.
                viewGroup.removeView((View) first);
                break;
            case 3:
                ((UpdateDialogCallback) second).accept((UpdateInfo) first);
                break;
            case 4:
                // The holder comes from BackgroundTask's install branch, and its element is the
                // error text.
                String message = (String) ((Ref.ObjectRef) first).element;
                ((UpdateDialogCallback) second).accept(message);
                break;
            default:
                ArrayList songs = (ArrayList) first;
                LibraryView libraryView = (LibraryView) second;
                libraryView.allSongs = songs;
                libraryView.permissionGranted = true;
                // The songs are stored and permission is marked granted in every case, but the
                // local filter is rerun only when tab 0 is showing.
                if (libraryView.tab == 0) {
                    libraryView.updateLocalFilter();
                }
                break;
        }
    }
}
