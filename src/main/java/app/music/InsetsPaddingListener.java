/*
 * Applies window insets to MainActivity. It stores the system bar top and bottom insets on the
 * activity and pads the root view's bottom by the part of the on-screen keyboard that is taller
 * than the navigation bar. It then calls applyInsets so the activity can lay out with the new
 * values.
 */
package app.music;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;
import ru.brivonor.music.MainActivity;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final MainActivity activity;

    public InsetsPaddingListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Insets insets;
        int imeBottom = 0;
        Intrinsics.checkNotNullParameter(view, "<unused var>");
        Intrinsics.checkNotNullParameter(windowInsets, "insets");
        // Typed insets exist only from API 30; below that, insets stays null, the legacy
        // getSystemWindowInset values are used and imeBottom stays 0.
        if (Build.VERSION.SDK_INT >= 30) {
            insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
        } else {
            insets = null;
        }
        if (Build.VERSION.SDK_INT >= 30) {
            imeBottom = windowInsets.getInsets(WindowInsets.Type.ime()).bottom;
        }
        this.activity.insetTop = insets != null ? insets.top : windowInsets.getSystemWindowInsetTop();
        MainActivity mainActivity = this.activity;
        float bottom = insets != null ? insets.bottom : windowInsets.getSystemWindowInsetBottom();
        mainActivity.insetBottom = bottom;
        View root = this.activity.root;
        if (root == null) {
            Intrinsics.throwUninitializedPropertyAccessException("root");
            throw null;
        }
        // only the part of the keyboard that reaches above the navigation bar
        int padding = imeBottom - ((int) bottom);
        // For example, a keyboard inset of 900 over a bar of 48 pads by 852, while no keyboard
        // gives 0 minus 48, which clamps to 0.
        root.setPadding(0, 0, 0, padding >= 0 ? padding : 0);
        this.activity.applyInsets();
        return windowInsets;
    }
}
