package ui;

import function.Action0;

// One action class shared by several LibraryView buttons; "kind" selects which one.
public final class ActionTask implements Action0 {
    public final int kind;
    public final LibraryView owner;

    public ActionTask(LibraryView libraryView, int i) {
        this.kind = i;
        this.owner = libraryView;
    }

    @Override
    public final Object call() {
        switch (this.kind) {
            case 0:
                Action0 action0 = this.owner.eqListener;
                if (action0 != null) {
                    action0.call();
                }
                return a.d_2.c;
            case 1:
                // Tab 0 goes through the permission check, and any other tab reloads its results
                // directly.
                if (this.owner.tab == 0) {
                    this.owner.checkPermission();
                } else {
                    this.owner.loadResults();
                }
                return a.d_2.c;
            case 2:
                Action0 action02 = this.owner.openPlayerListener;
                if (action02 != null) {
                    action02.call();
                }
                return a.d_2.c;
            default:
                LibraryView libraryView = this.owner;
                // On tab 0 this acts only while permissionGranted is set. On tab 1 a reload
                // depends on the loadState check, and every other state does nothing.
                if (libraryView.tab == 0 && libraryView.permissionGranted) {
                    Action0 action03 = libraryView.askPermissionListener;
                    if (action03 != null) {
                        action03.call();
                    }
                } else if (libraryView.tab == 1 && g.b_2.a(libraryView.loadState, "error")) {
                    libraryView.loadResults();
                }
                return a.d_2.c;
        }
    }
}
