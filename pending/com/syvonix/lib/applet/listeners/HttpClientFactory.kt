package com.syvonix.lib.applet.listeners

import com.syvonix.lib.applet.f.c.x_2
import java.util.concurrent.TimeUnit

object HttpClientFactory : () -> x_2 {
    override fun invoke(): x_2 {
        // Each call builds a fresh instance with three 100-second durations.
        return x_2.b_2().a(100, TimeUnit.SECONDS)
                .c(100, TimeUnit.SECONDS)
                .d(100, TimeUnit.SECONDS).a()
    }
}
