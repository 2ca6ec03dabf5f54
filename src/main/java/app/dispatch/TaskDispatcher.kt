/*
 * Base for dispatchers that serve as the context's continuation interceptor. Each intercepted
 * continuation is wrapped in a ContinuationWrapper bound to this dispatcher, and release casts it
 * back to that wrapper.
 */
package app.dispatch

import collect.ContinuationWrapper
import collect.LimitedDispatcher
import collect.ParallelismCheck
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

abstract class TaskDispatcher : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {

    /**
     * Accepts only continuations made by interceptContinuation; any other type fails the cast.
     */
    final override fun releaseInterceptedContinuation(continuation: Continuation<*>) {
        (continuation as ContinuationWrapper<*>).release()
    }

    final override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        ContinuationWrapper(this, continuation)

    override fun toString(): String = simpleClassName(this) + "@" + hexAddress(this)

    /**
     * Uses the ContinuationInterceptor defaults, so polymorphic keys such as DispatcherKey also
     * match subclasses.
     */
    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext =
        super<ContinuationInterceptor>.minusKey(key)

    override operator fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? =
        super<ContinuationInterceptor>.get(key)

    public open fun isDispatchNeeded(context: CoroutineContext): Boolean = true

    abstract fun dispatch(context: CoroutineContext, block: Runnable)

    /**
     * Validates the count with ParallelismCheck first, then wraps this dispatcher in a
     * LimitedDispatcher with the optional name.
     */
    public open fun restrictParallelism(i: Int, s: String? = null): TaskDispatcher {
        ParallelismCheck.check(i)
        return LimitedDispatcher(this, i, s)
    }

    @OptIn(ExperimentalStdlibApi::class)
    public companion object DispatcherKey : AbstractCoroutineContextKey<ContinuationInterceptor, TaskDispatcher>(
        ContinuationInterceptor,
        { it as? TaskDispatcher })
}
