/*
 * Pairs a thread id with its frame strings, held in an unmodifiable view that rejects a null list.
 */
package crashreport;

import java.util.Collections;
import java.util.List;

public final class ThreadStack {
    public final long threadId;
    public final List<String> frames;

    public ThreadStack(long threadId, List<String> frames) {
        this.threadId = threadId;
        this.frames = Collections.unmodifiableList(frames);
    }
}
