/*
 * Records one background fetch result with an optional token. The type defaults to TOKEN and the
 * timestamp to construction time, and createId hashes an id.
 */
package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.utils.HashUtils

data class BackgroundFetchData(
    val fetchType: String = TOKEN,
    val fetchedData: String? = null,
    val token: String? = null,
    val timeStamp: Long = System.currentTimeMillis()
) {
    companion object {
        const val PRE = "pre"
        const val PERIODIC = "periodic"
        const val TOKEN = "token"

        fun createId(id: String): String {
            return HashUtils.hash(id)
        }
    }
}
