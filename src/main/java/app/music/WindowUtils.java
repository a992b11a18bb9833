/*
 * Makes a window draw behind the system bars by turning off decor fitting.
 */
package app.music;

import android.view.Window;

public abstract class WindowUtils {
    public static void enableEdgeToEdge(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
