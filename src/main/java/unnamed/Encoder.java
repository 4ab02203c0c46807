/*
 * Encodes bytes, or a string converted by NetworkUtil.toBytes, as standard Base64 with '='
 * padding; null bytes encode as empty.
 */
package unnamed;

/** Base64 (RFC 4648) for the data the requests carry. */
final class Encoder {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private Encoder() {
    }

    static byte[] encodeBytes(byte[] data) {
        if (data == null) {
            data = new byte[0];
        }
        // Output rounds up to whole 4-character groups: 4 bytes give (4+2)/3*4 = 8.
        byte[] out = new byte[(data.length + 2) / 3 * 4];
        for (int i = 0, o = 0; i < data.length; i += 3, o += 4) {
            int n = (data[i] & 0xff) << 16 | (i + 1 < data.length ? (data[i + 1] & 0xff) << 8 : 0) | (i + 2 < data.length ? data[i + 2] & 0xff : 0);
            out[o] = (byte) ALPHABET.charAt(n >> 18 & 63);
            out[o + 1] = (byte) ALPHABET.charAt(n >> 12 & 63);
            // A short final group pads: one byte left gives two characters and '==', two give
            // three and '='.
            out[o + 2] = i + 1 < data.length ? (byte) ALPHABET.charAt(n >> 6 & 63) : (byte) '=';
            out[o + 3] = i + 2 < data.length ? (byte) ALPHABET.charAt(n & 63) : (byte) '=';
        }
        return out;
    }

    static String encodeString(String text) {
        return new String(encodeBytes(NetworkUtil.toBytes(text, true)));
    }
}
