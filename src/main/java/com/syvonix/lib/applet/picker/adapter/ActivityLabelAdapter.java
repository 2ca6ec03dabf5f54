/*
 * Turns a picker item's value into wheel label text by passing it to the localizeDate helper of
 * DateUtils, together with the Activity supplied at construction.
 */
package com.syvonix.lib.applet.picker.adapter;

import android.app.Activity;

import com.syvonix.lib.applet.externallib.wheel.formatter.TextFormatter;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;
import com.syvonix.lib.applet.j.m.h.timepicker.DateUtils;

import org.jetbrains.annotations.NotNull;

public final class ActivityLabelAdapter extends TextFormatter<PickerItem> {

    @NotNull
    private final Activity activity;

    public ActivityLabelAdapter(@NotNull Activity activity) {
        super();
        this.activity = activity;
    }

    @NotNull
    @Override
    public Object formatText(@NotNull PickerItem pickerItem) {
        return DateUtils.INSTANCE.localizeDate(activity, pickerItem.getValue());
    }
}
