package com.syvonix.lib.applet.utils

import java.util.Locale

/**
 * The language the SDK sends in its `lang` header.
 */
object LocaleUtil {
    /** The default locale's language tag, e.g. "en-US". */
    fun getLanguage(): String = Locale.getDefault().toLanguageTag()
}
