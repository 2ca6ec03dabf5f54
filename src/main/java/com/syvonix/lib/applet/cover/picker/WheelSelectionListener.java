/*
 * Forwards each selection on one wheel of a MultiPickerDialog to the dialog's onSelect callback as
 * the wheel's column index and the selected position.
 */
package com.syvonix.lib.applet.cover.picker;


import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.externallib.wheel.adapter.ArrayWheelAdapter;
import com.syvonix.lib.applet.externallib.wheel.listener.OnItemSelectedListener;

import kotlin.jvm.functions.Function2;

public final class WheelSelectionListener implements OnItemSelectedListener {
    final int index;

    final MultiPickerDialog dialog;

    public WheelSelectionListener(int index, MultiPickerDialog dialog) {
        this.index = index;
        this.dialog = dialog;
    }

    @Override
    public void onItemSelected(WheelView wheelView, ArrayWheelAdapter<?> adapter, int position) {
        if (wheelView == null) throw null;
        if (adapter == null) throw null;
        // The callback is read at each event; when it is null the selection is ignored.
        Function2 onSelect = MultiPickerDialog.getOnSelect(this.dialog);
        if (onSelect != null) {
            onSelect.invoke(index, position);
        }
    }

}
