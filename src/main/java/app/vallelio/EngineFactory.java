/*
 * Starts a new Flutter engine from the shared engine group, running a fixed Dart library and
 * entrypoint function. On first use the Flutter loader is initialized synchronously. Its app
 * bundle path then locates the compiled Dart code to run.
 */
package app.vallelio;

import android.content.Context;

import androidx.annotation.NonNull;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineGroup;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.loader.FlutterLoader;

public final class EngineFactory {
    public static final EngineFactory INSTANCE = new EngineFactory();

    public static void prepare() {
    }

    @NonNull
    public static FlutterEngine createEngine(@NonNull Context context) {
        final Context appContext = context.getApplicationContext();
        final FlutterLoader flutterLoader = FlutterInjector.instance().flutterLoader();
        // Initialization happens only once; ensureInitializationComplete blocks until it is done,
        // which findAppBundlePath relies on.
        if (!flutterLoader.initialized()) {
            flutterLoader.startInitialization(appContext);
            flutterLoader.ensureInitializationComplete(appContext, null);
        }

        final DartExecutor.DartEntrypoint entrypoint =
                new DartExecutor.DartEntrypoint(
                        flutterLoader.findAppBundlePath(),
                        "package:obsavel_app_flutter/main.dart",
                        "obvinexMoreMenuMain");
        // Throws IllegalStateException if no engine group has been attached to the holder yet.
        return EngineGroupHolder.INSTANCE
                .getEngineGroup()
                .createAndRunEngine(
                        new FlutterEngineGroup.Options(appContext)
                                .setDartEntrypoint(entrypoint));
    }

    public void requireContext(@NonNull Context context) {
    }

}
