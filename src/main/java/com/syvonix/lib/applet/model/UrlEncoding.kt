package com.syvonix.lib.applet.model

import java.net.URLEncoder

/**
 * The URL with each character that may not stand in a URL as it is (non-ASCII, spaces, quotes,
 * braces) percent-encoded in UTF-8; what is already a URL character is kept, so encoding twice
 * changes nothing.
 */
fun encodeUrl(url: String): String {
    val out = StringBuilder()
    url.codePoints().forEach { cp ->
        val text = String(Character.toChars(cp))
        if (cp in 0x21..0x7e && text !in KEPT_OUT) out.append(text)
        else out.append(URLEncoder.encode(text, "UTF-8").replace("+", "%20"))
    }
    return out.toString()
}

private val KEPT_OUT = setOf("\"", "<", ">", "\\", "^", "`", "{", "|", "}")
