package com.syvonix.lib.applet.media.compress

/** Hands a compression's progress (0 to 1) to a function. */
class CompressListenerAdapter(private val onProgress: (Float) -> Unit) : CompressListener {
    override fun onProgress(progress: Float) = onProgress.invoke(progress)
}
