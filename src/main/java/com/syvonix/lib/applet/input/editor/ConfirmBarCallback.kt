package com.syvonix.lib.applet.input.editor

import com.syvonix.lib.applet.page.PageCore

/** The confirm bar's tap confirms the page's focused text area; the bar's height is the page's confirm bar's. */
internal class ConfirmBarCallback(private val pageCore: PageCore) : TextAreaConfirmBar.ConfirmCallback {
    override fun onConfirm() {
        pageCore.textEditorManager.hideKeyboard()
    }

    override fun getBarHeight(): Int = pageCore.textAreaConfirmBarManager.getBarHeight()
}
