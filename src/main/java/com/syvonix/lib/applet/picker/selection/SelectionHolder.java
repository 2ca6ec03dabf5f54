package com.syvonix.lib.applet.picker.selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SelectionHolder {
    private VideoPlayerEmbeddedClient formatter;
    private VideoControllerEmbeddedClient selectedItem;
    private SelectionListener listener;

    @Nullable
    public final VideoPlayerEmbeddedClient getFormatter() {
        return this.formatter;
    }

    public final void setFormatter(@Nullable VideoPlayerEmbeddedClient formatter) {
        this.formatter = formatter;
    }

    @Nullable
    public final VideoControllerEmbeddedClient getSelectedItem() {
        return this.selectedItem;
    }

    /**
     * The listener fires before the field is updated, so getSelectedItem inside the callback still
     * returns the previous item. Passing null never notifies, and setting the same item again
     * notifies again.
     */
    public final void setSelectedItem(@Nullable VideoControllerEmbeddedClient selectedItem) {
        if (selectedItem != null) {
            SelectionListener listener = this.listener;
            if (listener != null) {
                listener.onItemSelected(selectedItem);
            }
        }

        this.selectedItem = selectedItem;
    }

    public final void setListener(@Nullable SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {
        void onItemSelected(@NonNull VideoControllerEmbeddedClient selectionItem);
    }
}
