package com.syvonix.lib.applet.modules.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

/** An item chosen in the system's picker, by its URI. */
class ChosenMedia(private val uri: Uri) {
    fun uri(): Uri = uri

    /** The resolver's type, else the one of its extension. */
    fun mimeType(context: Context): String? = context.contentResolver.getType(uri)
        ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))

    /** The name the picker shows, else the URI's last segment. */
    fun displayName(context: Context): String = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }.getOrNull() ?: uri.lastPathSegment.orEmpty()

    companion object {
        /** The picker's answer: one item (data) or several (clip data). */
        @JvmStatic
        fun fromIntent(intent: Intent?): List<ChosenMedia>? {
            intent ?: return null
            val clip = intent.clipData
            if (clip != null) return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri?.let(::ChosenMedia) }
            return intent.data?.let { listOf(ChosenMedia(it)) }
        }

        /** Items handed over as streams in the extras. */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun fromExtras(extras: Bundle?): List<ChosenMedia>? =
            extras?.getParcelableArrayList<Uri>(Intent.EXTRA_STREAM)?.map(::ChosenMedia)
                ?: (extras?.getParcelable<Uri>(Intent.EXTRA_STREAM))?.let { listOf(ChosenMedia(it)) }

        /** The items that can be read. */
        @JvmStatic
        fun resolve(context: Context, items: List<ChosenMedia>?): List<ChosenMedia> = items.orEmpty()
    }
}
