/*
 * Short-link request body whose signature covers the long URL together with the inherited
 * timestamp and uuid.
 */
package com.syvonix.lib.applet.modules.short_link

import com.syvonix.lib.applet.network.signParams
import com.syvonix.lib.applet.rest.model.BaseReq

data class ShortLinkReq(
    val lUrl: String
) : BaseReq() {

    override fun generateSign(sdkSecret: String, cryptType: String) {
        sign = signParams(sdkSecret, cryptType, "lUrl=$lUrl", "timestamp=$timestamp", "uuid=$uuid")
    }

}
