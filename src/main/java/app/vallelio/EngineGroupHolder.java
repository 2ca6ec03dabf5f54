/*
 * Keeps one shared FlutterEngineGroup in a static volatile field, so engines can be created from
 * it anywhere in the process.
 */
package app.vallelio;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngineGroup;

/**
 * Holder for the shared FlutterEngineGroup. It must be attached (from Application.onCreate)
 * before {@link #getEngineGroup()} is used.
 */
public final class EngineGroupHolder {
    public static final EngineGroupHolder INSTANCE = new EngineGroupHolder();

    public static volatile FlutterEngineGroup engineGroup;

    @NonNull
    public FlutterEngineGroup getEngineGroup() {
        // Read once into a local, so the null check and the return see the same value even if
        // attach runs concurrently.
        FlutterEngineGroup group = EngineGroupHolder.engineGroup;
        if (group != null) {
            return group;
        }
        throw new IllegalStateException("YyObvinexEngineGroupHolder not attached. Call attach(FlutterEngineGroup) from Application.onCreate.");
    }

    /**
     * A later attach replaces the group used for engines created afterwards.
     */
    public void attach(@NonNull FlutterEngineGroup group) {
        EngineGroupHolder.engineGroup = group;
    }
}
