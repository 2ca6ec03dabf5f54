/*
 * Builds the extra data attached to report events and can serialise it to JSON or carry it through
 * an Android Parcel. Its fields fall into three groups: common page and context fields, share
 * fields and element-click fields. The companion factories fill in the common part. The distinct
 * id comes from the configured user id, which is hashed. The network type comes from a given
 * context or a fallback one. Page details come from a PageCore when one is supplied, and each
 * factory leaves the fields it does not use null or empty.
 */
package com.syvonix.lib.applet.modules.report.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.getPathWithoutQuery
import com.syvonix.lib.applet.modules.ext.removeHtmlSuffix
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.HashUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder

data class ExtDataEventInfo(
        // Event Common Part
        val distinct_id: String,
        val referrer: String?,
        val referrer_title: String?,
        val title: String?,
        val url: String?,
        val url_path: String?,
        val network_type: String,
        val event_duration: Float?,
        val latest_scene: String?,
        val scene: String?,
        // Share part
        val share_depth: Int?,
        val share_method: String?,
        // Element click part
        val element_id: String?,
        val element_name: String?,
        val element_content: String?,
        val element_type: String?
) : Parcelable {

    /**
     * Reads fields in exactly the order writeToParcel writes them, so the two methods must change
     * together. The !! on distinct_id and network_type relies on those non-null properties never
     * having been written as null.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()!!,
            parcel.readValue(Float::class.java.classLoader) as? Float,
            parcel.readString(),
            parcel.readString(),
            parcel.readValue(Int::class.java.classLoader) as? Int,
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(distinct_id)
        parcel.writeString(referrer)
        parcel.writeString(referrer_title)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeString(url_path)
        parcel.writeString(network_type)
        // writeValue is used for the nullable Float and Int because it writes a type tag, so a
        // null survives the round trip and the constructor can read it back with readValue and a
        // safe cast.
        parcel.writeValue(event_duration)
        parcel.writeString(latest_scene)
        parcel.writeString(scene)
        parcel.writeValue(share_depth)
        parcel.writeString(share_method)
        parcel.writeString(element_id)
        parcel.writeString(element_name)
        parcel.writeString(element_content)
        parcel.writeString(element_type)
    }

    /**
     * No file descriptors are held, so there are no special contents to report.
     */
    override fun describeContents(): Int {
        return 0
    }

    fun toJson(): String {
        return extGSon.toJson(this)
    }

    companion object {

        /**
         * Created on first use and shared within the module. serializeNulls makes every null field
         * appear as an explicit null key in the JSON instead of being dropped.
         */
        internal val extGSon: Gson by lazy {
            GsonBuilder().serializeNulls().create()
        }

        private fun create(
                context: Context?,
                referrer: String?,
                referrer_title: String?,
                title: String?,
                url: String?,
                url_path: String?,
                event_duration: Float?,
                scene: String?,
                shareDepth: Int?): ExtDataEventInfo {
            return ExtDataEventInfo(
                    getDistinctId(),
                    referrer,
                    referrer_title,
                    title,
                    url,
                    url_path,
                    getNetTypeByContext(context),
                    event_duration,
                    null,
                    scene,
                    shareDepth,
                    null,
                    null,
                    null,
                    null,
                    null)
        }

        /**
         * Used when no page is available. Referrer, title and URL fields all stay null, and only
         * the distinct id, network type, duration, scene and share depth are set.
         */
        private fun empty(
                context: Context? = null,
                event_duration: Float? = null,
                scene: String? = null,
                shareDepth: Int? = null): ExtDataEventInfo {
            return create(context,
                    null,
                    null,
                    null,
                    null,
                    null,
                    event_duration,
                    scene,
                    shareDepth)
        }

        /**
         * When pageCore is given, its own context is passed on and the context argument is
         * ignored. When pageCore is null, the context argument is used, and if that is also null
         * the process fallback from getContext applies.
         */
        fun createExtInfo(
                context: Context? = null,
                pageCore: PageCore? = null,
                eventDuration: Float? = null,
                scene: String? = null,
                shareDepth: Int? = null
        ): ExtDataEventInfo {
            return if (pageCore == null) {
                empty(context, eventDuration, scene, shareDepth)
            } else {
                val page: PageView? = pageCore.page
                val referrerInfo = page?.referrer
                // removeHtmlSuffix is called on a value that may be null, so a page without
                // referrer information goes through it as a nullable receiver.
                val pre = referrerInfo?.pagePath.removeHtmlSuffix()
                val referrerTitle = referrerInfo?.title
                val title = page?.getNavigationBarTitle(pageCore.path)
                val url = pageCore.path.removeHtmlSuffix()
                // Takes the same suffix-stripped path used for url and also applies
                // getPathWithoutQuery to it.
                val urlPath = pageCore.path.removeHtmlSuffix().getPathWithoutQuery()
                create(pageCore.context, pre, referrerTitle, title, url, urlPath, eventDuration, scene, shareDepth)
            }
        }

        fun createExtElementClickInfo(
                context: Context,
                elementUrl: String,
                elementName: String,
                pageViewID: String,
                elementType: String,
                elementContent: String,
                elementId: String
        ): ExtDataEventInfo {
            // Maps the element URL into latest_scene and the element name into both scene and
            // element_name. All page and referrer fields stay null.
            return ExtDataEventInfo(
                    getDistinctId(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    getNetTypeByContext(context),
                    null,
                    elementUrl,
                    elementName,
                    null,
                    null,
                    elementId,
                    elementName,
                    elementContent,
                    elementType)
        }

        fun createExtShareInfo(
                context: Context,
                sharePath: String,
                depth: Int
        ): ExtDataEventInfo {
            // latest_scene is an empty string rather than null. The share path goes into scene
            // alongside the given depth and a fixed share_method label.
            return ExtDataEventInfo(
                    getDistinctId(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    getNetTypeByContext(context),
                    null,
                    "",
                    sharePath,
                    depth,
                    "转发消息卡片",
                    null,
                    null,
                    null,
                    null)
        }

        /**
         * In the applet process this falls back to the current applet activity, and otherwise to
         * the host application. Either may be null.
         */
        private fun getContext(): Context? {
            return if (FinAppEnv.isAppletProcess) {
                FinAppEnv.appletActivity
            } else {
                FinAppClient.application
            }
        }

        /**
         * Reads the user id from the applet environment config in the applet process, or otherwise
         * from the client config, which may itself be null. A null or empty id gives an empty
         * string, and any other id is passed through HashUtils.hash, so the raw id never enters
         * the payload.
         */
        private fun getDistinctId(): String {
            val userId = if (FinAppEnv.isAppletProcess) {
                FinAppEnv.finAppConfig.userId
            } else {
                FinAppClient.finAppConfig?.userId
            }
            return if (userId.isNullOrEmpty()) {
                ""
            } else {
                HashUtils.hash(userId)
            }
        }

        /**
         * Turns lowercase network type strings into display form, for example "4g" becomes "4G".
         * Any unlisted value gives an empty string, and so does the case where no context is
         * available at all.
         */
        private fun getNetTypeByContext(context: Context?): String {
            val ctx = context ?: getContext()
            return if (ctx == null) {
                ""
            } else {
                val netWorkTypeStr = NetworkUtils.getNetworkType(ctx)
                when (netWorkTypeStr) {
                    "wifi" -> {
                        "WiFi"
                    }
                    "2g" -> {
                        "2G"
                    }
                    "3g" -> {
                        "3G"
                    }
                    "4g" -> {
                        "4G"
                    }
                    "5g" -> {
                        "5G"
                    }
                    else -> {
                        ""
                    }
                }
            }
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ExtDataEventInfo> {
            override fun createFromParcel(parcel: Parcel): ExtDataEventInfo {
                return ExtDataEventInfo(parcel)
            }

            override fun newArray(size: Int): Array<ExtDataEventInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
