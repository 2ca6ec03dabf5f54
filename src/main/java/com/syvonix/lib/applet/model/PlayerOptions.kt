package com.syvonix.lib.applet.model

import android.webkit.URLUtil
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams.Position
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams.Style

/**
 * A page's <video> as the page's JS gives it (insert, or an update naming only what changes).
 * Written from PlayerContext's calls; every field is a nullable var, since the player copies the
 * non-null fields of an update into its options by reflection.
 */
class PlayerOptions {
    var videoPlayerId: String? = null
    var src: String? = null
    var poster: String? = null
    var backgroundPoster: String? = null
    var title: String? = null
    /** In seconds. */
    var duration: Double? = null
    /** Where playback starts, in seconds. */
    var initialTime: Double? = null
    var style: Style? = null
    var position: Position? = null
    /** contain, fill or cover. */
    var objectFit: String? = null
    var controls: Boolean? = null
    var showCenterPlayBtn: Boolean? = null
    var enablePlayGesture: Boolean? = null
    var enableDanmu: Boolean? = null
    var danmuList: List<Danmu>? = null
    var loop: Boolean? = null
    var muted: Boolean? = null
    var autoplay: Boolean? = null
    var enableAutoRotation: Boolean? = null
    var direction: Int? = null
    var sameLayer: Boolean? = null
    var autoPauseIfNavigate: Boolean? = null
    var autoPauseIfOpenNative: Boolean? = null

    /** Set while the initial time waits to be applied at the next start (null is never copied). */
    private var initialTimeWillWork: Boolean? = null

    class Danmu(val text: String? = null, val color: String? = null, /** seconds */ val time: Double? = null)

    val durationInMillSeconds: Int
        get() = ((duration ?: 0.0) * 1000).toInt()

    val fitMode: String
        get() = objectFit ?: "contain"

    fun setInitialTimeWillWork() {
        initialTimeWillWork = true
    }

    /** Gives [block] the initial time (ms) while it waits to be applied; a true answer applies it. */
    fun getInitialTimeInMillSeconds(block: (Int) -> Boolean) {
        if (initialTimeWillWork == true && block(((initialTime ?: 0.0) * 1000).toInt())) {
            initialTimeWillWork = false
        }
    }

    fun getSource(page: PageCore, block: (String) -> Unit) {
        block(resolve(page, src.orEmpty()))
    }

    fun getPoster(page: PageCore): String = resolve(page, poster.orEmpty())

    fun getBackgroundPoster(page: PageCore): String? = (backgroundPoster ?: poster)?.let { resolve(page, it) }

    /** A web address stays; a finfile:// path or a path of the applet's package becomes its file. */
    private fun resolve(page: PageCore, path: String): String =
        if (URLUtil.isNetworkUrl(path) || path.isEmpty()) path
        else page.host.appConfig.getLocalFile(page.activity, path).absolutePath
}

fun PlayerOptions?.autoPauseIfOpenNative(): Boolean = this?.autoPauseIfOpenNative == true
