/*
 * Bridges named applet API events to Android NFC, reporting every result through an ICallback.
 * startNFCDiscovery turns on foreground dispatch, and onResume/onPause re-toggle it while
 * isDiscovery is set. Tag intents arrive at onNewIntent, which clears the tag state and lets
 * onTagDiscovered serialize the tag and any NDEF message, push it to the JS bridge and store it as
 * currentTag. Tech operations need a wrapper that selectTech builds from currentTag and that is
 * kept in currentTech. runWithTech gates every wrapper call on both being set, and createCallback
 * turns the wrapper's asynchronous outcome into a JSON success or failure.
 */
package com.syvonix.lib.applet.api.nfc

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Base64
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.nfc.util.NfcTagJson
import com.syvonix.lib.applet.api.nfc.tag.IsoDepWrapper
import com.syvonix.lib.applet.api.nfc.tag.MifareClassicWrapper
import com.syvonix.lib.applet.api.nfc.tag.MifareUltralightWrapper
import com.syvonix.lib.applet.api.nfc.tag.NdefWrapper
import com.syvonix.lib.applet.api.nfc.tag.NfcAWrapper
import com.syvonix.lib.applet.api.nfc.tag.NfcBWrapper
import com.syvonix.lib.applet.api.nfc.tag.NfcFWrapper
import com.syvonix.lib.applet.api.nfc.tag.NfcTechWrapper
import com.syvonix.lib.applet.api.nfc.tag.NfcVWrapper
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONArray
import org.json.JSONObject

internal class NfcModule(private val host: Host) : BaseApi(host.activity) {

    companion object {

        private const val MODULE_NAME = "NfcModule"

        /**
         * Event name used to push each discovered tag's JSON to the JS bridge from
         * onTagDiscovered.
         */
        private const val ON_NFC_DISCOVERED = "onNFCDiscovered"

        private const val IsSupportNFC = "isSupportNFC"

        private const val StartNFCDiscovery = "startNFCDiscovery"

        private const val StopNFCDiscovery = "stopNFCDiscovery"

        private const val NFCConnect = "NFCConnect"

        private const val NFCClose = "NFCClose"

        private const val NFCGetHistoricalBytes = "NFCGetHistoricalBytes"

        private const val NFCGetAtqa = "NFCGetAtqa"

        private const val NFCGetMaxTransceiveLength = "NFCGetMaxTransceiveLength"

        private const val NFCGetSak = "NFCGetSak"

        private const val IsNFCTechConnected = "isNFCTechConnected"

        private const val NFCSetTimeout = "NFCSetTimeout"

        private const val NFCTransceive = "NFCTransceive"

        private const val WriteNdefMessage = "writeNdefMessage"

        /**
         * The tech names must equal the strings NfcTagJson.getTechNames reports for a tag, because
         * selectTech checks membership in that list before it maps a name to a wrapper.
         */
        private const val ISO_DEP = "ISO-DEP"

        private const val MIFARE_CLASSIC = "MIFARE Classic"

        private const val MIFARE_ULTRALIGHT = "MIFARE Ultralight"

        private const val NDEF = "NDEF"

        private const val NFC_A = "NFC-A"

        private const val NFC_B = "NFC-B"

        private const val NFC_F = "NFC-F"

        private const val NFC_V = "NFC-V"

    }

    /**
     * Null when the device has no NFC adapter; isSupportNFC, runWithAdapter and both dispatch
     * helpers check for that.
     */
    private val nfcAdapter by lazy { NfcAdapter.getDefaultAdapter(context) }

