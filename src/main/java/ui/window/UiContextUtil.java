/*
 * Offers one lookup, findUiContext, through a singleton; it throws IllegalArgumentException when
 * no layer qualifies.
 */
package ui.window;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.inputmethodservice.InputMethodService;

/**
 * Unwraps ContextWrapper layers until an Activity, an InputMethodService or the
 * innermost wrapper is reached.
 */
public final class UiContextUtil {
    public static final UiContextUtil INSTANCE = new UiContextUtil();

    public final Context findUiContext(Context context) {
        // Example: a ContextWrapper around an Activity is not itself an Activity and has a
        // non-null base, so the loop steps inward and returns the Activity on the second pass.
        for (Context sContext = context; sContext instanceof ContextWrapper; sContext = ((ContextWrapper) sContext).getBaseContext()) {
            if (sContext instanceof Activity) {
                return sContext;
            }
            if (sContext instanceof InputMethodService) {
                return sContext;
            }
            // Returning here gives the innermost wrapper instead of null. A wrapper whose base is
            // a plain Context, not a ContextWrapper, still ends the loop and reaches the
            // exception.
            if (((ContextWrapper) sContext).getBaseContext() == null) {
                return sContext;
            }
        }
        throw new IllegalArgumentException("Context " + context + " is not a UiContext");
    }
}
