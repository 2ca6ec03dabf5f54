package com.syvonix.lib.applet.main.event2

/**
 * Handles one queued route event and tells the queue whether to take the next event at once or to
 * wait until the event's key is signalled (EventQueueManager.signal).
 */
interface ApiEventHandler {
    enum class HandleResult {
        WAIT_FOR_SIGNAL,
        HANDLE_NEXT_EVENT
    }

    fun handle(event: FinAppletApiEvent): HandleResult
}
