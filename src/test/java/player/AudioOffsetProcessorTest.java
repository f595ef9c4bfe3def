package player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;

import app.ui.AudioOffsetProcessor;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The players' audio delay (48 kHz stereo, 4 bytes a frame, so 10 ms is 1920 bytes), fed as the
 * player feeds it: configure, then chunks of sound.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioOffsetProcessorTest {
    private static final int DELAY_BYTES = 1920;

    /** The sound's byte at a position; never 0, so silence shows. */
    private static byte sound(int position) {
        return (byte) (position % 251 + 1);
    }

    /** Feeds bytes 0..total of the sound in chunks and returns all that comes out. */
    private static byte[] play(long offsetMs, int total, int chunk) {
        AudioOffsetProcessor processor = new AudioOffsetProcessor();
        processor.setAudioOffset(offsetMs);
        processor.configure(new AudioProcessor.AudioFormat(48000, 2, C.ENCODING_PCM_16BIT));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int start = 0; start < total; start += chunk) {
            ByteBuffer input = ByteBuffer.allocateDirect(chunk).order(ByteOrder.nativeOrder());
            for (int i = 0; i < chunk; i++) input.put(sound(start + i));
            input.flip();
            processor.queueInput(input);
            ByteBuffer output = processor.getOutput();
            while (output.hasRemaining()) out.write(output.get());
        }
        return out.toByteArray();
    }

    @Test
    public void aDelayPlaysTheSoundLaterAnAdvanceEarlierAndNoOffsetPlaysItAsItIs() {
        // +10 ms: 1920 bytes of silence, then the sound from its start, nothing lost.
        byte[] delayed = play(10, 10_000, 1000);
        assertEquals(10_000, delayed.length);
        for (int i = 0; i < delayed.length; i++) {
            assertEquals("byte " + i, i < DELAY_BYTES ? 0 : sound(i - DELAY_BYTES), delayed[i]);
        }
        // -10 ms: once the ring (one second, 192000 bytes) is filled, the sound comes 1920 bytes
        // ahead.
        byte[] advanced = play(-10, 200_000, 1000);
        assertEquals(200_000 - 192_000, advanced.length);
        for (int i = 0; i < advanced.length; i++) {
            assertEquals("byte " + i, sound(i + DELAY_BYTES), advanced[i]);
        }
        // No offset: every chunk comes out as it went in.
        byte[] expected = new byte[4000];
        for (int i = 0; i < expected.length; i++) expected[i] = sound(i);
        assertArrayEquals(expected, play(0, 4000, 1000));
    }
}
