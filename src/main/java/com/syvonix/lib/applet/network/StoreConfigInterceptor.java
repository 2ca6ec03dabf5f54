/*
 * Rewrites each outgoing request from a store configuration carried as JSON in a private header.
 * The header is parsed and then stripped, default headers are added from the config's keys, and
 * the part of the URL before the mop API path may be swapped for a configured server. Every
 * request then gets a lang header with the current language before it proceeds.
 */
package com.syvonix.lib.applet.network;

import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.HttpRequestUtils;
import com.syvonix.lib.applet.utils.LocaleUtil;

import java.io.IOException;

import kotlin.text.StringsKt;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class StoreConfigInterceptor implements Interceptor {
    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request.Builder requestBuilder = original.newBuilder();

        FinStoreConfig finStoreConfig = null;
        String configJsonStr;
        configJsonStr = original.header("fin-applet-store-config-json");

        // A missing or malformed header leaves finStoreConfig null, and the request then gets
        // default headers with no key, fingerprint or crypt type.
        try {
            finStoreConfig = (FinStoreConfig) CommonKt.getGSon().fromJson(configJsonStr, FinStoreConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestBuilder.removeHeader("fin-applet-store-config-json");
        if (finStoreConfig == null) {
            requestBuilder = HttpRequestUtils.addDefaultHeaders(requestBuilder, null, null, null);
        } else {
            HttpUrl url = original.url();
            String mopPath = "/api/v1/mop/";
            // Only the private APM data-report path uses the v2 marker and the APM server; every
            // other path uses v1 and the API server.
            if (url.encodedPath().contains("runtime/data-report/apm/private")) {
                mopPath = "/api/v2/mop/";
            }

            String realUrl = "";
            String host = "";
            if (mopPath.equals("/api/v1/mop/")) {
                host = finStoreConfig.getApiServer();
            } else if (mopPath.equals("/api/v2/mop/")) {
                host = finStoreConfig.getApmServer();
            }

            if (host == null || host.length() == 0) {
                requestBuilder = HttpRequestUtils.addDefaultHeaders(requestBuilder,
                        finStoreConfig.getSdkKey(),
                        finStoreConfig.getFingerprint(),
                        finStoreConfig.getCryptType());
            } else {
                // The prefix is cut before the v1 marker, else before the v2 marker, else the
                // whole URL is taken; for example, prefix P in P/api/v1/mop/x is replaced by host,
                // giving host/api/v1/mop/x.
                String url_str = url.toString();
                // Replace everything in front of the mop API path with the configured server
                realUrl = url_str.replace(
                        StringsKt.substringBefore(url_str, "/api/v1/mop/", StringsKt.substringBefore(url_str, "/api/v2/mop/", url_str)),
                        host);

                HttpUrl newUsl = HttpUrl.parse(realUrl);
                HttpRequestUtils.addDefaultHeaders(requestBuilder,
                        finStoreConfig.getSdkKey(),
                        finStoreConfig.getFingerprint(),
                        finStoreConfig.getCryptType());
                // If the rewritten string does not parse, the original URL is kept while the
                // default headers still apply.
                if (newUsl != null) {
                    requestBuilder.url(newUsl);
                }
            }
        }
        String lang = LocaleUtil.INSTANCE.getLanguage();

        Request request = requestBuilder.header("lang", lang).build();
        Response response = chain.proceed(request);
        return response;
    }
}
