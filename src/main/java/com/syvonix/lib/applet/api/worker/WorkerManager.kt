/*
 * Keeps one activity's workers keyed by worker id. getManager returns one manager per host
 * activity through ActivityScope and creates it on first request. getOrCreateWorker returns any
 * existing worker for the id and ignores the new source and listener. removeWorker and
 * clearWorkers only drop map entries and call nothing on the workers.
 */
package com.syvonix.lib.applet.api.worker

import android.util.LongSparseArray
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.ActivityScope

class WorkerManager private constructor(private val host: Host) {
    private val workers = LongSparseArray<Worker>()

    fun getOrCreateWorker(id: Long, source: String, listener: Worker.OnReadyListener): Worker {
        val worker = workers[id]
        if (worker != null) {
            return worker
        }
        val newWorker = Worker(host, id, source, listener)
        workers.put(id, newWorker)
        return newWorker
    }

    fun removeWorker(id: Long) {
        workers.remove(id)
    }

    fun getWorker(id: Long): Worker? {
        return workers[id]
    }

    fun clearWorkers() {
        workers.clear()
    }

    companion object {
        private val scope = lazy { ActivityScope<WorkerManager>() }
        private val activityScope by scope

        fun getManager(host: Host): WorkerManager {
            return activityScope.getOrCreate(host.activity) {
                WorkerManager(host)
            }
        }
    }
}
