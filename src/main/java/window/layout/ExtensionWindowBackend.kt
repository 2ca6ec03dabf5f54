/*
 * Routes window layout listeners to a WindowLayoutComponent, sharing one extension registration
 * per Context among all consumers added for it. Three maps guarded by one lock track each
 * context's ContextLayoutListeners group, each consumer's context, and each group's registration.
 * addListener creates the group and registration on first use for a context, and removeListener
 * disposes the registration when the group's last consumer leaves. Only Activity contexts are
 * registered with the component; any other context gets one empty WindowLayoutInfo.
 */
package window.layout

import android.app.Activity
import android.content.Context
import androidx.window.extensions.layout.WindowLayoutComponent
import androidx.window.extensions.layout.WindowLayoutInfo
import androidx.core.util.Consumer
import window.extensions.ExtensionCallbacks
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

// 针对 WindowLayoutBackend 接口代理处理注册或者删除
class ExtensionWindowBackend(private val component: WindowLayoutComponent, private val callbacks: ExtensionCallbacks) : WindowLayoutBackend {

    /**
     * All three maps are read and changed only while holding this lock, so their entries stay
     * consistent with each other.
     */
    private val lock = ReentrantLock()
    private val listenersByContext = LinkedHashMap<Context, ContextLayoutListeners>()
    private val contextsByListener = LinkedHashMap<Consumer<WindowLayoutInfo>, Context>()
    private val registrationsByConsumer = LinkedHashMap<ContextLayoutListeners, ExtensionCallbacks.CallbackRegistration>()

    override fun removeListener(consumer: Consumer<WindowLayoutInfo>) {
        lock.withLock {
            // A consumer that was never added or was already removed is ignored.
            val context = contextsByListener[consumer] ?: return
            val listeners = listenersByContext[context] ?: return
            listeners.removeConsumer(consumer)
            contextsByListener.remove(consumer)
            // Disposing only when the group is empty keeps the shared registration alive while
            // other consumers of the same context remain.
            if (listeners.isEmpty) {
                listenersByContext.remove(context)
                registrationsByConsumer.remove(listeners)?.dispose()
            }
        }
    }

    override fun addListener(context: Context, executor: Executor, consumer: Consumer<WindowLayoutInfo>) {
        lock.withLock {
            val existing = listenersByContext[context]
            // Later consumers for a known context join the existing group without creating a new
            // registration.
            if (existing != null) {
                existing.addConsumer(consumer)
                contextsByListener[consumer] = context
            } else {
                val listeners = ContextLayoutListeners(context).apply {
                    listenersByContext[context] = this
                    contextsByListener[consumer] = context
                    addConsumer(consumer)
                }
                // Only an Activity gets a component registration, whose layout updates are
                // forwarded to listeners.accept.
                if (context is Activity) {
                    val registration = callbacks.registerCallback(
                        component,
                        WindowLayoutInfo::class,
                        "addWindowLayoutInfoListener",
                        "removeWindowLayoutInfoListener",
                        context,
                        listeners::accept
                    )
                    registrationsByConsumer[listeners] = registration
                } else {
                    // A non-Activity context receives a single WindowLayoutInfo with no display
                    // features, and no registration is stored for its group.
                    listeners.accept(WindowLayoutInfo(emptyList()))
                }
            }
        }
    }
}
