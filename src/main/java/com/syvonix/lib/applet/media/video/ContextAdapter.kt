package com.syvonix.lib.applet.media.video

import android.app.Activity

/** The page's activity as the environment a player is set up with. */
class ContextAdapter(val activity: Activity) : PlayerEnv
