/*
 * Static entry point that passes a V8Object and any Java object to the shared V8ObjectBinder for
 * binding.
 */
package com.syvonix.lib.applet.canvas.v8.util;

import androidx.annotation.NonNull;

import com.eclipsesource.v8.V8Object;
import com.syvonix.lib.applet.canvas.v8.binding.V8ObjectBinder;

public final class V8ObjectUtils {

    public static final void bind(@NonNull V8Object v8Object, @NonNull Object any) {
        V8ObjectBinder.INSTANCE.bind(v8Object, any);
    }
}
