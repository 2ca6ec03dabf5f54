/*
 * Exposes four applet navigation events to JS and forwards each, through invoke, to one lazily
 * built AppletNavigateModuleHandler sharing this host.
 */
package com.syvonix.lib.applet.api.applet

import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class NavigationApi(host: Host) : BaseApi(host.activity) {

    /**
     * Created on the first forwarded call and reused for all later ones.
     */
    private val appletNavigateModuleHandler: AppletNavigateModuleHandler by lazy {
        AppletNavigateModuleHandler(host)
    }

    override fun apis(): Array<String> {
        return arrayOf(NAVIGATE_TO_MINI_PROGRAM, NAVIGATE_BACK_MINI_PROGRAM, GO_TO_MINI_PROGRAM, EXIT_MINI_PROGRAM)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An unlisted event name matches no branch and leaves the callback uncalled.
        when (event) {
            NAVIGATE_TO_MINI_PROGRAM -> appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
            NAVIGATE_BACK_MINI_PROGRAM -> appletNavigateModuleHandler.navigateBack(param, callback)
            // goToMiniProgram goes to navigateTo, which sends the raw info string, not to
            // navigateToMiniProgram.
            GO_TO_MINI_PROGRAM -> appletNavigateModuleHandler.navigateTo(param, callback)
            EXIT_MINI_PROGRAM -> appletNavigateModuleHandler.exitMiniProgram(callback)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        // A null callback ends here, so the activity result is ignored.
        callback ?: return
        appletNavigateModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    companion object {
        const val NAVIGATE_TO_MINI_PROGRAM = "navigateToMiniProgram"
        const val NAVIGATE_BACK_MINI_PROGRAM = "navigateBackMiniProgram"
        const val GO_TO_MINI_PROGRAM = "goToMiniProgram"
        const val EXIT_MINI_PROGRAM = "exitMiniProgram"
    }

}
