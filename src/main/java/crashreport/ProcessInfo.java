/*
 * Immutable summary of one process: its id, name, threads, loaded modules, maps, registers, tags,
 * and a start and an end time. Each list is wrapped in an unmodifiable view. None of the lists may
 * be null, and later changes to the lists passed in remain visible.
 */
package crashreport;

import java.util.Collections;
import java.util.List;

public final class ProcessInfo {
    public final int pid;
    public final String name;
    public final List<ThreadStack> threads;
    public final List<LoadedModule> modules;
    public final List<NamedInfo> maps;
    public final List<NamedInfo> registers;
    public final List<String> tags;
    public final long startTime;
    public final long endTime;

    public ProcessInfo(int pid, String name, List<ThreadStack> threads, List<LoadedModule> modules, List<NamedInfo> maps, List<NamedInfo> registers, List<String> tags, long startTime, long endTime) {
        this.pid = pid;
        this.name = name;
        this.threads = Collections.unmodifiableList(threads);
        this.modules = Collections.unmodifiableList(modules);
        this.maps = Collections.unmodifiableList(maps);
        this.registers = Collections.unmodifiableList(registers);
        this.tags = Collections.unmodifiableList(tags);
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
