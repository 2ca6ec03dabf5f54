package com.syvonix.lib.applet.media.video.danmaku

/** A view that shows danmaku (the danmaku surface of a video). */
interface DanmakuView
