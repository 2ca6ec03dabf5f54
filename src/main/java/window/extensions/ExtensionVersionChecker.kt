/*
 * Reads the device's window-extensions vendor API level through reflection, so the provider class
 * need not be present. Any Throwable, a missing class included, gives 0.
 */
package window.extensions

// 设备窗口扩展(OEM)的 API 级别; 设备没有扩展或读取失败时为 0
object ExtensionVersionChecker {
    @JvmStatic
    fun version(): Int = try {
        val provider = Class.forName("androidx.window.extensions.WindowExtensionsProvider")
        val extensions = provider.getMethod("getWindowExtensions").invoke(null)
        extensions.javaClass.getMethod("getVendorApiLevel").invoke(extensions) as Int
    } catch (e: Throwable) {
        0
    }
}
