/*
 * Routes API calls by name to the JsApi handlers from getHandlers(), whose keys also form the list
 * that apis() reports. The generic JSON invoke always throws, and every lifecycle hook does
 * nothing.
 */
package com.syvonix.lib.applet.interfaces.api

import android.content.Intent
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.IApi
import org.json.JSONException
import org.json.JSONObject

interface ApiDispatcher : IApi {
    class ApiNotSupportedException(api: String) : RuntimeException("The api($api) not supported")

    fun getHandlers(): Map<String, JsApi>

    fun invokeAsync(api: String, params: String, callback: ICallback) {
        /**
         * An unknown name throws ApiNotSupportedException instead of reaching any callback.
         */
        val handler = getHandlers()[api] ?: throw ApiNotSupportedException(api)
        handler.invoke(api, params, callback)
    }

    @Throws(JSONException::class)
    fun invokeSync(api: String, params: String): String? {
        // Returns null both for an unknown name and when the handler itself returns null.
        return getHandlers()[api]?.invokeSync(api, params)
    }

    override fun apis(): Array<String> {
        return getHandlers().keys.toTypedArray()
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
        throw UnsupportedOperationException("Do not use this, use IApiInner.invokeAsync(String, String, ICallback)")
    }

    override fun onCreate() {}

    override fun onResume() {}

    override fun onPause() {}

    override fun onDestroy() {}

    override fun onNewIntent(intent: Intent?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {}

}
