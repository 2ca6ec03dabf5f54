package com.syvonix.lib.applet.page.view

import android.content.Context
import android.widget.LinearLayout
import com.syvonix.lib.applet.config.AppConfig

/** The applet's tab bar, made once its app config is read. */
class TabBar(context: Context, private val appConfig: AppConfig) : LinearLayout(context)
