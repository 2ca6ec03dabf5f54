/*
 * Supplies the second wheel of a two-level linked picker with the children of the PickerItem
 * selected on the first wheel, or an empty list when there is none.
 */
package com.syvonix.lib.applet.picker.provider;

import androidx.annotation.NonNull;

import java.util.Collections;

import com.syvonix.lib.applet.externallib.picker.provider.DoubleLinkageProvider;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;

import java.util.List;

public final class SingleWheelItemsProvider implements DoubleLinkageProvider {

    @NonNull
    @Override
    public List<Object> provideSecondData(@NonNull WheelView wheelView) {
        // A wheel holding anything other than PickerItem makes this cast throw ClassCastException.
        PickerItem selectedItem = (PickerItem) wheelView.getSelectedItem();
        List children = selectedItem != null ? selectedItem.getChildren() : null;
        return children != null ? children : Collections.emptyList();
    }
}
