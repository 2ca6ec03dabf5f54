/*
 * Pairs the controller widget and the player widget of one video by the video-player-id parameter.
 * Both factory methods look up or create the SelectionHolder for that id and store the new client
 * in it, so whichever widget is created first makes the holder and the second one joins it. A
 * missing or blank id returns null and records nothing. removeClient drops the holder, and the
 * player client calls it when it is destroyed.
 */
package com.syvonix.lib.applet.picker.selection

import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

class VideoEmbeddedClientsManager {

    private val clientsMap: HashMap<String, SelectionHolder> by lazy { hashMapOf<String, SelectionHolder>() }

    fun createVideoControllerEmbeddedClient(embeddedManager: EmbeddedManager, page: PageCore, params: Map<String, String>, widget: IEmbeddedWidget): VideoControllerEmbeddedClient? {
        val playerId = params["video-player-id"]
        var client: VideoControllerEmbeddedClient? = null
        if (!playerId.isNullOrBlank()) {
            var clientHolder = clientsMap[playerId]
            if (clientHolder == null) {
                clientHolder = SelectionHolder()
                clientsMap[playerId] = clientHolder
            }
            client = VideoControllerEmbeddedClient(page, params, widget, clientHolder)
            // A second controller created for the same id replaces the earlier one in the holder.
            clientHolder.controllerClient = client
            FLog.d("VideoEmbeddedClientsManager", "createVideoControllerEmbeddedClient $clientsMap")
        }

        return client
    }

    fun createVideoPlayerEmbeddedClient(page: PageCore, params: Map<String, String>, widget: IEmbeddedWidget): VideoPlayerEmbeddedClient? {
        val playerId = params["video-player-id"]
        var client: VideoPlayerEmbeddedClient? = null
        if (!playerId.isNullOrBlank()) {
            var clientHolder = clientsMap[playerId]
            if (clientHolder == null) {
                clientHolder = SelectionHolder()
                clientsMap[playerId] = clientHolder
            }
            client = VideoPlayerEmbeddedClient(page, params, widget, clientHolder)
            // The holder receives the player client only after its constructor has run, and that
            // constructor already makes the first attach attempt.
            clientHolder.playerClient = client
            FLog.d("VideoEmbeddedClientsManager", "createVideoPlayerEmbeddedClient $clientsMap")
        }

        return client
    }

    fun removeClient(playerId: String) {
        clientsMap.remove(playerId)
    }
}
