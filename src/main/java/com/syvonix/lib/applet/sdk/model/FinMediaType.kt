package com.syvonix.lib.applet.sdk.model

/** The kind of a long-pressed medium (`FinMediaInfo.mediaType`); no caller names its values. */
enum class FinMediaType
