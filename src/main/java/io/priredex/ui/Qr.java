/*
 * Turns a UTF-8 string into a square grid of modules, which callers read through size and dark().
 * encode() picks the smallest version that fits, and the constructor then runs a fixed pipeline.
 * It draws the function patterns and marks them in fn, builds the padded data codewords, and
 * appends and interleaves Reed-Solomon error correction. It then lays the bits into the free
 * modules, applies the mask and writes the final format bits; placement and masking both rely on
 * fn being filled first.
 */
package io.priredex.ui;

import java.nio.charset.StandardCharsets;

/**
 * Dependency-free QR encoder (byte mode, error-correction level M, versions
 * 1-10, mask 0).
 */
final class Qr {
    private static final int[] ECC_PER_BLOCK = {-1,10,16,26,18,24,16,18,22,22,26};
    private static final int[] BLOCKS         = {-1, 1, 1, 1, 2, 2, 4, 4, 4, 5, 5};
    final int size;
    /**
     * m holds dark modules and fn marks function modules, both indexed [y][x]; set() writes both.
     */
    private final boolean[][] m;
    private final boolean[][] fn;

    boolean dark(int x, int y) { return m[y][x]; }

    static Qr encode(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        for (int v = 1; v <= 10; v++) {
            int cap = dataCodewords(v) * 8;
            // The four mode bits plus the length field. Example: version 1 has 16 data codewords,
            // or 128 bits, so it fits up to (128-12)/8 = 14 bytes; version 10 tops out at 213.
            int countBits = (v <= 9 ? 8 : 16) + 4;
            if (countBits + data.length * 8 <= cap) return new Qr(v, data);
        }
        throw new IllegalArgumentException("text too long for a QR code");
    }

    private Qr(int version, byte[] data) {
        size = version*4 + 17;
        m  = new boolean[size][size];
        fn = new boolean[size][size];
        drawFunctionPatterns(version);
        byte[] all = addEcc(version, codewords(version, data));
        drawCodewords(all);
        applyMask(0);
        drawFormat(0);
    }

    private static int rawModules(int ver) {
        // Counts the modules left for codewords. Example: version 1 gives 144+64 = 208, and
        // dataCodewords gives 208/8 - 10 = 16; version 2 gives 384 - 25 = 359, and 359/8 - 16 =
        // 28.
        int r = (16*ver+128)*ver+64;
        if (ver >= 2) {
            int na = ver/7 + 2;
            r -= (25*na - 10)*na - 55;
            if (ver >= 7) r -= 36;
        }
        return r;
    }
    private static int dataCodewords(int ver) {
        return rawModules(ver)/8 - ECC_PER_BLOCK[ver]*BLOCKS[ver];
    }

    private static byte[] codewords(int ver, byte[] data) {
        int cap = dataCodewords(ver)*8;
        BitBuffer bb = new BitBuffer(cap);
        bb.append(0b0100, 4);                       // byte mode
        bb.append(data.length, ver <= 9 ? 8 : 16);
        for (byte b : data) bb.append(b & 0xFF, 8);
        // A terminator of at most four zero bits, cut short when the buffer is nearly full so that
        // append never passes cap.
        bb.append(0, Math.min(4, cap - bb.length));
        bb.append(0, (8 - bb.length % 8) % 8);
        // XOR with both pad values swaps pad between them on each byte.
        for (int pad = 0xEC; bb.length < cap; pad ^= 0xEC ^ 0x11) bb.append(pad, 8);
        byte[] out = new byte[cap/8];
        for (int i = 0; i < bb.length; i++)
            if (bb.bits[i]) out[i>>>3] |= (byte)(1 << (7-(i&7)));
        return out;
    }

    private static byte[] addEcc(int ver, byte[] data) {
        int blocks = BLOCKS[ver], ecc = ECC_PER_BLOCK[ver];
        // Despite the name, this counts all codewords, data and error correction together; the
        // blocks with one fewer data byte come first.
        int totalEcc = rawModules(ver)/8;
        int shortBlocks = blocks - totalEcc % blocks;
        int shortLen = totalEcc/blocks;
        byte[][] blk = new byte[blocks][];
        byte[] div = rsDivisor(ecc);
        int off = 0;
        for (int i = 0; i < blocks; i++) {
            // Example: version 5 has 134 codewords in 2 blocks, so shortBlocks = 2 - 0 = 2, and
            // each block holds 67 - 24 = 43 data bytes.
            int dlen = shortLen - ecc + (i < shortBlocks ? 0 : 1);
            byte[] d = new byte[dlen];
            System.arraycopy(data, off, d, 0, dlen); off += dlen;
            byte[] ec = rsRemainder(d, div);
            // Every block is shortLen+1 long with its ecc bytes at the end, so a short block
            // leaves one unused slot at index shortLen-ecc.
            byte[] b = new byte[shortLen+1];
            System.arraycopy(d, 0, b, 0, dlen);
            System.arraycopy(ec, 0, b, b.length-ecc, ecc);
            blk[i] = b;
        }
        byte[] out = new byte[totalEcc];
        int k = 0;
        for (int i = 0; i < blk[0].length; i++)
            for (int j = 0; j < blocks; j++)
                if (i != shortLen-ecc || j >= shortBlocks) out[k++] = blk[j][i];
        return out;
    }

