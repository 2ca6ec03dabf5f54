/*
 * Runs after a linkage selection and limits the second and third wheels of a date picker to the
 * index range held by the item selected in the wheel before them. Out-of-range positions cannot be
 * scrolled to.
 */
package com.syvonix.lib.applet.cover.picker;

import android.view.View;

import com.syvonix.lib.applet.externallib.picker.listener.OnLinkageSelectedListener;
import com.syvonix.lib.applet.externallib.wheel.WheelView;
import com.syvonix.lib.applet.cover.widget.picker.model.PickerItem;

public final class DateLinkageListener implements OnLinkageSelectedListener {

    @Override
    public void onLinkageSelected(WheelView firstView, WheelView secondView, WheelView thirdView) {
        if (firstView == null) throw null;
        Object item;
        int min;
        // Only visible wheels are limited.
        if (secondView != null && secondView.getVisibility() == View.VISIBLE) {
            // The item is cast to PickerItem, so a wheel holding other item types throws
            // ClassCastException.
            item = firstView.getSelectedItem();
            min = item != null ? ((PickerItem) item).getStartIndex() : 0;
            // With no selection the fallback range 0 to 11 allows twelve positions.
            int max = item != null ? ((PickerItem) item).getEndIndex() : 11;
            secondView.setSelectableRange(min, max, WheelView.OutOfRangeMode.CANT_SCROLL);

        }
        if (thirdView != null && thirdView.getVisibility() == View.VISIBLE) {
            // The second wheel's selection is read even if that wheel is hidden; with no second
            // wheel the third gets the fallback range.
            item = secondView != null ? secondView.getSelectedItem() : null;
            min = item != null ? ((PickerItem) item).getStartIndex() : 0;
            // The fallback 0 to 30 allows 31 positions.
            int max = item != null ? ((PickerItem) item).getEndIndex() : 30;
            thirdView.setSelectableRange(min, max, WheelView.OutOfRangeMode.CANT_SCROLL);
        }
    }

}
