package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.syvonix.lib.applet.main.FinAppEnv
import java.util.concurrent.atomic.AtomicInteger

/**
 * Asks the system for runtime permissions on behalf of an applet API: [onGranted] when all are
 * granted (at once if they already are), [onDenied] with the ones refused, [onDisallowByApplet]
 * when the host's settings forbid the SDK to ask. Nothing is asked before [go].
 */
class PermissionRequest internal constructor(
    private val activity: Activity,
    private val permissions: Array<out String>
) {
    private var granted: (() -> Unit)? = null
    private var denied: ((Array<String>) -> Unit)? = null
    private var disallowed: (() -> Unit)? = null

    fun onGranted(action: () -> Unit) = apply { granted = action }

    fun onDenied(action: (Array<String>) -> Unit) = apply { denied = action }

    fun onDisallowByApplet(action: () -> Unit) = apply { disallowed = action }

    fun go() {
        val missing = permissions.filter { !activity.isPermissionGranted(it) }
        when {
            missing.isEmpty() -> granted?.invoke()
            FinAppEnv.isInit && FinAppEnv.finAppConfig.isDisableRequestPermissions -> disallowed?.invoke()
            activity !is ComponentActivity -> denied?.invoke(missing.toTypedArray())
            else -> request(activity, missing.toTypedArray())
        }
    }

    private fun request(activity: ComponentActivity, missing: Array<String>) {
        var launcher: ActivityResultLauncher<Array<String>>? = null
        launcher = activity.activityResultRegistry.register(
            "fin_applet_permissions_" + keys.incrementAndGet(),
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher?.unregister()
            val refused = missing.filter { result[it] != true }
            if (refused.isEmpty()) granted?.invoke() else denied?.invoke(refused.toTypedArray())
        }
        launcher.launch(missing)
    }

    private companion object {
        val keys = AtomicInteger()
    }
}

fun askForPermissions(activity: Activity, vararg permissions: String) = PermissionRequest(activity, permissions)

@JvmName("askForPermissionsOf")
fun Activity.askForPermissions(vararg permissions: String) = PermissionRequest(this, permissions)

/**
 * Asks for [permissions]: [granted] when all are granted; [forever] when one is refused for good
 * (the system will show no more requests for it) or the host forbids asking; else [explained].
 */
fun Activity.checkPermissions(vararg permissions: String, granted: () -> Unit, explained: () -> Unit, forever: () -> Unit) =
    PermissionRequest(this, permissions).onGranted(granted).onDisallowByApplet(forever).onDenied { refused ->
        if (refused.any { !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, it) }) forever() else explained()
    }.go()
