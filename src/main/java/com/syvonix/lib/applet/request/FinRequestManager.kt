/*
 * Lets only one request per key be in flight at a time and passes its outcome on to the others
 * waiting on that key. Callers register with requestWithoutDuplicate, then report the outcome of
 * the sent request through onRequestWithoutDuplicateSuccess or onRequestWithoutDuplicateFailure.
 * All three methods share finRequestCache and touch it only inside synchronized(this), while
 * callbacks run outside the lock.
 */
package com.syvonix.lib.applet.request

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog

object FinRequestManager {

    /**
     * Maps each key to its pending requests in arrival order, with the in-flight one first.
     */
    private val finRequestCache by lazy {
        HashMap<String, MutableList<KeyedRequest<*>>>()
    }

    fun <T> requestWithoutDuplicate(finRequest: KeyedRequest<T>, sendRequest: () -> Unit) {
        val key = finRequest.key
        val isFirstRequest = synchronized(this) {
            var requests = finRequestCache[key]
            if (requests == null) {
                requests = mutableListOf()
                finRequestCache[key] = requests
            }
            // An empty list means nothing is in flight for this key, so this caller sends; for
            // example, A then B on key k gives A true and B false.
            val isFirstRequest = requests.isEmpty()
            requests.add(finRequest)
            FLog.d(
                "FinRequestManager",
                "requestWithoutDuplicate key:$key, isFirstRequest:$isFirstRequest, requests:$requests"
            )
            isFirstRequest
        }
        // Only the first request for a key is actually sent; later ones wait for its result
        if (isFirstRequest) {
            sendRequest.invoke()
        }
    }

    fun <T> onRequestWithoutDuplicateSuccess(
        finRequest: KeyedRequest<T>,
        result: T,
        delayTime: Long = 0
    ) {
        FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequest:$finRequest")
        val key = finRequest.key
        val requests = synchronized(this) {
            val finRequests = finRequestCache[key]
            FLog.d("FinRequestManager", "onRequestWithoutDuplicateSuccess finRequests:$finRequests")
            if (!finRequests.isNullOrEmpty()) finRequests.remove(finRequest)
            // The entry is dropped, so a request for this key that arrives later starts a fresh
            // send rather than joining the finished one.
            finRequestCache.remove(key)
            FLog.d(
                "FinRequestManager",
                "onRequestWithoutDuplicateSuccess finRequestCache:$finRequestCache"
            )
            finRequests
        }

        finRequest.callback?.onSuccess(result)

        // Each remaining waiter gets the same result; if delayTime is above zero, the calling
        // thread sleeps after each callback, so three waiters at 100 ms block it for about 300 ms.
        requests?.forEach {
            val request = it as KeyedRequest<T>
            request.callback?.onSuccess(result)
            if (delayTime > 0) {
                try {
                    Thread.sleep(delayTime)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        requests?.clear()
    }

    fun <T> onRequestWithoutDuplicateFailure(
        code: Int,
        message: String,
        finRequest: KeyedRequest<T>,
        sendRequest: ((finRequest: KeyedRequest<T>) -> Unit)? = null
    ) {
        FLog.d("FinRequestManager", "onRequestWithoutDuplicateFailure finRequest:$finRequest")
        val key = finRequest.key
        val nextFinRequest: KeyedRequest<T>? = synchronized(this) {
            val finRequests = finRequestCache[key]
            FLog.d(
                "FinRequestManager",
                "onRequestWithoutDuplicateFailure finRequests:$finRequests"
            )
            if (!finRequests.isNullOrEmpty()) finRequests.remove(finRequest)
            // The next waiter stays at the head of the list, so newer requests for this key keep
            // queueing behind it.
            if (finRequests.isNullOrEmpty()) {
                finRequestCache.remove(key)
                null
            } else {
                @Suppress("UNCHECKED_CAST")
                val nextFinRequest = finRequests[0] as? KeyedRequest<T>
                FLog.d(
                    "FinRequestManager",
                    "onRequestWithoutDuplicateFailure nextFinRequest:$nextFinRequest"
                )
                nextFinRequest
            }
        }
        finRequest.callback?.onError(code, message)

        nextFinRequest?.let {
            // With sendRequest, the next waiter is retried; without it, the same error cascades by
            // recursion, so A, B and C on one key each get onError in turn.
            sendRequest?.invoke(it) ?: FinRequestManager.onRequestWithoutDuplicateFailure(
                code,
                message,
                it
            )
        }
    }
}
