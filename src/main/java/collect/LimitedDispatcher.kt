/*
 * dispatch always queues the block, but starts a Worker on the wrapped dispatcher only when
 * tryReserve wins one of the parallelism slots through compare-and-set. Each Worker runs queued
 * blocks until the queue is empty, then frees its slot.
 */
package collect

import app.dispatch.TaskDispatcher
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

// 在给定调度器上同时最多运行 parallelism 个任务, 其余排队
class LimitedDispatcher(
    private val dispatcher: TaskDispatcher,
    private val parallelism: Int,
    private val name: String?
) : TaskDispatcher() {

    private val queue = ConcurrentLinkedQueue<Runnable>()
    private val running = AtomicInteger()

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        queue.add(block)
        if (tryReserve()) dispatcher.dispatch(this, Worker())
    }

    private fun tryReserve(): Boolean {
        while (true) {
            val count = running.get()
            if (count >= parallelism) return false
            if (running.compareAndSet(count, count + 1)) return true
        }
    }

    private inner class Worker : Runnable {
        override fun run() {
            while (true) {
                var task = queue.poll()
                while (task != null) {
                    task.run()
                    task = queue.poll()
                }
                running.decrementAndGet()
                // Rechecking after the release catches a block queued while every slot was taken;
                // without it that block could sit with no Worker to run it.
                if (queue.isEmpty() || !tryReserve()) return
            }
        }
    }

    override fun toString(): String = name ?: "$dispatcher.limitedParallelism($parallelism)"
}
