/*
 * Holds a page path and its identifier as an immutable value.
 */
package com.syvonix.lib.applet.modules.report.model

data class PageEventInfo(
        val pagePath: String,
        val pageId: String
)
