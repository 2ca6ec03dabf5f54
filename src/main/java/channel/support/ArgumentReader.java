package channel.support;

import io.flutter.plugin.common.MethodCall;

/**
 * Reads a handler's arguments from a call. An absent key gives null, or the given default.
 */
public final class ArgumentReader {
    private ArgumentReader() {
    }

    public static <T> T getArgument(MethodCall call, String key) {
        return call.argument(key);
    }

    public static Integer getInteger(MethodCall call, String key) {
        Number value = call.argument(key);
        return value != null ? value.intValue() : null;
    }

    public static boolean readBoolean(MethodCall call, String key, boolean defaultValue) {
        Boolean value = call.argument(key);
        return value != null ? value : defaultValue;
    }

    public static String readString(MethodCall call, String key) {
        return call.argument(key);
    }
}
