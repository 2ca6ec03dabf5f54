/*
 * Answers getMenuButtonBoundingClientRect synchronously with the menu button container's rectangle
 * as a JSON string. The activity's current orientation picks MenuHandler's portrait or landscape
 * calculation. When the host is not an AppHost, or has no capsule view or button container, a
 * failure result comes back instead.
 */
package com.syvonix.lib.applet.api.menu

import android.content.res.Configuration
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.screenOrientation
import org.json.JSONObject

class MenuButtonRectApi(private val appHost: Host) : SyncApi(appHost.activity) {

    private val menuHandler by lazy {
        MenuHandler(appHost)
    }

    override fun invoke(event: String, param: JSONObject): String {
        // Both missing cases give the same failure message.
        val capsuleView = (appHost as? AppHost)?.capsuleView ?: return getFailureRes(event, "buttonContainer is null").toString()
        val buttonContainer = capsuleView.buttonContainer ?: return getFailureRes(event, "buttonContainer is null").toString()
        // Every orientation other than portrait, including undefined, goes to the landscape
        // calculation.
        val orientation = appHost.activity.screenOrientation()
        return if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            menuHandler.getPortraitRect(buttonContainer, orientation).toString()
        } else {
            menuHandler.getLandscapeRect(buttonContainer, orientation).toString()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(API_GET_MENU_BUTTON_BOUNDING_CLIENT_RECT)
    }

    companion object {
        const val API_GET_MENU_BUTTON_BOUNDING_CLIENT_RECT = "getMenuButtonBoundingClientRect"
    }

}
