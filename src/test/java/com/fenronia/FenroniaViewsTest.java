/*
 * Checks the look of the login page and the behaviour of two loading views, loaded from the
 * layouts and ids of this package's R. The login page is started from the launcher, and the intent
 * it sends is used to build the page. The page must be transparent with no dim, use a translucent
 * theme, and run no animation on opening or finishing. The loading dots are measured through
 * dotHeights, which sets the view's animation progress and records the y of each circle it draws.
 * The suppressed loading layout must stay GONE even when set to VISIBLE.
 */
package com.fenronia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;

import com.obsavel.app.AppHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The one-key-login page over the carrier SDK's page, and the SDK's loading views, by the hand-written R's ids. */
@RunWith(RobolectricTestRunner.class)
public class FenroniaViewsTest {

    @Test
    public void theLoginPageOpensSeeThroughWithNoTransition() {
        Activity launcher = AppHarness.start().controller.get();
        launcher.startActivity(new Intent(launcher, YyCmccLoginAuthActivity.class));
        // The intent is taken from the launcher's started list, so the page is built from the same
        // intent the app sent.
        Intent started = shadowOf(launcher).getNextStartedActivity();

        ActivityController<YyCmccLoginAuthActivity> page = Robolectric.buildActivity(YyCmccLoginAuthActivity.class, started).setup();
        YyCmccLoginAuthActivity activity = page.get();

        // A ColorDrawable with color 0 is fully transparent.
        assertEquals(0, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        assertEquals(0f, activity.getWindow().getAttributes().dimAmount, 0f);
        TypedValue translucent = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.windowIsTranslucent, translucent, true);
        assertTrue(translucent.data != 0);
        // 0 means no enter animation was set.
        assertEquals(0, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
        activity.finish();
        assertTrue(activity.isFinishing());
        // The exit animation is read after finish, because finish is where it would be set.
        assertEquals(0, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    /**
     * Returns the y of each drawCircle call in draw order, so index 0 is the first dot drawn.
     */
    private static List<Float> dotHeights(YyFenroniaLoadingDotsView dots, float progress) throws Exception {
        // The animation's place in its cycle, as the animator's update listener sets it.
        Field field = YyFenroniaLoadingDotsView.class.getDeclaredField("progress");
        field.setAccessible(true);
        field.setFloat(dots, progress);
        List<Float> ys = new ArrayList<>();
        // Only drawCircle is overridden, so other drawing is left to the base Canvas.
        dots.onDraw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                ys.add(cy);
            }
        });
        return ys;
    }

    @Test
    public void theLoadingDotsRiseInTurnAndLandTogether() throws Exception {
        // A plain Activity is enough to inflate the layout, with no app start needed.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.layout_fenronia_loading_item);
        YyFenroniaLoadingDotsView dots = activity.findViewById(R.id.fenronia_view_loading);
        // The view is laid out by hand, so its size is fixed at 144 by 96 for the scale in the
        // next comment.
        dots.layout(0, 0, 144, 96);

        // Scale 96/72: the base line is at 36.5 * 4/3.
        List<Float> rising = dotHeights(dots, 0.375f);
        // A smaller y is higher on screen, so at 0.375 the first dot is highest, the third lowest,
        // and all three are above the base line.
        assertTrue(rising.get(0) < rising.get(1) && rising.get(1) < rising.get(2) && rising.get(2) < 36.5f * 4 / 3);
        // At progress 1, all three dots are back on the base line.
        assertEquals(List.of(36.5f * 4 / 3, 36.5f * 4 / 3, 36.5f * 4 / 3), dotHeights(dots, 1f));
    }

    @Test
    public void theSuppressedSdkLoadingLayoutNeverShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.layout_fenronia_loading_suppressed);
        View loading = activity.findViewById(R.id.fenronia_view_loading_parent);

        assertTrue(loading instanceof YySuppressedSdkLoadingLayout);
        loading.setVisibility(View.VISIBLE);
        // The view turns a request for VISIBLE into GONE.
        assertEquals(View.GONE, loading.getVisibility());
    }
}
