/*
 * Wraps an lcdui Image so it can be built from ARGB pixels, drawn whole or by region, and read
 * back as pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An lcdui Image the toolkit draws.
 */
public class GImage {
    protected Image image;

    public GImage() {
    }

    public static GImage createRGBImage(int width, int height, int[] rgb) {
        GImage result = new GImage();
        // The true flag keeps each pixel's alpha byte, so the transparent parts of rgb stay
        // transparent.
        result.image = Image.createRGBImage(rgb, width, height, true);
        return result;
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }

    public void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /**
     * A negative width or height takes the whole image.
     */
    public final int[] getRGB(int x, int y, int width, int height) {
        if (width < 0) {
            width = getWidth();
        }
        if (height < 0) {
            height = getHeight();
        }
        // Pixels are read row by row with a scan length of width, so rgb[row * width + col] holds
        // each pixel; a region that passes the image edge makes Image.getRGB throw.
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        return rgb;
    }
}
