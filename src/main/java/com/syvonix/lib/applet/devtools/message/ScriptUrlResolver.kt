package com.syvonix.lib.applet.devtools.message

/** The URL a script is shown under in the debugger, made from its id. */
object ScriptUrlResolver {
    fun resolve(scriptId: String): String = "file:///${scriptId.trimStart('/')}"
}
