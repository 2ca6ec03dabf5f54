package com.syvonix.lib.applet.media.video.danmaku

/** The way danmaku cross the view (the `dm_direction` attribute's values). */
enum class DanmakuDirection(@JvmField val value: Int) {
    RIGHT_LEFT(0);

    companion object {
        /** The direction of [value]; right to left when none has it. */
        @JvmStatic
        fun fromValue(value: Int): DanmakuDirection = values().firstOrNull { it.value == value } ?: RIGHT_LEFT
    }
}
