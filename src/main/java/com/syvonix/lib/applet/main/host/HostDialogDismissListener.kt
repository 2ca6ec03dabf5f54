/*
 * Shared click handler that only dismisses the clicked dialog, if there is one.
 */
package com.syvonix.lib.applet.main.host

import android.content.DialogInterface

internal object HostDialogDismissListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
