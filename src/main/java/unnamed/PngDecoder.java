package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import com.jcraft.jzlib.InflaterInputStream;

import javax.microedition.lcdui.Image;

/**
 * This decoder handles only 8-bit palette PNGs that are not interlaced, and keeps its state in
 * statics, so calls must not overlap.
 */
public final class PngDecoder {

    // static variables - class state
    private static byte[] data = null;
    private static int readPos = 0;
    private static int width;
    private static int height;
    private static int palette[];
    private static byte imageData[];

    // clears the decoder state
    private static void reset() {
        palette = null;
        imageData = null;
        data = null;
        readPos = 0;
    }

    // reads a big-endian int
    private static int readInt() {
        int ret = (data[readPos    ] & 0xFF) << 24 |
                  (data[readPos + 1] & 0xFF) << 16 |
                  (data[readPos + 2] & 0xFF) <<  8 |
                  (data[readPos + 3] & 0xFF);
        readPos += 4;
        return ret;
    }

    // reads a single byte
    private static byte readByte() {
        return data[readPos++];
    }

    // skips bytes
    private static void skip(int amount) {
        readPos += amount;
    }

    // builds the pixel array
    private static int[] decodePixels() {
        // the idea here is:
        //   decode the image data into a byte array
        //   build a int array to hold the data
        //   for each pixel, replace the index with the argb value from the palette array

        try {
            ByteArrayInputStream bs = new ByteArrayInputStream(imageData);
            InflaterInputStream s = new InflaterInputStream(bs);

            // Each row holds one filter byte plus one index byte per pixel.
            byte imageBuf[] = new byte[(PngDecoder.width + 1) * PngDecoder.height];
            int readPos = 0;
            // A stream that ends early (read returns -1) fails the decode.
            while (readPos < imageBuf.length) {
                int readBytes = s.read(imageBuf, readPos, imageBuf.length - readPos);
                if (readBytes < 0) throw new EOFException();
                readPos += readBytes;
            }

            s.close();

            // We now have our image data, however it is indexed and we must match
            // with the palette
            int image[] = new int[PngDecoder.width * PngDecoder.height];

            // Where are we currently in the image reading process
            int rPos = 0;
            int iPos = 0;

            // Read for each row (PngDecoder.height)
            for (int i = 0; i < PngDecoder.height; ++i) {
                // skip the filter type byte; filters are not applied
                rPos++;

                // now read the individual pixels
                for (int j = 0; j < PngDecoder.width; ++j) {
                    // Rows are taken as stored; a filter type other than 0 would give wrong
                    // pixels.
                    image[iPos] = palette[(int)imageBuf[rPos++]&0xFF];
                    iPos++;
                }
            }

            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // the decode method
    public static Image decode(byte[] d) {
        boolean decodeOK = true;

        reset();
        PngDecoder.data = d; // store the image data in a static variable (for easy access)

        // read the magic numbers for the png image, basic sanity test
        int temp = readInt();
        int temp2 = readInt();
        // The first two ints are the standard 8-byte PNG signature.
        if (temp != -1991225785 || temp2 != 218765834) {
            decodeOK = false;
        }

        if (decodeOK) {
            // start reading the chunks
            temp = readInt(); // read the IHDR chunk lengths
            temp = readInt(); // read the IHDR chunk identifier

            // we must have a header
            if (temp != 1229472850) {
                decodeOK = false;
            }
        }

        if (decodeOK) {
            // read the IHDR chunk data

            width = readInt();
            height = readInt();

            // check the bit depth, we can only handle 8 bit depth
            if (readByte() != 8) {
                decodeOK = false;
            }

            // check we have a palette, we can't handle other formats
            else if (readByte() != 3) {
                decodeOK = false;
            }

            // check the compression mode
            else if (readByte() != 0) {
                decodeOK = false;
            }

            // check the filter method
            else if (readByte() != 0) {
                decodeOK = false;
            }

            // check the interlace mode
            else if (readByte() != 0) {
                decodeOK = false;
            }

            // skip the checksum
            skip(4);

            // we now begin reading the chunk identifiers
            while (temp != 1229278788 && decodeOK) /* if IEND was done, skip */ {
                // read the chunk data lengths
                int chunkSize = readInt();

                // read the chunk identifier
                temp = readInt();
                int ID = temp;

                if (ID == 1347179589) {
                    // PLTE Chunk -> palette
                    int pc = chunkSize / 3;

                    palette = new int[pc];

                    // populate the palette, each palette colour value is 32bit ARGB
                    // the alpha is populated later, so just fill with opaque to begin
                    for (int i = 0; i < pc; ++i) {
                        // read the palette byte values and insert into the int palette array
                        palette[i] = 0xFF000000;

                        palette[i] |= (readByte() & 0xFF) << 16;
                        palette[i] |= (readByte() & 0xFF) << 8;
                        palette[i] |= (readByte() & 0xFF);
                    }
                } else if (ID == 1951551059) {
                    // tRNS Chunk -> Transparency Values

                    // For indexed PNG files, the tRNS chunk contains a series of 
                    // single - byte transparency values, one for each palette entry 

                    // stays true while every entry is fully transparent or fully opaque
                    boolean hasAlpha = true;

                    for (int i = 0; i < chunkSize; ++i) {

                        // The tRNS chunk can be shorter than the palette; any entries it doesn't
                        // cover stay opaque.
                        palette[i] &= ~(0xFF << 24); // clear the alpha bits

                        // stored as a byte, values vary from 0(transparent) to 
                        // 255(fully opaque)
                        byte alpha = readByte();

                        // populate the alpha in the palette array
                        palette[i] |= (((int) alpha & 0xFF) << 24);

                        // note whether any entry is partially transparent
                        if ((alpha & 0xFF) < 0xFF && (alpha & 0xFF) > 0) {
                            hasAlpha = false;
                        }
                    }

                    // the image is only decoded here when the palette has partial transparency
                    if (hasAlpha) {
                        decodeOK = false;
                    }
                } else {
                    if (ID == 1229209940) {
                        // IDAT Chunk -> raw image data; several IDAT chunks are joined in order
                        int joined = imageData == null ? 0 : imageData.length;
                        imageData = joined == 0 ? new byte[chunkSize] : Utils.resizeBytes(imageData, joined + chunkSize);
                        System.arraycopy(data, readPos, imageData, joined, chunkSize);
                    }

                    // skip the actual chunk data
                    skip(chunkSize);
                }

                // skip the CRC for this chunk
                readPos += 4;
            }
        }

        // assemble the image
        Image image = null;
        int[] pixels;
        if( decodeOK && ( pixels = decodePixels() ) != null ) image = Image.createRGBImage( pixels, width, height, true );

        reset();
        return image;
    }
}
