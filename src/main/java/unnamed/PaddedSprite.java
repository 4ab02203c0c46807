package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image's ARGB pixels with a transparent border of padding pixels, filled with a soft glow of
 * one colour (Font2.glow), for highlights and fading effects.
 */
final class PaddedSprite {
    int[] pixels;
    int padding;
    int paddedWidth;
    int paddedHeight;

    PaddedSprite() {
    }

    PaddedSprite(Image image, int color) {
        initialize(image, color, true);
    }

    /** withImage draws the image itself over its glow; false keeps the glow alone. */
    final void initialize(Image image, int color, boolean withImage) {
        // A fixed 4-pixel border on every side: a 10x6 image gives 18x14 padded pixels.
        padding = 4;
        paddedWidth = image.getWidth() + padding + padding;
        paddedHeight = image.getHeight() + padding + padding;
        pixels = Sprite.getPixels(image, padding);
        // The glow is built from the image's own pixels; the image is fetched again to blend over
        // it.
        Font2.glow(pixels, paddedWidth, paddedHeight, color);
        if (withImage) {
            Sprite.alphaBlend(pixels, Sprite.getPixels(image, padding));
        }
    }
}
