package db;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

/** Theme attribute look-ups for app.color.ColorUtils. */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The attribute's value in the context's theme, or null when the theme does not set it. */
    public static TypedValue resolveAttribute(Context context, int attr) {
        TypedValue tv = new TypedValue();
        return context.getTheme().resolveAttribute(attr, tv, true) ? tv : null;
    }

    /** The colour of the theme attribute called {@code name}, or of {@code attrBase} when no attribute has that name. */
    public static int resolveColorByName(Context context, int attrBase, String name) {
        int attr = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        return colorOf(context, attr != 0 ? attr : attrBase);
    }

    /** The colour of the theme attribute {@code attr} in the view's theme; 0 when the theme does not set it. */
    public static int resolveViewColor(View view, int attr) {
        return colorOf(view.getContext(), attr);
    }

    private static int colorOf(Context context, int attr) {
        TypedValue tv = resolveAttribute(context, attr);
        if (tv == null) {
            return 0;
        }
        if (tv.type >= TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return tv.data;
        }
        // A colour state list or another reference: its default colour.
        return tv.resourceId != 0 ? ContextCompat.getColor(context, tv.resourceId) : 0;
    }
}
