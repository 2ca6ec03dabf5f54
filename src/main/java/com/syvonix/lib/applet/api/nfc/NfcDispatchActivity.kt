/*
 * Receives NFC tag intents, both at launch and when re-delivered, and routes the first NDEF record
 * whose URI starts with the applet router scheme. Every exit path calls finish(), so the activity
 * shows nothing of its own.
 */
package com.syvonix.lib.applet.api.nfc

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.os.Bundle

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.urlrouter.UrlRouterAgent

/**
 * Dispatches applet router URLs found in the NDEF records of a discovered tag.
 */
class NfcDispatchActivity : BaseActivity() {

    override fun initStatusBarStyle(): StatusBarStyle = StatusBarStyle.DEFAULT

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleNdefIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleNdefIntent(intent)
    }

    private fun handleNdefIntent(intent: Intent?) {
        if (intent == null) {
            finish()
            return
        }
        try {
            // Only ACTION_NDEF_DISCOVERED intents are handled, and any other action closes the
            // activity at once.
            if (NfcAdapter.ACTION_NDEF_DISCOVERED != intent.action) {
                finish()
                return
            }
            val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
            if (tag == null) {
                finish()
                return
            }
            val ndef = Ndef.get(tag)
            if (ndef == null) {
                finish()
                return
            }
            try {
                // The tag must be connected before its NDEF message can be read.
                ndef.connect()
                val msg = ndef.ndefMessage
                val scheme = getString(R.string.fin_applet_router_url_scheme)
                // Records are checked in order, and the first match is routed while the rest are
                // ignored.
                for (rec in msg.records) {
                    val url = rec.toUri().toString()
                    // The comparison ignores case, so an upper-case scheme in the tag still
                    // matches.
                    if (url.startsWith(scheme, ignoreCase = true)) {
                        val agent = UrlRouterAgent(this, scheme)
                        agent.route(url)
                        finish()
                        return
                    }
                }
                finish()
            } finally {
                // Closes the connection even when reading or routing throws.
                ndef.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }
}
