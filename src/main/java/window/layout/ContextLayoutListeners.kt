/*
 * Fans one context's window layout updates out to several consumers. This object is the single
 * consumer registered for the context: accept records the latest info and passes it to every
 * subscriber. The lock guards both the latest info and the consumer set.
 */
package window.layout

import android.content.Context
import androidx.core.util.Consumer
import androidx.window.extensions.layout.WindowLayoutInfo
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

// 一个 Context 的全部订阅者: 每条布局信息发给所有订阅者, 新订阅者先收到最近一条
class ContextLayoutListeners(private val context: Context) : Consumer<WindowLayoutInfo> {

    private val lock = ReentrantLock()
    private var lastInfo: WindowLayoutInfo? = null
    private val consumers = LinkedHashSet<Consumer<WindowLayoutInfo>>()

    val isEmpty: Boolean
        get() = lock.withLock { consumers.isEmpty() }

    /**
     * Recording and delivery happen under the same lock as addConsumer, so a consumer added during
     * an update gets that value exactly once, either by replay or from the loop.
     */
    override fun accept(value: WindowLayoutInfo) {
        lock.withLock {
            lastInfo = value
            consumers.forEach { it.accept(value) }
        }
    }

    fun addConsumer(consumer: Consumer<WindowLayoutInfo>) {
        lock.withLock {
            // A late subscriber first gets the latest value, if any, instead of waiting for the
            // next change.
            lastInfo?.let { consumer.accept(it) }
            // The set holds a consumer once, but adding it again still replays the latest value to
            // it.
            consumers.add(consumer)
        }
    }

    fun removeConsumer(consumer: Consumer<WindowLayoutInfo>) {
        lock.withLock { consumers.remove(consumer) }
    }
}
