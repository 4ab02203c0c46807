package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The glyph images of a font's .pak (an ImagePack whose images are named "0", "1", ...).
 */
final class PakImageLoader {
    public Image[] images;
    private ImagePack pack;

    PakImageLoader(InputStream in) {
        pack = new ImagePack(in, null);
    }

    /** Makes images[] from the image named first on, until a name is missing. */
    final void load(int first, int unusedA, int unusedB, boolean scale) {
        Vector loaded = new Vector();
        Image image;
        // Names must run on without a gap: the first missing name ends loading, and no image at
        // first gives an empty array.
        for (int i = first; (image = pack.createImage(String.valueOf(i), scale)) != null; i++) {
            loaded.addElement(image);
        }
        images = new Image[loaded.size()];
        loaded.copyInto(images);
    }
}
