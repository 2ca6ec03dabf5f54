/*
 * A dialog that lets the user pick a date on a linkage picker of up to three wheels filled from a
 * list of PickerItem. init shows one, two or all three wheels according to dateType, fills and
 * styles the picker, shows or hides the title, and sets the start, end and current values after
 * localizing the three strings of pickerType. Confirm reads each wheel's selected value, strips
 * its localized unit suffix, passes year, month and day to onConfirm and dismisses. The cancel
 * button and a system cancel both go through the cancel listener, which calls onCancel. The
 * linkage listener is set last, after the initial values are in place.
 */
package com.syvonix.lib.applet.cover.picker;

import kotlin.Triple;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView;
import com.syvonix.lib.applet.picker.adapter.ActivityLabelAdapter;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;
import com.syvonix.lib.applet.picker.provider.PairWheelItemsProvider;
import com.syvonix.lib.applet.j.m.h.timepicker.DateUtils;
import com.syvonix.lib.applet.widget.OrientationListenLayout;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;


public final class DateTimePickerDialog extends BaseDialog {

    private final Activity activity;

    private final List<PickerItem> items;

    /**
     * First is the start value, second the end value, third the current value; init casts each to
     * String, so another type throws ClassCastException.
     */
    private final Triple<?, ?, ?> pickerType;

    /**
     * "year" shows only the first wheel, "month" the first two, and any other value shows all
     * three.
     */
    private final String dateType;

    private final String title;

    /**
     * May be null; a cancel then only closes the dialog.
     */
    private final Function0 onCancel;

    /**
     * May be null; confirm then only dismisses without reporting a date.
     */
    private final Function3 onConfirm;

    public DateTimePickerDialog(Activity activity, List<PickerItem> items,
                                Triple<?, ?, ?> pickerType, String dateType,
                                String title, Function0 onCancel, Function3<? super String, ? super String, ? super String, ?> onConfirm) {
        super(activity);
        // title, onCancel and onConfirm may be null; the other arguments are required.
        if (activity == null) throw null;
        if (items == null) throw null;
        if (pickerType == null) throw null;
        if (dateType == null) throw null;
        this.activity = activity;
        this.items = items;
        this.pickerType = pickerType;
        this.dateType = dateType;
        this.title = title;
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
    }

