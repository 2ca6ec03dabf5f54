/*
 * Exercises the dispatch helpers with a dispatcher that only queues work, so the test decides when
 * coroutine steps run. It checks that a coroutine started with a value stays suspended until the
 * queue is drained, and that its dispatcher is found under both dispatcher keys. It also checks
 * that a parallelism limit holds blocks back, how cancellation exceptions compare and print, and
 * that partial callbacks fall back to the default cancel callback.
 */
package app.dispatch

import app.callbacks.DefaultCallbacks
import app.callbacks.PartialCallbacks
import app.coroutines.CoroutineStartKt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class CoroutineHelpersTest {

    /** Runs what it is given only when the test says so. */
    private class QueueDispatcher : CloseableDispatcher() {
        /**
         * Blocks wait here in first-in, first-out order; nothing runs until runAll is called.
         */
        val queue = ArrayDeque<Runnable>()
        override fun dispatch(context: CoroutineContext, block: Runnable) { queue.addLast(block) }
        /**
         * The loop runs until the queue is empty, so blocks queued by a running block also run
         * within the same call.
         */
        fun runAll() { while (queue.isNotEmpty()) queue.removeFirst().run() }
        override fun close() {}
    }

    private class Completion(override val context: CoroutineContext) : Continuation<Any?> {
        var result: Result<Any?>? = null
        /**
         * Keeps the last result; null means the coroutine has not completed yet.
         */
        override fun resumeWith(result: Result<Any?>) { this.result = result }
    }

    @Test
    fun aStartedCoroutineRunsOnItsDispatcher() {
        val dispatcher = QueueDispatcher()
        val completion = Completion(dispatcher + NamedContext("loader"))
        val block: suspend (String) -> String = { "$it loaded" }
        // The suspend lambda is cast to its raw two-argument form (value plus continuation), which
        // is the shape the start helper takes.
        @Suppress("UNCHECKED_CAST")
        CoroutineStartKt.startCoroutineWithValue(block as Function2<Any?, Any?, Any?>, "image", completion)

        // Still null here, so the body was handed to the dispatcher instead of running inline.
        assertNull(completion.result)
        dispatcher.runAll()
        assertEquals(Result.success("image loaded"), completion.result)
        // Looking up either key returns the same dispatcher instance.
        assertSame(dispatcher, completion.context[TaskDispatcher])
        assertSame(dispatcher, completion.context[CloseableDispatcher])
        assertEquals("CoroutineName(loader)", completion.context[NamedContext].toString())
    }

    @Test
    fun restrictedParallelismRunsAtMostThatManyAtOnce() {
        val dispatcher = QueueDispatcher()
        // A view of the dispatcher that allows one block at a time; the name "one" becomes its
        // toString.
        val limited = dispatcher.restrictParallelism(1, "one")
        val ran = mutableListOf<Int>()
        repeat(3) { i -> limited.dispatch(EmptyCoroutineContext, Runnable { ran.add(i) }) }
        // With a limit of 1, only one of the three blocks reaches the underlying queue; the rest
        // wait in the limited view and still run in order 0, 1, 2 when the queue is drained.
        assertEquals(1, dispatcher.queue.size)
        dispatcher.runAll()
        assertEquals(listOf(0, 1, 2), ran)
        assertEquals("one", limited.toString())
        // A limit of zero is rejected.
        assertThrows(IllegalArgumentException::class.java) { dispatcher.restrictParallelism(0) }
    }

    @Test
    fun cancellationsCompareByMessageJobAndCause() {
        val cause = RuntimeException()
        // A null job and NoJob count as equal when message and cause match.
        assertEquals(JobCancelledException("gone", cause, null), JobCancelledException("gone", cause, NoJob))
        // The exception carries an empty stack trace.
        assertEquals(0, JobCancelledException("gone", null, null).stackTrace.size)
        assertTrue(JobCancelledException("gone", null, null).toString().endsWith("; job=NoJob"))
    }

    @Test
    fun partialCallbacksCancelWithTheDefaultCallback() {
        val callbacks = PartialCallbacks("clause", { _, _, _ -> "done" })
        assertSame(DefaultCallbacks.defaultCallback(), callbacks.onCancel)
        // The default cancel callback returns null.
        assertNull(callbacks.onCancel.invoke(null, null, null))
    }
}
