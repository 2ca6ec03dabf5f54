/*
 * Response model for a user's favorite applets: the API server, a total count and the entries,
 * each with user, applet id, name, logo and a creation time read from JSON key createTime.
 */
package com.syvonix.lib.applet.modules.favorite.resp

import com.google.gson.annotations.SerializedName

data class FavoriteAppletListResp(
    val apiServer: String,
    val total: Int,
    val list: List<Data>
) {
    inner class Data(
        val currentUserId: String,
        val appId: String,
        val name: String,
        val logo: String,
        @field:SerializedName("createTime") val create_time: Long
    )
}
