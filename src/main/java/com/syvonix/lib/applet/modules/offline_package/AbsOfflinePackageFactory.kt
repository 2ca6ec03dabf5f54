package com.syvonix.lib.applet.modules.offline_package

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * The host app's source of an offline applet's subpackage files (`FinAppConfig.offlinePackageFactoryClass`
 * names the subclass). The SDK asks it for a package's file, has the file verified, and asks again
 * (up to three times) after a failure when [retryIfError] says so.
 */
abstract class AbsOfflinePackageFactory {

    private val retryCounts = ConcurrentHashMap<String, Int>()

    /** Gives the package's file (or null, or an error) to the callback. */
    abstract fun getPackageFile(context: Context, finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File?>)

    /** Whether a file the host gave may be used; every file passes unless the host says otherwise. */
    open fun verifyPackageFile(pack: Package, file: File): VerifyResult = VerifyResult(true, 0, null)

    /** Whether a failed or refused package is asked for again. */
    open fun retryIfError(): Boolean = false

    fun getPackageRetryCount(pack: Package): Int = retryCounts[pack.name.orEmpty()] ?: 0

    fun recordPackageRetryCount(pack: Package) {
        retryCounts[pack.name.orEmpty()] = getPackageRetryCount(pack) + 1
    }

    fun removePackageRetryCount(pack: Package) {
        retryCounts.remove(pack.name.orEmpty())
    }

    /** A verification's answer: passed, or the error code and message to report. */
    class VerifyResult(private val success: Boolean, private val code: Int, private val message: String?) {
        fun isSuccess(): Boolean = success
        fun getCode(): Int = code
        fun getMessage(): String? = message
    }

    companion object {
        /** The host's factory made from its class name; null when the class can't be made. */
        @JvmStatic
        fun create(className: String): AbsOfflinePackageFactory? = try {
            Class.forName(className).getDeclaredConstructor().newInstance() as AbsOfflinePackageFactory
        } catch (e: Exception) {
            FLog.e("OfflinePackageFactory", "create $className", e)
            null
        }
    }
}
