package com.syvonix.lib.applet.modules.applet_scope

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.chain.IScopeRequestChainCallback
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainParam
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainProcessor
import com.syvonix.lib.applet.modules.applet_scope.chain.ScopeRequestChainResult
import com.syvonix.lib.applet.modules.applet_scope.chain.node.PrivacyRequestScopeStatus
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeAuthStrategyChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeCheckAutoAuthorizeChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeFilterChainNode
import com.syvonix.lib.applet.modules.applet_scope.chain.node.ScopeRequestChainNode
import com.syvonix.lib.applet.modules.auth.constant.AuthEnum
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.sdk.api.IScopeStatusChangeHandler
import com.syvonix.lib.applet.utils.HashUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * An applet's scopes for the current user: the answers kept so far (in preferences named after the
 * applet and the user), and the request of new ones through the scope chain (auto-authorise,
 * filter the answered ones, then one dialog a scope after the system permission it needs).
 */
class AppletScopeManager(private val context: Context, private val appId: String) {

    interface AppletScopeListener {
        fun onScopeChanged(bean: AppletScopeBean)
    }

    companion object {
        /** The listener of each manager that registered one, told of its applet's changes. */
        private val listeners = ConcurrentHashMap<AppletScopeManager, AppletScopeListener>()

        @JvmStatic
        fun getLocalPreferenceName(appId: String, userId: String): String =
            if (appId.isBlank()) "" else "fin_applet_${appId}_$userId"

        @JvmStatic
        fun getLocalMD5PreferenceName(appId: String, userId: String): String =
            if (appId.isBlank()) "" else HashUtils.hash(getLocalPreferenceName(appId, userId))

        /** The scopes AuthEnum names. */
        private val knownScopes = listOf(
            "scope.userInfo", "scope.userLocation", "scope.userLocationBackground", "scope.camera",
            "scope.record", "scope.writePhotosAlbum", "scope.addPhoneContact", "scope.bluetooth",
            "scope.getPhoneNumber", "scope.addPhoneCalendar"
        )

        /** The system permissions a scope (or a permission named as one) needs before it is used. */
        private fun systemPermissionsOf(scope: String): List<String> = when {
            scope.startsWith("android.permission.") -> listOf(scope)
            else -> when (AuthEnum.getAuthEnumFromValue(scope)) {
                AuthEnum.AUTH_CAMERA -> listOf(Manifest.permission.CAMERA)
                AuthEnum.AUTH_RECORD -> listOf(Manifest.permission.RECORD_AUDIO)
                AuthEnum.AUTH_USER_LOCATION ->
                    listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                AuthEnum.AUTH_CONTACT -> listOf(Manifest.permission.WRITE_CONTACTS)
                AuthEnum.AUTH_ADD_CALENDAR -> listOf(Manifest.permission.WRITE_CALENDAR)
                AuthEnum.AUTH_WRITE_EXTERNAL_STORAGE ->
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    else emptyList()
                else -> emptyList()
            }
        }
    }

    private val preferences by lazy {
        val userId = if (FinAppEnv.isInit) FinAppEnv.finAppConfig.userId.orEmpty() else ""
        context.getSharedPreferences("fin_applet_scope_" + getLocalMD5PreferenceName(appId, userId), Context.MODE_PRIVATE)
    }

    /**
     * The scopes answered so far; with [withUnanswered], also every other scope the SDK knows,
     * with no status.
     */
    fun getAppletScopeList(withUnanswered: Boolean): List<AppletScopeBean> {
        val answered = preferences.all.mapNotNull { (scope, status) ->
            runCatching { AppletScopeBean(scope, AppletScopeBean.Status.valueOf(status.toString())) }.getOrNull()
        }
        if (!withUnanswered) return answered
        return answered + knownScopes.filter { scope -> answered.none { it.scope == scope } }
            .map { AppletScopeBean(it, null) }
    }

    /** The scope's bean when the SDK knows the name, else null. */
    fun isScopeValid(scope: String?): AppletScopeBean? = AppletScopeBean.getBean(scope)

