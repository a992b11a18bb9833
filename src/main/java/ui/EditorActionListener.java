package ui;

import android.view.KeyEvent;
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
        // 3 is EditorInfo.IME_ACTION_SEARCH, the action the field is set up with.
        if (actionId != 3) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) this.activity.getSystemService("input_method");
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        view.clearFocus();
        return true;
    }
}
