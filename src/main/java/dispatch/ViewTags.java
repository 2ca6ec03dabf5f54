/*
 * Stores a back-press owner on a view under tagKeyBackPressed, readable with getTag.
 */
package dispatch;

import android.view.View;

public abstract class ViewTags {
    public static final void setOnBackPressedTag(View view, OnBackPressedOwner owner) {
        view.setTag(ViewTagIds.tagKeyBackPressed, owner);
    }
}
