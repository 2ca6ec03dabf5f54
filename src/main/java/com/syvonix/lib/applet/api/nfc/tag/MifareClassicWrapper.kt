/*
 * Wraps an Android MifareClassic handle behind the callback-based BaseNfcTag interface. Raw
 * commands go through an AsyncChain, while the maximum transceive length and the timeout are
 * handled inline, and any thrown error is logged and reported as SYSTEM_INTERNAL_ERROR. The
 * private constructor leaves fromTag in FACTORY as the only way to get an instance.
 */
package com.syvonix.lib.applet.api.nfc.tag

import android.nfc.Tag
import android.nfc.tech.MifareClassic
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.api.nfc.tag.NfcTechWrapper.NfcTechCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.AsyncChain

internal class MifareClassicWrapper private constructor(
    private val mifareClassic: MifareClassic
) : BaseNfcTag<MifareClassic>() {
    override fun getTech(): MifareClassic = mifareClassic

    override fun transceive(bytes: ByteArray, callback: NfcTechCallback<ByteArray>) {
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
            // A timeout change is reported as a success only after the setter returns without
            // throwing.
            getTech().timeout = timeout
            callback.onSuccess(Unit)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w(TAG, null, e)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, e.message)
        }
    }

    companion object FACTORY {

        private const val TAG = "MifareClassicWrapper"

        fun fromTag(tag: Tag): MifareClassicWrapper? {
            // MifareClassic.get yields null for tags without that technology, so the caller gets
            // null instead of a wrapper.
            return MifareClassic.get(tag)?.run {
                MifareClassicWrapper(this)
            }
        }
    }

}
