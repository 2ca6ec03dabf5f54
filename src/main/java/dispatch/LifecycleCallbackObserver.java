/*
 * Connects one navigation handler to a lifecycle. On start it lets the handler receive back
 * events, and on stop it stops them. On destroy it removes the handler and unregisters itself.
 * NavigationFlags.enabled chooses between toggling the handler's active flag, where addCallback
 * has already registered it, and adding or removing the handler at each start and stop.
 */
package dispatch;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import navigation.BackEventDispatcher;

/**
 * 生命周期观察者
 */
public final class LifecycleCallbackObserver implements LifecycleEventObserver {

    public final BackPressedCallback.NavigationHandler navigationHandler;

    public final OnBackPressedDispatcher dispatcher;

    public final Lifecycle lifecycle;

    public LifecycleCallbackObserver(BackPressedCallback.NavigationHandler navigationHandler, OnBackPressedDispatcher onBackPressedDispatcher, Lifecycle lifecycle) {
        this.navigationHandler = navigationHandler;
        this.dispatcher = onBackPressedDispatcher;
        this.lifecycle = lifecycle;
    }

    @Override
    public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
        switch (event) {
            case ON_START:
                if (NavigationFlags.enabled) {
                    this.navigationHandler.setActive(true);
                    return;
                } else {
                    // Without the flag the handler is added again on every start, at default
                    // priority.
                    this.dispatcher.getCallbackDispatcher().addHandler(this.navigationHandler, BackEventDispatcher.PRIORITY_DEFAULT);
                    return;
                }
            case ON_STOP:
                if (NavigationFlags.enabled) {
                    this.navigationHandler.setActive(false);
                    return;
                } else {
                    // Removal on stop is what undoes the add from ON_START.
                    this.navigationHandler.remove();
                    return;
                }
            case ON_DESTROY:
                this.navigationHandler.remove();
                // Unregistering here means no further lifecycle events reach this observer after
                // destroy.
                this.lifecycle.removeObserver(this);
                return;
            default:
                return;
        }
    }
}
