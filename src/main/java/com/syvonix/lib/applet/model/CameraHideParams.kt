/*
 * Holds one mutable flash string; visible only within this module.
 */
package com.syvonix.lib.applet.model

internal data class CameraHideParams(
        var flash: String
)
