/*
 * Lets an object be exposed to a V8 runtime as a V8Object that is cached per runtime. The default
 * methods delegate to V8BindableHelper: the binding id is the object's hash code as a string, the
 * field-key list is empty, and toV8Object returns the cached object for the id or creates one.
 */
package com.syvonix.lib.applet.canvas.v8.binding;

import androidx.annotation.NonNull;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

public interface V8Bindable {

    @NonNull
    default String getBindingId() { return V8BindableHelper.getDefaultBindingId(this); }

    @NonNull
    default String[] getCareForFieldKeys() { return V8BindableHelper.getDefaultCareForFieldKeys(this); }

    @NonNull
    default V8Object toV8Object(@NonNull V8 runtime) { return V8BindableHelper.getOrCreateV8Object(this, runtime); }

    final class InstanceHolder {
        static final InstanceHolder INSTANCE = new InstanceHolder();

        private InstanceHolder() {
        }
    }

    final class V8BindableHelper {

        @NonNull
        public static String getDefaultBindingId(V8Bindable $this) {
            // Objects with equal hash codes get the same id, and so share one cached V8Object in a
            // runtime.
            return String.valueOf($this.hashCode());
        }

        @NonNull
        public static String[] getDefaultCareForFieldKeys(V8Bindable $this) {
            return new String[0];
        }

        @NonNull
        public static V8Object getOrCreateV8Object(@NonNull V8Bindable v8Bindable, @NonNull V8 runtime) {
            V8ObjectCache cache = V8ObjectCache.Companion.get(runtime);
            // The cache is keyed only by binding id, so an override of getBindingId must return a
            // stable value, or a new object is created on later calls.
            if (!cache.contains(v8Bindable.getBindingId())) {
                return cache.create(v8Bindable);
            } else {
                return cache.get(v8Bindable.getBindingId());
            }
        }
    }
}
