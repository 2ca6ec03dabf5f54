/*
 * Picks a WindowLayoutBackend by the extension version from ExtensionVersionChecker: 2 or higher
 * uses UiContextWindowBackend, exactly 1 uses ExtensionWindowBackend with the callbacks, and any
 * lower value falls back to EmptyWindowBackend.
 */
package window.layout

import androidx.window.extensions.layout.WindowLayoutComponent
import window.extensions.ExtensionCallbacks
import window.extensions.ExtensionVersionChecker

// 根据扩展版本路由对应的实现
abstract class WindowBackend : WindowLayoutBackend {
    companion object {
        fun createBackend(component: WindowLayoutComponent, callbacks: ExtensionCallbacks): WindowLayoutBackend {
            val version = ExtensionVersionChecker.version()
            return when {
                version >= 2 -> UiContextWindowBackend(component)
                version == 1 -> ExtensionWindowBackend(component, callbacks)
                else -> EmptyWindowBackend()
            }
        }
    }
}
