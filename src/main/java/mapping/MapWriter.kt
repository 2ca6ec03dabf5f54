/*
 * Converts nested values between untyped string-keyed maps and typed objects, with caller-supplied
 * lambdas parsing or serializing each nested map; putters skip null values and leave any existing
 * entry untouched.
 */
package mapping

/** Reads and writes the channel's contact maps; absent or mistyped values read as null/empty. */
object MapWriter {
    fun getString(map: Map<String, Any?>, key: String): String? = map[key] as? String

    @Suppress("UNCHECKED_CAST")
    fun <T> getObject(map: Map<String, Any?>, key: String, parser: (Map<String, Any?>) -> T): T? =
        (map[key] as? Map<String, Any?>)?.let(parser)

    @Suppress("UNCHECKED_CAST")
    fun <T> getList(map: Map<String, Any?>, key: String, parser: (Map<String, Any?>) -> T): List<T> =
        (map[key] as? List<*>)?.mapNotNull { (it as? Map<String, Any?>)?.let(parser) } ?: emptyList()

    fun putString(map: MutableMap<String, Any?>, key: String, value: String?) {
        if (value != null) map[key] = value
    }

    fun <T> putList(map: MutableMap<String, Any?>, key: String, list: List<T>, fn: (T) -> Any?) {
        // Always writes, even for an empty list, and replaces any existing entry.
        map[key] = list.map(fn)
    }

    fun <T> putObject(map: MutableMap<String, Any?>, key: String, value: T?, fn: (T) -> Any?) {
        if (value != null) map[key] = fn(value)
    }
}
