/*
 * context is the wrapped continuation's, so the dispatcher decides from the caller's own context.
 * A dispatched resume runs later, on a thread the dispatcher picks, with the captured result;
 * otherwise it runs on the calling thread.
 */
package collect

import app.dispatch.TaskDispatcher
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

// 经调度器恢复的续体: 需要调度时把恢复交给调度器, 否则直接恢复
class ContinuationWrapper<T>(
    val dispatcher: TaskDispatcher,
    val continuation: Continuation<T>
) : Continuation<T> {

    override val context: CoroutineContext
        get() = continuation.context

    override fun resumeWith(result: Result<T>) {
        if (dispatcher.isDispatchNeeded(context)) {
            dispatcher.dispatch(context, Runnable { continuation.resumeWith(result) })
        } else {
            continuation.resumeWith(result)
        }
    }

    // 续体结束后由调度器释放; 这里没有可回收的状态
    fun release() {}
}
