package com.syvonix.lib.applet.picker.adapter;

import com.syvonix.lib.applet.externallib.wheel.c.a_2;
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem;

import org.jetbrains.annotations.NotNull;

/**
 * Wheel adapter whose labels are each item's raw value, with no formatting or localization.
 */
public final class ItemValueAdapter extends a_2<PickerItem> {

    public ItemValueAdapter() {
        super(null, 1, null);
    }

    @NotNull
    @Override
    public Object b(@NotNull PickerItem pickerItem) {
        return pickerItem.getValue();
    }
}
