package com.syvonix.lib.applet.main.event

/**
 * What reports the applet's launch marks (AppletEventReporter) is.
 */
interface MarkerViewFactory
