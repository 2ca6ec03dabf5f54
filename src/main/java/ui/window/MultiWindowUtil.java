/*
 * Reports whether an Activity is in multi-window mode by asking the Activity itself, through a
 * singleton.
 */
package ui.window;

import android.app.Activity;

public final class MultiWindowUtil {
    public static final MultiWindowUtil INSTANCE = new MultiWindowUtil();

    public final boolean isInMultiWindow(Activity activity) {
        return activity.isInMultiWindowMode();
    }
}
