/*
 * Turns Android Tag and NdefMessage objects into JSON for applets. Binary fields are
 * Base64-encoded with NO_WRAP, so the strings contain no line breaks, and tech class names are
 * shortened through the NfcTechWrapper.techNames map.
 */
package com.syvonix.lib.applet.api.nfc.util

import android.nfc.NdefMessage
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.util.Base64

import com.syvonix.lib.applet.api.nfc.tag.NfcTechWrapper

import org.json.JSONArray
import org.json.JSONObject

/*
 * JSON mapping for Tag and NdefMessage.
 */
object NfcTagJson {

/**
 * Returns one object per record, in message order, with id, type and payload as Base64 and tnf as
 * an integer.
 */
fun ndefMessageToJson(msg: NdefMessage): JSONArray {
    val records = JSONArray()
    for (rec in msg.records) {
        records.put(JSONObject().apply {
            put("id", Base64.encodeToString(rec.id, Base64.NO_WRAP))
            put("type", Base64.encodeToString(rec.type, Base64.NO_WRAP))
            put("payload", Base64.encodeToString(rec.payload, Base64.NO_WRAP))
            put("tnf", rec.tnf)
        })
    }
    return records
}

/**
 * Keeps the tag's techList order and skips any tech class with no name, or an empty name, in the
 * map.
 */
fun getTechNames(tag: Tag): Array<String> {
    val result = mutableListOf<String>()
    val techNames = NfcTechWrapper.techNames
    for (techFullName in tag.techList) {
        val techName = techNames[techFullName]
        if (techName.isNullOrEmpty()) {
            continue
        }
        result.add(techName)
    }
    return result.toTypedArray()
}

fun tagToJson(tag: Tag): JSONObject {
    val techs = JSONArray()
    for (v in getTechNames(tag)) techs.put(v)
    return JSONObject().apply {
        put("id", Base64.encodeToString(tag.id, Base64.NO_WRAP))
        put("techs", techs)
    }
}

/**
 * Matches the full class name, the same form techList uses.
 */
fun supportsNdef(tag: Tag): Boolean = tag.techList.contains(Ndef::class.java.name)
}
