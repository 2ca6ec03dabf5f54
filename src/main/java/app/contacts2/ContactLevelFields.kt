/*
 * Groups six nullable contact-level values into one data class that is compared and copied by
 * value.
 */
package app.contacts2

internal data class ContactLevelFields(
    val displayName: String?,
    val isFavorite: Boolean?,
    val customRingtone: String?,
    val sendToVoicemail: Boolean?,
    val lastUpdatedTimestamp: Long?,
    val lookupKey: String?,
)
