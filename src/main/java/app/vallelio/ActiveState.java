/*
 * A process-wide flag for whether an applet is active, written by lifecycle callbacks.
 */
package app.vallelio;

/**
 * Applet active state, updated by LifecycleBridge.
 */
public final class ActiveState {
    public static final ActiveState INSTANCE = new ActiveState();

    /**
     * Volatile so a write on one thread is seen by readers on others.
     */
    public static volatile boolean active = false;

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean active) {
        ActiveState.active = active;
    }
}
