package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo

/** The applet's version kind as a label (trial, development, ...); null for a release or an unknown kind. */
fun FinAppInfo.getAppTypeText(context: Context): String? = when (FinAppletType.parse(appType.orEmpty())) {
    FinAppletType.TRIAL -> context.getString(R.string.fin_applet_type_trial)
    FinAppletType.TEMPORARY -> context.getString(R.string.fin_applet_type_temporary)
    FinAppletType.REMOTE_DEBUG -> context.getString(R.string.fin_applet_type_remote_debug)
    FinAppletType.REVIEW -> context.getString(R.string.fin_applet_type_review)
    FinAppletType.DEVELOPMENT -> context.getString(R.string.fin_applet_type_development)
    FinAppletType.RELEASE, null -> null
}
