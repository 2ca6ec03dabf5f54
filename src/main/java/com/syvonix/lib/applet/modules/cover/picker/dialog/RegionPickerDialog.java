/*
 * Shows a dialog of up to three linked wheels over nested RegionModel data and reports the chosen
 * wheel positions. init sets the data, picks how many wheels are visible from type, styles the
 * picker and wires the buttons. It then moves the wheels to the positions in selection. Cancelling
 * by any route reaches onCancel through one cancel listener. Confirm passes three integer
 * positions to onConfirm, so they must be resolved against items by the receiver, then dismisses
 * without running onCancel.
 */
package com.syvonix.lib.applet.modules.cover.picker.dialog;

import kotlin.Triple;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView;
import com.syvonix.lib.applet.picker.adapter.ObjectValueAdapter;
import com.syvonix.lib.applet.cover.picker.BaseDialog;
import com.syvonix.lib.applet.page.cover.picker.model.RegionModel;
import com.syvonix.lib.applet.picker.provider.NestedWheelItemsProvider;
import com.syvonix.lib.applet.widget.OrientationListenLayout;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

/**
 * Dialog with up to three linked wheels over nested region data. type decides how many wheels
 * are visible, but confirm always reports all three positions.
 */
public final class RegionPickerDialog extends BaseDialog {
    public RegionPickerDialog(Context context, String type, List<RegionModel> items,
                              Triple<?, ?, ?> selection, String title, Function0 onCancel,
                              Function3 onConfirm) {
        super(context);
        this.type = type;
        this.items = items;
        this.selection = selection;
        this.title = title;
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
    }

    /**
     * Wheel visibility is set after setData and before styling. The starting positions are applied
     * last, once data, visibility and listeners are in place.
     */
    @Override
    public void init() {
        // Dialog.cancel runs this listener, so the Cancel button and other cancellations share it.
        // The dismiss after confirm does not run it.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface it) {
                Function0 onCancelFunction = RegionPickerDialog.this.onCancel;
                if (onCancelFunction != null) {
                    onCancelFunction.invoke();
                }
            }
        });
        ((OrientationListenLayout) findViewById(R.id.root)).setOnOrientationChangedListener(this);
        ((LinkagePickerView) findViewById(R.id.lpv)).setAutoFitTextSize(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextFormatter(new ObjectValueAdapter());
        ((LinkagePickerView) findViewById(R.id.lpv)).setData(items, new NestedWheelItemsProvider());
        ((LinkagePickerView) findViewById(R.id.lpv)).setVisibleItems(7);
        // Show only as many wheels as the requested region level needs
        // A string switch written as hashCode plus equals. The equals check keeps another string
        // that shares the hash from taking the wrong branch.
        switch (type.hashCode()) {
            case -987485392:
                // Only an exact "province" shows just the first wheel. Another string landing in
                // this case takes the else branch and shows all three, matching default.
                if (type.equals("province")) {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.GONE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.GONE);
                    break;
                } else {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
                    break;
                }
            case 3053931:
                // No break follows this if, so a string that lands here but is not "city" falls
                // through to default and gets all three wheels.
                if (type.equals("city")) {
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
                    ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.GONE);
                    break;
                }
            // Covers every other type, including the empty string, so an unknown level shows the
            // full three-level picker.
            default:
            ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().setVisibility(View.VISIBLE);
            ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().setVisibility(View.VISIBLE);
            ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().setVisibility(View.VISIBLE);
        }
        ((LinkagePickerView) findViewById(R.id.lpv)).setTextSize(18f);
        ((LinkagePickerView) findViewById(R.id.lpv)).setCurved(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setSelectedTextColorRes(R.color.fin_color_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setShowDivider(true);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerColorRes(R.color.fin_color_divider_picker_auto);
        ((LinkagePickerView) findViewById(R.id.lpv)).setDividerHeight(0.5f);
        ((LinkagePickerView) findViewById(R.id.lpv)).setLineSpacing(17f);
        // A null or empty title hides the whole title row.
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
                Function3 onConfirmFunction = RegionPickerDialog.this.onConfirm;
                if (onConfirmFunction != null) {
                    // Each value is an index into a wheel, not a RegionModel. With type "city" the
                    // third index still comes from the hidden third wheel.
                    onConfirmFunction.invoke(((LinkagePickerView) findViewById(R.id.lpv)).getLinkage1WheelView().getSelectedPosition(), ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage2WheelView().getSelectedPosition(), ((LinkagePickerView) findViewById(R.id.lpv)).getLinkage3WheelView().getSelectedPosition());
                }
                dismiss();
            }
        });
        ((LinkagePickerView) findViewById(R.id.lpv)).setSelectedPositions(((Number) selection.getFirst()).intValue(), ((Number) selection.getSecond()).intValue(), ((Number) selection.getThird()).intValue());
    }

    @Override
    public int getLayoutId() {
        // The layout must hold root, lpv, llTitle, tvTitle, btnCancel and btnConfirm with the view
        // types cast in init.
        return R.layout.fin_applet_region_picker_dialog;
    }

    /**
     * Decides wheel visibility: "province" shows one wheel, "city" two, and any other non-null
     * string all three. A null type fails at the hashCode call.
     */
    private final String type;
    private final List<RegionModel> items;
    /**
     * Read once at the end of init. Each of the three elements must be a non-null Number and is
     * taken through intValue, so a Long of 2 selects position 2 and a Double of 1.9 selects 1.
     */
    private final Triple<?, ?, ?> selection;
    private final String title;
    /**
     * Either callback may be null and is checked before use.
     */
    private final Function0 onCancel;
    private final Function3 onConfirm;
}
