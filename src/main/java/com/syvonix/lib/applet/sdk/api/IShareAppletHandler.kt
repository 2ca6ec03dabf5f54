package com.syvonix.lib.applet.sdk.api

/** The host's share handler, named to the SDK by its class (`FinAppConfig.Builder.setShareAppletHandler`). */
interface IShareAppletHandler
