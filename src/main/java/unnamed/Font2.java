/*
 * Bitmap font that keeps five parallel per-glyph arrays (character, x offset, y offset, advance,
 * image), all indexed by the same slot. The arrays are loaded chunk by chunk from numbered
 * resources and then sorted by character so that lookups can binary-search. Measuring and drawing
 * walk a string, resolve each character through indexOf, and add its advance plus spacing; ' '
 * uses spaceWidth and needs no image. Glyphs added later with addGlyph go to the end of the table,
 * so sortGlyphs must run again before lookups rely on them. addOutline and the offset shifts
 * rewrite the loaded images and offsets in place.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Font2 {

    /**
     * Indexes here line up with xOffsets, yOffsets, advances and glyphs, and resize grows all five
     * together.
     */
    private char chars[];         // sorted glyph table
    private byte xOffsets[];      // per-glyph draw offsets/advances
    private byte yOffsets[];
    private byte advances[];
    private Image glyphs[];    // glyph bitmaps, aligned with chars
    private boolean loaded;
    int lineHeight;                   // line height in pixels
    private int spaceWidth;          // advance width for ' '
    int spacing;               // extra inter-char pixel spacing

    private int color;

    /**
     * Moves every glyph vertically by dy; the compound assignment narrows to byte, so a sum
     * outside -128..127 wraps.
     */
    final void shiftOffsets(int dy) {
        for (int i = 0; i < yOffsets.length; i++) {
            yOffsets[i] += dy;
        }
    }

    /**
     * Each glyph gets its own value from Utils.randomInRange, so repeated calls accumulate jitter
     * rather than replacing it.
     */
    final void adjustOffsets(int dy1, int dy2) {
        for (int i = 0; i < yOffsets.length; i++) {
            yOffsets[i] += Utils.randomInRange(dy1, dy2);
        }
    }

    /**
     * Reallocates all five parallel arrays to newSize and keeps the first min(old, new) entries;
     * new char slots are zero and new image slots null until filled.
     */
    private void resize(int newSize) {
        char[] oldSizes = chars;
        char[] sizes = new char[newSize];
        if (oldSizes != null) {
            System.arraycopy(oldSizes, 0, sizes, 0, Math.min(oldSizes.length,
                    sizes.length));
        }
        chars = sizes;
        xOffsets = resizeBytes(xOffsets, newSize);
        yOffsets = resizeBytes(yOffsets, newSize);
        advances = resizeBytes(advances, newSize);

        Image[] oldImages = glyphs;
        Image[] newImages = new Image[newSize];
        if (oldImages != null) {
            System.arraycopy(oldImages, 0, newImages, 0, Math.min(oldImages.length,
                    newImages.length));
        }
        glyphs = newImages;
    }

    final void addGlyph(char ch, Image image, int idx1, int idx2, int idx) {
        // Reuses an existing slot for ch. Otherwise the slot is appended at the end, and indexOf can
        // only find it once sortGlyphs has run, unless ch already sorts last.
        int slot = indexOf(ch);
        // indexOf needs a non-empty table, so at least one glyph must already be loaded before
        // this call.
        if (slot < 0) {
            slot = chars.length;
            resize(slot + 1);
        }

        // idx1, idx2 and idx become the x offset, y offset and advance, each cut to a byte.
        chars[slot] = ch;
        xOffsets[slot] = (byte) idx1;
        yOffsets[slot] = (byte) idx2;
        advances[slot] = (byte) idx;
        glyphs[slot] = image;
    }

    /**
     * Null input yields an all-zero array of the requested size.
     */
    private static byte[] resizeBytes(byte[] bytes, int size) {
        byte[] out = new byte[size];
        if (bytes != null) {
            System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length,
                    out.length));
        }
        return out;
    }

    // load the font from a sequence of numbered metadata files plus pack files
    private void loadFont(String path, ColorFilter manager) {
        // Chunk number appended to path: path0.dat with path0.pak, then path1.dat, and so on, read
        // until the first missing .dat.
        int offset = 0;

        String mark = "font " + path;
        new StringBuffer().append(mark).toString();

        loaded = false;
        boolean ended = false;

        while (!ended) {
            InputStream meta = Main.openResource(
                    new StringBuffer().append(path).append(offset).append(".dat").toString());
            if (meta == null) {
                ended = true;
                continue;
            }
            DataInputStream din = new DataInputStream(meta);
            InputStream pack = Main.openResource(
                    new StringBuffer().append(path).append(offset).append(".pak").toString());
            ImagePack im = new ImagePack(pack, manager);

            try {
                // Chunk layout: an unsigned glyph count, then per glyph a two-byte char and three
                // signed bytes (x offset, y offset, advance), then one line-height byte.
                int count = din.readUnsignedByte();
                int chunkCount = count;
                int c = 0;
                // Later chunks append after the glyphs already loaded; e.g. with 40 glyphs loaded,
                // a chunk of 10 gives arrays of 50 filled from slot 40.
                if (chars != null) {
                    count += chars.length;
                    c = 0 + chars.length;
                }
                resize(count);

                for (int i = 0; i < chunkCount; i++) {
                    chars[c] = din.readChar();
                    xOffsets[c] = din.readByte();
                    yOffsets[c] = din.readByte();
                    advances[c] = din.readByte();

                    // The space keeps a slot but gets no image; its advance goes to spaceWidth,
                    // which measuring and drawing use instead of a lookup.
                    if (chars[c] == ' ') {
                        spaceWidth = advances[c];
                    } else {
                        // Pack images are named by the glyph's position within this chunk, not by
                        // its slot in the merged table.
                        String suffix = new StringBuffer().append("").append(i).toString();
                        glyphs[c] = im.createImage(suffix, false);
                    }

                    c++;
                }

                // Each chunk overwrites lineHeight, so the last chunk read sets it.
                lineHeight = din.readByte();
            } catch (Exception ex) {
                ex.printStackTrace();
                // A read failure returns at once, leaving later chunks unread and the table
                // unsorted.
                return;
            }

            try {
                din.close();
                pack.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            offset++;
        }

        // One sort after all chunks gives indexOf a single ordered table.
        sortGlyphs();
    }

    /**
     * Shell-sorts a copy of the characters with halving gaps, then walks the sorted copy. For each
     * position i it finds that character in chars from i onward and swaps slot i with it across
     * all five arrays; searching from i keeps duplicates apart.
     */
    final void sortGlyphs() {
        char[] key = new char[chars.length];
        for (int target = 0; target < key.length; target++) {
            key[target] = chars[target];
        }
        for (int gap = key.length >> 1; gap > 0; gap >>= 1) {
            for (int i = gap; i < key.length; i++) {
                char temp = key[i];
                int j = i - gap;
                while (j >= 0 && key[j] > temp) {
                    key[j + gap] = key[j];
                    j -= gap;
                }
                key[j + gap] = temp;
            }
        }
        
        // E.g. chars {'c','a','b'} sorts to key {'a','b','c'}: i=0 swaps slots 0 and 1 giving
        // {'a','c','b'}, i=1 swaps 1 and 2 giving {'a','b','c'}, and i=2 swaps with itself.
        for (int i = 0; i < key.length; i++) {
            char ch = key[i];
            
            int idx=-1;
            for (int n = i; n < chars.length; n++) {
                if (chars[n] == ch) {
                    idx=n;
                    break;
                }
            }
            int j = idx;

            char temp = chars[i];
            chars[i] = chars[j];
            chars[j] = temp;

            Image image = glyphs[i];
            Image imageB = glyphs[j];
            glyphs[i] = imageB;
            glyphs[j] = image;

            swapBytes(xOffsets, i, j);
            swapBytes(yOffsets, i, j);
            swapBytes(advances, i, j);
        }
    }

    private static void swapBytes(byte[] array, int a, int b) {
        byte temp = array[a];
        array[a] = array[b];
        array[b] = temp;
    }

    /**
     * The last entry is checked up front because the loop never reaches it. The table must be
     * non-empty.
     */
    private int indexOf(char ch) {
        int low = 0;
        int high = chars.length - 1;

        if (chars[high] == ch) {
            low = high;
        }

        // The table must be sorted ascending. A match collapses both bounds to mid to end the
        // loop; e.g. for {'A','B','C','D'} and 'C', mid 1 sets low to 1, then mid 2 matches and 2
        // is returned.
        while (high - low > 1) {
            // Parses as (low + high) >> 1, because + binds tighter than >>.
            int mid = low + high >> 1;
            char midChar = chars[mid];
            if (midChar > ch) {
                high = mid;
            } else if (midChar < ch) {
                low = mid;
            } else {
                low = mid;
                high = mid;
            }
        }

        // -1 when absent; measuring and drawing then skip the character.
        return ch == chars[low] ? low : -1;
    }

    final int measure(String s) {
        return measureRange(s, 0, s.length());
    }

    final int measureRange(String s, int start, int length) {
        int width = 0;
        // Characters start to start+length-1 are measured. Unknown characters add nothing.
        int end = start + length;
        for (int i = start; i < end; i++) {
            char ch = s.charAt(i);
            if (ch == ' ') {
                // Every character, including the last, adds spacing after its advance; e.g.
                // spaceWidth 4, spacing 1 and advance 6 for 'a' make "a a" 7 + 5 + 7 = 19.
                width += spaceWidth + spacing;
            } else {
                int index;
                if ((index = indexOf(ch)) != -1) {
                    width += advances[index] + spacing;
                }
            }
        }
        return width;
    }

    final int drawString(Graphics g, String string, int x, int y, int anchor) {
        return drawStringAligned(g, string, 0, string.length(), x, y, anchor);
    }

    final int drawStringAligned(Graphics g, String string, int start, int length, int x, int y, int anchor) {
        // Anchor bits follow the MIDP Graphics constants: HCENTER (1) and RIGHT (8) shift x left
        // by half or all of the measured width, and VCENTER (2) and BOTTOM (32) shift y up by half
        // or all of lineHeight; setting both bits of a pair subtracts both amounts.
        if ((anchor & 1) != 0) {
            x -= measureRange(string, start, length) >> 1;
        }
        if ((anchor & 8) != 0) {
            x -= measureRange(string, start, length);
        }
        if ((anchor & 2) != 0) {
            y -= lineHeight >> 1;
        }
        if ((anchor & 32) != 0) {
            y -= lineHeight;
        }

        int currentX = x;
        int endIndex = start + length;

        for (int i = start; i < endIndex; i++) {
            char ch = string.charAt(i);
            if (ch == ' ') {
                currentX += spaceWidth + spacing;
            } else {
                int index = indexOf(ch);
                if (index != -1) {
                    // A null Graphics still advances the pen, so the method can measure and
                    // returns the same width as measureRange.
                    if (g != null) {
                        // Anchor 20 is TOP|LEFT, so the bitmap's corner lands at the pen position
                        // plus the glyph's own offsets.
                        g.drawImage(glyphs[index], currentX + xOffsets[index], y + yOffsets[index], 20);
                    }
                    currentX += advances[index] + spacing;
                }
            }
        }

        return currentX - x;
    }

    final void addOutline(int color) {
        for (int i = 0; i < chars.length; i++) {
            Image image;
            // Glyphs without an image, such as the space, are left unchanged.
            if ((image = glyphs[i]) != null) {
                int width=image.getWidth();
                int height=image.getHeight();
                // Two separate padded copies: one becomes the outline and the other keeps the
                // plain glyph for the blend; the buffers are 8 pixels wider and taller than the
                // image, hence the +8 below.
                int pixels[] = Sprite.getPixels(image, 4);
                int orig[] = Sprite.getPixels(image, 4);

               width +=8;
               height +=8;

                // tint and blur a copy into a soft outline, then blend the glyph back on top
                glow(pixels, width, height, color);

                Sprite.alphaBlend(pixels, orig);
                image = Image.createRGBImage(pixels, width, height, true);
                glyphs[i] = image;

                // The bitmap grew by 4 pixels on the left and top, so the offsets move back by 4
                // to keep the glyph in place; byte offsets wrap below -128.
                xOffsets[i] -= 4;
                yOffsets[i] -= 4;

                GameController.refreshBusy();
            }
        }
    }

    /** The outline's steps, also used by PaddedSprite: tint the pixels, then blur them soft. */
    static void glow(int[] pixels, int width, int height, int color) {
        // Tinting comes before the blurs, so the blur spreads the tinted colour; the alpha shift
        // runs between the two blur passes.
        ColorFilter filter = new ColorFilter(color, 256, 0);
        filter.apply(pixels);

        Sprite.blur(pixels, width, height, 4);
        Sprite.shiftAlpha(pixels, 1);
        Sprite.blur(pixels, width, height, 4);
    }

    /**
     * -1 makes the two-argument constructor load without a ColorFilter.
     */
    Font2(String name) {
        this(name, -1);
    }

    Font2(String name, int color) {
        this.color = color;
        // Only non-negative colours build a filter, so an ARGB value with the top bit set, being a
        // negative int, loads untinted just like -1.
        loadFont(name, color >= 0 ? new ColorFilter(color, 256, 0) : null);
    }

    /**
     * Uses the given filter as is and leaves color at 0.
     */
    Font2(String path, ColorFilter manager) {
        loadFont(path, manager);
    }

}