    private static byte[] rsDivisor(int degree) {
        // Starts from the constant 1 and multiplies in one factor per degree, doubling root each
        // round; the leading coefficient is implied and not stored.
        byte[] p = new byte[degree]; p[degree-1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                p[j] = (byte) mul(p[j] & 0xFF, root);
                if (j+1 < degree) p[j] ^= p[j+1];
            }
            root = mul(root, 0x02);
        }
        return p;
    }

    private static byte[] rsRemainder(byte[] data, byte[] div) {
        byte[] r = new byte[div.length];
        for (byte b : data) {
            int factor = (b ^ r[0]) & 0xFF;
            System.arraycopy(r, 1, r, 0, r.length-1);
            r[r.length-1] = 0;
            for (int i = 0; i < r.length; i++) r[i] ^= (byte) mul(div[i] & 0xFF, factor);
        }
        return r;
    }

    private void set(int x, int y, boolean dark) { m[y][x] = dark; fn[y][x] = true; }

    private void drawFunctionPatterns(int version) {
        for (int i = 0; i < size; i++) { set(6, i, i % 2 == 0); set(i, 6, i % 2 == 0); }
        finder(3, 3); finder(size-4, 3); finder(3, size-4);
        int[] ap = alignmentPositions(version);
        for (int r = 0; r < ap.length; r++)
            for (int c = 0; c < ap.length; c++) {
                if (r == 0 && c == 0 || r == 0 && c == ap.length-1 || r == ap.length-1 && c == 0) continue;
                for (int dy = -2; dy <= 2; dy++)
                    for (int dx = -2; dx <= 2; dx++)
                        set(ap[r]+dx, ap[c]+dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
            }
        drawFormat(0); // reserve areas + all-dark module; real bits written later
        if (version >= 7) {
            int rem = version;
            // Remainder of the version number, giving 18 bits that are mirrored into 6x3 blocks
            // near the top-right and bottom-left corners.
            for (int i = 0; i < 12; i++) rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
            int bits = version << 12 | rem;
            for (int i = 0; i < 18; i++) {
                boolean bit = (bits >>> i & 1) != 0;
                int a = size-11 + i%3, b = i/3;
                set(a, b, bit); set(b, a, bit);
            }
        }
    }

    private void finder(int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++)
            for (int dx = -4; dx <= 4; dx++) {
                int dist = Math.max(Math.abs(dx), Math.abs(dy));
                int x = cx+dx, y = cy+dy;
                // Chebyshev distances 2 and 4 stay light, and ring 4 forms the separator, which is
                // clipped at the grid edge.
                if (x >= 0 && x < size && y >= 0 && y < size) set(x, y, dist != 2 && dist != 4);
            }
    }

    private int[] alignmentPositions(int ver) {
        if (ver == 1) return new int[0];
        int n = ver/7 + 2;
        // Example: version 7 has n = 3, size 45 and step (28+6+1)/4*2 = 16, giving 6, 22, 38,
        // filled from size-7 downward.
        int step = (ver*4 + n*2 + 1) / (2*n - 2) * 2; // even spacing between patterns
        int[] res = new int[n];
        res[0] = 6;
        for (int p = size-7, i = n-1; i >= 1; p -= step, i--) res[i] = p;
        return res;
    }

    private void drawFormat(int mask) {
        int data = 0 << 3 | mask; // level M = 00
        int rem = data;
        for (int i = 0; i < 10; i++) rem = (rem << 1) ^ ((rem >>> 9) * 0x537);
        int bits = (data << 10 | rem) ^ 0x5412;
        for (int i = 0; i <= 5; i++) set(8, i, bit(bits, i));
        set(8, 7, bit(bits, 6)); set(8, 8, bit(bits, 7)); set(7, 8, bit(bits, 8));
        for (int i = 9; i < 15; i++) set(14-i, 8, bit(bits, i));
        for (int i = 0; i < 8; i++) set(size-1-i, 8, bit(bits, i));
        for (int i = 8; i < 15; i++) set(8, size-15+i, bit(bits, i));
        set(8, size-8, true);
    }

    private void drawCodewords(byte[] data) {
        int bit = 0, total = data.length*8;
        for (int right = size-1; right >= 1; right -= 2) {
            // Column 6 holds the vertical timing line, so the strip moves one column left to skip
            // it.
            if (right == 6) right = 5;
            for (int vert = 0; vert < size; vert++)
                for (int j = 0; j < 2; j++) {
                    int x = right-j;
                    boolean upward = ((right+1) & 2) == 0;
                    int y = upward ? size-1-vert : vert;
                    // Placement stops when the data runs out; leftover free modules stay light
                    // until the mask is applied.
                    if (!fn[y][x] && bit < total) {
                        m[y][x] = bit(data[bit >>> 3], 7 - (bit & 7));
                        bit++;
                    }
                }
        }
    }

    private void applyMask(int mask) {
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                if (!fn[y][x] && (x+y) % 2 == 0) m[y][x] ^= true;
    }

    private static boolean bit(int v, int i) { return (v >>> i & 1) != 0; }

    private static int mul(int a, int b) {
        int r = 0;
        for (int i = 7; i >= 0; i--) {
            // Shifts r left and folds bit 8 back with the constant whenever bit 7 was set, then
            // adds a for each set bit of b, high to low, so the result stays within a byte.
            r = (r << 1) ^ ((r >>> 7) * 0x11D);
            r ^= (b >>> i & 1) * a;
        }
        return r;
    }

    private static final class BitBuffer {
        final boolean[] bits;
        int length;
        BitBuffer(int n) { bits = new boolean[n]; }
        void append(int val, int n) {
            for (int i = n-1; i >= 0; i--) bits[length++] = (val >>> i & 1) != 0;
        }
    }
}
