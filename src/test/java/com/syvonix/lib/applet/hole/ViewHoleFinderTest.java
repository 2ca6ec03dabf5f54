/*
 * Builds a two-level FrameLayout tree with a TextView at each level, checks that findChildViews
 * collects the views of a given class from every depth, and checks that isHoleView decides by the
 * value of the fin_can_hole_render_type tag.
 */
package com.syvonix.lib.applet.hole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.hole.detect.ViewHoleFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Which native views the system WebView renders as holes: found at any depth, by their tag. */
@RunWith(RobolectricTestRunner.class)
public class ViewHoleFinderTest {

    @Test
    public void holesAreTaggedViewsAtAnyDepth() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(context);
        FrameLayout inner = new FrameLayout(context);
        TextView deep = new TextView(context);
        TextView shallow = new TextView(context);
        root.addView(inner);
        root.addView(shallow);
        inner.addView(deep);

        // shallow is listed before deep even though inner, which holds deep, was added to root
        // first, so the views of one level come before those nested further down.
        assertEquals(List.of(shallow, deep), ViewHoleFinder.INSTANCE.findChildViews(root, TextView.class));

        deep.setTag(R.id.fin_can_hole_render_type, "videoHole");
        shallow.setTag(R.id.fin_can_hole_render_type, "coverView");
        // The "videoHole" tag makes a hole, "coverView" does not, and a view with no tag at all,
        // like inner, is not one either.
        assertTrue(ViewHoleFinder.INSTANCE.isHoleView(deep));
        assertFalse(ViewHoleFinder.INSTANCE.isHoleView(shallow));
        assertFalse(ViewHoleFinder.INSTANCE.isHoleView(inner));
    }
}
