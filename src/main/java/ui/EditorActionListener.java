package ui;

import android.content.Context;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ru.brivonor.music.MainActivity;

/**
 * The search field's Search key: hides the soft keyboard and consumes the action. The text watcher
 * already runs the search as the text changes.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final MainActivity activity;

    public EditorActionListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Only the Search action, which the field is set up with, is handled here.
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
        return true;
    }
}
