/*
 * Formats each picker item for the wheel by passing its value to TimeUtils.localizeTime. Unlike
 * the date adapter it needs no Activity, so it has a no-argument constructor.
 */
package com.syvonix.lib.applet.picker.adapter;

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;
import com.syvonix.lib.applet.j.m.h.timepicker.TimeUtils;

import org.jetbrains.annotations.NotNull;

public final class ItemCodeAdapter extends TextFormatter<PickerItem> {

    public ItemCodeAdapter() {
        super();
    }

    @NotNull
    @Override
    public Object formatText(@NotNull PickerItem pickerItem) {
        return TimeUtils.INSTANCE.localizeTime(pickerItem.getValue());
    }
}
