/*
 * Hands out cache store objects from one application-wide instance, keeping one store per key so
 * repeated lookups return the same object. Directory stores are keyed by a relative path: a hash
 * of the API URL, then the app id, then a hash of the user id or of a fixed default. Host stores
 * are keyed by URL without its scheme, and the remaining stores are single lazy instances.
 */
package com.syvonix.lib.applet.cache

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.modules.ext.orElseGet
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.CommonFileUtils
import com.syvonix.lib.applet.utils.HashUtils

class StoreManager private constructor(private val application: Application, private val debug: Boolean) {

    companion object {
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: StoreManager? = null

        /**
         * Only the first call's application and debug flag are used; later calls get the existing
         * instance and their arguments are ignored.
         */
        fun getInstance(application: Application, debug: Boolean = true) =
            instance ?: synchronized(this) {
                // The second null check under the lock stops two threads that both saw null from
                // each building an instance.
                instance ?: StoreManager(application, debug).apply { instance = this }
            }

        private fun getStoreRoot(context: Context, appType: String): String {
            return "${ActivityUtils.getAppletRootDir(context)}/store/$appType"
        }

        fun deleteStoreDir(
            context: Context,
            appType: String,
            apiUrl: String,
            appId: String
        ) {
            // The hash-then-appId segments match the first two segments of
            // createDirectoryByAppInfo's key, so the whole app-id directory under this root is
            // deleted.
            val createId = HashUtils.hash(apiUrl)
            CommonFileUtils.deleteDir(
                "${getStoreRoot(context, appType)}/$createId/$appId/"
            )
        }
    }

    /**
     * Each map holds one store per key, and the shown code never removes an entry.
     */
    private val appStores = LinkedHashMap<String, DomainCrtStore>()
    private val hostStores = LinkedHashMap<String, ReportEventStore>()
    private val debugDirStores = LinkedHashMap<String, RequestCacheStore>()
    private val dirStores = LinkedHashMap<String, BackgroundFetchStore>()

    private fun createDirectoryByAppInfo(apiUrl: String, appId: String, userId: String?): String {
        FLog.d(
            "StoreManager",
            "createDirectoryByAppInfo: apiUrl: $apiUrl ; " +
                    "appId: $appId ; userId: $userId"
        )
        val createId = HashUtils.hash(apiUrl)
        // When orElseGet falls back to DefaultCacheKeyFunction, every such call hashes the same
        // constant, so those calls share one third segment.
        return "$createId/$appId/${HashUtils.hash(userId.orElseGet(DefaultCacheKeyFunction))}"
    }

    fun getAppStore(url: String): DomainCrtStore {
        return appStores[url] ?: DomainCrtStore(application, url).apply {
            appStores[url] = this
        }
    }

    @Synchronized
    fun getDirStore(apiUrl: String, appId: String, userId: String?): BackgroundFetchStore {
        val key = createDirectoryByAppInfo(apiUrl, appId, userId)
        // The third argument is false here and true in getDebugDirStore, which uses its own map,
        // so the same key gives separate debug and non-debug stores.
        return dirStores[key] ?: BackgroundFetchStore(key, application, false).apply {
            dirStores[key] = this
        }
    }

    @Synchronized
    fun getDebugDirStore(apiUrl: String, appId: String, userId: String?): RequestCacheStore {
        val key = createDirectoryByAppInfo(apiUrl, appId, userId)
        return debugDirStores[key] ?: RequestCacheStore(key, application, true).apply {
            debugDirStores[key] = this
        }
    }

    /**
     * This store gets the manager's debug flag, while usedAppletStore always passes false.
     */
    val appletStore: AppletStore by lazy {
        AppletStore(application, debug)
    }

    val usedAppletStore: UsedAppletStore by lazy {
        UsedAppletStore(application, false)
    }

    @Synchronized
    fun getHostStore(url: String): ReportEventStore {
        // 去掉 URL 的协议前缀
        val host = url
            .removePrefix("https://")
            .removePrefix("http://")
        return hostStores[host] ?: ReportEventStore(application, host).apply {
            hostStores[host] = this
        }
    }

    val renderingCacheStore: RenderingCacheStore by lazy {
        RenderingCacheStore(application)
    }

    val privacySettingStore: PrivacySettingStore by lazy {
        PrivacySettingStore(application)
    }

    val appletExtInfoStore: ExtInfoStore by lazy {
        ExtInfoStore(application, debug)
    }

    /**
     * The userId argument is ignored, so every call returns the same constant.
     */
    private object DefaultCacheKeyFunction : (String?) -> String {
        private const val DEFAULT_CACHE_KEY = "defaultcache"
        override fun invoke(userId: String?): String {
            return DEFAULT_CACHE_KEY
        }
    }
}
