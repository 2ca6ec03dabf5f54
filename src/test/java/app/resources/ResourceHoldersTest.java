/*
 * Checks that holder classes contain real app resource ids. Each public int field must be named
 * after its resource's type name, an underscore and the id itself, for example dimen_N for dimen
 * id N. A few named ids in other holders are also checked against their type or entry name.
 */
package app.resources;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceHoldersTest {

    @Test
    public void heldNumbersAreTheAppsResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        Class<?>[] holders = {ColorRes.class, DimenRes.class, DrawableRes.class, IdRes.class,
                IntegerRes.class, LayoutRes.class, StringRes.class, StyleRes.class};
        for (Class<?> holder : holders) {
            // getFields returns only public fields.
            for (Field field : holder.getFields()) {
                int id = field.getInt(null);
                // getResourceTypeName throws Resources.NotFoundException for an unknown id, so a
                // stale number fails here instead of mismatching.
                assertEquals(field.getName(), res.getResourceTypeName(id) + "_" + id);
            }
        }
        // Also holds for ids kept outside the holder classes.
        assertEquals("dimen", res.getResourceTypeName(resources.ResourceIds.thirdResourceId));
        assertEquals("tag_key_back_pressed", res.getResourceEntryName(dispatch.ViewTagIds.tagKeyBackPressed));
        assertEquals("tag_key_enabled", res.getResourceEntryName(dispatch.ViewTagIds.tagKeyEnabled));
    }
}
