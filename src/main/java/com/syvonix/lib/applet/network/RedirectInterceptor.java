/*
 * Follows HTTP redirects inside one interceptor call, reissuing the request to each Location until
 * a non-redirect response arrives or the redirect cannot be followed.
 */
package com.syvonix.lib.applet.network;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * 重定向拦截器
 */

public final class RedirectInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        while (response.isRedirect()) {
            String location = response.header("Location");
            if (location != null && location.length() != 0) {
                // Resolving against the URL that produced this response lets relative Locations
                // work; a null result ends the loop and returns the redirect response.
                HttpUrl url = response.request().url().resolve(location);
                if (url == null) {
                    break;
                }
                Request.Builder builder = request.newBuilder();
                request = builder.url(url.toString()).build();
                // Closed before proceeding so its connection is released.
                response.close();
                response = chain.proceed(request);
            } else {
                break;
            }

        }
        return response;
    }
}
