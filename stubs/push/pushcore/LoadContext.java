// Stand-in for the push SDK's core (pushcore), which no registry serves: its logger.
package pushcore;

import android.util.Log;

/** Stands in for the push SDK's logger (pushcore, not served by any registry): writes to logcat. */
public final class LoadContext {
    private LoadContext() {
    }

    public static void log(String message) {
        Log.d("pushcore", message);
    }
}
