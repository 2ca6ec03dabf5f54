package navigation;

import dispatch.BackPressedCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes back events from its inputs and hands each to one handler: the most recently added
 * enabled handler of the highest priority the input serves. With no such handler the fallback
 * runs. Each input is told whether the handlers it serves have any enabled one.
 */
public final class BackEventDispatcher {

    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_OVERLAY = 1;
    /** An attached input serves handlers of every priority. */
    public static final int ALL_PRIORITIES = -1;

    public final Runnable fallback;
    public final List<BackPressedCallback.NavigationHandler> handlers = new ArrayList<>();
    public final List<BackEventHandler> inputs = new ArrayList<>();

    public BackEventDispatcher(Runnable fallback) {
        this.fallback = fallback;
    }

    public void attach(BackEventHandler input) {
        addInput(input, ALL_PRIORITIES);
    }

    public void addInput(BackEventHandler input, int priority) {
        input.dispatcher = this;
        input.priority = priority;
        inputs.add(input);
        input.enabled = false;
        updateEnabledState();
    }

    public void addHandler(BackPressedCallback.NavigationHandler handler, int priority) {
        handlers.remove(handler);
        handler.priority = priority;
        handler.dispatcher = this;
        handlers.add(handler);
        updateEnabledState();
    }

    public void removeHandler(BackPressedCallback.NavigationHandler handler) {
        if (handlers.remove(handler)) {
            handler.dispatcher = null;
            updateEnabledState();
        }
    }

    public boolean hasEnabledHandlers(int priority) {
        return findHandler(priority) != null;
    }

    /** Called by a handler whose enabled state may have changed. */
    public void updateEnabledState() {
        for (BackEventHandler input : new ArrayList<>(inputs)) {
            boolean enabled = hasEnabledHandlers(input.priority);
            if (enabled != input.enabled) {
                input.enabled = enabled;
                input.onEnabledStateChanged(enabled);
            }
        }
    }

    void dispatchBack(int priority) {
        BackPressedCallback.NavigationHandler handler = findHandler(priority);
        if (handler != null) {
            handler.onBack();
        } else if (fallback != null) {
            fallback.run();
        }
    }

    private BackPressedCallback.NavigationHandler findHandler(int priority) {
        BackPressedCallback.NavigationHandler found = null;
        for (int i = handlers.size() - 1; i >= 0; i--) {
            BackPressedCallback.NavigationHandler handler = handlers.get(i);
            if (!handler.isEnabled()) {
                continue;
            }
            if (priority != ALL_PRIORITIES ? handler.priority == priority
                    : found == null || handler.priority > found.priority) {
                found = handler;
                if (priority != ALL_PRIORITIES) {
                    break;
                }
            }
        }
        return found;
    }
}
