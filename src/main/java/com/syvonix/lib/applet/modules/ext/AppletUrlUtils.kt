/*
 * Collects independent string helpers used around the applet runtime: guarded JSON parsing through
 * the shared Gson instance, swapping the built-in applet wording for a configured or given name,
 * classifying and validating URLs, and normalising route paths by cutting the query and page
 * suffixes. Most helpers accept null and answer with an empty string or false instead of throwing.
 * replaceAppletText is the only one that reads shared state, taking its configuration from
 * FinAppEnv inside the applet process and from FinAppClient otherwise.
 */
package com.syvonix.lib.applet.modules.ext

import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import java.net.URL
import kotlin.math.min

/**
 * Only text that starts with "{" and ends with "}" reaches Gson, so arrays, bare values, blanks
 * and null give null; a syntax error is logged and also yields null.
 */
internal fun <T> jsonToObject(json: String?, clazz: Class<T>): T? {
    return if (json.isNullOrBlank()
        || !json.startsWith("{")
        || !json.endsWith("}")
    ) null else try {
        gSon.fromJson(json, clazz)
    } catch (e: com.google.gson.JsonSyntaxException) {
        FLog.e("JSON", "json2Object error: $e")
        null
    }
}

/**
 * Both terms are replaced everywhere with appName; a null appName returns the resource unchanged,
 * while an empty one deletes the terms.
 */
fun replaceAppName(resource: String, appName: String?): String {
    return if (appName != null) {
        resource.replace("小程序", appName).replace("mini-app", appName)
    } else {
        resource
    }
}

internal fun replaceAppletText(resource: String?, appName: String? = null): String {
    return if (resource != null) {
        // The configuration depends on which process runs this: FinAppEnv's config in the applet
        // process, the client's possibly null config anywhere else.
        val appletText = if (FinAppEnv.isAppletProcess) {
            FinAppEnv.finAppConfig.appletText
        } else {
            FinAppClient.finAppConfig?.appletText
        }
        // Text holding neither term, or a missing or blank appletText, comes back unchanged.
        if (!resource.contains("小程序") && !resource.contains("mini-app") ||
            appletText == null || appletText.isBlank()
        ) resource.nullToEmpty() else {
            // 先用占位符保护appName，替换完成后再还原
            val replaced = (if (!appName.isNullOrEmpty()) resource.replace(appName, "!@#") else resource)
                .replace("小程序", appletText)
                .replace("mini-app", appletText)
            // Example with appletText "Demo" and appName "My mini-app": "Open My mini-app
            // mini-app" becomes "Open My mini-app Demo", since the name was hidden during the
            // replacement.
            if (!appName.isNullOrEmpty()) replaced.replace("!@#", appName) else replaced
        }
    } else ""
}

// 判断是否为编码后的Http链接
fun String?.isEncodedHttpUrl(): Boolean {
    // The percent-encoded scheme prefix is compared ignoring case, so "HTTPS%3a%2f%2f..." also
    // matches; null gives false.
    return this?.startsWith("https%3A%2F%2F", true) == true ||
            this?.startsWith("http%3A%2F%2F", true) == true
}

fun String?.isWebSocketUrl(): Boolean {
    return if (this == null) {
        // Unlike the encoded check, this prefix test is case-sensitive, so "WS:" is not accepted.
        false
    } else startsWith("ws:") || startsWith("wss:")
}

// 判断字符串是否为合法的网址
fun String?.isValidWebUrl(): Boolean {
    if (this == null) {
        return false
    } else if (!Patterns.WEB_URL.matcher(this).matches()) {
        return false
    } else try {
        URL(this)
        return true
    } catch (e: Exception) {
        return false
    }
}

internal fun String?.nullToEmpty(): String {
    return this ?: ""
}

// 获取页面名称: 获取不带后缀的完整的路由路径，e.g. pages/xxx/xxx/xxx
internal fun String?.getPageName(): String {
    // Cuts at the first "?" and then drops one trailing ".html", so "pages/a/index.html?x=1" gives
    // "pages/a/index"; a whitespace-only result becomes empty.
    return if (isNullOrBlank()) "" else this?.substringBefore("?")?.removeSuffix(".html")
        ?.takeIf { it.isNotBlank() } ?: ""
}

