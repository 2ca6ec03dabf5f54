/*
 * Adapts an Android IsoDep handle to the callback-based BaseNfcTag interface, so every result or
 * error reaches the caller through an NfcTechCallback instead of a return value or a thrown
 * exception. The private constructor leaves FACTORY.fromTag as the only way to get an instance.
 * Transceive goes through an AsyncChain, while the reads and the timeout write run inline inside
 * try/catch.
 */
package com.syvonix.lib.applet.api.nfc.tag

import android.nfc.Tag
import android.nfc.tech.IsoDep
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.api.nfc.tag.NfcTechWrapper.NfcTechCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

internal class IsoDepWrapper private constructor(
    private val isoDep: IsoDep
) : BaseNfcTag<IsoDep>() {
    override fun getTech(): IsoDep = isoDep

    override fun transceive(bytes: ByteArray, callback: NfcTechCallback<ByteArray>) {
        // The blocking IsoDep.transceive call sits inside the launched block, so its response
        // bytes reach onSuccess, and any exception it throws reaches the fail handler as
        // SYSTEM_INTERNAL_ERROR with its message.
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

    override fun getHistoricalBytes(callback: NfcTechCallback<ByteArray>) {
        try {
            callback.onSuccess(getTech().historicalBytes)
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

        private const val TAG = "IsoDepWrapper"

        /**
         * Returns null when the tag does not support IsoDep.
         */
        fun fromTag(tag: Tag): IsoDepWrapper? {
            return IsoDep.get(tag)?.run {
                IsoDepWrapper(this)
            }
        }
    }

}
