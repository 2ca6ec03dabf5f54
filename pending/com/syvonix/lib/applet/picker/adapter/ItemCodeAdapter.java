package com.syvonix.lib.applet.picker.adapter;

import com.syvonix.lib.applet.externallib.wheel.c.a_2;
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem;
import com.syvonix.lib.applet.j.m.h.timepicker.TimeUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Labels each item's value after passing it through the time localizer; ItemValueAdapter shows the
 * same value raw.
 */
public final class ItemCodeAdapter extends a_2<PickerItem> {

    public ItemCodeAdapter() {
        super(null, 1, null);
    }

    @NotNull
    @Override
    public Object b(@NotNull PickerItem pickerItem) {
        return TimeUtils.instance.localizeTime(pickerItem.getValue());
    }
}
