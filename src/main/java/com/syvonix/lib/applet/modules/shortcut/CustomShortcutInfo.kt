/*
 * Holds optional overrides for a shortcut's target activity class and intent URL.
 */
package com.syvonix.lib.applet.modules.shortcut

import androidx.annotation.Keep

@Keep
data class CustomShortcutInfo(
    val activityClassName: String?,
    val schema: String?
)
