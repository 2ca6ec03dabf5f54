package com.syvonix.lib.applet.main.loader

/**
 * How the loader starts an applet by its kind: from the cache or a plain download (onNormal*), an
 * encrypted or direct download (onCrypt*, onEncryptedReload, onCryptOrDirectLoad), or with no
 * download at all (onStop/reset: a local applet's archive is unpacked by the loader itself).
 */
internal interface AppletTypeHandler {
    fun onStop()
    fun onNormalStart()
    fun onNormalLoad()
    fun onNormalReload()
    fun onCryptOrDirectLoad()
    fun onEncryptedReload()
    fun onCryptLoad()
    fun onCryptReload()
    fun reset()
}
