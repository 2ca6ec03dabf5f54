package com.syvonix.lib.applet.api.game

import com.syvonix.lib.applet.interfaces.api.ApiDispatcher
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.GameManager

internal abstract class GameModuleBase(val activity: FinAppHomeActivity) : ApiDispatcher {
    /**
     * Looked up on first use, so constructing a module does not touch GameManager.
     */
    val gameManager by lazy {
        GameManager.get(activity)
    }

    /**
     * Read fresh on every access rather than cached.
     */
    val isGame2 get() = activity.container.finAppInfo.isGame
}
