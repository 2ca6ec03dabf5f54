package com.syvonix.lib.applet.page.components.coverview.model

/** The cover a remove call names. */
class RemoveParams(val viewId: String? = null)
