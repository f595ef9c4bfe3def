/*
 * Stores a two-dimensional grid of bits packed into an int array in row-major order, with each row
 * padded to whole 32-bit words. get reads one bit from that layout. clone, equals and hashCode all
 * work on the dimensions, the row stride and the raw words. toString draws set bits as "X ".
 */
package bitmatrix;

import java.util.Arrays;

public final class BitMatrix implements Cloneable {
    public final int width;
    public final int height;
    /**
     * Row stride in ints. For example, width 33 gives (33 + 31) / 32 = 2 words per row, and 31
     * bits of the second word are padding.
     */
    public final int rowSize;
    public final int[] bits;

    public BitMatrix(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Both dimensions must be greater than 0");
        }
        this.width = width;
        this.height = height;
        this.rowSize = (width + 31) / 32; // Calculate number of integers per row
        this.bits = new int[rowSize * height]; // Allocate the bit array
    }

    /**
     * Keeps the given array as is, without copying or checking it, so the caller must pass at
     * least rowSize * height words.
     */
    public BitMatrix(int[] bits, int width, int height, int rowSize) {
        this.width = width;
        this.height = height;
        this.rowSize = rowSize;
        this.bits = bits;
    }

    /**
     * There is no bounds check. With rowSize 2, x = 40 and y = 2, the offset is 2 * 2 + 1 = 5 and
     * the shift is 40 & 31 = 8. An offset past the array throws ArrayIndexOutOfBoundsException.
     */
    public final boolean get(int x, int y) {
        int offset = y * rowSize + (x / 32);
        return ((bits[offset] >>> (x & 0x1f)) & 1) != 0;
    }

    @Override
    public final Object clone() {
        // Copying the array gives the clone its own words, so setting bits in one matrix never
        // shows in the other.
        int[] clonedBits = this.bits.clone();
        int rowSize = this.rowSize;
        return new BitMatrix(clonedBits, this.width, this.height, rowSize);
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof BitMatrix)) {
            return false;
        }

        BitMatrix other = (BitMatrix) obj;

        int width = other.width;
        return this.width == width &&
                this.height == other.height &&
                this.rowSize == other.rowSize &&
                Arrays.equals(this.bits, other.bits);
    }

    @Override
    public final int hashCode() {
        int hash = (this.width * 31 + this.width);
        hash = hash * 31 + this.height;
        hash = hash * 31 + this.rowSize;
        hash = hash * 31 + Arrays.hashCode(this.bits);
        return hash;
    }

    @Override
    public final String toString() {
        int expectedCapacity = ((width + 1) * height);
        StringBuilder result = new StringBuilder(expectedCapacity);

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each cell takes two characters, so set and clear cells line up in columns.
                result.append(get(x, y) ? "X " : "  ");
            }

            result.append("\n");
        }

        return result.toString();
    }
}
