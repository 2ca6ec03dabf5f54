package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.PrepareCallback
import com.syvonix.lib.applet.utils.MainThreadHandler

/** A prepare callback whose answer runs on the main thread. */
abstract class OnPreparedImpl : PrepareCallback.Stub() {

    abstract fun onPreparedAtMainThread()

    override fun onPrepared() {
        MainThreadHandler.getInstance().post { onPreparedAtMainThread() }
    }
}
