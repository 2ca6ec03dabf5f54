/*
 * Decides whether the urls an applet uses for downloads, uploads, requests, sockets and business
 * pages pass the runtime domain rules, and hands non-web urls to other apps. Each public check
 * method passes one list from AppRuntimeDomain to checkDomain. checkDomain records the url per
 * type in checkedUrls, then runs ordered tests: a port check, the skip flag, local-applet
 * exemptions, the blacklist, the whitelist and prefix or "*." pattern matching. getCachedUrl reads
 * back the last url recorded for a type. openExternalUrl sends tel, sms, mailto and configured
 * schemes to Android intents and returns false only for http or about:blank urls it leaves
 * unhandled.
 */
package com.syvonix.lib.applet.domain

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletdir.AppletStoreDirProvider
import com.syvonix.lib.applet.main.IntentsKt
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.encodeUrl
import com.syvonix.lib.applet.modules.ext.hasText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import java.net.URL
import java.net.URLDecoder
import java.util.Locale

/**
 * skipChecks bypasses every rule except the port test, because that test runs first in
 * checkDomain.
 */
class DomainChecker(private val host: Host, private val runtimeDomain: AppRuntimeDomain?, private val skipChecks: Boolean) {

    companion object {
        private const val TAG = "DomainChecker"

    }
    /**
     * Keyed by the type label ("download", "upload", "request", "socket", "business"); each check
     * overwrites the earlier entry for that type, even with null or a rejected url.
     */
    private val checkedUrls = mutableMapOf<String, String?>()

    fun checkDownloadDomain(url: String?): DomainCheckResult {
        return checkDomain("download", runtimeDomain?.service?.download, url)
    }

    fun checkUploadDomain(url: String?): DomainCheckResult {
        return checkDomain("upload", runtimeDomain?.service?.upload, url)
    }

    fun checkRequestDomain(url: String?): DomainCheckResult {
        return checkDomain("request", runtimeDomain?.service?.request, url)
    }

    fun checkSocketDomain(url: String?): DomainCheckResult {
        return checkDomain("socket", runtimeDomain?.service?.socket, url)
    }

    /**
     * Non-network urls return LEGAL without passing through checkDomain, so they are never
     * recorded under "business".
     */
    fun checkBusinessDomain(url: String?): DomainCheckResult {
        if (URLUtil.isNetworkUrl(url))// 不检验非网络地址
            return checkDomain("business", runtimeDomain?.business?.domains, url)
        else
            return DomainCheckResult.LEGAL
    }

    // ws/wss addresses are read as http/https so that URL can parse them and report the default port
    private fun isPortIllegal(url: String?): Boolean {
        return !url.isNullOrEmpty() && try {
            URL(encodeUrl(url.replace(Regex("^wss://"), "https://").replace(Regex("^ws://"), "http://"))).run {
                port.let {
                    if (it == -1) {
                        defaultPort
                    } else it
                }
            }.run { this !in 1..65535 }
        } catch (t: Exception) {
            t.printStackTrace()
            // Any parse failure counts as illegal, so a malformed url is reported as
            // ILLEGAL_PORT_EXCEEDS_LIMIT.
            true
        }
    }

    private fun checkDomain(type: String, domains: List<String>?, url: String?): DomainCheckResult {
        FLog.d(TAG, "checkDomain : $type $domains $url")

        // Recorded before any test, so getCachedUrl also returns urls that are rejected below.
        checkedUrls[type] = url

        // Order matters: the blacklist is tested before every whitelist rule, so a blacklisted url
        // is rejected even when a whitelist entry, including ".*", covers it.
        when {
            isPortIllegal(url) -> {
                return DomainCheckResult.ILLEGAL_PORT_EXCEEDS_LIMIT
            }
            skipChecks -> {
                return DomainCheckResult.LEGAL
            }
            host.finAppInfo.isLocalApplet && runtimeDomain == null -> {
                return DomainCheckResult.LEGAL
            }
            // The literal text "null" is treated like a missing url.
            url.isNullOrBlank() || url =="null" -> {
                return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
            }
            matchesDomain(url, runtimeDomain?.blacklist?.domains) -> {
                FLog.d(TAG, "url in blacklist")
                return DomainCheckResult.ILLEGAL_IN_BLACKLIST
            }
            // Without a whitelist, a local interface applet accepts any url that escaped the
            // blacklist, and the per-type lists are ignored.
            host.finAppInfo.isLocalInterfaceApplet && runtimeDomain?.whitelist == null -> {
                return DomainCheckResult.LEGAL
            }
            runtimeDomain?.whitelist?.domains?.contains(".*") == true -> {
                FLog.d(TAG, "url is legal")
                return DomainCheckResult.LEGAL
            }
            // The per-type list and the whitelist are joined; either one may be null and then adds
            // nothing.
            matchesDomain(url, (domains
                    ?: emptyList()) + (runtimeDomain?.whitelist?.domains ?: emptyList())) -> {
                FLog.d(TAG, "url is legal")
                return DomainCheckResult.LEGAL
            }
            else -> {
                FLog.d(TAG, "url not in domain list")
                return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
            }
        }
    }

    private fun matchesDomain(url: String?, domains: List<String>?): Boolean {
        when {
            domains.isNullOrEmpty() -> return false
            else -> return domains.any {
                val lowerUrl = url?.lowercase(Locale.getDefault())
                if (lowerUrl?.startsWith(it) == true && endsAtHostBoundary(it, lowerUrl.substring(it.length))) {
                    return@any true
                }
                if (it.split("*.").size != 2) {
                    return@any false
                }
                if (url == null) {
                    return@any false
                }
                val match = Regex("^${it.replace(".","\\.").replace("*\\.","([a-zA-Z0-9\\-_]+\\.)+")}(?![0-9a-zA-Z\\-\\.])").find(url)
                if (match == null || !endsAtHostBoundary(it, url.substring(match.range.last + 1))) {
                    return@any false
                }
                return@any true
            }
        }
    }

