/*
 * Reads a packed image archive and turns each named entry back into a PNG on demand. The
 * constructor reads, in order, a signature, a four-byte version, the entry names, per-group
 * counts, one palette block per group, each entry's width and height, and then each entry's
 * compressed pixel data. It keeps the palettes in an array and the rest in two tables keyed by
 * name. createImage later wraps an entry's data in PNG chunks, using crc32, readInt and writeInt
 * to build and patch chunk fields, and hands the bytes to a decoder. A bad header or read error
 * leaves the tables empty or partly filled, and a name that is not stored yields null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

final class ImagePack {

    /**
     * Maps each name to {palette group index or -1, width, height}.
     */
    private Hashtable entries = new Hashtable();
    /**
     * Maps each name to its compressed pixel data, which createImage wraps as the image data
     * chunk.
     */
    private Hashtable blobs = new Hashtable();
    /**
     * One palette block per group, stored as complete chunk bytes (length, type, data, CRC). It
     * may be followed by a transparency chunk.
     */
    private byte[][] palettes;

    ImagePack(InputStream param, ColorFilter config) {
        DataInputStream in = new DataInputStream(param);
        try {
            int writer2;
            // On a signature mismatch the constructor stops before storing anything, so every
            // later createImage call returns null.
            if ((writer2 = in.readInt()) != 0x4847494D) {
                System.out.println("ImagePack: incorrect file, signature error");
                return;
            }
            byte[] version = new byte[]{0, 0, 0, 0};
            in.read(version);
            // Only the fourth version byte is checked; the first three are only printed in the
            // message.
            if (version[3] != 6) {
                System.out.println(new StringBuffer()
                        .append("ImagePack: incorrect file format, packer version ")
                        .append(version[0]).append(".")
                        .append(version[1]).append(".")
                        .append(version[2]).toString());
                return;
            }
            short nameCount;
            String[] names = new String[nameCount = in.readShort()];
            int i;
            for (i = 0; i < nameCount; i++) {
                names[i] = in.readUTF();
            }
            short groupCount;
            // There is one more count than there are palette groups. The extra last count covers
            // entries that use no palette.
            int[] groupSizes = new int[(groupCount = in.readShort()) + 1];
            for (i = 0; i <= groupCount; i++) {
                groupSizes[i] = readPackedInt(in);
            }
            // i is reused as the current group and j as the position inside it. Both are consumed
            // by the entry loop below.
            i = 0;
            int j = 0;
            palettes = new byte[groupCount][];
            for (int idx = 0; idx < groupCount; idx++) {
                int palSeedInt;
                int altPalSeedInt;
                // Each block is prefixed by a short length and stored as read. Its layout is a
                // 4-byte length, a 4-byte type, palSeedInt bytes of RGB data and a 4-byte CRC, so
                // the next chunk starts at 12 + palSeedInt. Example: 16 colours give length 48,
                // paletteColors 16 and trnsOffset 60. A transparency chunk is recognised only if
                // the block is longer than 72.
                byte[] entry = new byte[in.readShort()];
                in.readFully(entry);
                byte[] palSeed = entry;
                palettes[idx] = entry;
                palSeedInt = readInt(palSeed, 0);
                int paletteColors = palSeedInt / 3;
                int trnsOffset = 12 + palSeedInt;
                // an optional tRNS chunk follows the palette chunk
                if (palSeed.length > trnsOffset + 12
                        && palSeed[trnsOffset + 4] == 116
                        && palSeed[trnsOffset + 5] == 82
                        && palSeed[trnsOffset + 6] == 78
                        && palSeed[trnsOffset + 7] == 83) {
                    altPalSeedInt = readInt(palSeed, trnsOffset);
                } else {
                    altPalSeedInt = 0;
                }
                // remap receives the palette data starting at offset 8, the colour count, and the
                // start and length of any existing alpha data. A non-null result becomes the new
                // transparency chunk.
                if (config != null) {
                    System.out.println(new StringBuffer().append("Pallet ").append(config).toString());
                    byte[] remappedPalSeed;
                    if ((remappedPalSeed = config.remap(palSeed, 8, paletteColors, trnsOffset + 8, altPalSeedInt)) != null) {
                        byte[] b = palettes[idx];
                        // The new array has room for both chunks plus their 12-byte framing. The
                        // old block is copied first so the palette chunk is kept; the new
                        // transparency length, type and data are then written at trnsOffset.
                        byte[] temp2 = new byte[palSeedInt + remappedPalSeed.length + 12 + 12];
                        System.arraycopy(b, 0, temp2, 0, b.length);
                        altPalSeedInt = remappedPalSeed.length;
                        writeInt(temp2, trnsOffset, altPalSeedInt);
                        writeInt(temp2, trnsOffset + 4, 0x74524e53);
                        System.arraycopy(remappedPalSeed, 0, temp2, trnsOffset + 8, altPalSeedInt);
                        palettes[idx] = temp2;
                    }
                    // recompute the chunk checksums after remapping
                    writeInt(palettes[idx], palSeedInt + 8, crc32(palettes[idx], 4, palSeedInt + 4));
                    // The transparency CRC is written only when there is alpha data. The PLTE CRC
                    // is recomputed whenever a filter is given, even when remap returned null.
                    if (altPalSeedInt > 0) {
                        writeInt(palettes[idx], trnsOffset + altPalSeedInt + 8, crc32(palettes[idx], trnsOffset + 4, altPalSeedInt + 4));
                    }
                }
            }
            for (int ptr3 = 0; ptr3 < nameCount; ptr3++) {
                // Names take groups in order and store {group, width, height}. Example: two groups
                // with counts {3, 1, 5} give names 0 to 2 palette 0, name 3 palette 1, and the
                // rest -1 (no palette).
                int[] ptr4 = new int[]{i < groupSizes.length - 1 ? i : -1, readPackedInt(in), readPackedInt(in)};
                entries.put(names[ptr3], ptr4);
                if (++j >= groupSizes[i]) {
                    j = 0;
                    i++;
                }
            }
            for (int ptr5 = 0; ptr5 < nameCount; ptr5++) {
                // Each blob is prefixed by a packed length and comes in the same order as the
                // names.
                byte[] blob = new byte[readPackedInt(in)];
                in.readFully(blob);
                blobs.put(names[ptr5], blob);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            // Runs on every exit, including the early returns for a bad signature or version.
            NetworkUtil.close(in);
        }
    }

    /**
     * Rebuilds a PNG file from the stored size, palette and compressed data and decodes it.
     */
    final Image createImage(String key, boolean scale) {
        GameController.refreshBusy();
        // A name that is not stored, including after a failed load, gives null.
        if (!blobs.containsKey(key)) {
            return null;
        }
        int[] entry = (int[]) entries.get(key);
        try {
            byte[] d;
            ByteArrayOutputStream c = new ByteArrayOutputStream();
            DataOutputStream o2 = new DataOutputStream(c);
            // IHDR body: type, width, height, then bit depth 8 with colour type 3 (indexed) for
            // palette entries or 6 (RGBA) otherwise, and compression, filter and interlace all 0.
            // d ends up holding 17 bytes, which is why the length written below is 13 and the CRC
            // covers all of d.
            o2.writeInt(0x49484452);
            o2.writeInt(entry[1]);
            o2.writeInt(entry[2]);
            if (entry[0] >= 0) {
                o2.writeInt(0x08030000);
            } else {
                o2.writeInt(0x08060000);
            }
            o2.writeByte(0);
            o2.close();
            d = c.toByteArray();
            c.close();
            c = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(c);
            // The data chunk's CRC covers its type plus the blob. Its length field is only the
            // blob's length.
            dataOutputStream.writeInt(0x49444154);
            dataOutputStream.write((byte[]) blobs.get(key));
            dataOutputStream.close();
            byte[] dataBytes = c.toByteArray();
            c.close();
            c = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(c);
            dataOutputStream.writeInt(0x89504E47);
            dataOutputStream.writeInt(0xD0A1A0A);
            dataOutputStream.writeInt(13);
            dataOutputStream.write(d);
            dataOutputStream.writeInt(crc32(d, 0, d.length));
            if (entry[0] >= 0) {
                // The palette block is written verbatim because it already carries its own length,
                // type and CRC.
                dataOutputStream.write(palettes[entry[0]]);
            }
            dataOutputStream.writeInt(((byte[]) blobs.get(key)).length);
            dataOutputStream.write(dataBytes);
            dataOutputStream.writeInt(crc32(dataBytes, 0, dataBytes.length));
            // Closing chunk with zero length; its type and CRC are written as constants.
            dataOutputStream.writeInt(0);
            dataOutputStream.writeInt(1229278788);
            dataOutputStream.writeInt(-1371381630);
            dataOutputStream.close();
            d = c.toByteArray();
            c.close();
            Image toBeReturned;
            // Falls back to the platform decoder when PngDecoder returns null.
            if ((toBeReturned = PngDecoder.decode(d)) == null) {
                toBeReturned = Image.createImage(d, 0, d.length);
            }
            return toBeReturned;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Reads a variable-length integer, 7 bits per byte, lowest bits first.
    private static int readPackedInt(DataInputStream r) throws IOException {
        int c = r.readByte();
        if ((c & 128) != 0) {
            c = c & 127 | readPackedInt(r) << 7;
        }
        return c;
    }

    /**
     * Built on the first crc32 call and reused afterwards.
     */
    private static int[] crcTable = null;

    /**
     * Standard CRC-32 as used by PNG chunks: reflected polynomial 0xEDB88320, with the start value
     * and final xor all ones. It covers buf[off] through buf[off + len - 1]; an empty range gives
     * 0.
     */
    public static final int crc32(byte[] buf, int off, int len) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 8; --k >= 0;) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }
        int c = 0xffffffff;
        int end = off + len;
        for (int i = off; i < end; i++) {
            c = crcTable[(c ^ buf[i]) & 0xff] ^ (c >>> 8);
        }
        return c ^ 0xffffffff;
    }

    /**
     * Big-endian, matching PNG chunk fields.
     */
    private static int readInt(byte[] d, int ptr1) {
        return (d[ptr1] & 255) << 24
                | (d[ptr1 + 1] & 255) << 16
                | (d[ptr1 + 2] & 255) << 8
                | d[ptr1 + 3] & 255;
    }

    /**
     * Big-endian inverse of readInt.
     */
    private static void writeInt(byte[] d, int ptr1, int n) {
        d[ptr1] = (byte) (n >> 24);
        d[ptr1 + 1] = (byte) (n >>> 16);
        d[ptr1 + 2] = (byte) (n >>> 8);
        d[ptr1 + 3] = (byte) n;
    }
}
