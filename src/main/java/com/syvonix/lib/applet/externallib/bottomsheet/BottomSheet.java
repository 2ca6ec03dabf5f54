/*
 * Builds a dialog whose content is a vertical column of centered text rows: an optional title row,
 * then one row per menu item, unless a custom view takes the column's place. The Builder gathers
 * the context, theme style, items, listener, title, view and placement, and create hands itself to
 * the private constructor, which copies those values once. A row click records that the close came
 * from an item, reports the item, then dismisses. dismiss reports the recorded reason only if the
 * dialog was showing, so a second dismiss call gives no second report.
 */
package com.syvonix.lib.applet.externallib.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet of menu items at the bottom of the screen, under an optional title. Picking an item
 * tells the listener and closes the sheet; the listener hears how the sheet was closed: by an
 * item ({@link #DISMISS_EVENT_ITEM_SELECTED}) or otherwise ({@link #DISMISS_EVENT_MANUAL}).
 */
public class BottomSheet extends Dialog {
    public static final int DISMISS_EVENT_MANUAL = 0;
    public static final int DISMISS_EVENT_ITEM_SELECTED = 1;

    private final List<MenuItem> items;
    private final BottomSheetListener listener;
    /**
     * Only an item click changes this, so a back press, an outside tap or a direct dismiss call
     * reports DISMISS_EVENT_MANUAL. Once it is set to ITEM_SELECTED, it stays that way for this
     * instance.
     */
    private int dismissEvent = DISMISS_EVENT_MANUAL;
    private boolean right;

    private BottomSheet(Builder builder) {
        super(builder.context, builder.style);
        items = builder.items;
        listener = builder.listener;
        LinearLayout content = new LinearLayout(builder.context);
        content.setOrientation(LinearLayout.VERTICAL);
        // The title row is built by the same helper as the items but gets no click handler, so
        // tapping it does nothing.
        if (builder.title != null) {
            content.addView(row(builder.title));
        }
        for (final MenuItem item : items) {
            TextView row = row(item.getTitle());
            row.setOnClickListener(v -> {
                // This must be set before dismiss() runs, because dismiss reads it when it reports
                // to the listener.
                dismissEvent = DISMISS_EVENT_ITEM_SELECTED;
                if (listener != null) {
                    listener.onSheetItemSelected(this, item, null);
                }
                dismiss();
            });
            content.addView(row);
        }
        // With a custom view, the column of title and item rows is still built but never shown, so
        // no item click can happen.
        setContentView(builder.view != null ? builder.view : content);
        right = builder.right;
        setOnShowListener(d -> {
            if (listener != null) {
                listener.onSheetShown(this, null);
            }
        });
    }

    private TextView row(CharSequence text) {
        TextView view = new TextView(getContext());
        // Converts 16 dp to pixels. For example, at a density of 2.0 this gives 32 px of padding
        // on each side.
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            // Right placement hugs the end edge at content width and full height. Otherwise the
            // sheet sits at the bottom at full width and content height.
            window.setGravity(right ? Gravity.END : Gravity.BOTTOM);
            window.setLayout(right ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    right ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void dismiss() {
        // This is read before super.dismiss() clears the showing state, so only a real close from
        // a showing dialog reaches onSheetDismissed.
        boolean wasShowing = isShowing();
        super.dismiss();
        if (wasShowing && listener != null) {
            listener.onSheetDismissed(this, null, dismissEvent);
        }
    }

    public static class Builder {
        private final Context context;
        private final int style;
        private final List<MenuItem> items = new ArrayList<>();
        private BottomSheetListener listener;
        private CharSequence title;
        private View view;
        private boolean right;

        public Builder(Context context, int style) {
            this.context = context;
            this.style = style;
        }

        public Builder setMenuItems(List<? extends MenuItem> menuItems) {
            // Clears first, so each call replaces the earlier items instead of adding to them. The
            // sheet takes this same list object when create runs.
            items.clear();
            items.addAll(menuItems);
            return this;
        }

        public Builder setListener(BottomSheetListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        /** A view shown instead of the menu items. */
        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        /** Whether the sheet stands at the right edge instead of the bottom. */
        public Builder isRight(boolean right) {
            this.right = right;
            return this;
        }

        /** This sheet is not dragged, so only false is taken. */
        public Builder enableDrag(boolean enable) {
            return this;
        }

        public BottomSheet create() {
            return new BottomSheet(this);
        }
    }
}