    // An entry without a path only matches when the url's host ends right where the entry ends.
    private fun endsAtHostBoundary(domain: String, rest: String): Boolean {
        val afterScheme = domain.substringAfter("://", domain)
        // An entry that carries a path, query or fragment after its scheme accepts any
        // continuation of the url.
        if (afterScheme.any { c -> c == '/' || c == '?' || c == '#' }) {
            return true
        }
        if (rest.isEmpty()) {
            return true
        }
        if (rest[0] !in "/:?#") {
            return false
        }
        return '@' !in rest.substringBefore('/').substringBefore('?').substringBefore('#')
    }

    /**
     * Returns null when nothing was checked for that type, or when the last url checked was null.
     */
    fun getCachedUrl(type: String): String? {
        return checkedUrls[type]
    }


    /**
     * Launch failures are only logged and still count as handled (true). The branches are tried in
     * order: tel, sms, mailto, the router scheme together with alipay and weixin, then app-info
     * schemes and finally config schemes.
     */
    fun openExternalUrl(context: Context, url: String): Boolean {
        val scheme = context.getString(R.string.fin_applet_router_url_scheme)
        when {
            url.startsWith("tel:") -> {
                try {
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                } catch (e: Exception) {
                    e.printStackTrace()
                    FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                }
                return true
            }
            url.startsWith("sms:") -> {
                try {
                    val formattedSmsUrl = normalizeQuery(url, "sms://", "sms:")
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(formattedSmsUrl)).apply {
                        putExtra("sms_body", getBodyParam(formattedSmsUrl))
                    }
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                }
                return true
            }
            url.startsWith("mailto:") -> {
                try {
                    val formattedSmsUrl = normalizeQuery(url, "mailto://", "mailto:")
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(formattedSmsUrl)).apply {
                        putExtra(Intent.EXTRA_TEXT, getBodyParam(formattedSmsUrl))
                    }
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                }

                return true
            }
            // && binds tighter than ||, so the router-scheme prefix applies only when the resource
            // string has text.
            scheme.hasText() && url.startsWith(scheme) || url.startsWith("alipay") || url.startsWith("weixin") -> {
                try {
                    val intent = Intent()
                            .setAction(Intent.ACTION_VIEW)
                            .setData(Uri.parse(url))
                    context.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                }
                return true
            }
            // Once finAppInfo.schemes is non-null, the when ends here even if no entry matches, so
            // finAppConfig.schemes is not consulted and control reaches the http test below.
            host.finAppInfo.schemes != null -> {
                host.finAppInfo.schemes?.let { schemes ->
                    schemes.forEach {
                        if (it.hasText() && url.startsWith(it)) {
                            try {
                                // FLAG_ACTIVITY_NEW_TASK is needed because the context here may
                                // not be an Activity.
                                val intent = Intent().setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(url))
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                            }
                            return true
                        }
                    }
                }
            }
            host.finAppConfig.schemes != null -> {
                host.finAppConfig.schemes?.let { schemes ->
                    schemes.forEach {
                        if (it.hasText() && url.startsWith(it)) {
                            try {
                                val intent = Intent().setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse(url))
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                FLog.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
                            }
                            return true
                        }
                    }
                }
            }
        }
        // An image url ("wx_fmt=jpeg") opens in the media viewer, with an Activity; with any other
        // context the url is left to the caller.
        if (url.startsWith("http")||url == "about:blank") {
            if(url.contains("wx_fmt=jpeg")){
                val activity = context as? Activity
                if (activity != null) {
                    val dataProvider = AppletStoreDirProvider.createByAppConfig(context, host.appConfig)
                    val list = arrayListOf(MediaViewerData(1, url, true))
                    IntentsKt.startMediaViewer(activity, host.appId, list, 0, dataProvider.dirForWrite.absolutePath, null)
                    return true
                }
            }
            return false
        }
        // Any other scheme counts as handled even when no branch launched anything.
        return true
    }

    /**
     * Returns the first "body" parameter, matched case-insensitively and decoded as UTF-8.
     * Example: "sms:1?Body=a%20b" yields "a b". "body=" has no value and is skipped, while a value
     * of only spaces yields "". A malformed escape throws into the caller's try block.
     */
    private fun getBodyParam(url: String): String? {
        val params = url.substringAfter("?", "")
        if (params.isEmpty()) {
            return null
        }
        val paramArray = params.split("&")
        for (param in paramArray) {
            val index = param.indexOf("=")
            if (index > 0 && index < param.length - 1
                    && "body".equals(param.substring(0, index), ignoreCase = true)) {
                val value = param.substring(index + 1)
                if (value.isBlank()) {
                    return ""
                }
                return URLDecoder.decode(value, "UTF-8")
            }
        }
        return null
    }

    private fun normalizeQuery(url: String, scheme: String, prefixSchemes: String): String {
        val smsParamUrl = url.replace(scheme, prefixSchemes)
        val questionIndex = smsParamUrl.indexOf("?")
        if (questionIndex != -1 && questionIndex <= smsParamUrl.indexOf("&")) {
            return smsParamUrl
        }
        return smsParamUrl.replaceFirst("&", "?")
    }
}
