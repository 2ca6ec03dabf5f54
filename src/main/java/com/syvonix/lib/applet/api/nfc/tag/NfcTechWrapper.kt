/*
 * Defines one callback-based contract over Android TagTechnology handles, where every operation
 * reports through NfcTechCallback.onSuccess or onFail instead of returning or throwing.
 * Implementations must supply the tech handle, connection state, timeout, transceive and maximum
 * length. connect, close and getTechName are built on getTech. The ATQA, SAK, historical-bytes and
 * NDEF-write defaults fail with FUNCTION_NOT_SUPPORT unless an implementation overrides them.
 */
package com.syvonix.lib.applet.api.nfc.tag

import android.nfc.NdefRecord
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareClassic
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.nfc.tech.NfcB
import android.nfc.tech.NfcF
import android.nfc.tech.NfcV
import android.nfc.tech.TagTechnology
import com.syvonix.lib.applet.api.nfc.NfcError
import com.syvonix.lib.applet.modules.log.FLog

/**
 * 对Android各类NFC TagTechnology的统一封装接口
 */
interface NfcTechWrapper<T : TagTechnology> {

    interface NfcTechCallback<T> {

        fun onSuccess(result: T)

        /**
         * message defaults to an empty string, but callers that pass throwable.message may hand in
         * null.
         */
        fun onFail(code: NfcError, message: String? = "")
    }

    fun getTech(): T

    fun getTechName(): String? {
        // Looks up the exact runtime class name, so android.nfc.tech.NfcF gives "NFC-F". Any class
        // not in techNames yields null.
        return techNames[getTech().javaClass.name]
            ?: run {
                // 未知的NFC技术类型，返回null
                "Unknown NFC tech(${getTech().javaClass.name})"
                null
            }
    }

    fun isConnected(): Boolean

    fun connect(callback: NfcTechCallback<Unit>) {
        try {
            // An existing connection is reported as TECH_ALREADY_CONNECTED without calling connect
            // again. Errors thrown by isConnected or connect end up in the catch below as
            // SYSTEM_INTERNAL_ERROR.
            if (isConnected()) {
                callback.onFail(NfcError.TECH_ALREADY_CONNECTED)
                return
            }
            getTech().connect()
            callback.onSuccess(Unit)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            FLog.w("NfcTechWrapper", throwable.message)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, throwable.message)
        }
    }

    fun setTimeout(timeout: Int, callback: NfcTechCallback<Unit>)

    fun close(callback: NfcTechCallback<Unit>) {
        // Close is attempted without checking isConnected, and only a thrown Throwable turns into
        // a failure.
        try {
            getTech().close()
            callback.onSuccess(Unit)
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            FLog.w("NfcTechWrapper", throwable.message)
            callback.onFail(NfcError.SYSTEM_INTERNAL_ERROR, throwable.message)
        }
    }

    fun transceive(data: ByteArray, callback: NfcTechCallback<ByteArray>)

    fun getAtqa(callback: NfcTechCallback<ByteArray>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    fun getSak(callback: NfcTechCallback<Short>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    fun getMaxTransceiveLength(callback: NfcTechCallback<Int>)

    fun getHistoricalBytes(callback: NfcTechCallback<ByteArray>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    fun writeNdef(records: Array<NdefRecord>, callback: NfcTechCallback<Unit>) {
        callback.onFail(NfcError.FUNCTION_NOT_SUPPORT)
    }

    companion object {

        /**
         * Keys are fully qualified framework class names, matched against
         * getTech().javaClass.name.
         */
        val techNames: Map<String, String> = mapOf(
            IsoDep::class.java.name to "ISO-DEP",
            MifareClassic::class.java.name to "MIFARE Classic",
            MifareUltralight::class.java.name to "MIFARE Ultralight",
            Ndef::class.java.name to "NDEF",
            NfcA::class.java.name to "NFC-A",
            NfcB::class.java.name to "NFC-B",
            NfcF::class.java.name to "NFC-F",
            NfcV::class.java.name to "NFC-V"
        )
    }
}
