/*
 * Menu entry read by Gson from the serialized names below; every field is nullable, so any name
 * absent from the payload leaves that field null.
 */
package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

data class FetchMenuInfoItem(
        @SerializedName("id")
        val id: String?,
        @SerializedName("name")
        val name: String?,
        @SerializedName("image")
        val image: String?,
        @SerializedName("darkImage")
        val darkImage: String?,
        @SerializedName("isBuiltin")
        val isBuiltin: Boolean?
)
