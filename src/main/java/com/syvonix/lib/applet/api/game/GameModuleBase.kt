package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.interfaces.api.ApiDispatcher
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameController

internal abstract class GameModuleBase(val activity: FinAppHomeActivity) : ApiDispatcher {
    /**
     * Looked up on first use, so constructing a module does not touch GameController.
     */
    val gameManager by lazy {
        GameController.getInstance(activity)
    }

    /**
     * Read fresh on every access rather than cached.
     */
    val isGame get() = activity.finAppInfo?.isGame == true
}
