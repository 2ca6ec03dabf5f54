package dispatch;

/**
 * When set, a callback's handler is added to the dispatcher at once, inactive, and its lifecycle
 * only turns it on and off; otherwise the lifecycle adds and removes it.
 */
public final class NavigationFlags {
    public static boolean enabled;
}
