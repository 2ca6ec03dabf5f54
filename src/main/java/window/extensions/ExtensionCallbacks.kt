/*
 * Subscribes to an extension component without knowing its type at compile time. It finds the
 * component's add and remove methods by name through reflection and calls them. The one listener
 * passed to the add method forwards a value to the callback only when the value is an instance of
 * clazz. The returned registration keeps the remove method and that same listener, so dispose
 * unsubscribes exactly what was added.
 */
package window.extensions

import android.app.Activity
import java.util.function.Consumer
import kotlin.reflect.KClass

// 通过反射在扩展组件上按方法名注册/注销回调, 只把给定类型的值交给回调
class ExtensionCallbacks {

    fun <T : Any> registerCallback(
        component: Any,
        clazz: KClass<T>,
        addMethodName: String,
        removeMethodName: String,
        activity: Activity,
        consumer: (T) -> Unit
    ): CallbackRegistration {
        // A value of any other type, null included, is dropped without a call to the consumer.
        val listener = Consumer<Any?> { value -> if (clazz.isInstance(value)) consumer(clazz.java.cast(value)) }
        // getMethod throws when no public method matches this name with exactly an Activity and a
        // java.util.function.Consumer parameter.
        component.javaClass.getMethod(addMethodName, Activity::class.java, Consumer::class.java)
            .invoke(component, activity, listener)
        val remove = component.javaClass.getMethod(removeMethodName, Consumer::class.java)
        return object : CallbackRegistration {
            override fun dispose() {
                // Removal needs the same listener instance that was added, which this closure
                // keeps.
                remove.invoke(component, listener)
            }
        }
    }

    interface CallbackRegistration {
        fun dispose()
    }
}
