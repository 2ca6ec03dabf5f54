/*
 * Lets Glide read a ByteBuffer more than once. Factory wraps the buffer it is given in a
 * ByteBufferRewinder, and rewindAndGet sets that buffer's position back to 0 before returning the
 * same instance, so each read starts at the first byte. cleanup does nothing.
 */
package data.buffer;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ByteBufferRewinder implements DataRewinder {
    public final ByteBuffer buffer;

    public static class Factory implements DataRewinder.Factory {
        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        @Override
        public DataRewinder build(Object data) {
            // The cast throws ClassCastException if the data is not a ByteBuffer, matching the
            // class that getDataClass reports.
            return createRewinder((ByteBuffer) data);
        }

        public DataRewinder createRewinder(ByteBuffer byteBuffer) {
            return new ByteBufferRewinder(byteBuffer);
        }
    }

    public ByteBufferRewinder(ByteBuffer byteBuffer) {
        this.buffer = byteBuffer;
    }

    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) this.buffer).position(0);
        return this.buffer;
    }

    @Override
    public void cleanup() {
    }
}
