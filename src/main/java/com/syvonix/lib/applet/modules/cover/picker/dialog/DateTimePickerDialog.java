/*
 * Shows a two-wheel linked picker for an hour and a minute, fills it from a list of PickerItem,
 * and hands the chosen pair back as strings. The constructor only stores its arguments. init wires
 * the views and selects the starting pair last, after the data and listeners are in place.
 * Cancelling by the button or by any other route reaches onCancel through one cancel listener.
 * Confirm reads the first and second wheels, strips their localized suffixes, calls onConfirm and
 * dismisses without running onCancel.
 */
package com.syvonix.lib.applet.modules.cover.picker.dialog;

import kotlin.Pair;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView;
import com.syvonix.lib.applet.j.m.h.timepicker.TimeUtils;
import com.syvonix.lib.applet.picker.adapter.ItemCodeAdapter;
import com.syvonix.lib.applet.cover.picker.BaseDialog;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;
import com.syvonix.lib.applet.picker.provider.SingleWheelItemsProvider;
import com.syvonix.lib.applet.widget.OrientationListenLayout;

import java.util.List;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.functions.Function0;

public final class DateTimePickerDialog extends BaseDialog {
    public DateTimePickerDialog(Context context, List<PickerItem> items,
                                Pair selectedTime, String title, Function0 onCancel,
                                Function2<? super String, ? super String, ?> onConfirm) {
        super(context);
        this.items = items;
        this.selectedTime = selectedTime;
        this.title = title;
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
    }

    @Override
    public void init() {
        // Dialog.cancel runs this listener, so the Cancel button and any other cancellation all
        // end up here. dismiss does not run it, so confirming never calls onCancel.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface it) {
                Function0 onCancelFunction = DateTimePickerDialog.this.onCancel;
                if (onCancelFunction != null) {
                    onCancelFunction.invoke();
                }
            }
        });
        ((OrientationListenLayout) findViewById(R.id.root)).setOnOrientationChangedListener(this);
        ((LinkagePickerView) findViewById(R.id.lpv)).setResetSelectedPosition(false);
        ((LinkagePickerView) findViewById(R.id.lpv)).setAutoFitTextSize(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextFormatter(new ItemCodeAdapter());
        ((LinkagePickerView) findViewById(R.id.lpv)).setData(items, new SingleWheelItemsProvider());
        ((LinkagePickerView) findViewById(R.id.lpv)).setVisibleItems(7);
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextSize(18f);
        ((LinkagePickerView) findViewById(R.id.lpv)).setCurved(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setSelectedTextColorRes(R.color.fin_color_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setShowDivider(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerColorRes(R.color.fin_color_divider_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerHeight(0.5f);
        ((LinkagePickerView) findViewById(R.id.lpv)).setLineSpacing(17f);
        // A null or empty title hides the whole title row rather than leaving an empty one.
        if (title == null || title.length() == 0) {
            ((LinearLayout) findViewById(R.id.llTitle)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvTitle)).setText(title);
            ((LinearLayout) findViewById(R.id.llTitle)).setVisibility(View.VISIBLE);
        }
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                cancel();
            }
        });
        ((Button) findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PickerItem hourItem = (PickerItem) ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1SelectedItem();
                // A missing selection or a null value falls back to "00". For example, with no
                // hour item selected, "00" is reported and is still passed through the suffix
                // replace below.
                String hour = (hourItem == null || (hour = hourItem.getValue()) == null) ? "00" : hour;
                PickerItem minuteItem = (PickerItem) ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2SelectedItem();
                String minute = (minuteItem == null || (minute = minuteItem.getValue()) == null) ? "00" : minute;
                Function2 onConfirmFunction = DateTimePickerDialog.this.onConfirm;
                if (onConfirmFunction != null) {
                    // Strip the localized hour/minute suffixes before reporting the values
                    onConfirmFunction.invoke(hour.replace(getContext().getString(R.string.fin_time_picker_hour), ""), minute.replace(getContext().getString(R.string.fin_time_picker_minute), ""));
                }
                // Closes only after the callback, and also when onConfirm is null, so confirm
                // closes the dialog either way.
                dismiss();
            }
        });
        LinkagePickerView picker = (LinkagePickerView) findViewById(R.id.lpv);
        TimeUtils timeUtils = TimeUtils.INSTANCE;
        // selectedTime must be non-null and hold two strings, or the casts fail. The first string
        // goes to the hour wheel and the second to the minute wheel. Each goes through
        // localizeTime so it takes the displayed form that confirm later strips back.
        picker.setSelectedValues(timeUtils.localizeTime((String) selectedTime.getFirst()), timeUtils.localizeTime((String) selectedTime.getSecond()), true);
    }

    @Override
    public int getLayoutId() {
        // The layout must contain root, lpv, llTitle, tvTitle, btnCancel and btnConfirm with the
        // view types cast in init, or init fails.
        return R.layout.fin_applet_datetime_picker_dialog;
    }

    private final List<PickerItem> items;
    private final Pair selectedTime;
    private final String title;
    /**
     * Both callbacks may be null; each is checked before it is invoked.
     */
    private final Function0 onCancel;
    private final Function2 onConfirm;
}
