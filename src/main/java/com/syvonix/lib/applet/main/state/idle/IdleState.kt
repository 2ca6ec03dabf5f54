package com.syvonix.lib.applet.main.state.idle

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.state.AbsFinAppletState

/** The launch states' first state: nothing has started yet. */
class IdleState(host: Host) : AbsFinAppletState(host)
