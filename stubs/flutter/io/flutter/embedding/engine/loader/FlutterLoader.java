// Stand-in for Flutter's FlutterLoader: no Dart code is loaded; it only keeps the initialised flag.
package io.flutter.embedding.engine.loader;

import android.content.Context;

public final class FlutterLoader {
    private boolean initialized;

    public boolean initialized() {
        return initialized;
    }

    public void startInitialization(Context applicationContext) {
        initialized = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        initialized = true;
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
