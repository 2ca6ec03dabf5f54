/*
 * Serves as the action behind getLocation's scope check: when invoked, it asks for fine and coarse
 * location permissions and routes the outcome. A grant calls the plugin's getLocation with the
 * event as the API name. A denial reports unauthorized with the denied permissions, and an
 * applet-level ban on runtime requests reports disableAuthorized.
 */
package com.syvonix.mop.plugins.maps.apis.location

import android.Manifest
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import org.json.JSONObject

class PermissionAction(
    private val plugin: LocationPlugin,
    private val event: String,
    private val params: JSONObject,
    private val callback: ICallback
) : () -> Unit {

    override fun invoke() {
        // All three handlers are registered before go() starts the request.
        askForPermissions(
            plugin.host.activity,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
            .onGranted(GrantedAction()::onGranted)
            .onDenied(DeniedAction()::onDenied)
            .onDisallowByApplet(DisallowedAction()::onDisallowed)
            .go()
    }

    inner class GrantedAction {
        fun onGranted() {
            // The event, here "getLocation", becomes the apiName that LocationResultCallback puts
            // in failure messages.
            plugin.getLocation(event, params, callback)
        }
    }

    inner class DeniedAction {
        fun onDenied(permissions: Array<String>) {
            FLog.d("LocationPlugin", "定位失败，未授予定位权限!")
            unauthorized(callback, event, permissions)
        }
    }

    inner class DisallowedAction {
        fun onDisallowed() {
            FLog.d("LocationPlugin", "定位失败，SDK设置了禁止主动发起运行时权限申请!")
            disableAuthorized(callback, event)
        }
    }
}
