/*
 * Computes MD5 digests. md5 pads the message and runs the 64-step compression over each 64-byte
 * block, digest turns the 16 result bytes into 32 lowercase hex characters, and hash packs the
 * first eight digest bytes into a long. All of them share the SHIFT and TABLE constants, and TABLE
 * is filled once in the static block.
 */
package unnamed;

/** MD5 (RFC 1321): digest as lowercase hex, hash as the first eight bytes in a long. */
final class HashUtil {
    private static final int[] SHIFT = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] TABLE = new int[64];
    private static final byte[][] stringBytes = {};

    static {
        for (int i = 0; i < 64; i++) {
            // Each constant is floor(|sin(i + 1)| * 2^32); the cast through long keeps the
            // unsigned value before it is narrowed to an int's bits.
            TABLE[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private HashUtil() {
    }

    static byte[] md5(byte[] message) {
        // Leaves room for the message, the 0x80 byte and the 8-byte length: a 55-byte message
        // gives (63 >>> 6) + 1 = 1 block, while 56 bytes gives two.
        int blocks = (message.length + 8 >>> 6) + 1;
        byte[] padded = new byte[blocks << 6];
        System.arraycopy(message, 0, padded, 0, message.length);
        padded[message.length] = (byte) 0x80;
        // The message length in bits is stored little-endian in the last eight bytes.
        long bits = (long) message.length << 3;
        for (int i = 0; i < 8; i++) {
            padded[padded.length - 8 + i] = (byte) (bits >>> (i << 3));
        }
        int a0 = 0x67452301, b0 = 0xefcdab89, c0 = 0x98badcfe, d0 = 0x10325476;
        int[] m = new int[16];
        for (int block = 0; block < blocks; block++) {
            for (int i = 0; i < 16; i++) {
                int p = (block << 6) + (i << 2);
                // Each 32-bit word is read little-endian from four bytes.
                m[i] = (padded[p] & 0xff) | (padded[p + 1] & 0xff) << 8 | (padded[p + 2] & 0xff) << 16 | (padded[p + 3] & 0xff) << 24;
            }
            int a = a0, b = b0, c = c0, d = d0;
            for (int i = 0; i < 64; i++) {
                int f, g;
                if (i < 16) {
                    f = b & c | ~b & d;
                    g = i;
                } else if (i < 32) {
                    f = d & b | ~d & c;
                    g = 5 * i + 1 & 15;
                } else if (i < 48) {
                    f = b ^ c ^ d;
                    g = 3 * i + 5 & 15;
                } else {
                    f = c ^ (b | ~d);
                    g = 7 * i & 15;
                }
                int t = d;
                d = c;
                c = b;
                // i >> 4 picks the round's row of four shifts, and i & 3 cycles through that row.
                int s = SHIFT[(i >> 4 << 2) + (i & 3)];
                int x = a + f + TABLE[i] + m[g];
                // Rotates x left by s bits before adding it to b.
                b = b + (x << s | x >>> 32 - s);
                a = t;
            }
            a0 += a;
            b0 += b;
            c0 += c;
            d0 += d;
        }
        int[] words = {a0, b0, c0, d0};
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) {
            // Writes a0 through d0 as little-endian bytes, in that order.
            out[i] = (byte) (words[i >> 2] >>> ((i & 3) << 3));
        }
        return out;
    }

    static String digest(byte[] data) {
        byte[] sum = md5(data);
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < sum.length; i++) {
            hex.append("0123456789abcdef".charAt(sum[i] >> 4 & 15)).append("0123456789abcdef".charAt(sum[i] & 15));
        }
        return hex.toString();
    }

    static long hash(String text) {
        byte[] sum = md5(NetworkUtil.toBytes(text, true));
        long result = 0;
        for (int i = 0; i < 8; i++) {
            // Big-endian packing: digest byte 0 ends up in the top eight bits of the result.
            result = result << 8 | sum[i] & 0xff;
        }
        return result;
    }

    static byte[][] getStringBytes() {
        return stringBytes;
    }
}
