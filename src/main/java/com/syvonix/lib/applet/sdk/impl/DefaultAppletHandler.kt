package com.syvonix.lib.applet.sdk.impl

import com.syvonix.lib.applet.sdk.api.IAppletHandler

/** The SDK's handler of applet requests, for the host to override what it answers. */
open class DefaultAppletHandler : IAppletHandler
