/*
 * Combines a task dispatcher with Closeable, and its Key finds such a dispatcher through the
 * dispatcher key.
 */
package app.dispatch

import java.io.Closeable
import kotlin.coroutines.AbstractCoroutineContextKey

public abstract class CloseableDispatcher : TaskDispatcher(), Closeable {

    @OptIn(ExperimentalStdlibApi::class)
    public companion object Key : AbstractCoroutineContextKey<TaskDispatcher, CloseableDispatcher>(
        TaskDispatcher.DispatcherKey,
        { it as? CloseableDispatcher })
}