// 获取页面名称: 获取不带后缀的完整的路由路径，e.g. pages/xxx/xxx/xxx
internal fun String?.stripPageSuffix(): String {
    return if (isNullOrBlank()) {
        ""
    } else {
        // Each suffix check looks at the whole original string, query included; when it matches,
        // the query is dropped before the suffix is removed, e.g. "pages/a.webview.js" gives
        // "pages/a".
        if (this!!.endsWith(".html")) {
            substringBefore("?").removeSuffix(".html")
        } else this
    }.let {
        if (this != null && endsWith(".webview.js")) {
            substringBefore("?").removeSuffix(".webview.js")
        } else it
    }.let {
        if (this != null && endsWith(".appservice.js")) {
            substringBefore("?").removeSuffix(".appservice.js")
        } else it
    }.let {
        if (it.isNotBlank()) {
            it
        } else ""
    }
}

internal fun String?.addHtmlSuffix(): String {
    return if (isNullOrBlank()) "" else
        this!!.substringBefore("?").let {
            if (it.isNotBlank()) {
                if (!it.endsWith(".html")) {
                    it.plus(".html")
                } else it
            } else ""
        }
}

fun String?.getQueryString(): String {
    if (isNullOrBlank()) {
        return ""
    }
    val queryIndex = this!!.indexOf("?")
    // A missing "?" or one at the very end both mean no query, e.g. "p?" gives empty and "p?a=1"
    // gives "a=1".
    if (queryIndex == -1 || queryIndex == this.length - 1) {
        return ""
    }
    return substring(queryIndex + 1)
}

/**
 * Only pieces with an "=" are kept, and a later duplicate key wins. For example
 * "a=1&b&c=2=3" gives {a=1, c=2=3}. Values are not URL-decoded.
 */
fun String.parseQueryParams(): Map<String, String> {
    return split("&")
        .map { it.split("=", limit = 2) }
        .mapNotNull { if (it.size == 2) it[0] to it[1] else null }
        .toMap()
}

internal fun String?.removeHtmlSuffix(): String {
    // Every ".html" anywhere in the string is removed, not only a trailing one.
    return if (isNullOrBlank()) "" else this!!.replace(".html", "")
}

fun String?.getPathWithoutQuery(): String {
    return if (isNullOrBlank()) "" else substringBefore("?")
}

// 获取最后一个"."之后的内容，没有"."时返回空字符串
internal fun String.removeDots(): String {
    // Example: "archive.tar.gz" gives "gz" and "README" gives empty.
    return substringAfterLast(".", "")
}

internal fun CharSequence?.isFinFileUrl(): Boolean {
    return this?.startsWith("finfile://") ?: false
}

// 如果字符串为空则返回默认值
internal fun String?.orDefault(defaultValue: String = "") = if (isNullOrEmpty()) defaultValue else this

internal fun String?.orElseGet(defaultValue: (String?) -> String): String {
    // The fallback receives the original value, null or empty here, so it can tell those two cases
    // apart.
    return if (isNullOrEmpty()) defaultValue(this) else this
}

/**
 * 判断是否均为数字
 */
internal fun CharSequence.isAllDigits(): Boolean {
    // Char.isDigit accepts Unicode digits from other scripts as well as 0-9; empty input counts as
    // not all digits.
    if (length == 0) {
        return false
    }
    indices.forEach {
        if (!get(it).isDigit()) {
            return false
        }
    }
    return true
}

/**
 * 根据传入长度截取字符串
 */
fun truncate(text: String?, maxLength: Int): String? {
    // A non-positive maxLength leaves the text whole rather than emptying it; otherwise at most
    // maxLength chars are kept, e.g. "abcdef" with 4 gives "abcd".
    return if (text == null || maxLength <= 0) text else text.substring(0, min(text.length, maxLength))
}

/**
 * 正则匹配去除空格
 */
fun String.removeWhitespace(): String {
    return this.replace("\\s".toRegex(), "")
}

/**
 * 获取路径的最后一段
 */
internal fun String.getLastPathSegment(): String? {
    val lastSegment = this.substringAfterLast("/")
    // A trailing slash gives null, e.g. "a/b/" gives null and "a/b" gives "b"; text without "/" is
    // returned whole.
    if (lastSegment.isBlank()) {
        return null
    } else {
        return lastSegment
    }
}

//是否有文字
fun CharSequence?.hasText(): Boolean {
    return (this != null && !TextUtils.isEmpty(this))
}
