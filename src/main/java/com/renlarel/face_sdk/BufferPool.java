/*
 * Synchronized pool of byte arrays whose pooled total stays at most sizeLimit bytes. getBuf
 * returns the first pooled array of at least len bytes, which may be longer than asked, or else a
 * new array. returnBuf appends an array and then evicts the oldest arrays until the total fits.
 */
package com.renlarel.face_sdk;

import java.util.ArrayList;
import java.util.List;

/** Reuses the byte buffers response bodies are read through, up to sizeLimit bytes kept. */
public class BufferPool {
    public final int sizeLimit;
    private final List<byte[]> buffers = new ArrayList<>();
    private int currentSize = 0;

    public BufferPool(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public synchronized byte[] getBuf(int len) {
        for (int i = 0; i < buffers.size(); i++) {
            byte[] buf = buffers.get(i);
            if (buf.length >= len) {
                currentSize -= buf.length;
                buffers.remove(i);
                return buf;
            }
        }
        return new byte[len];
    }

    public synchronized void returnBuf(byte[] buf) {
        // An array longer than the whole limit is never pooled.
        if (buf == null || buf.length > sizeLimit) {
            return;
        }
        buffers.add(buf);
        currentSize += buf.length;
        // Oldest first: with a limit of 10 and a pool of [4,4], returning 6 makes 14, and removing
        // the first 4 brings it to 10.
        while (currentSize > sizeLimit) {
            currentSize -= buffers.remove(0).length;
        }
    }
}
