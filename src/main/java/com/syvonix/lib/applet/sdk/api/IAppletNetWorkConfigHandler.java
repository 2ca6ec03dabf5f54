/*
 * Abstract network settings for applets. Subclasses must supply the socket factory and proxy
 * selector. They may also override DNS lookup, which returns null by default, and the list of
 * delegated NetWorkAPI values, which holds all four by default.
 */
package com.syvonix.lib.applet.sdk.api;

import kotlin.collections.CollectionsKt;

import java.net.InetAddress;
import java.net.ProxySelector;
import java.util.List;

import javax.net.SocketFactory;

/**
 * 设置小程序的网络相关内容
 */
abstract public class IAppletNetWorkConfigHandler {
    /**
     * 设置SocketFactory
     * @return SocketFactory
     */
    abstract public SocketFactory getSocketFactory();

    /**
     * 设置ProxySelector
     * @return ProxySelector
     */
    abstract public ProxySelector getProxySelector();

    /**
     * 是否委托实现的API接口，默认委托 [Request, UploadFile, DownloadFile, ImageLoad]
     * @return delegateAPIs
     */
    public List<NetWorkAPI> delegateAPIs() {
        return CollectionsKt.listOf(
                NetWorkAPI.Request,
                NetWorkAPI.UploadFile,
                NetWorkAPI.DownloadFile,
                NetWorkAPI.ImageLoad
        );
    }

    public List<InetAddress> getInetAddressFromDNS(String hostname) {
        return null;
    }

    /**
     * Reads delegateAPIs() on each call, so an override of that list decides the answer; for
     * example, returning only Request makes UploadFile report false.
     */
    public final boolean isAPIDelegated(NetWorkAPI api) {
        return delegateAPIs().contains(api);
    }
}
