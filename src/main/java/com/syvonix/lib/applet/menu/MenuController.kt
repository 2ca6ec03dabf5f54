package com.syvonix.lib.applet.menu

/**
 * Controls an applet screen's more menu; a host app's capsule handler decides whether the default
 * one ([DefaultMenuController]) opens.
 */
interface MenuController
