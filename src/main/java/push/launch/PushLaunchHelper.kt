package push.launch

import org.json.JSONObject

/** Tells a push notification's click payload from other launch data. */
object PushLaunchHelper {

    /**
     * A vendor-channel push click hands the app a JSON object carrying the message id
     * (`msg_id`) as its launch data; anything else, a URL included, is not a push payload.
     */
    fun isPushPayload(content: String): Boolean {
        val text = content.trim()
        if (!text.startsWith("{")) return false
        return try {
            JSONObject(text).has("msg_id")
        } catch (e: Exception) {
            false
        }
    }
}
