package com.syvonix.lib.applet.devtools.message

/** The JS engine's listener of the debug session (bound with its thread's handler). */
interface Listener
