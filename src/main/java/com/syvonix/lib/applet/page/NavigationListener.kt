/*
 * Navigation callbacks with empty defaults; onNavigationStart maps "navigateBack" and "navigateTo"
 * to their hooks and ignores every other action.
 */
package com.syvonix.lib.applet.page

interface NavigationListener {

    fun onNavigateTo() {}

    fun onNavigateBack() {}

    /**
     * Dispatches the navigation action to [onNavigateBack] or [onNavigateTo].
     */
    fun onNavigationStart(action: String) {
        if (action == "navigateBack") {
            onNavigateBack()
        }
        if (action == "navigateTo") {
            onNavigateTo()
        }
    }

    fun onNavigationEnd(action: String) {}
}
