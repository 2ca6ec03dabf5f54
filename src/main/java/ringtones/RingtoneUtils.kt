package ringtones

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.RingtoneManager
import android.net.Uri
import android.util.Base64

/** What the ringtone handlers share: the type names Dart sends, a ringtone's art and its info map. */
object RingtoneUtils {

    /** "notification" or "alarm" to RingtoneManager's type; "ringtone" and any other name give the ringtone type. */
    fun getRingtoneType(type: String): Int = when (type) {
        "notification" -> RingtoneManager.TYPE_NOTIFICATION
        "alarm" -> RingtoneManager.TYPE_ALARM
        else -> RingtoneManager.TYPE_RINGTONE
    }

    /** The ringtone file's embedded picture as Base64 text, or null when it has none or can't be read. */
    fun readMetadata(context: Context, uri: Uri): String? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            retriever.embeddedPicture?.let { Base64.encodeToString(it, Base64.NO_WRAP) }
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }

    /** The map sent to Dart: the URI always, the title and the art only when metadata was asked for. */
    fun buildRingtoneInfo(context: Context, uri: Uri, title: String?, albumArt: String?, withMetadata: Boolean): Any {
        val info = linkedMapOf<String, Any?>("uri" to uri.toString())
        if (withMetadata) {
            info["title"] = title
            info["albumArt"] = albumArt
        }
        return info
    }
}
