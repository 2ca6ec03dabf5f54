/*
 * Shows each picker item on the wheel as its raw value with no localisation, in contrast to the
 * date and time adapters beside it.
 */
package com.syvonix.lib.applet.picker.adapter;

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;

import org.jetbrains.annotations.NotNull;

public final class ItemValueAdapter extends TextFormatter<PickerItem> {

    public ItemValueAdapter() {
        super();
    }

    @NotNull
    @Override
    public Object formatText(@NotNull PickerItem pickerItem) {
        return pickerItem.getValue();
    }
}
