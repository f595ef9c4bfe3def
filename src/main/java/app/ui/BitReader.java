package app.ui;

/**
 * Provides bit-level reading access to a byte array.
 * <p>
 * The reader maintains a current position expressed as a byte index and a bit
 * offset within that byte (0–7). Bit offsets are treated MSB-first: when moving
 * forward, bits are consumed starting from the highest-order bit of each byte.
 */
public final class BitReader {

    /** Underlying byte buffer being read. */
    public final byte[] data;

    /** Current byte index within {@link #data}. */
    public int bytePos;

    /** Current bit offset within {@link #bytePos} (0–7). */
    public int bitPos;

    /**
     * Creates a new reader positioned at the start of {@code data}.
     *
     * @param data input byte array (never copied)
     */
    public BitReader(byte[] data) {
        this(data, 0, 0);
    }

    /**
     * Creates a new reader starting at an arbitrary byte + bit offset.
     *
     * @param data    input byte array
     * @param bytePos starting byte index
     * @param bitPos  starting bit offset within the byte (0–7)
     */
    public BitReader(byte[] data, int bytePos, int bitPos) {
        this.data = data;
        this.bytePos = bytePos;
        this.bitPos = bitPos;
    }

    /**
     * Verifies that {@code numBits} remain readable.
     *
     * @param numBits minimum number of unread bits required
     * @throws IllegalStateException if not enough bits are available
     */
    public void ensureAvailable(int numBits) {
        if (numBits < 0) {
            throw new IllegalArgumentException("numBits must be positive");
        }
        if (numBits == 0) {
            return;
        }

        // Calculate remaining bits (not bytes)
        int remainingBits = (data.length - bytePos) * 8 - bitPos;

        if (remainingBits < numBits) {
            throw new IllegalStateException("Not enough bits available: requested " + numBits);
        }
    }

    /**
     * Reads and consumes a single bit.
     *
     * @return {@code true} if the bit is set, {@code false} otherwise
     * @throws IllegalStateException when the end of the data is reached
     */
    public boolean readBit() {
        // Only the byte index is checked; bitPos is expected to stay in 0–7.
        if (bytePos >= data.length) {
            throw new IllegalStateException("End of stream reached while reading bit");
        }

        // Read the bit at current position (MSB of current byte appears at bitPos=0)
        int shift = 7 - bitPos; // Convert bitPos to shift value (MSB first)
        // Bytes are signed and >> sign-extends, but the mask keeps one bit, so 0xA0 at bitPos 0
        // still yields 1.
        int bit = (data[bytePos] >> shift) & 0x1;

        // Advance for next call
        bitPos++;
        if (bitPos == 8) {
            bitPos = 0;
            bytePos++;
        }

        return bit == 1;
    }

    /**
     * Reads {@code numBits} bits and returns them as an integer.
     * The first bit read becomes the most-significant bit of the result.
     *
     * @param numBits number of bits to read (0–32)
     * @return the assembled integer value
     * @throws IllegalArgumentException when {@code numBits} is out of range
     */
    public int readBits(int numBits) {
        if (numBits == 0) {
            return 0;
        }
        // With 32 bits a set first bit makes the result negative; readUint32 returns the same bits
        // unsigned.
        if (numBits < 0 || numBits > 32) {
            throw new IllegalArgumentException("Invalid number of bits to read: " + numBits);
        }

        // Checked before reading, so a short buffer throws without consuming any bits.
        ensureAvailable(numBits);

        int value = 0;
        for (int i = 0; i < numBits; i++) {
            value <<= 1;
            if (readBit()) {
                value |= 1;
            }
        }
        return value;
    }

    /**
     * Reads an unsigned 32-bit integer (treated as 32 raw bits).
     *
     * @return the value as a {@code long} to avoid sign extension
     */
    public long readUint32() {
        // Accumulating in a long keeps all-ones input at 4294967295 instead of -1.
        ensureAvailable(32);

        long value = 0;
        for (int i = 0; i < 32; i++) {
            value <<= 1;
            if (readBit()) {
                value |= 1;
            }
        }
        return value;
    }

    /**
     * Reads an Exp-Golomb-encoded signed integer.
     * <p>
     * The unsigned code value is read first, then its least-significant bit
     * determines the sign: odd values map to positive numbers, even values to
     * negative ones.
     *
     * @return decoded signed integer
     * @throws IllegalStateException when the code exceeds the available data or
     *                               is larger than 32 bits of information
     */
    public int readSignedGolomb() {
        int value = readUnsignedGolomb();
        // Convert unsigned to signed
        // Formula: signed = ((-1)^(value+1)) * ((value + 1) >> 1)
        boolean isEven = (value & 0x1) == 0;
        // Codes 0, 1, 2, 3, 4 map to 0, +1, -1, +2, -2.
        int magnitude = (value + 1) >> 1;
        return isEven ? -magnitude : magnitude;
    }

    /**
     * Reads an Exp-Golomb-encoded unsigned integer.
     * <p>
     * The code is a unary prefix of {@code N} zeros, followed by a single one-bit
     * and then {@code N} additional bits encoding the value itself. The final value
     * is {@code (1 << N) - 1 + bits}.
     *
     * @return decoded unsigned integer
     * @throws IllegalStateException when the code exceeds the available data or
     *                               is larger than 32 bits of information
     */
    public int readUnsignedGolomb() {
        int leadingZeros = 0;

        // Count leading zeros until we find a 1
        while (bytePos < data.length) {
            boolean bit = readBit();
            if (bit) {
                // For unsigned Exp-Golomb: value = (1 << leadingZeros) - 1 + suffix
                int value = (1 << leadingZeros) - 1;
                if (leadingZeros > 0) {
                    ensureAvailable(leadingZeros);
                    value += readBits(leadingZeros);
                }
                return value;
            }
            leadingZeros++;

            // Prevent overflow - max 32 leading zeros for 32-bit integers
            if (leadingZeros == 32) {
                throw new IllegalStateException("Exp-Golomb code too large");
            }
        }

        throw new IllegalStateException("End of stream reached while reading Exp-Golomb code");
    }

    /**
     * Skips the given number of bits without decoding them.
     *
     * @param numBits bits to skip (must be positive)
     * @throws IllegalStateException when not enough bits are present
     */
    public void skipBits(int numBits) {
        // A negative count reaches ensureAvailable and throws IllegalArgumentException.
        if (numBits == 0) {
            return;
        }

        ensureAvailable(numBits);

        // Simple approach: just read and discard bits
        for (int i = 0; i < numBits; i++) {
            readBit();
        }
    }
}
