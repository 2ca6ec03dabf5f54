/*
 * Gson-mapped media entry pairing a FinMediaType with that media's URL.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FinMediaInfo(
    @SerializedName("mediaType")
    val mediaType: FinMediaType,
    @SerializedName("mediaUrl")
    val mediaUrl: String
)
