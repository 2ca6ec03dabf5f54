/*
 * Wraps an Android NfcV handle so callers get results through NfcTechCallback rather than return
 * values or exceptions. Instances come only from fromTag. transceive goes through AsyncChain,
 * while the length query and setTimeout call the callback before returning, with failures mapped
 * to SYSTEM_INTERNAL_ERROR.
 */
package com.syvonix.lib.applet.api.nfc.tag

import android.nfc.Tag
import android.nfc.tech.NfcV
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.api.nfc.tag.NfcTechWrapper.NfcTechCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

class NfcVWrapper private constructor(
    private val tech: NfcV
) : BaseNfcTag<NfcV>() {

    override fun getTech(): NfcV {
        return tech
    }

    override fun transceive(data: ByteArray, callback: NfcTechCallback<ByteArray>) {
        // The blocking exchange is handed to AsyncChain, and the callback is invoked from its
        // success or error handler rather than by this method directly.
        AsyncChain.create { _ -> tech.transceive(data) }
            .onSuccess { result -> callback.onSuccess(result) }
            .onError { throwable -> callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, throwable.message) }
            .start()
    }

    override fun getMaxTransceiveLength(callback: NfcTechCallback<Int>) {
        try {
            val result = tech.maxTransceiveLength
            callback.onSuccess(result)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            FLog.w("NfcVWrapper", null, throwable)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, throwable.message)
        }
    }

    /**
     * The timeout value is not applied to the tag, and success is always reported.
     */
    override fun setTimeout(timeout: Int, callback: NfcTechCallback<Unit>) {
        callback.onSuccess(Unit)
    }

    companion object {

        /**
         * Returns null when NfcV.get finds no NFC-V support on the tag.
         */
        fun fromTag(tag: Tag): NfcVWrapper? {
            return NfcV.get(tag)?.let {
                return NfcVWrapper(it)
            }
        }
    }
}
