// Stand-in for the push SDK's core (pushcore), which no registry serves: its configuration holder.
package pushcore;

/**
 * Stands in for the push SDK's configuration holder (pushcore, not served by any registry): it
 * keeps the callback that the app registers with the SDK, which PushReceiver reads on every
 * broadcast. No callback is set until the app registers one.
 */
public final class CodecConfig {
    public static final CodecConfig INSTANCE = new CodecConfig();

    private volatile PushCallback callback;

    private CodecConfig() {
    }

    public PushCallback getCallback() {
        return callback;
    }

    /** What the app's registration with the SDK sets. */
    public void setCallback(PushCallback callback) {
        this.callback = callback;
    }
}
