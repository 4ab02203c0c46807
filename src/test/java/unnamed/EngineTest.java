package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Sprites, fonts and palette filters, loaded and drawn the way the screens do it. */
public class EngineTest {

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    @BeforeClass
    public static void device() throws Exception {
        TestHost.device();
        MIDletBridge.setCurrentMIDlet(new Main());
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so only RGB is compared.
        return pixel[0] & 0xFFFFFF;
    }

    /** A white mutable image, as the screens' off-screen buffers start. */
    private static Image white(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        return image;
    }

    @Test
    public void mainMenuSpriteAndFontDrawIntoAnImage() {
        // The main menu's sheet and, on a small screen, its normal font with its colour.
        Sprite menu = Sprite.load("/menu");
        assertNotNull(menu);
        // 3158112 is 0x303060, the colour the ink search below looks for.
        Font2 font = new Font2("/fonts/font3", 3158112);
        Image frame = menu.getFrameImage(3, 0);
        assertNotNull(frame);
        assertEquals(frame.getWidth(), menu.getWidth(3));
        assertEquals(frame.getHeight(), menu.getHeight(3));

        Image screen = white(frame.getWidth() + 40, frame.getHeight() + 60);
        Graphics g = screen.getGraphics();
        menu.draw(g, 3, 10, 10, 0, TOP_LEFT);
        int cx = frame.getWidth() >> 1;
        int cy = frame.getHeight() >> 1;
        // The centre pixel of the drawn frame matches the frame image, shifted by the draw
        // position (10, 10). A pixel outside it stays white.
        assertEquals(rgb(frame, cx, cy), rgb(screen, 10 + cx, 10 + cy));
        assertEquals(0xFFFFFF, rgb(screen, 5, 5));

        int textY = frame.getHeight() + 20;
        int width = font.drawString(g, "Play", 10, textY, TOP_LEFT);
        assertEquals(font.measure("Play"), width);
        assertTrue(width > 0);
        int inked = 0;
        for (int y = textY - 8; y < textY + font.lineHeight + 8 && y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                if (rgb(screen, x, y) == 3158112) {
                    // Ink may reach up to 8 pixels beyond the measured run on either side.
                    assertTrue("glyph ink inside the measured run", x >= 10 - 8 && x < 10 + width + 8);
                    inked++;
                }
            }
        }
        assertTrue("the text is drawn in the font's colour", inked > 0);
    }

    @Test
    public void spriteDatRulesPickFramesPartsAndSheetRegions() {
        // enginetest/sheet.dat: group 0 lasts 5 (durations 2 then 3) showing the red half of the
        // sheet, then the blue half one pixel right; group 1 shows both, the blue half at (2,1).
        Sprite s = Sprite.load("/enginetest/sheet");
        assertNotNull(s);
        assertEquals(2, s.groupRanges.length >> 1);
        assertEquals(5, s.getFrameCount(0));
        // Bounds are the union of every part of every frame of the group.
        assertEquals(3, s.getWidth(0));
        assertEquals(2, s.getHeight(0));
        assertEquals(4, s.getWidth(1));
        assertEquals(3, s.getHeight(1));
        assertArrayEquals(new short[]{3, 7, -2}, s.getPointData(0, 0));
        assertNull(s.getPointData(0, 1));

        Image first = white(10, 10);
        // Time 1 falls in the first frame (duration 2), which shows the red half at 5, 5.
        s.draw(first.getGraphics(), 0, 5, 5, 1, TOP_LEFT);
        assertEquals(0xFF0000, rgb(first, 5, 5));
        assertEquals(0xFF0000, rgb(first, 6, 6));
        assertEquals(0xFFFFFF, rgb(first, 7, 5));

        Image second = white(10, 10);
        // Time 3 falls in the second frame (time 2 to 4), which shows the blue half one pixel
        // right, from x 6.
        s.draw(second.getGraphics(), 0, 5, 5, 3, TOP_LEFT);
        assertEquals(0xFFFFFF, rgb(second, 5, 5));
        assertEquals(0x0000FF, rgb(second, 6, 5));
        assertEquals(0x0000FF, rgb(second, 7, 6));

        // Frames wrap at the total duration, and RIGHT|BOTTOM puts the bounds' far corner at x, y.
        Image wrapped = white(10, 10);
        // Time 5 wraps to 0. The bounds of group 0 are 3 x 2, so RIGHT|BOTTOM at (5, 5) puts the
        // top-left at (2, 3).
        s.draw(wrapped.getGraphics(), 0, 5, 5, 5, Graphics.RIGHT | Graphics.BOTTOM);
        assertEquals(0xFF0000, rgb(wrapped, 2, 3));
        assertEquals(0xFFFFFF, rgb(wrapped, 4, 3));

        Image both = white(10, 10);
        // Group 1 draws both halves in one frame, each at its own offset.
        s.draw(both.getGraphics(), 1, 0, 0, 0, TOP_LEFT);
        assertEquals(0xFF0000, rgb(both, 0, 0));
        assertEquals(0x0000FF, rgb(both, 3, 2));
        assertEquals(0xFFFFFF, rgb(both, 3, 0));
    }

    @Test
    public void withoutClipRectsEachImageIsItsOwnFile() {
        // enginetest/single.dat has empty point, index and clip arrays, so image 0 is single0.png.
        Sprite s = Sprite.load("/enginetest/single");
        assertNotNull(s);
        // No point data gives null ranges, not empty ones.
        assertNull(s.pointRanges);
        assertEquals(2, s.getWidth(0));
        assertEquals(3, s.getHeight(0));
        Image screen = white(4, 4);
        s.draw(screen.getGraphics(), 0, 1, 1, 0, TOP_LEFT);
        assertEquals(0x00FF00, rgb(screen, 2, 3));
        assertEquals(0xFFFFFF, rgb(screen, 3, 1));
    }

    @Test
    public void paletteRemapRewritesColoursAndReturnsNewAlpha() {
        // Two palette entries at offset 2 and one tRNS entry at offset 8.
        byte[] png = {9, 9, 10, 20, 30, (byte) 200, 100, 0, (byte) 128, 9};
        // Match3's second explosion colours: red a quarter plus 240, green kept, blue 240.
        assertNull(new ColorFilter(64, 256, 0, 240, 0, 240, 256, 0).remap(png, 2, 2, 8, 1));
        assertArrayEquals(new byte[]{9, 9, (byte) 242, 20, (byte) 240, (byte) 255, 100, (byte) 240, (byte) 128, 9}, png);
        // A font colour replaces every entry and keeps alpha.
        assertNull(new ColorFilter(0x303060, 256, 0).remap(png, 2, 2, 8, 1));
        assertArrayEquals(new byte[]{9, 9, 0x30, 0x30, 0x60, 0x30, 0x30, 0x60, (byte) 128, 9}, png);
        // Halving alpha: the entry without tRNS data counts as opaque.
        assertArrayEquals(new byte[]{64, 127}, ColorFilter.scrollFilter.remap(png, 2, 2, 8, 1));
    }

    @Test
    public void filtersReachTheDecodedPixels() {
        // Through Sprite: a PNG without tRNS gets one inserted; red at half alpha over white.
        Image red = Sprite.loadImage("/enginetest/sheet0", ColorFilter.scrollFilter, 0);
        assertNotNull(red);
        Image screen = white(4, 2);
        screen.getGraphics().drawImage(red, 0, 0, TOP_LEFT);
        int c = rgb(screen, 0, 0);
        // Red stays full over white. Green comes from white at about half alpha, about 0x80.
        assertEquals(0xFF, c >> 16);
        assertTrue(Integer.toHexString(c), (c >> 8 & 255) > 0x70 && (c >> 8 & 255) < 0x90);

        // Through ImagePack: the font's grey glyphs at half alpha blend half way to white.
        Font2 font = new Font2("/fonts/font3", ColorFilter.scrollFilter);
        Image text = white(40, 40);
        int width = font.drawString(text.getGraphics(), "H", 10, 10, TOP_LEFT);
        boolean blended = false;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 40; x++) {
                int p = rgb(text, x, y);
                // A pixel of exactly 0x808080 would be grey ink drawn at full alpha.
                assertTrue(Integer.toHexString(p), p != 0x808080);
                // Half alpha grey over white gives about (128 + 255) / 2 = 191, between 0xB0 and
                // 0xD0.
                blended |= (p & 255) > 0xB0 && (p & 255) < 0xD0;
            }
        }
        assertTrue(width > 0 && blended);
    }

    /**
     * A 2 x 2 paletted PNG (red, blue / blue, red) of which only the first rows are compressed,
     * the zlib data cut into idats IDAT chunks.
     */
    private static byte[] png(int rows, int idats) throws Exception {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(z);
        for (int y = 0; y < rows; y++) {
            // Each row is filter byte 0, then palette indices y and 1 - y: row 0 is red, blue and
            // row 1 is blue, red.
            deflater.write(new byte[]{0, (byte) y, (byte) (1 - y)});
        }
        deflater.close();
        byte[] zlib = z.toByteArray();
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(file);
        // The fixed 8-byte PNG signature.
        out.writeLong(0x89504E470D0A1A0AL);
        // Width 2, height 2, bit depth 8, colour type 3 (paletted), then compression, filter and
        // interlace 0.
        chunk(out, "IHDR", new byte[]{0, 0, 0, 2, 0, 0, 0, 2, 8, 3, 0, 0, 0});
        chunk(out, "PLTE", new byte[]{(byte) 255, 0, 0, 0, 0, (byte) 255});
        for (int i = 0; i < idats; i++) {
            // The cut points are i * length / idats, so the chunks cover the zlib data exactly
            // once and in order.
            chunk(out, "IDAT", Arrays.copyOfRange(zlib, i * zlib.length / idats, (i + 1) * zlib.length / idats));
        }
        chunk(out, "IEND", new byte[0]);
        return file.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        // ISO-8859-1 maps every byte 0 to 255 to one character and back, so the data survives the
        // round trip.
        byte[] typed = (type + new String(data, "ISO-8859-1")).getBytes("ISO-8859-1");
        out.writeInt(data.length);
        out.write(typed);
        // The PNG CRC covers the chunk type and data, but not the length.
        out.writeInt(ImagePack.crc32(typed, 0, typed.length));
    }

    @Test
    public void pngDecoderJoinsIdatChunksAndFailsCleanly() throws Exception {
        // Pixel data split across several IDAT chunks, as encoders often write it.
        Image image = PngDecoder.decode(png(2, 3));
        assertNotNull(image);
        assertEquals(0xFF0000, rgb(image, 0, 0));
        assertEquals(0x0000FF, rgb(image, 1, 0));
        assertEquals(0x0000FF, rgb(image, 0, 1));
        assertEquals(0xFF0000, rgb(image, 1, 1));
        // Data that stops after the first row gives null, so ImagePack tries the platform decoder.
        assertNull(PngDecoder.decode(png(1, 1)));
    }

    @Test
    public void scalingToAWideStripKeepsEveryTap() {
        // 6000 outputs of about six taps each: more taps than a short counts.
        Image strip = new ImageScaler(0).scaleImage(white(2, 2), 6000, 2, 0, 0);
        assertEquals(6000, strip.getWidth());
        // The last column and row are still white, so no tap was dropped.
        assertEquals(0xFFFFFF, rgb(strip, 5999, 1));
    }
}
