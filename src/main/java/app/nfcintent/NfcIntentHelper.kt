/*
 * Turns NFC tag reads and payment links into one URL that is stored in the app_prefs
 * SharedPreferences and sent as a package-local broadcast. install registers lifecycle callbacks
 * that watch each activity other than NFCActivity. These callbacks handle launch intents on create
 * and resume, switch reader mode on at resume and off at pause, and open NFCActivity for a second
 * read when a launch looks NFC-driven but produced nothing. Data moves from intent extras or
 * reader-mode tags through NDEF parsing, with raw page reads as a fallback, then through the
 * payment-URL filter and query extraction into applyParsedContent and sendPendingBroadcast. The
 * steps share timestamp windows for de-duplication, a cold-launch flag, the coil hold and the
 * intentSeq counter that cancels queued reader retries.
 */
package app.nfcintent

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.MifareUltralight
import android.nfc.tech.Ndef
import android.nfc.tech.NfcA
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.vallelio.ActiveState
import com.obsavel.app.nfc.NFCActivity
import push.launch.PushLaunchHelper

object NfcIntentHelper {

    private const val TAG = "NfcIntentHelper"
    private const val PENDING_KEY = "nfc_pending_data"
    /**
     * Shared window for three duplicate checks: the same intent or tag key in isDuplicateIntent,
     * and the same sent URL in applyParsedContent and sendPendingBroadcast. For example, a URL
     * sent at t=0 is dropped again until t=8000.
     */
    private const val DEDUP_WINDOW_MS = 8000L
    /**
     * Lifetime of the cold-launch flag. A mark at time t sets likelyNfcUntil to t+12000, and
     * isLikelyNfcColdLaunch clears the flag on the first read after that.
     */
    private const val NFC_FLOW_TTL_MS = 12_000L
    /**
     * Presence-check delays in milliseconds, passed as EXTRA_READER_PRESENCE_CHECK_DELAY.
     * enableReader uses the behind value first, then the splash value when the launcher is in
     * front, and otherwise this default.
     */
    private const val READER_PRESENCE_MS = 150
    private const val READER_PRESENCE_SPLASH_MS = 400
    private const val READER_PRESENCE_BEHIND_MS = 80
    /** How long scheduled reader-mode retries stay valid */
    private const val READER_RETRY_IGNORE_MS = 4000L
    /** Minimum time between pause and resume for a resume to count as coming back from background */
    private const val AAR_BG_RESUME_MAX_MS = 800L
    /** Window after an AAR complement read in which pending data is sent as "behind" */
    private const val AAR_SUPPRESS_AFTER_COMPLEMENT_MS = 4000L
    /** Intent extra set once an activity intent has been handled */
    private const val HANDLED_EXTRA = "nfc_intent_handled"

    /**
     * Only meaningful together with likelyNfcUntil, so it is read through isLikelyNfcColdLaunch,
     * which expires it lazily.
     */
    @Volatile
    private var likelyNfcColdLaunch = false
    private var likelyNfcUntil = 0L
    /**
     * Key and time of the last handled intent or tag, compared by isDuplicateIntent.
     * clearLastIntent resets them, and enableReaderMode drops the key once the window has passed.
     */
    private var lastIntentKey: String? = null
    private var lastIntentTime = 0L
    /** True until the first non-NFC activity of this process has resumed */
    private var firstResume = true
    /** Set when the NFC reader activity is opened behind the launcher activity */
    private var nfcBehind = false
    /**
     * onActivityResumed combines the pause time with the stop markers to decide whether a resume
     * counts as a return from background. It clears wasBackgrounded and wasStopped together.
     */
    private var lastPausedAt = 0L
    private var wasBackgrounded = false
    /** Last URL broadcast to the app, used to drop repeated sends */
    private var lastSentUrl: String? = null
    private var lastSentTime = 0L
    /** URL held while the applet session is active; repeated reads of it are not sent again */
    @Volatile
    private var coilHoldUrl: String = ""

    /** Set when the last parsed content was skipped because of the coil hold */
    @Volatile
    private var coilSession = false

    /**
     * Caches the default adapter on first use and fetches it through the application context, so
     * the cache holds no activity. On devices without NFC it returns null, and the callers in this
     * object then return early.
     */
    fun getNfcAdapter(context: Context): NfcAdapter? {
        if (adapter == null) {
            adapter = NfcAdapter.getDefaultAdapter(context.applicationContext)
        }
        return adapter
    }

    /**
     * Each call re-arms a fresh 12 s window rather than extending the old one. source is only
     * logged.
     */
    fun markLikelyNfcColdLaunch(source: String) {
        likelyNfcColdLaunch = true
        likelyNfcUntil = System.currentTimeMillis() + NFC_FLOW_TTL_MS
        Log.i(TAG, "mark likelyNfcColdLaunch source=$source until=$likelyNfcUntil")
    }

    fun clearLikelyNfcColdLaunch() {
        if (likelyNfcColdLaunch) {
            Log.i(TAG, "clearLikelyNfcColdLaunch")
        }
        likelyNfcColdLaunch = false
        likelyNfcUntil = 0L
    }

