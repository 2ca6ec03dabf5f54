package com.syvonix.lib.applet.client

/**
 * One applet store the SDK talks to: its keys, servers and crypt settings. Sent Gson-serialised in
 * the `fin-applet-store-config-json` request header.
 */
data class FinStoreConfig(
    var sdkKey: String = "",
    var sdkSecret: String = "",
    var apiServer: String = "",
    var apmServer: String = "",
    var apiPrefix: String = "/api/v1/mop/",
    var fingerprint: String = "",
    var cryptType: String = "MD5",
    var storeName: String = "",
    var encryptServerData: Boolean = false,
    var encryptUserId: Boolean = false,
    var externalVerify: Boolean = false,
    var isOffline: Boolean = false,
    var localInterfaceAppletHandlerClass: String? = null,
    var netDiskUploadSliceSize: Int = com.syvonix.lib.applet.netdisk.NetDiskManager.UPLOAD_SLICE_SIZE_DEFAULT
) {
    companion object {
        const val LOCAL_FIN_STORE_NAME_MD5 = "localFinStore"
    }
}
