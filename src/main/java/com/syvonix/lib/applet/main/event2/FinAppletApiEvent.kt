package com.syvonix.lib.applet.main.event2

/**
 * @param name 事件名
 * @param isDiscardedWhenBusy 当有其他事件正在处理时，
 *                          true丢弃该事件，false入队排队执行；true相当于调用EventQueueManager.onBusy
 * @param handler 事件处理
 */
data class FinAppletApiEvent(
    val name: String,
    val key: String,
    val isKeyEvent: Boolean,
    val isDiscardedWhenBusy: Boolean,
    val handler: ApiEventHandler
) {
    /**
     * A null result is taken by the queue as HANDLE_NEXT_EVENT.
     */
    fun handle(): ApiEventHandler.HandleResult? {
        return handler.handle(this)
    }
}
