package com.syvonix.lib.applet.externallib.bottomsheet;

import android.view.MenuItem;

/** Told when a bottom sheet shows, when one of its items is picked, and when it goes away (and why). */
public interface BottomSheetListener {
    void onSheetShown(BottomSheet bottomSheet, Object object);

    void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem, Object object);

    void onSheetDismissed(BottomSheet bottomSheet, Object object, int dismissEvent);
}
