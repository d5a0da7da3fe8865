/*
 * A fixed-capacity byte buffer behind every field's content. The buffer position marks how much is
 * held, returnBytes reads up to it, and remaining tells padding how much to fill. Fields and
 * functions read the content through returnBytes and change it through putBytes or overrideBytes.
 * clone gives a separate buffer, so template copies do not share state.
 */
package com.alnolix.lar.larlib.format.body;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * A field's content: a buffer of a fixed capacity in characters, one byte each. It holds what was
 * put so far, which may be less than the capacity; padding fills the rest when a field asks for it.
 * Putting more than the capacity throws BufferOverflowException.
 */
public abstract class BodyData implements Cloneable {

    /**
     * The position is the content length and is never flipped. The field is not final because
     * clone replaces it.
     */
    private ByteBuffer buffer;

    protected BodyData(int capacity) {
        buffer = ByteBuffer.allocate(capacity);
    }

    /** The number of characters the body holds when full. */
    public int capacity() {
        return buffer.capacity();
    }

    /** The number of characters still free, 0 when full. */
    public int remaining() {
        return buffer.remaining();
    }

    /** Appends the bytes after the current content. */
    public BodyData putBytes(byte[] bytes) {
        // An array longer than remaining throws BufferOverflowException, and nothing is written.
        buffer.put(bytes);
        return this;
    }

    /** Replaces the current content with the bytes. */
    public BodyData overrideBytes(byte[] bytes) {
        // clear resets the position to 0, so the new bytes start at the beginning; if they
        // overflow, the body reads as empty.
        buffer.clear();
        buffer.put(bytes);
        return this;
    }

    /** The current content only, without the free part. */
    public byte[] returnBytes() {
        // Returns a copy, so changing the result leaves the body as it is.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    /** A copy with its own buffer, holding the same content. */
    @Override
    public BodyData clone() {
        try {
            BodyData copy = (BodyData) super.clone();
            // super.clone would share the buffer, so a new one is made.
            copy.buffer = ByteBuffer.allocate(capacity());
            copy.buffer.put(returnBytes());
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
