package com.syvonix.lib.applet.sdk.api

/**
 * The network APIs a host app may take over from the SDK.
 */
enum class NetWorkAPI {
    Request,
    UploadFile,
    DownloadFile,
    ImageLoad
}
