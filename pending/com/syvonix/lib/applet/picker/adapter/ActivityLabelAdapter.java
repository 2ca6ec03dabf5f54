package com.syvonix.lib.applet.picker.adapter;

import android.app.Activity;

import com.syvonix.lib.applet.externallib.wheel.c.a_2;
import com.syvonix.lib.applet.modules.widget.picker.model.PickerItem;
import com.syvonix.lib.applet.j.m.h.timepicker.DateUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Wheel adapter whose labels are each item's value shown as a date localized for the given
 * activity.
 */
public final class ActivityLabelAdapter extends a_2<PickerItem> {

    /**
     * Held for the adapter's whole lifetime and passed as the localization context on every label
     * lookup.
     */
    @NotNull
    private final Activity activity;

    public ActivityLabelAdapter(@NotNull Activity activity) {
        super(null, 1, null);
        this.activity = activity;
    }

    @NotNull
    @Override
    public Object b(@NotNull PickerItem pickerItem) {
        return DateUtils.instance.localizeDate(activity, pickerItem.getValue());
    }
}
