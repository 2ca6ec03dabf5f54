package com.syvonix.lib.applet.page.view.moremenu

/**
 * An item the host app registers in the applet's more menu: clicking it hands its id and title back
 * to the host app's capsule handler.
 */
class MoreMenuItem(val id: String, val title: String)
