package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.rest.model.TemplateChannelAuthInfo

/** Told when a channel's switch of the notice screen is toggled. */
interface AppletNoticeAuthTypeCheckCallback {
    fun onCheckChanged(templateChanelAuthInfo: TemplateChannelAuthInfo)
}
