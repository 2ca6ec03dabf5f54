/*
 * Compares a Resources object's density, densityDpi and screen dp size with the system Resources
 * and logs the first difference seen in each of the four values. When auto fix density is enabled,
 * it then overwrites those values with the system ones. Unless told to skip it, it also forces
 * font scale 1 and the app locale, then commits changes through a single updateConfiguration call.
 * Four module-wide flags remember which differences were already logged until resetAdjustFlags or
 * a setter clears them.
 */
package com.syvonix.lib.applet.modules.common.display

import android.content.res.Resources
import android.util.DisplayMetrics
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.LocaleUtil

/**
 * Keeps the display metrics of FinApp resources in line with the system resources.
 */
internal object DisplayDensityFixer {

    /**
     * Each flag turns true the first time its value differs from the system's, and then stops
     * further logging for that value, even if the value changes again.
     */
    private var densityAdjusted = false
    private var densityDpiAdjusted = false
    private var screenWidthAdjusted = false
    private var screenHeightAdjusted = false

    /**
     * Captured once when the object initializes, but its metrics and configuration are read again
     * on every call.
     */
    private val systemResources: Resources = Resources.getSystem()

    /**
     * Syncs density, densityDpi and screen size with the system when auto fix density is enabled.
     * Unless [skipLocale] is set, also resets fontScale to 1f and applies the app locale.
     */
    fun applyDisplayConfig(resources: Resources, skipLocale: Boolean) {
        val displayMetrics = resources.displayMetrics
        val config = resources.configuration
        val systemDisplayMetrics: DisplayMetrics = systemResources.displayMetrics
        val systemConfig = systemResources.configuration

        val systemDensity = systemDisplayMetrics.density
        val systemDensityDpi = systemDisplayMetrics.densityDpi
        val systemScreenWidthDp = systemConfig.screenWidthDp
        val systemScreenHeightDp = systemConfig.screenHeightDp

        // log existing difference from system
        run {
            var logContent = ""
            // Logging depends only on the flag, not on the auto fix setting, so a density of 3.0
            // against a system 2.75 is logged once even when nothing is corrected.
            if (!isDensityAdjusted() && displayMetrics.density != systemDensity) {
                setDensityAdjusted(true)
                logContent += "\ndensity:${displayMetrics.density} system:$systemDensity"
            }
            if (!isDensityDpiAdjusted() && displayMetrics.densityDpi != systemDensityDpi) {
                setDensityDpiAdjusted(true)
                logContent += "\ndensityDpi:${displayMetrics.densityDpi} system:$systemDensityDpi"
            }
            if (!isScreenWidthAdjusted() && config.screenWidthDp != systemScreenWidthDp) {
                setScreenWidthAdjusted(true)
                logContent += "\nscreenWidthDp:${config.screenWidthDp} system:$systemScreenWidthDp"
            }
            if (!isScreenHeightAdjusted() && config.screenHeightDp != systemScreenHeightDp) {
                setScreenHeightAdjusted(true)
                logContent += "\nscreenHeightDp:${config.screenHeightDp} system:$systemScreenHeightDp"
            }
            if (logContent.isNotEmpty()) FLog.d("Resources", "diff density $logContent")
        }

        // update displayMetrics and config to sync with system
        var changed = false
        // The client config wins when it is present; otherwise FinAppEnv's config is read only
        // after FinAppEnv is initialized, and with neither, no metric is altered.
        if (FinAppClient.finAppConfig?.isAutoFixDensity ?: (FinAppEnv.isInit && FinAppEnv.finAppConfig.isAutoFixDensity)) {
            if (displayMetrics.density != systemDensity) {
                // Mutates the DisplayMetrics and Configuration objects in place; the later
                // updateConfiguration call commits them to the resources.
                displayMetrics.density = systemDensity
                changed = true
            }
            if (displayMetrics.densityDpi != systemDensityDpi) {
                displayMetrics.densityDpi = systemDensityDpi
                changed = true
            }
            if (config.screenWidthDp != systemScreenWidthDp) {
                config.screenWidthDp = systemScreenWidthDp
                changed = true
            }
            if (config.screenHeightDp != systemScreenHeightDp) {
                config.screenHeightDp = systemScreenHeightDp
                changed = true
            }
        }

        // Font scale and locale are forced whether or not auto fix density is on; skipLocale is
        // the only way to leave them untouched.
        if (!skipLocale) {

            if (config.fontScale != 1f) {
                config.fontScale = 1f
                changed = true
            }

            val locale = LocaleUtil.locale()
            if (config.locale != locale) {
                LocaleUtil.setLocale(config, locale)
                changed = true
            }
        }

        // update changes
        if (changed) resources.updateConfiguration(config, displayMetrics)
    }

    fun isDensityAdjusted(): Boolean {
        return densityAdjusted
    }

    fun setDensityAdjusted(densityAdjusted: Boolean) {
        this.densityAdjusted = densityAdjusted
    }

    fun isDensityDpiAdjusted(): Boolean {
        return densityDpiAdjusted
    }

    fun setDensityDpiAdjusted(densityDpiAdjusted: Boolean) {
        this.densityDpiAdjusted = densityDpiAdjusted
    }

    fun isScreenHeightAdjusted(): Boolean {
        return screenHeightAdjusted
    }

    fun setScreenHeightAdjusted(screenHeightAdjusted: Boolean) {
        this.screenHeightAdjusted = screenHeightAdjusted
    }

    fun isScreenWidthAdjusted(): Boolean {
        return screenWidthAdjusted
    }

    fun setScreenWidthAdjusted(screenWidthAdjusted: Boolean) {
        this.screenWidthAdjusted = screenWidthAdjusted
    }

    /**
     * Clears only the logging flags so each difference is logged again; it restores no metrics.
     */
    fun resetAdjustFlags() {
        densityAdjusted = false
        densityDpiAdjusted = false
        screenWidthAdjusted = false
        screenHeightAdjusted = false
    }


}