    /**
     * Targets the host's own activity class with SINGLE_TOP, so a dispatched tag reaches the
     * running instance through onNewIntent.
     */
    private val intent by lazy { Intent(context, host.activity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) } }

    private val pendingIntent by lazy {
        // The intent is mutable because the system adds the tag extras when it fires it; the
        // request code is 0.
        PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE)
    }

    /**
     * True from a successful start until a successful stop; onResume and onPause read it, because
     * foreground dispatch has to be turned off while the activity is paused and back on when it
     * resumes.
     */
    private var isDiscovery = false

    /**
     * Set only after a tag's JSON has been sent, and cleared whenever a new tag intent arrives.
     */
    private var currentTag: Tag? = null

    /**
     * Wrapper for one tech of currentTag; cleared on a new tag intent, after a successful close,
     * or when a tech-taking event fails in selectTech.
     */
    private var currentTech: NfcTechWrapper<*>? = null

    /**
     * The eight tech names are listed alongside the event names, but invoke's when has no branch
     * for them, so invoking one of them returns without calling the callback.
     */
    override fun apis(): Array<String> = arrayOf(
            ISO_DEP,
            MIFARE_CLASSIC,
            MIFARE_ULTRALIGHT,
            NDEF,
            NFC_A,
            NFC_B,
            NFC_F,
            NFC_V,
            IsSupportNFC,
            StartNFCDiscovery,
            StopNFCDiscovery,
            NFCConnect,
            NFCClose,
            NFCGetHistoricalBytes,
            NFCGetAtqa,
            NFCGetMaxTransceiveLength,
            NFCGetSak,
            IsNFCTechConnected,
            NFCSetTimeout,
            NFCTransceive,
            WriteNdefMessage
    )

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            // Intents with other actions are ignored. Clearing both fields first stops a wrapper
            // for the previous tag from being used on the new one; if the intent carries no tag
            // extra, both stay null.
            if (intent.action in arrayOf(
                            NfcAdapter.ACTION_TAG_DISCOVERED,
                            NfcAdapter.ACTION_TECH_DISCOVERED,
                            NfcAdapter.ACTION_NDEF_DISCOVERED)) {
                currentTech = null
                currentTag = null
                onTagDiscovered(intent)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (isDiscovery) {
            disableForegroundDispatch()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isDiscovery) {
            enableForegroundDispatch()
        }
    }

    /**
     * Synchronized on the module. It reads the NDEF message eagerly and closes in finally so that
     * a later NFCConnect can open the tag again. If reading fails, the error is logged and the tag
     * JSON is still sent, without a "messages" array.
     */
    @Synchronized
    private fun onTagDiscovered(intent: Intent) {
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        if (tag != null) {
            val json = NfcTagJson.tagToJson(tag)
            if (NfcTagJson.supportsNdef(tag)) {
                val ndef = Ndef.get(tag)
                if (ndef != null) {
                    try {
                        ndef.connect()
                        val message = ndef.ndefMessage
                        if (message != null) {
                            json.put(
                                    "messages",
                                    JSONArray()
                                            .put(NfcTagJson.ndefMessageToJson(message))
                            )
                        }
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                        FLog.w(MODULE_NAME, null, ex)
                    } finally {
                        ndef.close()
                    }
                }
            }
            // currentTag is assigned only after the JSON has gone to the bridge, and only when the
            // intent held a tag.
            host.sendToServiceJSBridge(ON_NFC_DISCOVERED, json.toString(), 0)
            currentTag = tag
        }
    }

    override fun invoke(
            event: String,
            param: JSONObject,
            callback: ICallback) {
        // Any throwable, such as a bad Base64 string or a null record object, becomes an
        // UNKNOWN_ERROR result for the event.
        try {
            when (event) {
                IsSupportNFC -> isSupportNFC(callback)
                StartNFCDiscovery -> startNFCDiscovery(callback)
                StopNFCDiscovery -> stopNFCDiscovery(callback)
                NFCConnect -> {
                    // optString yields an empty string for a missing key, so the emptiness check
                    // also covers an absent "tech".
                    val techType = param.optString("tech")
                    if (techType.isNullOrEmpty()) {
                        callback.onFail()
                    } else {
                        // A new wrapper is selected when the requested name differs from the
                        // current one or the current one reports that it is not connected. A null
                        // currentTech gives a null name, which never equals techType. Example:
                        // NFC-A is connected and "NFC-A" is asked for again, so the result is
                        // TECH_ALREADY_CONNECTED; asking for "ISO-DEP" replaces currentTech
                        // instead.
                        if (techType != currentTech?.getTechName() || currentTech?.isConnected() == false) {
                            // A null result means selectTech has already sent the failure through
                            // the callback.
                            val tech = selectTech(event, techType, callback)
                            if (tech != null) {
                                currentTech = tech
                                connect(callback)
                            }
                        } else {
                            callback.onFail(NfcError.TECH_ALREADY_CONNECTED.toJsonResult(context, event))
                        }
                    }
                }
                NFCClose -> close(callback)
                NFCGetHistoricalBytes -> getHistoricalBytes(callback)
                NFCGetAtqa -> getAtqa(callback)
                NFCGetMaxTransceiveLength -> {
                    val techType = param.optString("tech")
                    if (techType.isNullOrEmpty()) {
                        callback.onFail(NfcError.INVALID_TECH.toJsonResult(context, event))
                    } else {
                        // currentTech is overwritten with selectTech's result, so a failed
                        // selection leaves it null and later tech calls report TECH_NOT_CONNECTED.
                        currentTech = selectTech(event, techType, callback)
                        if (currentTech != null) getMaxTransceiveLength(callback)
                    }
                }
                NFCGetSak -> getSak(callback)
                IsNFCTechConnected -> isTechConnected(callback)
                NFCSetTimeout -> {
                    val techType = param.optString("tech")
                    if (techType.isNullOrEmpty()) {
                        callback.onFail(NfcError.INVALID_TECH.toJsonResult(context, event))
                    } else {
                        currentTech = selectTech(event, techType, callback)
                        // optInt gives 0 when "timeout" is missing or not a number.
                        val timeout = param.optInt("timeout")
                        if (currentTech != null) setTimeout(timeout, callback)
                    }
                }
                NFCTransceive -> {
                    val techType = param.optString("tech")
                    if (techType.isNullOrEmpty()) {
                        callback.onFail(NfcError.INVALID_TECH.toJsonResult(context, event))
                    } else {
                        currentTech = selectTech(event, techType, callback)
                        // Returning here is enough, because selectTech has already reported the
                        // failure.
                        if (currentTech == null) return
                        val data = param.optString("data")
                        if (data.isNullOrEmpty()) {
                            callback.onFail(NfcError.INVALID_PARAMETER.toJsonResult(context, event))
                        } else {
                            // Invalid Base64 throws here, and the outer catch reports it as
                            // UNKNOWN_ERROR.
                            val bytes = Base64.decode(data, Base64.NO_WRAP)
                            transceive(bytes, callback)
                        }
                    }
                }
                WriteNdefMessage -> {
                    val uriArray = param.optJSONArray("uris")
                    val textArray = param.optJSONArray("texts")
                    val recordArray = param.optJSONArray("records")
                    if (uriArray == null && textArray == null && recordArray == null) {
                        callback.onFail(NfcError.INVALID_PARAMETER.toJsonResult(context, event))
                    } else {
                        // The first non-empty array is used, in the order uris, texts, records,
                        // and the rest are ignored. Example: uris is [] and texts is ["hi"], so
                        // one text record is written.
                        val messageArray = arrayOf(uriArray, textArray, recordArray).find { it != null && it.length() > 0 }

                        if (messageArray == null) {
                            callback.onFail(NfcError.PARSE_NDEF_MSG_FAILED.toJsonResult(context, event))
                        } else {
                            val records = when (messageArray) {
                                uriArray -> Array(size = messageArray.length()) {
                                    NdefRecord.createUri(messageArray.optString(it))
                                }
                                textArray -> Array(size = messageArray.length()) {
                                    // A null language code makes createTextRecord take the
                                    // language of the default locale.
                                    NdefRecord.createTextRecord(null, messageArray.optString(it))
                                }
                                recordArray -> Array(size = messageArray.length()) {
                                    // optJSONObject returns null for an element that is not an
                                    // object; the optString calls below then throw, and the outer
                                    // catch reports it.
                                    val record = messageArray.optJSONObject(it)
                                    // TNF is always well-known; type, id and payload are each
                                    // Base64-decoded from the record object.
                                    NdefRecord(
                                            NdefRecord.TNF_WELL_KNOWN,
                                            Base64.decode(record.optString("type"), Base64.NO_WRAP),
                                            Base64.decode(record.optString("id"), Base64.NO_WRAP),
                                            Base64.decode(record.optString("payload"), Base64.NO_WRAP)
                                    )
                                }
                                else -> null
                            }
                            if (records == null) {
                                callback.onFail(NfcError.PARSE_NDEF_MSG_FAILED.toJsonResult(context, event))
                            } else {
                                writeNdef(records, callback)
                            }

                        }
                    }
                }
            }
        } catch (ex: Throwable) {
            ex.printStackTrace()
            FLog.w(MODULE_NAME, null, ex)
            callback.onFail(NfcError.UNKNOWN_ERROR.toJsonResult(context, event))
        }
    }

    /**
     * The flag is set only after dispatch has been enabled, so a second start fails with
     * DISCOVERY_ALREADY_STARTED without enabling again.
     */
    private fun startNFCDiscovery(callback: ICallback?) {
        runWithAdapter(StartNFCDiscovery, callback) { adapter ->
            if (isDiscovery) {
                callback?.onFail(NfcError.DISCOVERY_ALREADY_STARTED.toJsonResult(context, StartNFCDiscovery))
            } else {
                enableForegroundDispatch()
                isDiscovery = true
                callback?.onSuccess(NfcError.OK.toJsonResult(context, StartNFCDiscovery))
            }
        }
    }

    /**
     * Stop is accepted only while discovery is active; otherwise it fails with
     * DISCOVERY_NOT_STARTED.
     */
    private fun stopNFCDiscovery(callback: ICallback?) {
        runWithAdapter(StopNFCDiscovery, callback) { adapter ->
            if (isDiscovery) {
                disableForegroundDispatch()
                isDiscovery = false
                callback?.onSuccess(NfcError.OK.toJsonResult(context, StopNFCDiscovery))
            } else {
                callback?.onFail(NfcError.DISCOVERY_NOT_STARTED.toJsonResult(context, StopNFCDiscovery))
            }
        }
    }

    /**
     * Only the adapter's presence counts here, not whether NFC is switched on, and the result uses
     * apiOk/apiFail rather than NfcError codes.
     */
    private fun isSupportNFC(callback: ICallback?) {
        if (nfcAdapter == null) {
            callback?.onFail(apiFail(IsSupportNFC))
        } else {
            callback?.onSuccess(apiOk(IsSupportNFC))
        }
    }

    private fun enableForegroundDispatch() {
        // With null filters and tech lists, foreground dispatch delivers every tag to the activity
        // as ACTION_TAG_DISCOVERED.
        nfcAdapter?.enableForegroundDispatch(
                host.activity,
                pendingIntent,
                null,
                null)
    }

    private fun disableForegroundDispatch() {
        nfcAdapter?.disableForegroundDispatch(host.activity)
    }

    /**
     * Checks three things in turn, each reporting its own error and returning null: a tag is
     * present, the tag advertises the requested tech, and a wrapper was produced for the name.
     */
    private fun selectTech(event: String, techType: String, callback: ICallback?): NfcTechWrapper<*>? {
        val tag = currentTag
        if (tag == null) {
            callback?.onFail(NfcError.TAG_NOT_DISCOVERED.toJsonResult(context, event))
            return null
        }
        val techNames = NfcTagJson.getTechNames(tag)
        if (!techNames.contains(techType)) {
            callback?.onFail(NfcError.UNAVAILABLE_TECH.toJsonResult(context, event))
            return null
        }
        val tech = when (techType) {
            MIFARE_ULTRALIGHT -> MifareUltralightWrapper.fromTag(tag)
            MIFARE_CLASSIC -> MifareClassicWrapper.fromTag(tag)
            NDEF -> NdefWrapper.fromTag(tag)
            NFC_A -> NfcAWrapper.fromTag(tag)
            NFC_B -> NfcBWrapper.fromTag(tag)
            NFC_F -> NfcFWrapper.fromTag(tag)
            NFC_V -> NfcVWrapper.fromTag(tag)
            ISO_DEP -> IsoDepWrapper.fromTag(tag)
            else -> null
        }
        if (tech == null) {
            callback?.onFail(NfcError.INVALID_TECH.toJsonResult(context, event))
            return null
        }
        return tech
    }

    /**
     * NOT_SUPPORTED is checked before IS_OFF, so a device without an adapter never reports that
     * NFC is off.
     */
    private fun runWithAdapter(
            event: String,
            callback: ICallback?,
            fn: (NfcAdapter) -> Unit) {
        val adapter = nfcAdapter
        if (adapter == null) {
            callback?.onFail(NfcError.NOT_SUPPORTED.toJsonResult(context, event))
        } else {
            if (!adapter.isEnabled) {
                callback?.onFail(NfcError.IS_OFF.toJsonResult(context, event))
            } else {
                fn(adapter)
            }
        }
    }

    /**
     * The connect outcome arrives later through the wrapper callback, and success carries the
     * plain NfcError.OK result.
     */
    private fun connect(callback: ICallback) {
        runWithTech(NFCConnect, callback) {
            it.connect(createCallback(NFCConnect, callback))
        }
    }

    private fun close(callback: ICallback) {

        runWithTech(NFCClose, callback) {
            // The lambda serves as the success writer, so currentTech is cleared only when the
            // close succeeds; after a failure the wrapper is kept.
            it.close(createCallback<Unit>(NFCClose, callback) { _, _ ->
                currentTech = null
            })
        }
    }

    private fun getHistoricalBytes(callback: ICallback) {
        runWithTech(NFCGetHistoricalBytes, callback) {
            it.getHistoricalBytes(createCallback(NFCGetHistoricalBytes, callback, HistBytesWriter))
        }
    }

    /**
     * NO_WRAP keeps the Base64 string free of line breaks inside the JSON.
     */
    private object HistBytesWriter : (JSONObject, ByteArray) -> Unit {
        override fun invoke(resp: JSONObject, histBytes: ByteArray) {
            resp.put("histBytes", Base64.encodeToString(histBytes, Base64.NO_WRAP))
        }
    }

    private fun getAtqa(callback: ICallback) {
        // With a tag present and no tech chosen, ATQA (and SAK below) fall back to an NFC-A
        // wrapper; a tech that is already current is used as it is.
        if (currentTag != null && currentTech == null) {
            currentTech = NfcAWrapper.fromTag(currentTag!!)
        }
        runWithTech(NFCGetAtqa, callback) {
            it.getAtqa(createCallback(NFCGetAtqa, callback, AtqaWriter))
        }
    }

    private object AtqaWriter : (JSONObject, ByteArray) -> Unit {
        override fun invoke(resp: JSONObject, atqa: ByteArray) {
            resp.put("atqa", Base64.encodeToString(atqa, Base64.NO_WRAP))
        }
    }

    private fun getMaxTransceiveLength(callback: ICallback) {
        runWithTech(NFCGetMaxTransceiveLength, callback) {
            it.getMaxTransceiveLength(createCallback(NFCGetMaxTransceiveLength, callback, LengthWriter))
        }
    }

    private object LengthWriter : (JSONObject, Int) -> Unit {
        override fun invoke(resp: JSONObject, length: Int) {
            resp.put("length", length)
        }
    }

    private fun getSak(callback: ICallback) {
        if (currentTag != null && currentTech == null) {
            currentTech = NfcAWrapper.fromTag(currentTag!!)
        }
        runWithTech(NFCGetSak, callback) {
            it.getSak(createCallback(NFCGetSak, callback, SakWriter))
        }
    }

    private object SakWriter : (JSONObject, Short) -> Unit {
        override fun invoke(resp: JSONObject, sak: Short) {
            resp.put("sak", sak)
        }
    }

    private fun isTechConnected(callback: ICallback) {
        // Reports at once through isConnected instead of a wrapper callback; it still needs a tag
        // and a current tech.
        runWithTech(IsNFCTechConnected, callback, ConnectedCallback(callback))
    }

    private class ConnectedCallback(private val callback: ICallback?) : (NfcTechWrapper<*>) -> Unit {
        override fun invoke(tech: NfcTechWrapper<*>) {
            callback?.onSuccess(apiOk(IsNFCTechConnected)
                    .put("connected", tech.isConnected()))
        }
    }

    private fun setTimeout(timeout: Int, callback: ICallback) {
        runWithTech(NFCSetTimeout, callback) {
            it.setTimeout(timeout, createCallback(NFCSetTimeout, callback))
        }
    }

    private fun transceive(data: ByteArray, callback: ICallback) {
        runWithTech(NFCTransceive, callback) {
            it.transceive(data, createCallback(NFCTransceive, callback, DataWriter))
        }
    }

    private object DataWriter : (JSONObject, ByteArray) -> Unit {
        override fun invoke(resp: JSONObject, data: ByteArray) {
            resp.put("data", Base64.encodeToString(data, Base64.NO_WRAP))
        }
    }

    private fun writeNdef(records: Array<NdefRecord>, callback: ICallback) {
        runWithTech(WriteNdefMessage, callback) {
            it.writeNdef(records, createCallback(WriteNdefMessage, callback))
        }
    }

    /**
     * The tag is checked before the tech, so TAG_NOT_DISCOVERED takes precedence over
     * TECH_NOT_CONNECTED.
     */
    private fun runWithTech(event: String, callback: ICallback?, fn: (NfcTechWrapper<*>) -> Unit) {
        if (currentTag == null) {
            callback?.onFail(NfcError.TAG_NOT_DISCOVERED.toJsonResult(context, event))
        } else if (currentTech == null) {
            callback?.onFail(NfcError.TECH_NOT_CONNECTED.toJsonResult(context, event))
        } else {
            fn(currentTech!!)
        }
    }

    /**
     * Without a writer, success sends NfcError.OK's result. With one, the writer adds fields to
     * apiOk(event); for example, a transceive response of two bytes becomes a "data" field holding
     * their Base64 text.
     */
    private fun <T> createCallback(
            event: String,
            callback: ICallback?,
            writer: ((JSONObject, T) -> Unit)? = null) = object : NfcTechWrapper.NfcTechCallback<T> {
        override fun onSuccess(result: T) {
            if (writer == null) {
                callback?.onSuccess(NfcError.OK.toJsonResult(context, event))
            } else {
                val resp = apiOk(event)
                writer(resp, result)
                callback?.onSuccess(resp)
            }
        }

        // errMsg is the localized message, a colon and the detail; a null detail is rendered by
        // the string template as the word null.
        override fun onFail(error: NfcError, message: String?) {
            callback?.onFail(apiFail(event).put("errno", error.code)
                    .put("errMsg", "${context.getString(error.messageRes)}:$message"))
        }
    }

}
