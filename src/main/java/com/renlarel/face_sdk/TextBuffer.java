package com.renlarel.face_sdk;

import java.io.Serializable;

/**
 * A resizable char buffer.
 */
public final class TextBuffer implements Serializable {

    /**
     * Only the first count chars are content; the rest of buffer is spare capacity.
     */
    public char[] buffer;
    public int count;

    /**
     * Creates an instance of {@link TextBuffer} with the given initial buffer
     * capacity.
     *
     * @param capacity the capacity of this buffer.
     */
    public TextBuffer(final int capacity) {
        super();
        PrefsStore.checkArgument(capacity, "Buffer capacity");
        this.buffer = new char[capacity];
    }

    /**
     * Appends the given string to this buffer, or "null" if it is null.
     * The buffer grows automatically if it does not have enough capacity.
     */
    public void append(final String str) {
        String chars = str != null ? str : "null";
        final int len = chars.length();
        final int newcount = this.count + len;
        if (newcount > this.buffer.length) {
            expandBuffer(newcount);
        }
        chars.getChars(0, len, this.buffer, this.count);
        this.count = newcount;
    }

    public final void expandBuffer(final int newlen) {
        // Grows to the larger of double the capacity or the size needed. For example, with
        // capacity 16 and count 10, appending 40 chars gives max(32, 50) = 50. At capacity 0,
        // doubling yields 0, so newlen decides. Only the first count chars are copied.
        final char newbuffer[] = new char[Math.max(this.buffer.length << 1, newlen)];
        System.arraycopy(this.buffer, 0, newbuffer, 0, this.count);
        this.buffer = newbuffer;
    }

    /**
     * Returns the contents of this buffer as a string.
     */
    @Override
    public String toString() {
        return new String(buffer, 0, count);
    }

    /**
     * Ensures that the buffer provides at least the given quantity of remaining characters.
     * @param requiredCapacity the minimum required capacity
     *
     * If the buffer does not have the requested free capacity, it will be expanded.
     */
    public void ensureRemaining(final int requiredCapacity) {
        // Zero or negative requests never grow the buffer.
        if (requiredCapacity > 0 && requiredCapacity > this.buffer.length - this.count) {
            expandBuffer(this.count + requiredCapacity);
        }
    }

    /**
     * Appends one char to this buffer.
     */
    public void append(final char ch) {
        final int newcount = this.count + 1;
        if (newcount > this.buffer.length) {
            expandBuffer(newcount);
        }
        this.buffer[this.count] = ch;
        this.count = newcount;
    }

}
