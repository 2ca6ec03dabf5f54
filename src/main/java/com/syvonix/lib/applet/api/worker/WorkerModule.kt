/*
 * Serves createWorker, postWorkerMessage and terminateWorker on top of the activity's
 * WorkerManager. createWorker reports success at once for an existing id, and otherwise when the
 * new worker page finishes loading. postWorkerMessage forwards the whole param to the worker, and
 * terminateWorker drops the id from the manager. The manager is fetched lazily, and onDestroy
 * clears its workers only if it was fetched.
 */
package com.syvonix.lib.applet.api.worker

import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.ApiHandler.ApiCallback
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isNullOrEmpty
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class WorkerModule(host: Host) : ApiHandler(host.activity) {

    private val workerManager by getLazyWorkerManager(host)

    override fun apis(): Array<String> {
        return arrayOf("createWorker", "postWorkerMessage", "terminateWorker")
    }

    override fun onInvokeAsync(event: String?, param: JSONObject?, callback: ApiCallback) {
        FLog.d(TAG, "onInvokeAsync event=$event param=$param")
        when (event) {
            "createWorker" -> {
                if (param.isNullOrEmpty()) {
                    callback.onFail(apiFail(event, "param invalid"))
                    return
                }
                // opt returns null only for an absent key. A JSON null is JSONObject.NULL and
                // passes this check.
                if (param!!.opt("workerId") == null || param.opt("source") == null) {
                    callback.onFail(apiFail(event, "param invalid"))
                    return
                }
                // optLong gives 0 for a value it cannot read as a number, so a workerId of "abc"
                // refers to worker 0.
                val workerId = param.optLong("workerId")
                val source = param.optString("source")
                // A live worker with this id is reused and reported at once; otherwise success is
                // reported by WorkerReadyListener once the page loads.
                if (workerManager.getWorker(workerId) != null) {
                    callback.onSuccess(apiOk(event))
                    return
                }
                // The ready listener holds the callback, and success is sent only when the worker
                // page reports onPageFinished.
                workerManager.getOrCreateWorker(workerId, source, WorkerReadyListener(callback, event))
            }
            "postWorkerMessage" -> {
                if (param.isNullOrEmpty()) {
                    callback.onFail()
                    return
                }
                if (param!!.opt("workerId") == null) {
                    callback.onFail(apiFail(event, "param invalid"))
                    return
                }
                val workerId = param.optLong("workerId")
                val worker = workerManager.getWorker(workerId)
                if (worker == null) {
                    callback.onFail(apiFail(event, "worker not exist"))
                    return
                }
                // The param still contains workerId at this point. Worker.postMessage strips it
                // before dispatch.
                worker.postMessage(param)
                callback.onSuccess(apiOk(event))
            }
            "terminateWorker" -> {
                if (param.isNullOrEmpty()) {
                    callback.onFail()
                    return
                }
                if (param!!.opt("workerId") == null) {
                    callback.onFail(apiFail(event, "param invalid"))
                    return
                }
                val workerId = param.optLong("workerId")
                // Removing an id that has no worker still reports success.
                workerManager.removeWorker(workerId)
                callback.onSuccess(apiOk(event))
            }
        }
    }

    // Reports success of createWorker once the worker page is ready
    private class WorkerReadyListener(
        private val callback: ApiCallback,
        private val event: String?
    ) : Worker.OnReadyListener {
        override fun onReady() {
            callback.onSuccess(apiOk(event))
        }
    }

    companion object {
        private const val TAG = "WorkerModule"
    }

    /**
     * Set inside the lazy initializer. onDestroy reads it so that touching workerManager there
     * does not create a manager just to clear it.
     */
    private var managerCreated = false
    private fun getLazyWorkerManager(host: Host): Lazy<WorkerManager> {
        return lazy {
            managerCreated = true
            WorkerManager.getManager(host)
        }
    }

    /**
     * Clears the workers of the manager shared by this activity, which affects every user of that
     * manager.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (managerCreated) {
            workerManager.clearWorkers()
        }
    }

}
