package navigation;

/**
 * An input of back events: what it hands to {@link #handleBack()} goes to the dispatcher it was
 * attached or added to, and that dispatcher tells it whether the handlers it serves have an
 * enabled one.
 */
public abstract class BackEventHandler {

    BackEventDispatcher dispatcher;
    int priority = BackEventDispatcher.ALL_PRIORITIES;
    boolean enabled;

    public void handleBack() {
        if (dispatcher != null) {
            dispatcher.dispatchBack(priority);
        }
    }

    public void onEnabledStateChanged(boolean enabled) {
    }
}
