/*
 * Wraps an Android MifareUltralight handle behind the callback-based BaseNfcTag interface. Raw
 * commands run through an AsyncChain, while the maximum transceive length and the timeout are
 * handled inline. Any thrown error is logged and reported as SYSTEM_INTERNAL_ERROR with its
 * message. Instances come only from FACTORY.fromTag.
 */
package com.syvonix.lib.applet.api.nfc.tag

import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.api.nfc.tag.NfcTechWrapper.NfcTechCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

internal class MifareUltralightWrapper private constructor(
    private val mifareUltralight: MifareUltralight
) : BaseNfcTag<MifareUltralight>() {
    override fun getTech(): MifareUltralight = mifareUltralight

    override fun transceive(bytes: ByteArray, callback: NfcTechCallback<ByteArray>) {
        // The block returns the tag's response bytes, which success hands to onSuccess; an
        // exception from the blocking call goes to fail instead.
        AsyncChain.launch { getTech().transceive(bytes) }
            .success(callback::onSuccess)
            .fail {
                callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, it.message)
            }
            .start()
    }

    override fun getMaxTransceiveLength(callback: NfcTechCallback<Int>) {
        try {
            callback.onSuccess(getTech().maxTransceiveLength)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w(TAG, null, e)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    override fun setTimeout(timeout: Int, callback: NfcTechCallback<Unit>) {
        try {
            getTech().timeout = timeout
            callback.onSuccess(Unit)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w(TAG, null, e)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    companion object FACTORY {

        private const val TAG = "MifareUltralightWrapper"

        fun fromTag(tag: Tag): MifareUltralightWrapper? {
            // Null when the tag has no MIFARE Ultralight support.
            return MifareUltralight.get(tag)?.run {
                MifareUltralightWrapper(this)
            }
        }
    }

}
