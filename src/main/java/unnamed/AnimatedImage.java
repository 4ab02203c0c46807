/*
 * Loads toolkit animation frames as images and caches each under its resource path, so a frame
 * file is read once; drawFrame fetches any frame of the same animation through that cache.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a toolkit animation, "/yourcraft/anim<id>_<frame>.png". Ids: 0, 1, 2 button
 * caps, 3 buy icon, 4 demo icon, 7 spinner, 9 logo, 10 badge, 13 strip.
 */
public final class AnimatedImage extends GImage {
    private static Hashtable loaded = new Hashtable();
    private int id;

    public static AnimatedImage loadFromAnimation(int id, int frame) {
        String name = "/yourcraft/anim" + id + "_" + frame + ".png";
        AnimatedImage result = (AnimatedImage) loaded.get(name);
        if (result == null) {
            result = new AnimatedImage();
            result.id = id;
            try {
                result.image = Image.createImage(name);
            } catch (Exception e) {
                throw new RuntimeException("AnimatedImage: " + name);
            }
            loaded.put(name, result);
        }
        return result;
    }

    public final void drawFrame(Graphics g, int x, int y, int frame) {
        // For frame 3 this loads or reuses /yourcraft/anim<id>_3.png, with this instance's id.
        loadFromAnimation(id, frame).draw(g, x, y, 0);
    }
}
