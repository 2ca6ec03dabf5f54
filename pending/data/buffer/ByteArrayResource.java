package data.buffer;

import b9.k_2;

import h8.v_2;

public class ByteArrayResource implements v_2 {
    public final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = (byte[]) k_2.d(bytes);
    }

    @Override
    public Class d() {
        return byte[].class;
    }

    /**
     * Returns the stored array itself, so a caller's writes are seen by later readers.
     */
    @Override
    public byte[] get() {
        return this.bytes;
    }

    @Override
    public int getSize() {
        return this.bytes.length;
    }

    @Override
    public void c() {
    }
}
