/*
 * Sends one image result to the page's JS bridge as JSON holding src and a base64 data URL; invoke
 * forwards to notifyImageLoaded.
 */
package com.syvonix.lib.applet.page

import org.json.JSONObject

internal class ImageDataNotifier(
    private val resolver: ImageDataResolver,
    private val pageId: String?
) : (String?, String?, String?) -> Unit {
    fun notifyImageLoaded(src: String?, type: String?, base64Data: String?) {
        // A null type or null data is interpolated as the text null inside this URL.
        val data = JSONObject().put("src", src).put("data", "data:image/$type;base64,$base64Data")
        resolver.pageCore.sendToPageJSBridge(pageId, data.toString())
    }

    override fun invoke(p1: String?, p2: String?, p3: String?) {
        notifyImageLoaded(p1, p2, p3)
    }

}
