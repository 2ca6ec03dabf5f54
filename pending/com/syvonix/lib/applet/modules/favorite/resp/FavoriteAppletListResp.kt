package com.syvonix.lib.applet.modules.favorite.resp

import ub.c_2

data class FavoriteAppletListResp(
    val apiServer: String,
    val total: Int,
    val list: List<Data>
) {
    /**
     * Inner, so a Data cannot be built without an enclosing FavoriteAppletListResp.
     */
    inner class Data(
        val currentUserId: String,
        val appId: String,
        val name: String,
        val logo: String,
        @field:c_2("createTime") val create_time: Long
    )
}