    fun clearLastIntent() {
        lastIntentKey = null
        lastIntentTime = 0L
    }

    /**
     * Expiry is checked on read, so no timer is needed. At likelyNfcUntil+1 the flag is cleared
     * and false is returned.
     */
    fun isLikelyNfcColdLaunch(): Boolean {
        if (!likelyNfcColdLaunch) return false
        if (System.currentTimeMillis() > likelyNfcUntil) {
            likelyNfcColdLaunch = false
            return false
        }
        return true
    }

    /**
     * A positive intent or referrer check also opens the cold-launch window. Later calls within 12
     * s then return true even with a null activity.
     */
    fun hasNfcSessionOrIntent(activity: Activity?): Boolean {
        if (isLikelyNfcColdLaunch()) return true
        val act = activity ?: return false
        if (hasNfcIntent(act)) {
            markLikelyNfcColdLaunch("query")
            return true
        }
        return false
    }

    /**
     * Entry point for NFCActivity, which the lifecycle callbacks skip. It clears the dedupe key
     * before handling, so the tag that launched it is not rejected as a repeat of an earlier read.
     */
    fun onNfcActivityCreated(activity: Activity, intent: Intent?): Boolean {
        markLikelyNfcColdLaunch("NFCActivity")
        clearLastIntent()
        if (intent == null) return false
        return handleActivityIntent(activity, intent)
    }

    fun getFlashDelayMs(): Long = 2800L

    /**
     * Caches the adapter and registers the lifecycle callbacks. Until this runs, no launch or
     * resume is handled by this object unless callers invoke its methods directly.
     */
    fun install(application: Application) {
        adapter = NfcAdapter.getDefaultAdapter(application)
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    /**
     * Accepts only NFC discovery intents and payment VIEW intents, then de-duplicates by action,
     * data and tag id. A repeat within 8 s is refused while pending data is stored, and accepted
     * again once pending is empty. On success the Intent is tagged with HANDLED_EXTRA so
     * onActivityResumed skips it, and intentSeq is bumped so queued reader retries become stale.
     */
    fun handleActivityIntent(
        activity: Activity,
        intent: Intent?
    ): Boolean {
        if (intent == null || !isPaymentIntent(intent)) return false
        val key = buildIntentKey(intent)
        if (isDuplicateIntent(key)) {
            if (hasPendingData(activity.applicationContext)) {
                Log.i(TAG, "handleActivityIntent skip duplicate, pending still present")
                return false
            }
            Log.i(TAG, "handleActivityIntent re-accept after pending cleared")
            lastIntentKey = null
        }
        val handled = handleNfcIntent(activity.applicationContext, intent)
        if (handled) {
            intent.putExtra(HANDLED_EXTRA, true)
            rememberIntent(key)
            intentSeq++
            markLikelyNfcColdLaunch("handledIntent")
        }
        return handled
    }

    /**
     * An empty string under PENDING_KEY counts as no pending data.
     */
    private fun hasPendingData(context: Context): Boolean {
        val pending = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getString(PENDING_KEY, null)
        return !pending.isNullOrEmpty()
    }

    /**
     * Opens the reader only while nothing is pending and the activity was started by a tag
     * discovery action or has an NFC referrer. The caller additionally requires that the intent
     * itself yielded nothing.
     */
    private fun shouldOpenReaderFor(activity: Activity): Boolean {
        if (activity.isFinishing || hasPendingData(activity.applicationContext)) return false
        val action = activity.intent?.action
        if (action == NfcAdapter.ACTION_TAG_DISCOVERED ||
            action == NfcAdapter.ACTION_TECH_DISCOVERED ||
            action == NfcAdapter.ACTION_NDEF_DISCOVERED
        ) {
            return true
        }
        return hasNfcSystemReferrer(activity)
    }

    /**
     * SINGLE_TOP reuses an NFCActivity already on top instead of stacking a second one. A failed
     * start is logged and swallowed, so the lifecycle callback that called it continues.
     */
    private fun openNfcReaderActivity(activity: Activity) {
        if (activity is NFCActivity || activity.isFinishing) return
        try {
            activity.startActivity(
                Intent(activity, NFCActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                    addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    putExtra("extra_aar_wake_read", true)
                }
            )
            Log.i(TAG, "openNfcReaderActivityIfNeeded started")
        } catch (e: Exception) {
            Log.e(TAG, "openNfcReaderActivityIfNeeded failed", e)
        }
    }

    /** True for the system NFC discovery actions */
    private fun isNfcDiscoveryAction(intent: Intent?): Boolean {
        val action = intent?.action ?: return false
        return action == NfcAdapter.ACTION_TAG_DISCOVERED ||
            action == NfcAdapter.ACTION_TECH_DISCOVERED ||
            action == NfcAdapter.ACTION_NDEF_DISCOVERED
    }

    /**
     * Schedules repeated enableReaderMode calls on the main looper. Each batch claims a new
     * intentSeq and opens a 4 s window. The aggressive delays end at 1200 ms and the normal ones
     * at 1500 ms, so normally every retry still falls inside the window.
     */
    private fun postReaderRetries(activity: Activity, aggressive: Boolean) {
        ignoreUntil = System.currentTimeMillis() + READER_RETRY_IGNORE_MS
        val seq = ++intentSeq
        val delays = if (aggressive) {
            longArrayOf(0, 40, 100, 220, 400, 700, 1200)
        } else {
            longArrayOf(0, 180, 450, 900, 1500)
        }
        delays.forEach { delay ->
            mainHandler.postDelayed({ retryReaderMode(seq, activity) }, delay)
        }
    }

    private fun retryReaderMode(seq: Int, activity: Activity) {
        // A retry dies when a later batch or a handled read has moved intentSeq, when the window
        // has closed, or when the activity is finishing.
        if (seq != intentSeq || System.currentTimeMillis() > ignoreUntil || activity.isFinishing) return
        // Passes launcherForeground=true, so a retry uses the 400 ms presence delay unless
        // nfcBehind forces 80 ms.
        enableReaderMode(activity, true)
    }

    /**
     * The stored value still goes through sendPendingBroadcast's coil and duplicate checks. For
     * example, a resume 2 s after a read has already sent that URL sends nothing, while a resume
     * after 9 s sends it again.
     */
    fun sendPendingIfAny(context: Context, behind: Boolean) {
        val pending = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getString(PENDING_KEY, null)
        if (pending.isNullOrEmpty()) {
            Log.i(TAG, "resendPendingIfAny: empty pending")
            return
        }
        Log.i(TAG, "resendPendingIfAny url=$pending behind=$behind")
        sendPendingBroadcast(context, behind)
    }

    fun enableReaderMode(activity: Activity, launcherForeground: Boolean) {
        var adapter = getNfcAdapter(activity) ?: return
        if (!adapter.isEnabled) return
        // Expires the dedupe key once its window has passed, so the same tag presented again after
        // 8 s is treated as new.
        if (System.currentTimeMillis() - lastIntentTime >= DEDUP_WINDOW_MS) {
            lastIntentKey = null
        }
        foregroundActivity = activity
        enableReader(activity, launcherForeground)
    }

    private fun enableReader(activity: Activity, launcherForeground: Boolean) {
        var adapter = getNfcAdapter(activity) ?: return
        // Example: after nfcBehind has been set, the delay is 80 even with
        // launcherForeground=true. No code in this object sets nfcBehind back to false.
        val presence = when {
            nfcBehind -> READER_PRESENCE_BEHIND_MS
            launcherForeground -> READER_PRESENCE_SPLASH_MS
            else -> READER_PRESENCE_MS
        }
        val options = Bundle().apply {
            putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, presence)
        }
        // While reader mode is on for this activity, tags go to handleTag through the adapter
        // callback instead of arriving as intents, and platform sounds are off.
        adapter.enableReaderMode(
            activity,
            { tag -> handleTag(activity, tag) },
            NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_NFC_F or
                    NfcAdapter.FLAG_READER_NFC_V or
                    NfcAdapter.FLAG_READER_NFC_BARCODE or
                    NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
            options
        )
    }

