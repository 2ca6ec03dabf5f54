/*
 * Wraps an Android NfcF handle so callers get results through NfcTechCallback rather than return
 * values or exceptions. Instances come only from fromTag. transceive goes through AsyncChain,
 * while the length query and setTimeout call the callback before returning, and any Throwable is
 * logged and reported as SYSTEM_INTERNAL_ERROR.
 */
package com.syvonix.lib.applet.api.nfc.tag

import android.nfc.Tag
import android.nfc.tech.NfcF
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.api.nfc.tag.NfcTechWrapper.NfcTechCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

class NfcFWrapper private constructor(
    private val tech: NfcF
) : BaseNfcTag<NfcF>() {

    override fun getTech(): NfcF {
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
            FLog.w("NfcFWrapper", null, throwable)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, throwable.message)
        }
    }

    override fun setTimeout(timeout: Int, callback: NfcTechCallback<Unit>) {
        // Unlike the NFC-B and NFC-V wrappers, this one passes the timeout to the tag. Any
        // Throwable is printed, logged under NfcFWrapper and reported with its message.
        try {
            tech.setTimeout(timeout)
            callback.onSuccess(Unit)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            FLog.w("NfcFWrapper", null, throwable)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, throwable.message)
        }
    }

    companion object {

        fun fromTag(tag: Tag): NfcFWrapper? {
            // Returns null when NfcF.get finds no NFC-F support on the tag.
            return NfcF.get(tag)?.let { return NfcFWrapper(it) }
        }
    }
}
