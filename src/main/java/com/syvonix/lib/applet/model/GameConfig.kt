package com.syvonix.lib.applet.model

/** A game's config (its package's game.json, or the service's config update): the screen's orientation. */
data class GameConfig(val deviceOrientation: String? = null)
