/*
 * Shows a dialog with one wheel over a list of PickerItem and reports the chosen index. init
 * styles the wheel, fills it with items and wires the buttons, and only then moves the wheel to
 * selectedIndex. Cancelling by the button or any other route reaches onCancel through the dialog's
 * cancel listener. Confirm passes the wheel's selected position to onConfirm and then dismisses,
 * which does not run onCancel.
 */
package com.syvonix.lib.applet.modules.cover.picker.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.picker.adapter.ItemValueAdapter;
import com.syvonix.lib.applet.cover.picker.BaseDialog;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;
import com.syvonix.lib.applet.widget.OrientationListenLayout;

import java.util.List;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.functions.Function0;

public final class SingleWheelPickerDialog extends BaseDialog {
    /**
     * The constructor only stores its arguments; nothing touches views until init runs.
     */
    public SingleWheelPickerDialog(Context context, List<PickerItem> items, int selectedIndex,
                                   String title, Function0 onCancel,
                                   Function1 onConfirm) {
        super(context);
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.title = title;
        this.onCancel = onCancel;
        this.onConfirm = onConfirm;
    }

    @Override
    public void init() {
        // This is the only path to onCancel. It fires for the Cancel button and for any other
        // cancellation the dialog allows.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Function0 onCancelFunction = SingleWheelPickerDialog.this.onCancel;
                if (onCancelFunction != null) {
                    onCancelFunction.invoke();
                }
            }
        });
        ((OrientationListenLayout) findViewById(R.id.root)).setOnOrientationChangedListener(this);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setAutoFitTextSize(true);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setTextFormatter(new ItemValueAdapter());
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setData(items);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setTextSize(18f);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setCurved(true);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setSelectedTextColorRes(R.color.fin_color_text_picker_auto);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setNormalTextColorRes(R.color.fin_color_unselected_text_picker_auto);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setVisibleItems(7);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setShowDivider(true);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setDividerColorRes(R.color.fin_color_divider_picker_auto);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setDividerHeight(0.5f);
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setLineSpacing(17f);
        // A null or empty title hides the whole title row instead of showing an empty one.
        if (title == null || title.length() == 0) {
            ((LinearLayout) findViewById(R.id.llTitle)).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvTitle)).setText(title);
            ((LinearLayout) findViewById(R.id.llTitle)).setVisibility(View.VISIBLE);
        }
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        ((Button) findViewById(R.id.btnConfirm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Function1 onConfirmFunction = SingleWheelPickerDialog.this.onConfirm;
                if (onConfirmFunction != null) {
                    // The value is an index into items, not a PickerItem, so the receiver needs
                    // the same list to resolve it.
                    onConfirmFunction.invoke(((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).getSelectedPosition());
                }
                // Dismissed after the callback even when onConfirm is null, so confirm closes the
                // dialog either way.
                dismiss();
            }
        });
        // Kotlin default-arguments bridge: mask 6 leaves the last two parameters at their defaults
        ((com.syvonix.lib.applet.externallib.wheel.WheelView) findViewById(R.id.wv)).setSelectedPosition(selectedIndex, false, 0);
    }

    @Override
    public int getLayoutId() {
        // The layout must contain root, wv, llTitle, tvTitle, btnCancel and btnConfirm with the
        // view types cast in init.
        return R.layout.fin_applet_normal_picker_dialog;
    }

    private final List<PickerItem> items;
    /**
     * Applied at the end of init, after setData, so the wheel already holds items when the index
     * is set. It is not checked against the size of items here.
     */
    private final int selectedIndex;
    private final String title;
    private final Function0 onCancel;
    /**
     * Receives the selected position. It and onCancel may be null and are checked before use.
     */
    private final Function1 onConfirm;
}
