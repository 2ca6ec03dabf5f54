// Stand-in for Flutter's FlutterActivityLaunchConfigs.
package io.flutter.embedding.android;

/**
 * Only the BackgroundMode enum is kept here, with no launch constants.
 */
public final class FlutterActivityLaunchConfigs {
    public enum BackgroundMode { opaque, transparent }

    private FlutterActivityLaunchConfigs() {
    }
}
