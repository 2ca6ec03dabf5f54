package com.syvonix.lib.applet.network;

import com.syvonix.lib.applet.f.c.a0_2;
import com.syvonix.lib.applet.f.c.c0_2;
import com.syvonix.lib.applet.f.c.t_2;
import com.syvonix.lib.applet.f.c.u;

import java.io.IOException;

/**
 * 重定向拦截器
 */

public final class RedirectInterceptor implements u {
    /**
     * Re-sends the request to each Location target. It stops when Location is missing or empty, or
     * cannot be turned into a URL.
     */
    @Override
    public c0_2 a(u.a_2 chain) throws IOException {
        a0_2 request = chain.a();
        c0_2 response = chain.a(request);
        while (response.r()) {
            String location = response.a("Location");
            if (location != null && location.length() != 0) {
                t_2 url = response.x().g().b(location);
                if (url == null) {
                    break;
                }
                String u = url.toString();
                a0_2.a_2 builder = request.f();
                request = builder.b(u.toString()).a();
                response = chain.a(request);
            } else {
                break;
            }

        }
        return response;
    }
}
