package com.syvonix.lib.applet.network;

import com.syvonix.lib.applet.client.FinStoreConfig;
import com.syvonix.lib.applet.f.c.a0_2;
import com.syvonix.lib.applet.f.c.c0_2;
import com.syvonix.lib.applet.f.c.t_2;
import com.syvonix.lib.applet.f.c.u;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.modules.ext.HttpRequestUtils;
import com.syvonix.lib.applet.utils.LocaleUtil;

import java.io.IOException;

import ze.w_2;

/**
 * A request may carry its store config as JSON in the "fin-applet-store-config-json" header. The
 * config picks the auth headers and the target host, and a "lang" header is added on every path.
 */
public final class StoreConfigInterceptor implements u {
    @Override
    public c0_2 a(u.a_2 chain) throws IOException {
        a0_2 original = chain.a();
        a0_2.a_2 requestBuilder = original.f();

        FinStoreConfig finStoreConfig = null;
        String configJsonStr;
        configJsonStr = original.a("fin-applet-store-config-json");

        try {
            finStoreConfig = (FinStoreConfig) CommonKt.getGSon().i(configJsonStr, FinStoreConfig.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestBuilder.a("fin-applet-store-config-json");
        if (finStoreConfig == null) {
            requestBuilder = HttpRequestUtils.addDefaultHeaders$default(requestBuilder, null, null, null, 7, null);
        } else {
            t_2 url = original.g();
            String mopPath = "/api/v1/mop/";
            // Only private APM report paths use the v2 prefix and the APM server. Every other path
            // uses v1 and the API server.
            if (url.c().contains("runtime/data-report/apm/private")) {
                mopPath = "/api/v2/mop/";
            }

            String realUrl = "";
            String host = "";
            if (mopPath.equals("/api/v1/mop/")) {
                host = finStoreConfig.getApiServer();
            } else if (mopPath.equals("/api/v2/mop/")) {
                host = finStoreConfig.getApmServer();
            }

            // With a null or empty host the URL is left as it is, and only the config's headers
            // are applied.
            if (host == null || host.length() == 0) {
                requestBuilder = HttpRequestUtils.addDefaultHeaders(requestBuilder,
                        finStoreConfig.getSdkKey(),
                        finStoreConfig.getFingerprint(),
                        finStoreConfig.getCryptType());
            } else {
                String url_str = url.toString();
                // Replace everything in front of the mop API path with the configured server
                realUrl = w_2.G(url_str,
                        ze.a0_2.Y0(url_str, "/api/v1/mop/", ze.a0_2.a1(url_str, "/api/v2/mop/", null, 2, null)),
                        host, false, 4, null);

                t_2 newUsl = t_2.e(realUrl);
                HttpRequestUtils.addDefaultHeaders(requestBuilder,
                        finStoreConfig.getSdkKey(),
                        finStoreConfig.getFingerprint(),
                        finStoreConfig.getCryptType());
                // When newUsl is null the URL is not changed, but the config's headers above are
                // already set.
                if (newUsl != null) {
                    requestBuilder.a(newUsl);
                }
            }
        }
        // This runs on every branch, including when the config failed to parse.
        String lang = LocaleUtil.INSTANCE.getLanguage();

        a0_2 request = requestBuilder.a("lang", lang).a();
        c0_2 response = chain.a(request);
        return response;
    }
}
