/*
 * Describes a memory region by start, end and size, along with its frame lists and a thread id.
 * Size is stored as passed rather than computed from start and end, and both lists are wrapped as
 * unmodifiable views that must be non-null.
 */
package crashreport;

import java.util.Collections;
import java.util.List;

public final class RegionInfo {
    public final long start;
    public final long end;
    public final long size;
    public final List<String> frames;
    public final long threadId;
    public final List<String> extraFrames;

    public RegionInfo(long start, long end, long size, List<String> frames, long threadId, List<String> extraFrames) {
        this.start = start;
        this.end = end;
        this.size = size;
        this.frames = Collections.unmodifiableList(frames);
        this.threadId = threadId;
        this.extraFrames = Collections.unmodifiableList(extraFrames);
    }
}
