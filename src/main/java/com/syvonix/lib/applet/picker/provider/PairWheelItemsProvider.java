/*
 * Feeds a three-level linked wheel picker from a PickerItem tree. The second wheel lists the
 * children of the first wheel's selection, and the third lists the children of the second's.
 */
package com.syvonix.lib.applet.picker.provider;

import androidx.annotation.NonNull;

import java.util.Collections;

import com.syvonix.lib.applet.externallib.picker.provider.TripleLinkageProvider;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;

import java.util.List;

public final class PairWheelItemsProvider implements TripleLinkageProvider {

    @NonNull
    @Override
    public List<Object> provideSecondData(@NonNull WheelView wheelView) {
        PickerItem selectedItem = (PickerItem) wheelView.getSelectedItem();
        List children = selectedItem != null ? selectedItem.getChildren() : null;
        // No selection or a null child list yields an empty immutable list, so the next wheel
        // shows nothing instead of failing.
        return children != null ? children : Collections.emptyList();
    }

    @NonNull
    @Override
    public List<Object> provideThirdData(@NonNull WheelView firstWheelView, @NonNull WheelView secondWheelView) {
        // Only the second wheel is read, because the first wheel's selection has already fixed
        // which items the second wheel holds.
        PickerItem selectedItem = (PickerItem) secondWheelView.getSelectedItem();
        List children = selectedItem != null ? selectedItem.getChildren() : null;
        return children != null ? children : Collections.emptyList();
    }
}
