package app.buffer;

/**
 * The playback session's buffer pool, sized when the session starts (the live player keeps 3);
 * the session holds it for its lifetime.
 */
public final class BufferPool {
    public final int capacity;

    public BufferPool(int capacity) {
        this.capacity = capacity;
    }
}