    fun isAllowed(bean: AppletScopeBean): Boolean =
        getAppletScopeList(false).any { it.scope == bean.scope && it.isAllow }

    /** Keeps the bean's answer (none: forgets it); a change is told to the applet's listeners. */
    fun updateAppletScope(bean: AppletScopeBean) {
        val old = preferences.getString(bean.scope, null)
        val status = bean.status
        if (old == status?.name) return
        preferences.edit().apply {
            if (status == null) remove(bean.scope) else putString(bean.scope, status.name)
        }.apply()
        listeners.forEach { (manager, listener) ->
            if (manager.appId == appId) listener.onScopeChanged(AppletScopeBean(bean.scope, status))
        }
        if (status != null) {
            IScopeStatusChangeHandler.getInstance(context)?.onScopeStatusChange(context, appId, bean.scope, status)
        }
    }

    /**
     * The final answer for a scope, once the API has also had the system's: kept for a scope the
     * SDK knows (an allowed one keeps the kind of allow it was given); other names are ignored.
     */
    fun authResultCallback(scope: String, allow: Boolean) {
        val bean = AppletScopeBean.getBean(scope) ?: return
        val kept = getAppletScopeList(false).firstOrNull { it.scope == scope }
        bean.status = if (!allow) AppletScopeBean.Status.DISALLOW
        else kept?.takeIf { it.isAllow }?.status ?: AppletScopeBean.Status.ALLOW
        updateAppletScope(bean)
    }

    fun authResultCallback(allow: Boolean, vararg scopes: String) {
        scopes.forEach { authResultCallback(it, allow) }
    }

    fun registerScopeChange(listener: AppletScopeListener) {
        listeners[this] = listener
    }

    fun unregisterScopeChange() {
        listeners.remove(this)
    }

    /**
     * Which requested scopes the privacy setting asks once or every time. The privacy setting in
     * the build names no per-permission terms, so it puts no scope in either list.
     */
    @Suppress("UNUSED_PARAMETER")
    fun getPrivacyRequestScopeStatus(request: ScopeRequest, privacySetting: PrivacySetting?) =
        PrivacyRequestScopeStatus(emptyList(), emptyList())

    /**
     * Asks the system for the permissions the scopes need, before the user is asked for the
     * scopes: true when they are granted (or none is needed), false when refused or when no
     * applet screen is there to ask from.
     */
    fun preRequestAuth(scopes: Array<String>, callback: (Boolean) -> Unit) {
        val permissions = scopes.flatMap { systemPermissionsOf(it) }.distinct()
        if (context.isPermissionGranted(*permissions.toTypedArray())) {
            callback(true)
            return
        }
        val activity = context as? FragmentActivity ?: FinAppEnv.getAppletActivity(appId) as? FragmentActivity
        if (activity == null) {
            callback(false)
            return
        }
        askForPermissions(activity, *permissions.toTypedArray())
            .onGranted { callback(true) }
            .onDenied { callback(false) }
            .onDisallowByApplet { callback(false) }
            .go()
    }

    fun requestScope(host: Host, request: ScopeRequest, selected: (Boolean) -> Unit) =
        requestScope(host.activity, host.finAppInfo, host.finAppConfig, request, selected)

    fun requestScope(
        activity: FragmentActivity,
        finAppInfo: FinAppInfo,
        finAppConfig: FinAppConfig,
        request: ScopeRequest,
        selected: (Boolean) -> Unit
    ) {
        val processor = ScopeRequestChainProcessor()
        processor.addNode(ScopeCheckAutoAuthorizeChainNode())
        processor.addNode(ScopeAuthStrategyChainNode())
        processor.addNode(ScopeFilterChainNode())
        processor.addNode(ScopeRequestChainNode())
        val param = ScopeRequestChainParam(activity, finAppInfo, finAppConfig, this, request)
        param.chainCallback = object : IScopeRequestChainCallback {
            override fun onRequestDone(result: ScopeRequestChainResult) = selected(result.allow)
        }
        processor.start(param)
    }
}
