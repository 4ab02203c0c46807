package unnamed;

import java.util.Hashtable;

/**
 * The toolkit's bitmap fonts, "/yourcraft/<name><n>.dat" and ".pak", each loaded once.
 */
public final class FontFactory {
    private static Hashtable fonts = new Hashtable();

    public static BitmapFont load(String name) {
        // Cached by name, so every caller shares one BitmapFont per file.
        BitmapFont font = (BitmapFont) fonts.get(name);
        if (font == null) {
            font = BitmapFont.load("/yourcraft/" + name, 0, 0, 0, false, false);
            fonts.put(name, font);
        }
        return font;
    }

    /** The body font of a size id. */
    public static BitmapFont create(int sizeId) {
        // Size 2 loads "/yourcraft/YCMain/2".
        return load("YCMain/" + sizeId);
    }
}
