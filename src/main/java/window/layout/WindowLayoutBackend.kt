/*
 * Defines how layout info is subscribed to: addListener ties a consumer to a context and an
 * executor, while removeListener takes only the consumer, so an implementation must remember each
 * consumer's context itself.
 */
package window.layout

import android.content.Context
import androidx.core.util.Consumer
import androidx.window.extensions.layout.WindowLayoutInfo
import java.util.concurrent.Executor

// 窗口布局信息的订阅接口
interface WindowLayoutBackend {
    fun addListener(context: Context, executor: Executor, consumer: Consumer<WindowLayoutInfo>)

    fun removeListener(consumer: Consumer<WindowLayoutInfo>)
}
