/*
 * Immutable snapshot of one crash: target architectures, process identity, reason and message,
 * stack frames, loaded modules, properties, threads, registers and maps. The constructor wraps
 * each collection in an unmodifiable view. Callers cannot change the collections through this
 * object, but changes made to the original collections still show through.
 */
package crashreport;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CrashReport {
    public final CpuArchitecture arch;
    public final CpuArchitecture secondaryArch;
    public final String buildId;
    public final String packageName;
    public final String processName;
    public final int pid;
    public final int uid;
    public final int abi;
    public final String reason;
    public final List<String> frames;
    public final int version;
    /**
     * May be null; check it with hasSourceMap before use.
     */
    public final SourceMap sourceMap;
    public final String message;
    /**
     * Raw list, so the compiler does not check its element type.
     */
    public final List frameInfos;
    public final List<LoadedModule> modules;
    public final Map<String, String> properties;
    public final Map<String, String> extras;
    public final List<ThreadStack> threads;
    public final List<NamedInfo> registers;
    public final List<NamedInfo> maps;
    public final int count;
    public final boolean fatal;
    public final ThreadStack stack;

    public CrashReport(CpuArchitecture arch, CpuArchitecture secondaryArch, String buildId, String packageName, String processName, int pid, int uid, int abi, String reason, List<String> frames, int version, SourceMap sourceMap, String message, List frameInfos, List<LoadedModule> modules, Map<String, String> properties, Map<String, String> extras, List<ThreadStack> threads, List<NamedInfo> registers, List<NamedInfo> maps, int count, boolean fatal, ThreadStack stack) {
        this.arch = arch;
        this.secondaryArch = secondaryArch;
        this.buildId = buildId;
        this.packageName = packageName;
        this.processName = processName;
        this.pid = pid;
        this.uid = uid;
        this.abi = abi;
        this.reason = reason;
        // Collections.unmodifiableList and unmodifiableMap throw NullPointerException on null, so
        // every list and map argument must be non-null; empty collections are accepted.
        this.frames = Collections.unmodifiableList(frames);
        this.version = version;
        this.sourceMap = sourceMap;
        this.message = message;
        this.frameInfos = Collections.unmodifiableList(frameInfos);
        this.modules = Collections.unmodifiableList(modules);
        this.properties = Collections.unmodifiableMap(properties);
        this.extras = Collections.unmodifiableMap(extras);
        this.threads = Collections.unmodifiableList(threads);
        this.registers = Collections.unmodifiableList(registers);
        this.maps = Collections.unmodifiableList(maps);
        this.count = count;
        this.fatal = fatal;
        this.stack = stack;
    }

    /**
     * Returns true exactly when a source map was supplied.
     */
    public boolean hasSourceMap() {
        return sourceMap != null;
    }
}
