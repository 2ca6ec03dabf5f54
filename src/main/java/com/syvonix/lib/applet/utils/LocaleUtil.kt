package com.syvonix.lib.applet.utils

import android.content.res.Configuration
import java.util.Locale

/**
 * The language the SDK sends in its `lang` header.
 */
object LocaleUtil {
    /** The default locale's language tag, e.g. "en-US". */
    fun getLanguage(): String = Locale.getDefault().toLanguageTag()

    /** The app's locale: the default one. */
    fun locale(): Locale = Locale.getDefault()

    fun setLocale(config: Configuration, locale: Locale) = config.setLocale(locale)
}
