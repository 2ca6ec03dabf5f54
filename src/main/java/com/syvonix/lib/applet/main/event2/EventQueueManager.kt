/*
 * Runs applet API events one at a time. runWithPage validates and queues each event, with key
 * events going to the head; handleEvents moves the head into handlingEvent and runs it. A run ends
 * when its handler returns HANDLE_NEXT_EVENT or when signal gets its key, and finishEvent then
 * starts the next event.
 */
package com.syvonix.lib.applet.main.event2

import android.os.Looper
import com.syvonix.lib.applet.modules.log.FLog
import java.util.LinkedList

class EventQueueManager : HostCallback {

    companion object {
        private const val TAG = "EventQueueManager"
    }

    /**
     * The head is the next event to run; key events are pushed to the front, so a key event K
     * arriving while [A, B] wait gives [K, A, B].
     */
    val events by lazy { LinkedList<FinAppletApiEvent>() }
    private var handlingEvent: FinAppletApiEvent? = null
    /**
     * Set by the first key event and never cleared here; until then a non-key event added to an
     * empty queue is stored but not run.
     */
    private var hasPriorityEvent: Boolean = false


    private fun isValidEvent(event: FinAppletApiEvent): Boolean {
        return event.name.isNotBlank() && event.name in finAppletApiEventTypes
    }

    /**
     * onBusy fires only when an event is rejected: false for an unknown name, true when a
     * discardable event is dropped; accepted events get no callback.
     */
    private fun enqueue(event: FinAppletApiEvent, onBusy: ((Boolean) -> Unit)?) {
        FLog.d(TAG, "addEvent $event")
        if (!isValidEvent(event)) {
            onBusy?.invoke(false)
            return
        }
        checkThread()
        if (event.isKeyEvent) {
            events.addFirst(event)
            hasPriorityEvent = true
            handleEvents()
        } else {
            if (events.isEmpty()) {
                if (event.isDiscardedWhenBusy && handlingEvent != null) {
                    onBusy?.invoke(true)
                } else {
                    events.addLast(event)
                    if (hasPriorityEvent) {
                        handleEvents()
                    }
                }
            } else {
                if (event.isDiscardedWhenBusy) {
                    onBusy?.invoke(true)
                } else {
                    events.addLast(event)
                }
            }

        }

    }

    private fun handleEvents() {
        checkThread()
        if (events.isEmpty()) {
            FLog.d(TAG, "handleEvents queue is empty")
        } else {
            if (handlingEvent != null) {
                FLog.d(TAG, "handleEvents handlingEvent is $handlingEvent")
            } else {
                handlingEvent = events.removeFirst()
                FLog.d(TAG, "handleEvents ${handlingEvent?.name}")
                val result =
                    handlingEvent?.handle() ?: ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT
                FLog.d(TAG, "handleEvents handle result $result")
                // Any other result keeps handlingEvent set until signal arrives with its key.
                if (result == ApiEventHandler.HandleResult.HANDLE_NEXT_EVENT) {
                    finishEvent()
                }
            }
        }
    }

    private fun checkThread(): Boolean {
        return Thread.currentThread() == Looper.getMainLooper().thread
    }

    /**
     * Clearing first lets handleEvents take the next head; handlers that return HANDLE_NEXT_EVENT
     * chain through nested calls.
     */
    private fun finishEvent() {
        handlingEvent = null
        handleEvents()
    }

    override fun runWithPage(event: FinAppletApiEvent, onBusy: ((Boolean) -> Unit)?) {
        enqueue(event, onBusy)
    }

    /**
     * A key that doesn't match the running event, or arrives when nothing runs, is ignored.
     */
    override fun signal(key: String) {
        if (handlingEvent?.key == key) {
            finishEvent()
        }
    }

    override fun isReady(): Boolean {
        // True when idle: no event in progress or queued.
        return handlingEvent == null && events.isEmpty()
    }

}
