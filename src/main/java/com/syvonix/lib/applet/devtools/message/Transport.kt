package com.syvonix.lib.applet.devtools.message

/** The JS engine's side of the debugger: where the debug agent's session runs. */
interface Transport
