/*
 * Names a module and keeps its frame strings in an unmodifiable view; the list must not be null.
 */
package crashreport;

import java.util.Collections;
import java.util.List;

public final class ModuleInfo {
    public final String name;
    public final List<String> frames;

    public ModuleInfo(String name, List<String> frames) {
        this.name = name;
        this.frames = Collections.unmodifiableList(frames);
    }
}
