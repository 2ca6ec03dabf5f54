package com.syvonix.lib.applet.utils;

import java.io.Closeable;

/** Closes streams and files, ignoring nulls and failures. */
public final class CloseUtils {
    private CloseUtils() {
    }

    public static void closeQuietly(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable == null) {
                continue;
            }
            try {
                closeable.close();
            } catch (Exception ignored) {
                // Nothing to do: the caller is done with it.
            }
        }
    }
}
