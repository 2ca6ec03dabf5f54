package com.syvonix.lib.applet.picker.provider;

import androidx.annotation.NonNull;

import collections.ListUtils;

import com.syvonix.lib.applet.externallib.picker.b.c_2;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.modules.widget.picker.model.PickerGroup;

import java.util.List;

public final class NestedWheelItemsProvider implements c_2 {

    @NonNull
    @Override
    public List<Object> a(@NonNull WheelView wheelView) {
        // The first wheel holds PickerGroup objects, and their children feed the next level.
        PickerGroup selectedItem = (PickerGroup) wheelView.getSelectedItem();
        List children = selectedItem != null ? selectedItem.getChildren() : null;
        return children != null ? children : ListUtils.emptyList();
    }

    @NonNull
    @Override
    public List<Object> a(@NonNull WheelView firstWheelView, @NonNull WheelView secondWheelView) {
        // The second wheel holds PickerGroup.Item, a different type from the first wheel, so each
        // cast must match its level. The first wheel is not read.
        PickerGroup.Item selectedItem = (PickerGroup.Item) secondWheelView.getSelectedItem();
        List children = selectedItem != null ? selectedItem.getChildren() : null;
        // Empty list, never null, when nothing is selected or the item has no children.
        return children != null ? children : ListUtils.emptyList();
    }
}
