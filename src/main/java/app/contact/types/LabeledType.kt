package app.contact.types

/**
 * A data row's type as its label ("home", "custom", ...) and, for the custom type, the row's own
 * label.
 */
data class LabeledType(val type: String, val label: String?)
