/*
 * Wraps a byte array and keeps the reference it is given without copying it.
 */
package crashreport;

public final class Blob {
    public final byte[] data;

    public Blob(byte[] data) {
        this.data = data;
    }
}
