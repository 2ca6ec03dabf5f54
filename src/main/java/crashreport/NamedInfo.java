/*
 * Attaches a name to an AllocatorReport; both are stored as given.
 */
package crashreport;

public final class NamedInfo {
    public final String name;
    public final AllocatorReport info;

    public NamedInfo(String name, AllocatorReport info) {
        this.name = name;
        this.info = info;
    }
}
