package com.syvonix.lib.applet.picker.adapter;

import com.syvonix.lib.applet.externallib.wheel.c.a_2;
import com.syvonix.lib.applet.modules.widget.picker.model.PickerGroup;

import org.jetbrains.annotations.NotNull;

/**
 * Lets one adapter serve wheels whose levels hold different model types from PickerGroup.
 */
public final class ObjectValueAdapter extends a_2<Object> {

    public ObjectValueAdapter() {
        super(null, 1, null);
    }

    @NotNull
    @Override
    public Object b(@NotNull Object obj) {
        if (obj instanceof PickerGroup) {
            return ((PickerGroup) obj).getValue();
        } else if (obj instanceof PickerGroup.Item) {
            return ((PickerGroup.Item) obj).getValue();
        } else if (obj instanceof PickerGroup.Item.SubItem) {
            return ((PickerGroup.Item.SubItem) obj).getValue();
        }
        // Any other type gets an empty label instead of a cast failure.
        return "";
    }
}
