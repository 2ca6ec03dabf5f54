package com.syvonix.lib.applet.canvas.v8.binding

import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.v8.binding.annotation.Binding
import java.lang.reflect.Modifier

/**
 * Binds a Java object onto a V8 object: its @Binding fields become properties (a V8Bindable as its
 * object cached for the runtime), the public methods its class declares become JS functions.
 */
object V8ObjectBinder {

    fun bind(v8Object: V8Object, any: Any) {
        for (field in any.javaClass.declaredFields) {
            if (field.getAnnotation(Binding::class.java)?.binding != true) continue
            field.isAccessible = true
            when (val value = field.get(any)) {
                is V8Bindable -> v8Object.add(field.name, V8Bindable.V8BindableHelper.getOrCreateV8Object(value, v8Object.runtime))
                is String -> v8Object.add(field.name, value)
                is Number -> v8Object.add(field.name, value.toDouble())
                is Boolean -> v8Object.add(field.name, value)
            }
        }
        for (method in any.javaClass.declaredMethods) {
            if (Modifier.isPublic(method.modifiers) && !Modifier.isStatic(method.modifiers) && !method.isSynthetic) {
                v8Object.registerJavaMethod(any, method.name, method.name, method.parameterTypes)
            }
        }
    }
}
