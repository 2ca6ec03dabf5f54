package com.syvonix.lib.applet.debugger.json

import com.syvonix.lib.applet.devtools.json.annotation.JsonField
import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes the debugger's messages as JSON: each field marked with [JsonField] under its own name,
 * a nested message as an object; a null field is left out.
 */
class ObjectMapper {
    fun <T> convert(value: Any, type: Class<T>): T = type.cast(toJson(value))

    private fun toJson(value: Any): JSONObject {
        val json = JSONObject()
        var type: Class<*>? = value.javaClass
        while (type != null) {
            type.declaredFields.filter { it.isAnnotationPresent(JsonField::class.java) }.forEach { field ->
                field.isAccessible = true
                val fieldValue = field.get(value) ?: return@forEach
                json.put(field.name, when (fieldValue) {
                    is JSONObject, is JSONArray, is String, is Number, is Boolean -> fieldValue
                    else -> toJson(fieldValue)
                })
            }
            type = type.superclass
        }
        return json
    }
}
