package jsonbuilder

import org.json.JSONObject

/**
 * A JSON object built with `JsonPayload().apply { "key" to value }`; a JsonPayload value nests as
 * an object. toString gives the JSON text.
 */
class JsonPayload {
    private val json = JSONObject()

    infix fun String.to(value: Any?) {
        json.put(this, if (value is JsonPayload) value.json else value)
    }

    override fun toString(): String = json.toString()
}
