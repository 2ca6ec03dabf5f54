/*
 * Pairs a module path string with a long base address value.
 */
package crashreport;

public final class LoadedModule {
    public final String path;
    public final long baseAddress;

    public LoadedModule(String path, long baseAddress) {
        this.path = path;
        this.baseAddress = baseAddress;
    }
}
