package com.syvonix.lib.applet.picker.provider;

import androidx.annotation.NonNull;

import collections.ListUtils;

import com.syvonix.lib.applet.externallib.picker.b.a_2;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem;

import java.util.List;

public final class SingleWheelItemsProvider implements a_2 {

    @NonNull
    @Override
    public List<Object> a(@NonNull WheelView wheelView) {
        // The wheel must hold PickerItem entries, or this cast throws ClassCastException.
        PickerItem selectedItem = (PickerItem) wheelView.getSelectedItem();
        List children = selectedItem != null ? selectedItem.getChildren() : null;
        // No selection, or an item with no children, yields an empty list, so callers never
        // receive null.
        return children != null ? children : ListUtils.emptyList();
    }
}
