// Stand-in for Flutter's BinaryMessenger. No bytes cross it: it keeps each channel's native handler
// by name, so that the Dart side's calls can be delivered, and passes native calls to whatever plays
// the Dart side of that channel.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    MethodChannel.MethodCallHandler getMethodCallHandler(String channel);

    void setDartHandler(String channel, MethodChannel.MethodCallHandler dartSide);

    void sendToDart(String channel, MethodCall call, MethodChannel.Result callback);
}
