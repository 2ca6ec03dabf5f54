/*
 * Tracks one back-press callback across the dispatchers it is added to. Each addition creates a
 * NavigationHandler, which is kept in handlers, and resources to release are kept in closeables. A
 * handler counts as enabled only while both its own active flag and the callback's enabled flag
 * are set, so changing either one asks the handler's dispatcher to recompute its enabled state.
 * remove() detaches every handler and then closes every closeable.
 */
package dispatch;

import navigation.BackEventDispatcher;

import java.util.ArrayList;
import java.util.List;

/**
 * A back-press callback for {@link OnBackPressedDispatcher}: it handles a back press while it is
 * enabled and its handler is added and active.
 */
public abstract class BackPressedCallback {

    public boolean enabled;
    public final List<AutoCloseable> closeables = new ArrayList<>();
    public final List<NavigationHandler> handlers = new ArrayList<>();

    public BackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public abstract void handleOnBackPressed();

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Iterates over a copy, so a dispatcher that changes handlers during the update cannot
        // cause a ConcurrentModificationException.
        for (NavigationHandler handler : new ArrayList<>(handlers)) {
            handler.updateEnabledState();
        }
    }

    /** Removes this callback from every dispatcher it was added to. */
    public final void remove() {
        for (NavigationHandler handler : new ArrayList<>(handlers)) {
            handler.remove();
        }
        for (AutoCloseable closeable : new ArrayList<>(closeables)) {
            ResourceCloser.close(closeable);
        }
        // Clearing after closing means a second remove() does not close the same resources again.
        closeables.clear();
    }

    public final void addCloseable$activity(AutoCloseable closeable) {
        closeables.add(closeable);
    }

    public final NavigationHandler createNavigationEventHandler$activity(OwnerNavigationInput info) {
        NavigationHandler handler = new NavigationHandler(info);
        handlers.add(handler);
        return handler;
    }

    /** This callback's place in one dispatcher. */
    public final class NavigationHandler {
        public final OwnerNavigationInput info;
        public BackEventDispatcher dispatcher;
        public int priority = BackEventDispatcher.PRIORITY_DEFAULT;
        public boolean active = true;

        public NavigationHandler(OwnerNavigationInput info) {
            this.info = info;
        }

        public boolean isEnabled() {
            // Needs both flags, so disabling the callback turns off all of its handlers at once.
            return active && enabled;
        }

        public void setActive(boolean active) {
            this.active = active;
            updateEnabledState();
        }

        public void remove() {
            // A handler that has no dispatcher yet has nothing to detach, so the call does
            // nothing.
            if (dispatcher != null) {
                dispatcher.removeHandler(this);
            }
        }

        public void onBack() {
            // Every handler forwards here, so each dispatcher runs the same callback body.
            handleOnBackPressed();
        }

        void updateEnabledState() {
            if (dispatcher != null) {
                dispatcher.updateEnabledState();
            }
        }
    }
}