    fun pauseReader(activity: Activity) {
        disableReaderMode(activity)
    }

    private fun disableReaderMode(activity: Activity) {
        val adapter = getNfcAdapter(activity) ?: return
        adapter.disableReaderMode(activity)
        // Clears the reference only when it is this activity. A late pause of an older activity
        // therefore does not drop a newer one that has already resumed.
        if (foregroundActivity == activity) {
            foregroundActivity = null
        }
    }

    /**
     * Tries sources from cheapest to costliest: the NDEF data URI, then NDEF messages in the
     * extras, then a live read of the tag. The return inside let makes the first found payment
     * URL, or the presence of a tag, decide the result without trying later sources.
     */
    fun handleNfcIntent(context: Context, intent: Intent): Boolean {
        return when (intent.action) {
            NfcAdapter.ACTION_NDEF_DISCOVERED -> {
                val dataUri = intent.data?.toString()
                // A data URI that is not a payment URL falls through to the extras instead of
                // ending the attempt.
                if (dataUri != null && parsePaymentUrl(context, dataUri)) return true
                findPaymentUrl(getNdefMessages(intent))?.let { return parsePaymentUrl(context, it) }
                getTag(intent)?.let { return readTagPayment(context, it) }
                false
            }
            NfcAdapter.ACTION_TAG_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED -> {
                findPaymentUrl(getNdefMessages(intent))?.let { return parsePaymentUrl(context, it) }
                getTag(intent)?.let { return readTagPayment(context, it) }
                false
            }
            Intent.ACTION_VIEW -> {
                val data = intent.data ?: return false
                parsePaymentUrl(context, data.toString())
            }
            else -> false
        }
    }

