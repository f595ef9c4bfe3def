/*
 * Implements BufferTransform in two modes chosen at construction. Mode 0, shared as IDENTITY,
 * hands back the given resource. Any other mode takes the animated drawable's decoder data and
 * returns its bytes wrapped in BytesContent.
 */
package app.transform;

import app.buffer.BufferUtil;
import app.content.BytesContent;
import app.gif.AnimatedDrawable;
import app.gif.FrameLoader;
import app.options.TransformOptions;
import app.resource.CancelListener;
import app.ui.BitReader;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

public final class BufferCopyTransform implements BufferTransform {
    public static final BufferCopyTransform IDENTITY = new BufferCopyTransform(0);
    public final int mode;

    public BufferCopyTransform(int mode) {
        this.mode = mode;
    }

    @Override
    public final CancelListener transform(CancelListener current, TransformOptions newRequest) {
        switch (mode) {
            case 0:
                return current;
            default:
                {
                    // asReadOnlyBuffer gives a view over the same content, so the decoder's own
                    // buffer position and limit are left untouched.
                    ByteBuffer buffer = ((FrameLoader) ((AnimatedDrawable) current.get()).state.loader).decoder.data.asReadOnlyBuffer();
                    AtomicReference bufferRef = BufferUtil.bufferRef;
                    BitReader safeArray;
                    if (!buffer.isReadOnly() && buffer.hasArray()) {
                        safeArray = new BitReader(buffer.array(), buffer.arrayOffset(), buffer.limit());
                    } else {
                        safeArray = null;
                    }
                    byte[] bytes;
                    // Reuse the backing array only when it covers exactly the whole buffer
                    if (safeArray != null && safeArray.offset == 0 && safeArray.limit == safeArray.data.length) {
                        bytes = buffer.array();
                    } else {
                        // The copy covers index 0 up to limit, whatever position the source held,
                        // so the array matches the full readable content; a limit of 1024 gives a
                        // 1024-byte array.
                        ByteBuffer copy = buffer.asReadOnlyBuffer();
                        bytes = new byte[copy.limit()];
                        ((Buffer) copy).position(0);
                        copy.get(bytes);
                    }
                    return new BytesContent(bytes);
                }
        }
    }
}
