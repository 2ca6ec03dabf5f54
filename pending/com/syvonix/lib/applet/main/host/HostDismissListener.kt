/*
 * When the modal dialog is dismissed, closes the dialog on the page view, then runs the callback;
 * tag and cancelled are not read.
 */
package com.syvonix.lib.applet.main.host

import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.PageViewImpl
import com.syvonix.lib.applet.widget.ModalDialog

class HostDismissListener(
    private val pageView: PageView,
    private val callback: () -> Unit
) : ModalDialog.DismissListener {

    override fun onDismiss(tag: String, cancelled: Boolean) {
        (pageView as PageViewImpl).dismissDialog()
        callback()
    }
}
