package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host

/**
 * The HTTP client settings of one running applet (FinContext makes it on first use). Its request
 * members come with the network JS APIs, which are not in the build yet.
 */
class OkHttpUtil(val host: Host)
