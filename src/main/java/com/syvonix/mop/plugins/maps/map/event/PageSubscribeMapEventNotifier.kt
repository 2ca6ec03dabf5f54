/*
 * Turns map interactions into JSON event payloads and hands them to the host through
 * ExtFinEventHelper. Most events take the page path, where they share one host event name and
 * carry the map event name inside the JSON. Cluster events take the service path, with their own
 * event names. On both paths the payload is signed by SmDigestSigner from the exact string that is
 * sent. Every public notifier logs an error and sends nothing when the host is null. The object
 * keeps no state between calls.
 */
package com.syvonix.mop.plugins.maps.map.event

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.event.helper.ExtFinEventHelper
import com.syvonix.mop.plugins.maps.security.SmDigestSigner
import com.syvonix.mop.plugins.maps.map.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

internal object PageSubscribeMapEventNotifier {

    /**
     * Sends a "tap" page event whose detail holds the tapped longitude and latitude.
     */
    internal fun notifyTap(host: Host?, mapId: String, longitude: Double, latitude: Double) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyOnTap host is null!")
            return
        }
        notifyPageSubscribe(
            host,
            mapId,
            "tap",
            JSONObject()
                .put("longitude", longitude)
                .put("latitude", latitude)
        )
    }

    /**
     * A null markerId is written as JSONObject.NULL, so the detail keeps the key with a JSON null,
     * for example {"markerId":null}, instead of dropping it.
     */
    internal fun notifyMarkerTap(host: Host?, mapId: String, markerId: Long?) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyOnMarkerTap host is null!")
            return
        }
        notifyPageSubscribe(
            host,
            mapId,
            "markertap",
            JSONObject()
                .put("markerId", markerId ?: JSONObject.NULL)
        )
    }

    /**
     * Builds the same detail shape as markertap and differs only in the event name "callouttap".
     */
    internal fun notifyCalloutTap(
        host: Host?,
        mapId: String,
        markerId: Long?
    ) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyOnCalloutTap host is null!")
            return
        }
        notifyPageSubscribe(
            host,
            mapId,
            "callouttap",
            JSONObject()
                .put("markerId", markerId ?: JSONObject.NULL)
        )
    }

    /**
     * The POI detail holds its name plus the tapped coordinate, for example
     * {"name":"X","longitude":1.5,"latitude":2.5}.
     */
    internal fun notifyPoiTap(
        host: Host?,
        mapId: String,
        name: String,
        longitude: Double,
        latitude: Double
    ) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyOnPOITap host is null!")
            return
        }
        notifyPageSubscribe(
            host,
            mapId,
            "poitap",
            JSONObject()
                .put("name", name)
                .put("longitude", longitude)
                .put("latitude", latitude)
        )
    }

    internal fun notifyAnchorPointTap(
        host: Host?,
        mapId: String,
        longitude: Double,
        latitude: Double
    ) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyOnAnchorPointTap host is null!")
            return
        }
        notifyPageSubscribe(
            host,
            mapId,
            "anchorpointtap",
            JSONObject()
                .put("longitude", longitude)
                .put("latitude", latitude)
        )
    }

    /**
     * No detail is passed, so buildEventJson leaves out the detail key and the payload holds only
     * mapId and eventName.
     */
    internal fun notifyUpdated(host: Host?, mapId: String) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyOnUpdated host is null!")
            return
        }
        notifyPageSubscribe(
            host,
            mapId,
            "updated"
        )
    }

    /**
     * Cluster clicks bypass the shared page event and go through the service path under
     * "mapMarkerClusterClick", with a single "cluster" object.
     */
    internal fun notifyMarkerClusterClick(
        host: Host?,
        mapId: String,
        clusterId: Long?,
        center: LatLng,
        markerIds: List<Long>
    ) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyOnMarkerClusterClick host is null!")
            return
        }
        val jsonData = JSONObject().apply {
            put("mapId", mapId)
            put("cluster", JSONObject().apply {
                // A null clusterId drops the key entirely, unlike markerId above, which is kept as
                // JSON null.
                if (clusterId != null) {
                    put("clusterId", clusterId)
                }
                put("center", JSONObject().apply {
                    put("longitude", center.longitude)
                    put("latitude", center.latitude)
                })
                // JSONArray(collection) copies the ids in list order, so [3, 7] becomes
                // "markerIds":[3,7].
                put("markerIds", JSONArray(markerIds))
            })
        }.toString()
        notifyServiceSubscribe(host, "mapMarkerClusterClick", jsonData)
    }

    internal fun notifyMarkerClusterCreate(
        host: Host?,
        mapId: String,
        clusterId: Int,
        center: LatLng,
        markerIds: List<Long>
    ) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyOnMarkerClusterCreate host is null!")
            return
        }
        val jsonData = JSONObject().apply {
            put("mapId", mapId)
            // Create wraps its one cluster in a "clusters" array, whereas click uses a single
            // "cluster" object. Here clusterId is a non-null Int, so the key is always present.
            put("clusters", JSONArray().apply {
                put(JSONObject().apply {
                    put("clusterId", clusterId)
                    put("center", JSONObject().apply {
                        put("longitude", center.longitude)
                        put("latitude", center.latitude)
                    })
                    put("markerIds", JSONArray(markerIds))
                })
            })
        }.toString()
        notifyServiceSubscribe(host, "mapMarkerClusterCreate", jsonData)
    }

    internal fun notifyRegionChange(
        host: Host?,
        mapId: String,
        isBegin: Boolean,
        causedBy: String? = null,
        rotate: Float? = null,
        skew: Float? = null,
        scale: Float? = null,
        centerLongitude: Double? = null,
        centerLatitude: Double? = null,
        southwestLongitude: Double? = null,
        southwestLatitude: Double? = null,
        northeastLongitude: Double? = null,
        northeastLatitude: Double? = null
    ) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyOnRegionChange host is null!")
            return
        }
        // The same type string goes into the detail and, through extParams, onto the top level of
        // the payload.
        val type =  if(isBegin) "begin" else "end"
        val eventDetailJson = JSONObject()
            .put("type", type).apply {
                // A begin event carries only causedBy. In org.json, put with a null value removes
                // the key, so a null causedBy leaves the detail as {"type":"begin"}.
                if (isBegin) {
                    put("causedBy", causedBy)
                } else {
                    // The same null rule applies to end events: unset rotate, skew or scale are
                    // absent. A nested point whose two values are both null ends up as an empty
                    // object, such as "centerLocation":{}.
                    put("rotate", rotate)
                    put("skew", skew)
                    put("scale", scale)
                    put(
                        "centerLocation",
                        JSONObject()
                            .put("longitude", centerLongitude)
                            .put("latitude", centerLatitude)
                    )
                    put(
                        "region",
                        JSONObject()
                            .put(
                                "southwest",
                                JSONObject()
                                    .put("longitude", southwestLongitude)
                                    .put("latitude", southwestLatitude)
                            )
                            .put(
                                "northeast",
                                JSONObject()
                                    .put("longitude", northeastLongitude)
                                    .put("latitude", northeastLatitude)
                            )
                    )
                }
            }
        // For a begin event the result reads
        // {"mapId":"m1","eventName":"regionchange","detail":{"type":"begin",...},"type":"begin"}.
        notifyPageSubscribe(host, mapId, "regionchange", eventDetailJson, JSONObject().put("type", type))
    }

    /**
     * The signature is computed from the same event name, JSON string and 0 that are sent, so the
     * string must not be altered after signing.
     */
    private fun notifyServiceSubscribe(host: Host?, eventName: String, jsonData: String) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyServiceSubscribeHandler host is null!")
            return
        }
        ExtFinEventHelper.notifyServiceSubscribeHandler(
            host,
            eventName,
            jsonData,
            0,
            SmDigestSigner.signParam(eventName, jsonData, 0)
        )
    }

    /**
     * All page events are sent under custom_event_onMapTask. A separate mapContext object carrying
     * only the mapId travels beside the signed payload.
     */
    private fun notifyPageSubscribe(
        host: Host?,
        mapId: String,
        eventName: String,
        detail: JSONObject? = null,
        extParams: JSONObject? = null
    ) {
        if (host == null) {
            FLog.e("PageSubscribeMapEventNotifier", "notifyPageSubscribeHandler host is null!")
            return
        }
        val jsonData = buildEventJson(mapId, eventName, detail, extParams)
        val mapContext = JSONObject().also {
            it.put("mapId", mapId)
        }
        ExtFinEventHelper.notifyPageSubscribeHandler(
            host,
            "custom_event_onMapTask",
            jsonData,
            null,
            SmDigestSigner.signParams("custom_event_onMapTask", jsonData, null),
            mapContext
        )
    }

    /**
     * Keys are written in order: mapId, eventName, optional detail, then each extParams key.
     * Because put replaces existing values, an extParams key named mapId, eventName or detail
     * would overwrite the earlier value.
     */
    private fun buildEventJson(
        mapId: String,
        eventName: String,
        eventDetail: JSONObject?,
        extParams: JSONObject?
    ): String {
        return JSONObject().apply {
            put("mapId", mapId)
            put("eventName", eventName)
            if (eventDetail != null) {
                put("detail", eventDetail)
            }
            extParams?.keys()?.let { keys ->
                while (keys.hasNext()) {
                    val key = keys.next()
                    put(key, extParams.get(key))
                }
            }
        }.toString()
    }

}
