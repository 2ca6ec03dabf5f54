package com.syvonix.lib.applet.modules.base

/** Base of the SDK's applet-facing screens (feedback, notices, scanner). */
open class AppBaseActivity : BaseActivity()
