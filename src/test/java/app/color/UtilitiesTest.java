/*
 * Checks the small utilities against fixed inputs under Robolectric. Colour cases cover alpha
 * scaling, blending, lightness and reading theme attributes from a context or a view. A string
 * case covers blankness, and a table of flag cases covers FlagResolver.
 */
package app.color;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import app.logic.FlagResolver;
import app.text.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of the small utilities: ColorUtils, StringUtils and FlagResolver. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void alphaIsScaledAndBlendsComposeForegroundOverBackground() {
        // Passing 128 out of 255 roughly halves the existing 0x80 alpha, giving 64.
        assertEquals(64, Color.alpha(ColorUtils.withAlpha(0x80FF0000, 128)));
        // Only the alpha changes; masking off the alpha leaves the original red.
        assertEquals(0xFF0000, ColorUtils.withAlpha(0x80FF0000, 128) & 0xFFFFFF);
        // An opaque foreground covers the background entirely.
        assertEquals(Color.BLUE, ColorUtils.blendWith(Color.WHITE, Color.BLUE));
        // Half-transparent black over white gives mid grey; the ratio halves an opaque foreground.
        int grey = ColorUtils.blendWith(Color.WHITE, 0x80000000);
        // Black at alpha 0x80 over white and an even 0.5 ratio of opaque black give the same
        // colour.
        assertEquals(grey, ColorUtils.blendWithRatio(Color.WHITE, Color.BLACK, 0.5f));
        // The white background keeps 127 of 255 in each channel once the 0x80 black is laid over
        // it.
        assertEquals(0x7F, Color.red(grey));
    }

    @Test
    public void onlyANonZeroColourBrighterThanHalfIsLight() {
        assertTrue(ColorUtils.isLightColor(Color.WHITE));
        assertTrue(ColorUtils.isLightColor(Color.YELLOW));
        assertFalse(ColorUtils.isLightColor(Color.BLUE));
        // 0 is a transparent black and does not count as light.
        assertFalse(ColorUtils.isLightColor(0));
    }

    @Test
    public void themeColoursComeFromTheThemeOrTheFallback() {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(android.R.style.Theme_Material_Light);
        View view = new View(context);
        // 1 can't be an opaque theme colour, so the assertion below proves the value came from the
        // theme.
        int accent = ColorUtils.getThemeColorOr(context, android.R.attr.colorAccent, 1);

        assertTrue(accent != 1 && Color.alpha(accent) == 0xFF);
        assertEquals(accent, ColorUtils.getViewThemeColor(view, android.R.attr.colorAccent));
        // The attribute id resolves here, so the unmatched name does not change the result.
        assertEquals(accent, ColorUtils.getThemeColorByName(context, android.R.attr.colorAccent, "noSuchAttr"));
        // This attribute id is not resolved by the theme, so the fallback 5 comes back.
        assertEquals(5, ColorUtils.getViewThemeColorOr(view, 0x7f049999, 5));
    }

    @Test
    public void blankMeansOnlyWhitespaceAndNullIsRefused() {
        assertTrue(StringUtils.isBlank(""));
        assertTrue(StringUtils.isBlank(" \t\n"));
        assertFalse(StringUtils.isBlank(" a "));
        // Null is not treated as blank; the call throws instead.
        assertThrows(NullPointerException.class, () -> StringUtils.isBlank(null));
    }

    @Test
    public void flagsPassUnlessASetFlagLacksItsCompanion() {
        // All five flags false passes.
        assertTrue(FlagResolver.resolveFlags(false, false, false, false, false));
        assertTrue(FlagResolver.resolveFlags(true, true, false, false, true));
        // Differs from the passing case above only in the last two flags, which swap, and it
        // fails.
        assertFalse(FlagResolver.resolveFlags(true, true, false, true, false));
        assertFalse(FlagResolver.resolveFlags(false, true, true, false, false));
        // Four flags set with the last clear passes again.
        assertTrue(FlagResolver.resolveFlags(true, true, true, true, false));
    }
}