    @Override
    public void init() {
        // This listener runs for cancel() from the cancel button and for any other cancel, but not
        // for dismiss() after confirm.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface it) {
                Function0 function0 = DateTimePickerDialog.this.onCancel;
                if (function0 != null) {
                    function0.invoke();
                }

            }
        });
        ((OrientationListenLayout) findViewById(R.id.root)).setOnOrientationChangedListener(this);
        ((LinkagePickerView) findViewById(R.id.lpv)).setResetSelectedPosition(false);
        ((LinkagePickerView) findViewById(R.id.lpv)).setAutoFitTextSize(true);
        String dateType = this.dateType;
        // The hash codes only preselect a case; equals confirms it, and a string with a matching
        // hash that is not the word falls back to all three wheels, same as default. Example:
        // "month" hides only the third wheel.
        switch (dateType.hashCode()) {
            case 3704893:
                if (dateType.equals("year")) {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(
                            View.GONE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(
                            View.GONE);
                    break;
                }
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
                break;
            case 104080000:
                if (dateType.equals("month")) {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(
                            View.GONE);
                    break;
                }
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
                break;
            default:
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
                break;
        }
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextFormatter(new ActivityLabelAdapter(
            this.activity));
        ((LinkagePickerView) findViewById(R.id.lpv)).setData(this.items, new PairWheelItemsProvider());
        ((LinkagePickerView) findViewById(R.id.lpv)).setVisibleItems(7);
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextSize(18.0f);
        ((LinkagePickerView) findViewById(R.id.lpv)).setCurved(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setSelectedTextColorRes(R.color.fin_color_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setNormalTextColorRes(
                R.color.fin_color_unselected_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setShowDivider(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerColorRes(R.color.fin_color_divider_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerHeight(0.5f);
        ((LinkagePickerView) findViewById(R.id.lpv)).setLineSpacing(17f);
        String title = this.title;
        // A null or empty title hides the whole title row instead of showing a blank one.
        if (title == null || title.length() == 0) {
            LinearLayout llTitle = (LinearLayout) findViewById(R.id.llTitle);
            llTitle.setVisibility(View.GONE);
        } else {
            TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
            tvTitle.setText(this.title);
            LinearLayout llTitle = (LinearLayout) findViewById(R.id.llTitle);
            llTitle.setVisibility(View.VISIBLE);
        }
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // cancel() rather than dismiss() so the cancel listener above calls onCancel.
                DateTimePickerDialog.this.cancel();
            }
        });
        ((Button) findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                String yearStr;
                String monthStr;
                String dayStr;
                PickerItem linkage1SelectedItem = (PickerItem) ((LinkagePickerView) DateTimePickerDialog.this.findViewById(
                        R.id.lpv)).getLinkage1SelectedItem();
                // A missing selection or null value becomes the placeholder "0000"; month and day
                // use "00" below.
                if (linkage1SelectedItem == null || (yearStr = linkage1SelectedItem.getValue()) == null) {
                    yearStr = "0000";
                }
                PickerItem linkage2SelectedItem = (PickerItem) ((LinkagePickerView) DateTimePickerDialog.this.findViewById(
                        R.id.lpv)).getLinkage2SelectedItem();
                if (linkage2SelectedItem == null || (monthStr = linkage2SelectedItem.getValue()) == null) {
                    monthStr = "00";
                }
                PickerItem linkage3SelectedItem = (PickerItem) ((LinkagePickerView) DateTimePickerDialog.this.findViewById(
                        R.id.lpv)).getLinkage3SelectedItem();
                if (linkage3SelectedItem == null || (dayStr = linkage3SelectedItem.getValue()) == null) {
                    dayStr = "00";
                }
                Function3 callback = DateTimePickerDialog.this.onConfirm;
                // The suffix strings are read only when a callback exists.
                if (callback != null) {
                    // Each wheel's text has its localized suffix (year, month, day) removed
                    // before it reaches onConfirm.
                    String yearSuffix = DateTimePickerDialog.this.getContext().getString(R.string.fin_time_picker_year);
                    // replace removes every occurrence of the suffix; for example a year wheel
                    // showing 2024 followed by the year suffix yields "2024".
                    String year = yearStr.replace(yearSuffix, "");
                    String monthSuffix = DateTimePickerDialog.this.getContext().getString(R.string.fin_time_picker_month);
                    String month = monthStr.replace(monthSuffix, "");
                    String daySuffix = DateTimePickerDialog.this.getContext().getString(R.string.fin_time_picker_day);
                    callback.invoke(year, month, dayStr.replace(daySuffix, ""));
                }
                // Dismissed whether or not onConfirm exists; dismiss does not trigger the cancel
                // listener, so onCancel is not called.
                DateTimePickerDialog.this.dismiss();
            }
        });
        LinkagePickerView linkagePickerView = (LinkagePickerView) findViewById(R.id.lpv);
        DateUtils dateUtils = DateUtils.INSTANCE;
        // Each of the three values is localized with the activity before use.
        Object start = this.pickerType.getFirst();
        String localizedStart = dateUtils.localizeDate(this.activity, (String) start);
        Object end = this.pickerType.getSecond();
        String localizedEnd = dateUtils.localizeDate(this.activity, (String) end);
        Object value = this.pickerType.getThird();
        // The final true is passed with the localized start, end and current values.
        linkagePickerView.setSelectedValues(localizedStart, localizedEnd, dateUtils.localizeDate(this.activity, (String) value), true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setOnLinkageSelectedListener(new DateLinkageListener());

    }

    @Override
    public int getLayoutId() {
        // init looks up every view by id in this layout, so it must contain root, lpv, llTitle,
        // tvTitle, btnCancel and btnConfirm.
        return R.layout.fin_applet_datetime_picker_dialog;
    }

}