    /**
     * The key is the tag id, so a card held or re-tapped within 8 s is read once. On success, when
     * reader mode runs in NFCActivity, that activity is finished 200 ms later on the main thread.
     */
    private fun handleTag(activity: Activity, tag: Tag) {
        val key = buildTagKey(tag)
        if (isDuplicateIntent(key)) return
        if (readTagPayment(activity.applicationContext, tag)) {
            rememberIntent(key)
            intentSeq++
            if (activity is NFCActivity && !activity.isFinishing) {
                mainHandler.postDelayed(
                    { finishNfcActivity(activity) },
                    200L
                )
            }
        }
    }

    private fun finishNfcActivity(activity: Activity) {
        val nfcActivity = activity as NFCActivity
        // Re-checked because the activity may have finished during the 200 ms delay.
        if (!nfcActivity.isFinishing) {
            nfcActivity.finishAfterRead()
        }
    }

    /**
     * Example: id bytes 0x04, 0xA1 give "reader|04:A1".
     */
    private fun buildTagKey(tag: Tag): String =
        "reader|${tag.id.joinToString(":") { "%02X".format(it) }}"

    /**
     * URI records use the platform URI decoding, and Text records drop their status byte and
     * language code. External-type records whose type contains android.com:pkg yield null. Every
     * other record is passed through decodeTextPayload too, so its first byte is read as a status
     * byte.
     */
    private fun extractRecordUrl(record: NdefRecord): String? {
        if (record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_URI)) {
            return record.toUri()?.toString()
        }
        if (record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_TEXT)) {
            return decodeTextPayload(record.payload)
        }
        if (record.tnf == NdefRecord.TNF_EXTERNAL_TYPE) {
            val type = String(record.type, Charsets.UTF_8)
            if (type.contains("android.com:pkg")) return null
        }
        return decodeTextPayload(record.payload)
    }

    private fun decodeTextPayload(payload: ByteArray): String? {
        if (payload.isEmpty()) return null
        // Only the low six bits of the status byte give the language-code length. Example: bytes
        // 02 'e' 'n' 'h' 'i' give offset 3 and the text "hi". When the offset reaches past the
        // end, the whole payload is returned as text.
        val languageCodeLength = payload[0].toInt() and 0x3F
        val textOffset = languageCodeLength + 1
        return if (textOffset < payload.size) {
            String(payload, textOffset, payload.size - textOffset, Charsets.UTF_8)
        } else {
            String(payload, Charsets.UTF_8)
        }
    }

    /**
     * The first matching record across all messages wins. Blank or non-payment contents are
     * skipped.
     */
    private fun findPaymentUrl(messages: Array<NdefMessage>): String? {
        messages.forEach { message ->
            message.records.forEach { record ->
                val content = extractRecordUrl(record)
                if (!content.isNullOrBlank() && isPaymentUrl(content)) {
                    return content
                }
            }
        }
        return null
    }

    /**
     * A plain case-sensitive substring test, so a marker inside a query value also matches.
     */
    private fun isPaymentUrl(content: String): Boolean {
        return content.contains("acmewallet") ||
                content.contains("checkout.example") ||
                content.contains("demowallet")
    }

    /**
     * Every discovery action is accepted without looking at its content. A VIEW intent must carry
     * a payment URL that is not a push payload.
     */
    private fun isPaymentIntent(intent: Intent): Boolean {
        return when (intent.action) {
            NfcAdapter.ACTION_NDEF_DISCOVERED,
            NfcAdapter.ACTION_TAG_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED -> true
            Intent.ACTION_VIEW -> {
                val dataString = intent.dataString ?: return false
                !isJPushPayload(dataString) && isPaymentUrl(dataString)
            }
            else -> false
        }
    }

    private fun parsePaymentUrl(context: Context, url: String): Boolean {
        if (isJPushPayload(url)) {
            Log.i(TAG, "parsePaymentUrl skip JPush click payload")
            return false
        }
        if (!isPaymentUrl(url)) return false
        val uri = Uri.parse(normalizeUrl(url))
        val scheme = uri.getQueryParameter("scheme") ?: ""
        if (scheme.isNotEmpty()) {
            val codeContent = Uri.parse(Uri.decode(scheme)).getQueryParameter("codeContent") ?: ""
            if (codeContent.isNotEmpty()) {
                return applyParsedContent(context, Uri.decode(codeContent))
            }
        }
        val codeContent = uri.getQueryParameter("codeContent") ?: ""
        if (codeContent.isNotEmpty()) {
            return applyParsedContent(context, Uri.decode(codeContent))
        }
        // Without any codeContent, the normalized URL itself becomes the content. A URL that
        // matches only the third marker and does not start with http returns false here.
        if (url.startsWith("http") || url.contains("acmewallet") || url.contains("checkout.example")) {
            return applyParsedContent(context, normalizeUrl(url))
        }
        return false
    }

    /**
     * Returns true even when content is skipped for the coil hold or as a duplicate, so callers
     * treat the read as consumed and try no further records.
     */
    private fun applyParsedContent(context: Context, content: String): Boolean {
        if (content.isEmpty()) return false
        if (isJPushPayload(content)) {
            Log.i(TAG, "applyParsedContent skip JPush click payload")
            return false
        }
        Log.i(TAG, "applyParsedContent content=$content wasStopped=$wasStopped")
        if (isCoilSessionUrl(content)) {
            coilSession = true
            Log.i(TAG, "applyParsedContent skip coil-session content=$content")
            return true
        }
        val now = System.currentTimeMillis()
        // Same URL within 8 s: nothing is stored or sent. The coil-session flag is still raised
        // while ActiveState.isActive() is true.
        if (lastSentUrl == content && now - lastSentTime < DEDUP_WINDOW_MS) {
            if (ActiveState.isActive()) {
                coilSession = true
            }
            Log.i(TAG, "applyParsedContent skip coil-hold rewrite content=$content")
            return true
        }
        coilSession = false
        // commit() writes synchronously, so the value is in place before sendPendingBroadcast
        // reads it back from the prefs instead of taking content as an argument.
        context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString("strUrl", content)
            .putString(PENDING_KEY, content)
            .commit()
        // The URL is sent as behind after a stop, within 4 s of an AAR complement read, during the
        // cold-launch window, or before the first resume has happened.
        val behindWindow = System.currentTimeMillis() < suppressUntil
        val launcherForeground =
            wasStopped || behindWindow || isLikelyNfcColdLaunch() || firstResume
        sendPendingBroadcast(context, launcherForeground)
        return true
    }

    /**
     * Sends what is stored, not a passed value. It skips empty data, coil-session URLs and any URL
     * already sent within 8 s, and records the URL and time only when it actually sends.
     */
    fun sendPendingBroadcast(context: Context, launcherForeground: Boolean) {
        val content = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getString(PENDING_KEY, null)
        if (content.isNullOrEmpty()) {
            Log.e(TAG, "sendInfo: strUrl empty")
            return
        }
        if (isCoilSessionUrl(content)) {
            Log.i(TAG, "sendInfo skip coil-session url=$content")
            return
        }
        val now = System.currentTimeMillis()
        if (content == lastSentUrl && now - lastSentTime < DEDUP_WINDOW_MS) {
            Log.i(TAG, "sendInfo skip coil-hold duplicate url=$content")
            return
        }
        lastSentUrl = content
        lastSentTime = now
        Log.i(TAG, "sendInfo url=$content behind=$launcherForeground")
        val intent = Intent(ACTION_NFC_DATA_RECEIVED).apply {
            // setPackage limits delivery to receivers in this app's own package.
            setPackage(context.packageName)
            putExtra("nfc_data", content)
            putExtra("nfc_data_behind", launcherForeground)
        }
        context.sendBroadcast(intent)
    }

    /**
     * The first record accepted by parsePaymentUrl wins. A tag with no readable message returns
     * false.
     */
    private fun readTagPayment(context: Context, tag: Tag): Boolean {
        val message = readNdefMessage(tag) ?: return false
        message.records.forEach { record ->
            val content = extractRecordUrl(record)
            if (!content.isNullOrBlank() && parsePaymentUrl(context, content)) {
                return true
            }
        }
        return false
    }

    /**
     * Tries Ndef first and falls back to raw reads through MifareUltralight, then NfcA, when Ndef
     * is absent, fails or yields no message. cachedNdefMessage is the message captured at
     * discovery, and the tag is read again only when it is null.
     */
    private fun readNdefMessage(tag: Tag): NdefMessage? {
        val ndef = Ndef.get(tag)
        if (ndef != null) {
            try {
                ndef.connect()
                val message = ndef.cachedNdefMessage ?: ndef.ndefMessage
                ndef.close()
                if (message != null) return message
            } catch (e: Exception) {
                Log.e(TAG, "Ndef read error", e)
                try { ndef.close() } catch (ignored: Exception) {}
            }
        }
        readMifareUltralight(tag)?.let { return it }
        readNfcA(tag)?.let { return it }
        return null
    }

    /**
     * readPages returns four pages (16 bytes) per call, which matches the 4-page stride in
     * readNdefChunks. close runs in finally even after a failed read.
     */
    private fun readMifareUltralight(tag: Tag): NdefMessage? {
        val mifare = MifareUltralight.get(tag) ?: return null
        return try {
            mifare.connect()
            mifare.setTimeout(5000)
            val payload = readTlvPayload { page -> mifare.readPages(page) }
            payload?.let { NdefMessage(it) }
        } catch (e: Exception) {
            Log.e(TAG, "MifareUltralight read error", e)
            null
        } finally {
            try { mifare.close() } catch (ignored: Exception) {}
        }
    }

    /**
     * Same flow as the MIFARE Ultralight path, but it issues the raw READ command through
     * transceive with the same 5 s timeout.
     */
    private fun readNfcA(tag: Tag): NdefMessage? {
        val nfcA = NfcA.get(tag) ?: return null
        return try {
            nfcA.connect()
            nfcA.setTimeout(5000)
            val payload = readTlvPayload { block -> readNfcaBlock(nfcA, block) }
            payload?.let { NdefMessage(it) }
        } catch (e: Exception) {
            Log.e(TAG, "NfcA read error", e)
            null
        } finally {
            try { nfcA.close() } catch (ignored: Exception) {}
        }
    }

    /** READ command (0x30) for the given page */
    private fun readNfcaBlock(nfcA: NfcA, block: Int): ByteArray {
        val command = byteArrayOf(0x30.toByte(), block.toByte())
        return nfcA.transceive(command)
    }

    /** Finds the NDEF message TLV (type 0x03) starting at page 4 and returns its value bytes */
    private fun readTlvPayload(readBytes: (Int) -> ByteArray): ByteArray? {
        // Page 4 is the first data page of a Type 2 tag. Leading 0x00 NULL TLVs are skipped, so 00
        // 00 03 1A gives the TLV at offset 2, length 26, and data starting at byte 4.
        val firstBlock = readBytes(4)
        if (firstBlock.isEmpty()) return null

        var offset = 0
        while (offset < firstBlock.size && (firstBlock[offset].toInt() and 0xFF) == 0x00) {
            offset++
        }
        // Any other TLV found first, or a block of only zero bytes, returns null. The TLV must
        // begin within the first block read.
        if (offset >= firstBlock.size || (firstBlock[offset].toInt() and 0xFF) != 0x03) return null

        val lengthOffset = offset + 1
        if (lengthOffset >= firstBlock.size) return null

        var length = firstBlock[lengthOffset].toInt() and 0xFF
        var dataOffset = lengthOffset + 1
        // The three-byte length form: 03 FF 01 2C gives length 0x012C = 300, with data starting
        // two bytes later.
        if (length == 0xFF) {
            if (dataOffset + 1 >= firstBlock.size) return null
            length = ((firstBlock[dataOffset].toInt() and 0xFF) shl 8) or
                    (firstBlock[dataOffset + 1].toInt() and 0xFF)
            dataOffset += 2
        }

        return readNdefChunks(readBytes, 4, length, firstBlock, dataOffset)
    }

    private fun readNdefChunks(
        readBytes: (Int) -> ByteArray,
        startPage: Int,
        length: Int,
        firstBlock: ByteArray,
        firstOffset: Int
    ): ByteArray? {
        // A zero length means an empty NDEF TLV and yields null rather than an empty message.
        if (length <= 0) return null

        val result = ByteArray(length)
        var written = 0
        var block = firstBlock
        var blockStart = startPage
        var offset = firstOffset

        // Example: length 26, starting at byte 4 of a 16-byte block, copies 12 bytes, then reads
        // page 8 and copies the remaining 14.
        while (written < length) {
            if (offset >= block.size) {
                blockStart += 4
                block = readBytes(blockStart)
                offset = 0
            }
            val copyLength = minOf(length - written, block.size - offset)
            System.arraycopy(block, offset, result, written, copyLength)
            written += copyLength
            offset += copyLength
        }
        return result
    }

    private fun getTag(intent: Intent): Tag? {
        // From API 33 the typed getter is used, and older versions use the untyped deprecated
        // form.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG, Tag::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
        }
    }

    private fun hasNfcSystemReferrer(activity: Activity): Boolean {
        return try {
            // Lowercases the referrer so that any referrer containing nfc counts. Exceptions are
            // logged and treated as not NFC.
            val ref = activity.referrer?.toString()?.lowercase().orEmpty()
            ref.contains("nfc") || ref.contains("com.android.nfc")
        } catch (e: Exception) {
            Log.w(TAG, "hasNfcSystemReferrer failed", e)
            false
        }
    }

    /**
     * Broader than isPaymentIntent: besides discovery actions, it counts VIEW touch links and NFC
     * referrers, and it ignores whether the content is a payment URL.
     */
    private fun hasNfcIntent(activity: Activity): Boolean {
        val intent = activity.intent
        if (intent != null && isReaderIntent(intent)) return true
        return hasNfcSystemReferrer(activity)
    }

    private fun isReaderIntent(intent: Intent): Boolean {
        return when (intent.action) {
            NfcAdapter.ACTION_NDEF_DISCOVERED,
            NfcAdapter.ACTION_TAG_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED -> true
            Intent.ACTION_VIEW -> intent.dataString?.let { isTouchUrl(it) } ?: false
            else -> false
        }
    }

    /** Touch links (/touch, /tn? or /tn&) */
    private fun isTouchUrl(url: String): Boolean {
        // Lowercased first, so /TOUCH/ paths as used by the coil hold also match.
        val lower = url.lowercase()
        return lower.contains("/touch") || lower.contains("/tn?") || lower.contains("/tn&")
    }

    /**
     * Activity that most recently turned on reader mode. disableReaderMode clears it only for that
     * same activity.
     */
    private var foregroundActivity: Activity? = null
    private var adapter: NfcAdapter? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Generation counter. postReaderRetries, handleActivityIntent and handleTag all bump it, which
     * invalidates every retry queued under an older value.
     */
    private var intentSeq = 0
    private var ignoreUntil = 0L

    /**
     * End of the window after an AAR complement read in which applyParsedContent sends new content
     * as behind.
     */
    private var suppressUntil = 0L

    /**
     * Checked in isPaymentIntent, parsePaymentUrl and applyParsedContent, so push payloads are
     * never stored or broadcast here.
     */
    private fun isJPushPayload(content: String): Boolean =
        PushLaunchHelper.isPushPayload(content)

    /** Trims, collapses doubled schemes and prepends https:// when no scheme is present */
    private fun normalizeUrl(url: String): String {
        var processed = url.trim()
        while (true) {
            val before = processed
            processed = processed
                .replace("https://https://", "https://")
                .replace("http://https://", "https://")
                .replace("https://http://", "https://")
                .replace("http://http://", "http://")
            if (before == processed) break
        }
        if (!processed.startsWith("http://") && !processed.startsWith("https://")) {
            processed = "https://$processed"
        }
        return processed
    }

    /** Matches the held URL exactly or by its /TOUCH/ path */
    private fun isCoilHoldUrl(content: String): Boolean {
        val hold = coilHoldUrl
        if (hold.isEmpty()) return false
        val normalized = content.trim()
        if (normalized.isEmpty()) return false
        if (normalized == hold) return true
        val path = extractTouchPath(normalized)
        val holdPath = extractTouchPath(hold)
        return path != null && path == holdPath
    }

    fun setCoilHold(url: String) {
        // Trimmed so that the exact comparison in isCoilHoldUrl matches trimmed content.
        coilHoldUrl = url.trim()
        Log.i(TAG, "setCoilHold url=$coilHoldUrl")
    }

    fun clearCoilHold() {
        if (coilHoldUrl.isNotEmpty()) {
            Log.i(TAG, "clearCoilHold was=$coilHoldUrl")
        }
        coilHoldUrl = ""
    }

    /** True when the content matches the coil hold while the applet session is active */
    fun isCoilSessionUrl(content: String): Boolean {
        // Holds apply only while ActiveState.isActive() is true. Otherwise the same URL passes
        // through and is stored and sent as usual.
        if (!isCoilHoldUrl(content)) return false
        if (!ActiveState.isActive()) {
            Log.i(TAG, "coil-hold bypass applet not in session url=$content")
            return false
        }
        return true
    }

    /**
     * Reading coilSession consumes it. The first call after a skipped read returns false and
     * clears the flag, and the next call returns true unless ActiveState.isActive() is true.
     */
    fun shouldBringMainAfterNfc(): Boolean {
        if (ActiveState.isActive()) {
            Log.i(TAG, "shouldBringMainAfterNfcFlash=false obviNexForeground")
            return false
        }
        if (coilSession) {
            coilSession = false
            Log.i(TAG, "shouldBringMainAfterNfcFlash=false coil-session-skip")
            return false
        }
        return true
    }

    private fun extractTouchPath(url: String): String? {
        // Case-sensitive match. The path runs from /TOUCH/ up to the query or fragment, so
        // "x/TOUCH/9?a#b" gives "/TOUCH/9".
        val start = url.indexOf("/TOUCH/")
        if (start < 0) return null
        return url.substring(start)
            .substringBefore('?')
            .substringBefore('#')
    }

    private fun buildIntentKey(intent: Intent): String {
        // Example: "android.nfc.action.NDEF_DISCOVERED|<data>|04:A1". Missing parts become empty,
        // so two VIEW intents with the same data share one key.
        val tag = getTag(intent)?.id?.joinToString(":") { "%02X".format(it) } ?: ""
        return "${intent.action ?: ""}|${intent.dataString ?: ""}|$tag"
    }

    private fun isDuplicateIntent(key: String): Boolean {
        // No remembered key means nothing counts as a duplicate.
        val lastKey = lastIntentKey ?: return false
        val elapsed = System.currentTimeMillis() - lastIntentTime
        return key == lastKey && elapsed < DEDUP_WINDOW_MS
    }

    private fun rememberIntent(key: String) {
        lastIntentKey = key
        lastIntentTime = System.currentTimeMillis()
    }

    private fun getNdefMessages(intent: Intent): Array<NdefMessage> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, NdefMessage::class.java)
                ?: emptyArray()
        }
        @Suppress("DEPRECATION")
        val rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
        // Before API 33 the elements are cast one by one, and any element that is not an
        // NdefMessage is dropped.
        return rawMessages?.mapNotNull { it as? NdefMessage }?.toTypedArray() ?: emptyArray()
    }

    /**
     * Action of the broadcast that sendPendingBroadcast sends within this app's package.
     */
    private const val ACTION_NFC_DATA_RECEIVED = "com.obsavel.nfcpay.NFC_DATA_RECEIVED"

    /** Set when a non-NFC activity was stopped */
    private var wasStopped = false

    private val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // NFCActivity is skipped in every callback, so its own reads, pauses and stops do not
            // touch the launcher's state.
            if (activity is NFCActivity) return
            if (hasNfcIntent(activity)) {
                markLikelyNfcColdLaunch("onCreate")
            }
            val handled = handleActivityIntent(activity, activity.intent)
            // Opens the reader early only when the launch intent yielded no payment data but still
            // looks NFC-driven. nfcBehind then switches reader mode to the short 80 ms presence
            // delay.
            if (!handled && shouldOpenReaderFor(activity)) {
                Log.i(TAG, "early open NFCActivity onCreate for AAR complement read")
                nfcBehind = true
                openNfcReaderActivity(activity)
            }
        }
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {
            if (activity is NFCActivity) return
            // A non-null intent already tagged with HANDLED_EXTRA, for example by
            // onActivityCreated, is not parsed again on resume.
            val handledByIntent = activity.intent?.getBooleanExtra(HANDLED_EXTRA, false) != true &&
                handleActivityIntent(activity, activity.intent)
            val now = System.currentTimeMillis()
            // With no recorded pause, the gap counts as infinite, so only the stop markers decide.
            // Example: paused at 1000 and resumed at 1500 gives 500 < 800, so this is no
            // background resume even after a stop.
            val timeSincePause = if (lastPausedAt > 0L) now - lastPausedAt else Long.MAX_VALUE
            val wasBackgroundedBeforeResume = wasBackgrounded && wasStopped
            if (wasBackgroundedBeforeResume) {
                wasStopped = false
                wasBackgrounded = false
            }
            // Only a stop followed by a long enough absence counts as a background resume
            val backgroundResume = wasBackgroundedBeforeResume && timeSincePause >= AAR_BG_RESUME_MAX_MS
            val isColdFirst = firstResume
            if (firstResume) {
                firstResume = false
                Log.i(TAG, "processFirstResume cold start")
            }
            val hasIntent = hasNfcIntent(activity)
            val hasReferrer = hasNfcSystemReferrer(activity)
            if (isColdFirst && hasIntent) {
                markLikelyNfcColdLaunch("coldFirstResume")
            }
            if (hasReferrer) {
                markLikelyNfcColdLaunch("nfcReferrer")
            }
            val appCtx = activity.applicationContext
            val hasPending = hasPendingData(appCtx)
            // Freshly handled data and pending data found on a cold first resume, a background
            // resume or inside the cold-launch window are all sent as behind.
            if (handledByIntent) {
                sendPendingIfAny(appCtx, true)
            } else if (hasPending && (isColdFirst || backgroundResume || isLikelyNfcColdLaunch())) {
                sendPendingIfAny(appCtx, true)
            }
            val launcherLikelyForNfc = isLikelyNfcColdLaunch() || hasIntent || hasReferrer
            // A complement read opens NFCActivity only when nothing was handled or stored yet, on
            // a cold first resume of an NFC-looking launch or on a background resume with an NFC
            // hint.
            val shouldCompleteAar = !handledByIntent && !hasPending &&
                ((isColdFirst && launcherLikelyForNfc) ||
                    (backgroundResume && (launcherLikelyForNfc || hasReferrer ||
                        isNfcDiscoveryAction(activity.intent))))
            // On a background resume with any NFC hint or pending data, reader retries run even
            // when NFCActivity is not opened.
            val shouldCompleteResendRead = backgroundResume &&
                (launcherLikelyForNfc || hasReferrer || isNfcDiscoveryAction(activity.intent) || hasPending)
            val aarWakeActive = shouldCompleteAar || shouldCompleteResendRead ||
                (isColdFirst && launcherLikelyForNfc)
            // Both cases open the 4 s behind window and queue the aggressive reader retries before
            // reader mode is switched on below.
            if (shouldCompleteAar || shouldCompleteResendRead) {
                nfcBehind = true
                suppressUntil = System.currentTimeMillis() + AAR_SUPPRESS_AFTER_COMPLEMENT_MS
                postReaderRetries(activity, aggressive = true)
            }
            when {
                shouldCompleteAar -> {
                    Log.i(
                        TAG,
                        "open NFCActivity AAR complement cold=$isColdFirst bg=$backgroundResume nfcLikely=$launcherLikelyForNfc referrer=$hasReferrer"
                    )
                    openNfcReaderActivity(activity)
                }
                // Background resume with nothing pending and no NFC hint: only the log line is
                // added, and reader mode is still enabled below.
                backgroundResume && !hasPending && !launcherLikelyForNfc -> {
                    Log.i(TAG, "bg resume silent reader only, nfcLikely=$launcherLikelyForNfc referrer=$hasReferrer")
                }
            }
            // Reader mode runs on every resume of a non-NFC activity whose NFC adapter is present
            // and enabled. Only the presence delay depends on the launch analysis.
            enableReaderMode(activity, aarWakeActive || shouldCompleteAar)
        }
        override fun onActivityPaused(activity: Activity) {
            if (activity is NFCActivity) return
            // Records the pause time for the next resume's background check, and turns reader mode
            // off so tags are no longer read while this activity is paused.
            lastPausedAt = System.currentTimeMillis()
            pauseReader(activity)
        }
        override fun onActivityStopped(activity: Activity) {
            if (activity is NFCActivity) return
            // Both markers are set together. onActivityResumed requires both and clears both.
            wasStopped = true
            wasBackgrounded = true
        }
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }
}
