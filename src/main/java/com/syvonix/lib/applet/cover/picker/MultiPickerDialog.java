/*
 * A dialog that shows one wheel per column of PickerItem lists, in equal widths side by side. init
 * builds the wheels in column order into wheelViews and preselects each from selectedIndexes at
 * the same position. Each wheel's scroll selection goes through WheelSelectionListener to onSelect
 * as column and position. updateColumn lets a caller swap one column's items and selection without
 * firing onSelect, and works only after init has filled wheelViews. Confirm collects the selected
 * positions of visible wheels into a JSONArray for onConfirm, then dismisses.
 */
package com.syvonix.lib.applet.cover.picker;


import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.externallib.wheel.listener.OnItemSelectedListener;
import com.syvonix.lib.applet.picker.adapter.ItemValueAdapter;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;
import com.syvonix.lib.applet.widget.OrientationListenLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;

import kotlin.jvm.functions.Function0;

public final class MultiPickerDialog extends BaseDialog {
    private final List<List<PickerItem>> columns;

    /**
     * Needs an entry for every column, or init throws IndexOutOfBoundsException.
     */
    private List<Integer> selectedIndexes;

    private final String title;

    /**
     * May be null; selections are then not reported. Read by WheelSelectionListener through
     * getOnSelect.
     */
    private final Function2 onSelect;

    private final Function0 onCancel;

    private final Function1 onConfirm;

    /**
     * column indexes wheelViews, so it must be within the columns built by init; index is a
     * position in the new items.
     */
    public final void updateColumn(int column, int index, List<PickerItem> items) {
        if (items == null) throw null;
        WheelView wheelView = wheelViews.get(column);

        // Detach the listener while the data is replaced so no selection event is fired.
        OnItemSelectedListener listener = wheelView.getOnItemSelectedListener();
        wheelView.setOnItemSelectedListener(null);

        wheelView.setData(items);
        wheelView.setSelectedPosition(index, false, 0);

        // The saved listener is restored so later user scrolls on this column report again.
        wheelView.setOnItemSelectedListener(listener);
    }

    /**
     * Holds the wheels in column order; empty until init runs.
     */
    private final ArrayList<WheelView> wheelViews;

    public MultiPickerDialog(Context context, List<List<PickerItem>> columns,
                             List<Integer> selectedIndexes, String title,
                             Function2 onSelect, Function0 onCancel, Function1 onConfirm) {
        super(context);
        if (context == null) throw null;
        if (columns == null) throw null;
        if (selectedIndexes == null) throw null;
        this.columns = columns;
        this.selectedIndexes = selectedIndexes;
        this.title = title;
        this.onSelect = onSelect;
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
        this.wheelViews = new ArrayList<>();
    }

    /**
     * Lets WheelSelectionListener read the private callback at each selection.
     */
    public static final Function2 getOnSelect(MultiPickerDialog dialog) {
        return dialog.onSelect;
    }

    @Override
    public void init() {
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface it) {
                Function0 function0 = MultiPickerDialog.this.onCancel;
                if (function0 != null) {
                    function0.invoke();
                }

            }
        });
        ((OrientationListenLayout) findViewById(R.id.root)).setOnOrientationChangedListener(this);
        int i = 0;
        for (List<PickerItem> column : this.columns) {
            int value = i;
            ++i;
            // The counter can only be negative after an int overflow, which this check reports.
            if (value < 0) kotlin.collections.CollectionsKt.throwIndexOverflow();
            final int index = value;
            WheelView wv = new WheelView(Objects.requireNonNull(getContext()));
            wv.setAutoFitTextSize(true);
            // Width 0 with weight 1 splits the row equally between columns.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight = 1f;
            wv.setLayoutParams(lp);
            ((LinearLayout) findViewById(R.id.llWv)).addView(wv);
            // Kept in column order so updateColumn and confirm find each wheel by column.
            wheelViews.add(wv);

            wv.setTextFormatter(new ItemValueAdapter());
            wv.setTextSize(18.0f);
            wv.setCurved(true);
            wv.setSelectedTextColorRes(R.color.fin_color_text_picker_auto);
            Context context = getContext();
            int normalTextColor = context.getResources().getColor(R.color.fin_color_unselected_text_picker_auto);
            wv.setNormalTextColor(normalTextColor);
            wv.setVisibleItems(7);
            wv.setShowDivider(true);
            wv.setDividerColorRes(R.color.fin_color_divider_picker_auto);
            wv.setDividerHeight(0.5f);
            wv.setLineSpacing(17f);
            wv.setData(column);
            // Example: with selectedIndexes [2, 0], the first wheel starts at position 2 and the
            // second at 0.
            wv.setSelectedPosition(((Number) this.selectedIndexes.get(index)).intValue(), false, 0);
            // Each listener carries its own column number, so a selection is reported for the
            // right column.
            wv.setOnItemSelectedListener(new WheelSelectionListener(index, this));
        }
        String title = this.title;
        // A null or empty title hides the title row.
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
                MultiPickerDialog.this.cancel();
            }
        });
        ((Button) findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                JSONArray indexs = new JSONArray();
                for (WheelView wheelView : MultiPickerDialog.this.wheelViews) {
                    // Hidden wheels are skipped, so entries can shift: three wheels with the
                    // second hidden give a two-entry array holding the first and third positions.
                    if (wheelView.getVisibility() == View.VISIBLE) {
                        indexs.put(wheelView.getSelectedPosition());
                    }
                }
                Function1 function1 = MultiPickerDialog.this.onConfirm;
                if (function1 != null) {
                    function1.invoke(indexs);
                }
                // dismiss rather than cancel, so onCancel is not called after confirm.
                MultiPickerDialog.this.dismiss();
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fin_applet_multiple_picker_dialog;
    }

}
