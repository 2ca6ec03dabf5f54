/*
 * Wraps an Android NfcA handle behind the callback-based BaseNfcTag interface and adds reads of
 * the ATQA bytes and the SAK value to the raw transceive, maximum length and timeout calls.
 * Transceive runs through an AsyncChain and logs any failure before reporting it. The other calls
 * run inline in try/catch, log the throwable and report SYSTEM_INTERNAL_ERROR with its message.
 * The private constructor leaves FACTORY.fromTag as the only way to create one.
 */
package com.syvonix.lib.applet.api.nfc.tag

import android.nfc.Tag
import android.nfc.tech.NfcA
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.api.nfc.tag.NfcTechWrapper.NfcTechCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

internal class NfcAWrapper private constructor(
    private val nfcA: NfcA
) : BaseNfcTag<NfcA>() {
    override fun getTech(): NfcA = nfcA

    override fun transceive(bytes: ByteArray, callback: NfcTechCallback<ByteArray>) {
        AsyncChain.launch { getTech().transceive(bytes) }
            .success(callback::onSuccess)
            .fail {
                FLog.w(TAG, null, it)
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

    override fun getAtqa(callback: NfcTechCallback<ByteArray>) {
        try {
            callback.onSuccess(getTech().atqa)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w(TAG, null, e)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    override fun getSak(callback: NfcTechCallback<Short>) {
        try {
            // SAK is passed on as the Short that the platform returns and is not narrowed to a
            // byte.
            callback.onSuccess(getTech().sak)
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

        private const val TAG = "NfcAWrapper"

        fun fromTag(tag: Tag): NfcAWrapper? {
            // Null when the tag does not support NfcA.
            return NfcA.get(tag)?.run {
                NfcAWrapper(this)
            }
        }
    }

}
