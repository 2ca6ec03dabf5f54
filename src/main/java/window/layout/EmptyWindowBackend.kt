/*
 * Implements the backend with methods that do nothing, so a consumer never receives layout info
 * and removing any consumer has no effect.
 */
package window.layout

import android.content.Context
import androidx.core.util.Consumer
import androidx.window.extensions.layout.WindowLayoutInfo
import java.util.concurrent.Executor

// 设备没有窗口扩展时使用: 不订阅, 也不发送任何布局信息
class EmptyWindowBackend : WindowLayoutBackend {
    override fun addListener(context: Context, executor: Executor, consumer: Consumer<WindowLayoutInfo>) {}

    override fun removeListener(consumer: Consumer<WindowLayoutInfo>) {}
}
