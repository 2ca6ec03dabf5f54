/*
 * Pairs a selection string with optional arguments for a content query.
 */
package app.contacts2

internal data class QuerySelection(
    val selection: String,
    val selectionArgs: Array<String>?,
)
