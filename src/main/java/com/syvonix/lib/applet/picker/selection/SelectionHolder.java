package com.syvonix.lib.applet.picker.selection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class SelectionHolder {
    private VideoPlayerEmbeddedClient playerClient;
    private VideoControllerEmbeddedClient controllerClient;
    private SelectionListener listener;

    @Nullable
    public final VideoPlayerEmbeddedClient getPlayerClient() {
        return this.playerClient;
    }

    public final void setPlayerClient(@Nullable VideoPlayerEmbeddedClient playerClient) {
        this.playerClient = playerClient;
    }

    @Nullable
    public final VideoControllerEmbeddedClient getControllerClient() {
        return this.controllerClient;
    }

    /**
     * The listener fires before the field is updated, so getControllerClient inside the callback
     * still returns the previous client. Passing null never notifies, and setting the same client
     * again notifies again.
     */
    public final void setControllerClient(@Nullable VideoControllerEmbeddedClient controllerClient) {
        if (controllerClient != null) {
            SelectionListener listener = this.listener;
            if (listener != null) {
                listener.onItemSelected(controllerClient);
            }
        }

        this.controllerClient = controllerClient;
    }

    public final void setListener(@Nullable SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {
        void onItemSelected(@NonNull VideoControllerEmbeddedClient selectionItem);
    }
}
