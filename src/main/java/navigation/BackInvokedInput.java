package navigation;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Back events from the platform's predictive-back dispatcher (API 33+): while the handlers it
 * serves have an enabled one, a callback is registered there at the given platform priority.
 */
public class BackInvokedInput extends BackEventHandler {

    public final OnBackInvokedDispatcher onBackInvokedDispatcher;
    public final int platformPriority;
    public final OnBackInvokedCallback callback = this::handleBack;
    public boolean registered;

    public BackInvokedInput(OnBackInvokedDispatcher onBackInvokedDispatcher) {
        this(onBackInvokedDispatcher, OnBackInvokedDispatcher.PRIORITY_OVERLAY);
    }

    public BackInvokedInput(OnBackInvokedDispatcher onBackInvokedDispatcher, int platformPriority) {
        this.onBackInvokedDispatcher = onBackInvokedDispatcher;
        this.platformPriority = platformPriority;
    }

    @Override
    public void onEnabledStateChanged(boolean enabled) {
        if (enabled && !registered) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(platformPriority, callback);
            registered = true;
        } else if (!enabled && registered) {
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback);
            registered = false;
        }
    }
}
