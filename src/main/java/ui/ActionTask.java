package ui;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

// One action class shared by several LibraryView buttons; "kind" selects which one.
public final class ActionTask implements Function0 {
    public final int kind;
    public final LibraryView owner;

    public ActionTask(LibraryView libraryView, int i) {
        this.kind = i;
        this.owner = libraryView;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                Function0 action0 = this.owner.eqListener;
                if (action0 != null) {
                    action0.invoke();
                }
                return Unit.INSTANCE;
            case 1:
                // Tab 0 goes through the permission check, and any other tab reloads its results
                // directly.
                if (this.owner.tab == 0) {
                    this.owner.checkPermission();
                } else {
                    this.owner.loadResults();
                }
                return Unit.INSTANCE;
            case 2:
                Function0 action02 = this.owner.openPlayerListener;
                if (action02 != null) {
                    action02.invoke();
                }
                return Unit.INSTANCE;
            default:
                LibraryView libraryView = this.owner;
                // On tab 0 this asks for access only while permissionGranted is not set. On tab 1 a
                // reload depends on the loadState check, and every other state does nothing.
                if (libraryView.tab == 0 && !libraryView.permissionGranted) {
                    Function0 action03 = libraryView.askPermissionListener;
                    if (action03 != null) {
                        action03.invoke();
                    }
                } else if (libraryView.tab == 1 && Intrinsics.areEqual(libraryView.loadState, "error")) {
                    libraryView.loadResults();
                }
                return Unit.INSTANCE;
        }
    }
}
