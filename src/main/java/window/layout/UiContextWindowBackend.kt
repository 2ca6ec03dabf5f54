/*
 * Subscribes to the layout component once per context and shares that subscription among all of
 * the context's consumers through a ContextLayoutListeners. Three maps, all guarded by one lock,
 * tie the parts together: context to its fan-out, consumer to its context so removal can find it,
 * and fan-out to the wrapper registered with the component. The subscription is removed when the
 * last consumer of the context goes.
 */
package window.layout

import android.content.Context
import androidx.core.util.Consumer
import androidx.window.extensions.layout.WindowLayoutComponent
import androidx.window.extensions.layout.WindowLayoutInfo
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

// 扩展版本 2 起: 任何 UiContext 都可直接订阅, 每个 Context 一次订阅, 多路分发给它的订阅者
class UiContextWindowBackend(private val component: WindowLayoutComponent) : WindowLayoutBackend {

    private val lock = ReentrantLock()
    private val listenersByContext = LinkedHashMap<Context, ContextLayoutListeners>()
    private val contextsByListener = LinkedHashMap<Consumer<WindowLayoutInfo>, Context>()
    private val registrations = LinkedHashMap<ContextLayoutListeners, java.util.function.Consumer<WindowLayoutInfo>>()

    override fun addListener(context: Context, executor: Executor, consumer: Consumer<WindowLayoutInfo>) {
        lock.withLock {
            // Recorded first because removeListener receives only the consumer and has to find its
            // context from this map.
            contextsByListener[consumer] = context
            val existing = listenersByContext[context]
            if (existing != null) {
                existing.addConsumer(consumer)
            } else {
                val listeners = ContextLayoutListeners(context)
                listenersByContext[context] = listeners
                listeners.addConsumer(consumer)
                // The component takes a java.util.function.Consumer while the fan-out is an
                // androidx one; this wrapper is stored because removal needs the same instance.
                val registration = java.util.function.Consumer<WindowLayoutInfo>(listeners::accept)
                registrations[listeners] = registration
                component.addWindowLayoutInfoListener(context, registration)
            }
        }
    }

    override fun removeListener(consumer: Consumer<WindowLayoutInfo>) {
        lock.withLock {
            // A consumer that was never added, or is already removed, returns without effect.
            val context = contextsByListener.remove(consumer) ?: return
            val listeners = listenersByContext[context] ?: return
            listeners.removeConsumer(consumer)
            // For example, with two consumers on one context, the first removal keeps the
            // subscription and the second removes both the map entries and the component listener.
            if (listeners.isEmpty) {
                listenersByContext.remove(context)
                registrations.remove(listeners)?.let { component.removeWindowLayoutInfoListener(it) }
            }
        }
    }
}
