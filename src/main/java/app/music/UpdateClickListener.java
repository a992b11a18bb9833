/*
 * A dialog button listener that passes its stored UpdateInfo to MainActivity.handleUpdate when
 * clicked, whichever dialog or button fired it; UpdateDialogCallback attaches it to the update
 * dialog's positive button.
 */
package app.music;

import android.content.DialogInterface;

import ru.brivonor.music.MainActivity;

public final class UpdateClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final UpdateInfo update;

    public UpdateClickListener(MainActivity mainActivity, UpdateInfo updateInfo) {
        this.activity = mainActivity;
        this.update = updateInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.activity.handleUpdate(this.update);
    }
}
