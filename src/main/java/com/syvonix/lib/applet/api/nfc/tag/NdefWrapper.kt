/*
 * Wraps an Android Ndef handle so that a tag can be written with an NDEF message through the
 * callback-based BaseNfcTag interface. Only writeNdef does real work. The raw-command, length,
 * historical-byte and timeout calls are answered at once with FUNCTION_NOT_SUPPORT. Instances come
 * only from fromTag.
 */
package com.syvonix.lib.applet.api.nfc.tag

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.api.nfc.tag.NfcTechWrapper.NfcTechCallback
import com.syvonix.lib.applet.modules.log.FLog

internal class NdefWrapper private constructor(
    private val ndef: Ndef
) : BaseNfcTag<Ndef>() {
    override fun getTech(): Ndef = ndef

    override fun writeNdef(records: Array<NdefRecord>, callback: NfcTechCallback<Unit>) {
        try {
            // Building the message inside the try means a rejected record array also fails through
            // the callback, as a failed blocking write does. A null exception message is passed on
            // as an empty string.
            val ndefMessage = NdefMessage(records)
            getTech().writeNdefMessage(ndefMessage)
            callback.onSuccess(Unit)
        } catch (e: Throwable) {
            e.printStackTrace()
            FLog.w(TAG, null, e)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, e.message ?: "")
        }
    }

    override fun getMaxTransceiveLength(callback: NfcTechCallback<Int>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    override fun getHistoricalBytes(callback: NfcTechCallback<ByteArray>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    override fun transceive(bytes: ByteArray, callback: NfcTechCallback<ByteArray>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    override fun setTimeout(timeout: Int, callback: NfcTechCallback<Unit>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    companion object FACTORY {

        private const val TAG = "NdefWrapper"

        fun fromTag(tag: Tag): NdefWrapper? {
            return Ndef.get(tag)?.run {
                NdefWrapper(this)
            }
        }
    }

}
