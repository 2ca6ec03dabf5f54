/*
 * Static helpers that read colors from theme attributes through ThemeAttrs and adjust or composite
 * ARGB ints with the androidx ColorUtils. Where a resolved attribute can be null, the caller's
 * fallback is returned instead.
 */
package app.color;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import db.ThemeAttrs;

public abstract class ColorUtils {

    /**
     * Multiplies the color's existing alpha by alpha/255 rather than replacing it, using integer
     * division. For example, a color with alpha 128 and alpha 128 gives 128*128/255 = 64.
     */
    public static int withAlpha( int color, int alpha ) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent( color, Color.alpha( color ) * alpha / 255 );
    }

    /**
     * Returns the raw data of the resolved TypedValue, or the fallback when ThemeAttrs resolves
     * nothing.
     */
    public static int getThemeColorOr( Context context, int attr, int fallback ) {
        TypedValue tv = ThemeAttrs.resolveAttribute( context, attr );
        return tv != null ? tv.data : fallback;
    }

    public static int getThemeColorByName( Context context, int attrBase, String name ) {
        return ThemeAttrs.resolveColorByName( context, attrBase, name );
    }

    public static int getViewThemeColor( View v, int id ) {
        return ThemeAttrs.resolveViewColor( v, id );
    }

    public static int getViewThemeColorOr( View v, int id, int fallback ) {
        return getThemeColorOr( v.getContext(), id, fallback );
    }

    /**
     * Zero (fully transparent black) never counts as light. Any other color is light when its
     * relative luminance is above 0.5.
     */
    public static boolean isLightColor( int color ) {
        return color != 0 && androidx.core.graphics.ColorUtils.calculateLuminance( color ) > 0.5;
    }

    public static int blendWith( int bg, int fg ) {
        // compositeColors takes its arguments in the reverse order of this method.
        return androidx.core.graphics.ColorUtils.compositeColors( fg, bg );
    }

    /**
     * Scales the alpha of fg by ratio before compositing it over bg. For example, an opaque fg at
     * ratio 0.5 gets alpha round(127.5) = 128.
     */
    public static int blendWithRatio( int bg, int fg, float ratio ) {
        return blendWith( bg, androidx.core.graphics.ColorUtils.setAlphaComponent( fg, Math.round( Color.alpha( fg ) * ratio ) ) );
    }

    public static int blendViewColors( View view, int base, int content, float ratio ) {
        return blendWithRatio( getViewThemeColor( view, base ), getViewThemeColor( view, content ), ratio );
    }

}
