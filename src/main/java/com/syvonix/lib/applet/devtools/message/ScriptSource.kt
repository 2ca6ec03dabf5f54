/*
 * Serializable script record whose url, if omitted, comes from ScriptUrlResolver applied to
 * scriptId.
 */
package com.syvonix.lib.applet.devtools.message

import com.syvonix.lib.applet.devtools.json.annotation.JsonField

class ScriptSource(
        @field:JsonField @JvmField val scriptId: String,
        @field:JsonField @JvmField val url: String = ScriptUrlResolver.resolve(scriptId)
)
