/*
 * Groups a build id, a module name and an offset with raw bytes and a Blob; the array and the Blob
 * are stored as given without copying.
 */
package crashreport;

public final class ReportRecord {
    public final String buildId;
    public final String moduleName;
    public final long offset;
    public final byte[] bytes;
    public final Blob blob;

    public ReportRecord(String buildId, String moduleName, long offset, byte[] bytes, Blob blob) {
        this.buildId = buildId;
        this.moduleName = moduleName;
        this.offset = offset;
        this.bytes = bytes;
        this.blob = blob;
    }
}
