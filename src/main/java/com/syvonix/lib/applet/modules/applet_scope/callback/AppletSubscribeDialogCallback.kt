package com.syvonix.lib.applet.modules.applet_scope.callback

import com.syvonix.lib.applet.rest.model.TemplateInfo

/** Told the subscribe dialog's answer: every template it was given, with its result. */
interface AppletSubscribeDialogCallback {
    fun onComplete(list: List<TemplateInfo>)
}
