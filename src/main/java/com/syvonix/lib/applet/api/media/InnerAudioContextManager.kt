/*
 * Keeps the InnerAudioContext objects of one InnerAudioModule in a list and routes each per-id
 * command to the entry with that id. createContext replaces any entry that has the same id, so
 * findById finds at most one match for contexts made through it. Commands for an unknown id do
 * nothing and report nothing back to the caller.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.main.host.Host

internal class InnerAudioContextManager(
        private val context: InnerAudioModule?,
        private val host: Host
) {

    /**
     * Built on first use, so a module that never creates a context never allocates the list.
     */
    private val innerAudioContexts: MutableList<InnerAudioContext> by lazy { mutableListOf<InnerAudioContext>() }

    fun createContext(id: String, src: String, startTime: Double, autoplay: Boolean, loop: Boolean, volume: Float, playbackRate: Float, duration: Long? = null, onEnded: InnerAudioContext.InnerAudioContextOnEndedCallback? = null) {
        // Old entries with this id are stopped and released before they are removed, so creating
        // id "a" twice never leaves the first player running beside the second.
        innerAudioContexts.filter { it.id == id }.forEach {
            it.stop()
            it.release()
        }
        innerAudioContexts.removeAll {
            it.id == id
        }
        val context =
            InnerAudioContext(
                context,
                host.activity,
                host,
                id,
                src,
                startTime,
                false,
                autoplay,
                loop,
                volume,
                playbackRate,
                duration,
                onEnded
            )
        // The new context is added only after the old ones are gone, which keeps ids unique within
        // the list.
        innerAudioContexts.add(context)
    }

    fun findById(id: String): InnerAudioContext? {
        return innerAudioContexts.find {
            it.id == id
        }
    }

    fun pause(id: String) {
        findById(id)?.pause(true)
    }

    /**
     * An unknown id is ignored. A found context is stopped and released before it leaves the list,
     * so neither playback nor its player outlives its entry.
     */
    fun destroy(id: String) {
        findById(id)?.let {
            it.stop()
            it.release()
            innerAudioContexts.remove(it)
        }
    }

    fun stop(id: String) {
        findById(id)?.stop()
    }

    fun updateContext(id: String, src: String, isPlayMethod: Boolean, autoplay: Boolean, startTime: Double, loop: Boolean, volume: Float, playbackRate: Float, duration: Long? = null) {
        findById(id)?.update(src,isPlayMethod,autoplay,startTime,loop,volume,playbackRate,duration)
    }

    fun seek(id: String, position: Double) {
        findById(id)?.seek(true,position,true)
    }

    fun play(id: String) {
        findById(id)?.release()
    }

    fun releaseAll() {
        innerAudioContexts.forEach { it.release() }
    }
}
