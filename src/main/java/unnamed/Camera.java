/*
 * Keeps a scrolling view cached in an offscreen image used as a wrap-around buffer, so that moving
 * the view repaints only the strips it uncovers. Each dirty entry pairs a buffer position with a
 * world position and a size. updateScroll turns view movement into entries, fillDirtyRects clears
 * them, drawRegionClipped repaints images only inside them, and paintTiles copies the buffer to
 * the screen and empties the list. A frame therefore runs in this order: set viewX/viewY,
 * updateScroll, fillDirtyRects, the draw calls, then paintTiles. If enabled was false when the
 * camera was built, there is no buffer and draws go straight to screenGraphics, offset by
 * screenX/screenY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Camera {
    /**
     * Read only by the constructor, so it must be set before a Camera is built.
     */
    static boolean enabled;
    Image buffer;
    int width;
    int height;
    Graphics bufferGraphics;
    int viewX;
    int viewY;
    private int lastViewX;
    private int lastViewY;
    private int scrollX;
    private int scrollY;
    /**
     * Six ints per entry: buffer x, buffer y, world x, world y, width, height; 36 ints hold six
     * entries.
     */
    int[] dirtyRects;
    int dirtyCount;
    /**
     * Set by invalidateAll and cleared by paintTiles.
     */
    private boolean fullRedraw;
    int drawCount;

    static Graphics screenGraphics;
    static int screenX;
    static int screenY;

    Camera(int width, int height) {
        this.width = width;
        this.height = height;
        if (enabled) {
            buffer = Image.createImage(this.width, this.height);
            bufferGraphics = buffer.getGraphics();
            dirtyRects = new int[36];
            invalidateAll();
        }
    }

    // Rectangles that wrap past the buffer edges are split into parts.
    private void markDirty(int x, int y, int srcX, int srcY, int w, int h) {
        if (buffer == null || w == 0 || h == 0) return;
        // Java's % keeps the sign, so negative results are shifted up: with width 100, x -10 gives
        // left 90.
        int left = x % width; if (left < 0) left += width;
        int top = y % height; if (top < 0) top += height;
        int overRight = left + w - width;
        int overBottom = top + h - height;
        // Example: width 100, left 90 and w 30 give overRight 20, so buffer columns 90-99 map to
        // srcX and buffer columns 0-19 map to srcX+10.
        if (overRight > 0) {
            markDirty(left, top, srcX, srcY, w - overRight, h);
            int remX0 = 0;
            int remX1 = srcX + w - overRight;
            markDirty(remX0, top, remX1, srcY, overRight, h);
            return;
        }
        // Parts from the horizontal split recurse into this step, so a rectangle crossing a corner
        // ends up as four entries.
        if (overBottom > 0) {
            markDirty(left, top, srcX, srcY, w, h - overBottom);
            int remY0 = 0;
            int remY1 = srcY + h - overBottom;
            markDirty(left, remY0, srcX, remY1, w, overBottom);
            return;
        }
        dirtyRects[dirtyCount++] = left;
        dirtyRects[dirtyCount++] = top;
        dirtyRects[dirtyCount++] = srcX;
        dirtyRects[dirtyCount++] = srcY;
        dirtyRects[dirtyCount++] = w;
        dirtyRects[dirtyCount++] = h;
    }

    final void invalidateAll() {
        dirtyCount = 0;
        fullRedraw = true;
        markDirty(scrollX, scrollY, viewX, viewY, width, height);
    }

    final void fillDirtyRects(int color) {
        if (buffer == null) return;
        bufferGraphics.setColor(color);
        bufferGraphics.setClip(0, 0, width, height);
        for (int i = 0; i < dirtyCount; i += 6) {
            int w = dirtyRects[i + 4];
            int h = dirtyRects[i + 5];
            int x = dirtyRects[i];
            int y = dirtyRects[i + 1];
            bufferGraphics.fillRect(x, y, w, h);
        }
    }

    // Moves the wrap-around origin and marks the strips uncovered by scrolling as dirty.
    final void updateScroll() {
        if (buffer == null) return;
        int dx = viewX - lastViewX;
        int dy = viewY - lastViewY;
        if (dx == 0 && dy == 0) return;

        scrollX += dx; scrollX %= width; if (scrollX < 0) scrollX += width;
        scrollY += dy; scrollY %= height; if (scrollY < 0) scrollY += height;

        // With a full redraw still pending, the whole buffer is remapped to the new origin instead
        // of adding strips.
        if (fullRedraw) {
            lastViewX = viewX;
            lastViewY = viewY;
            invalidateAll();
            return;
        }

        // Buffer origin scrollX shows world viewX, so world viewX+w lands at scrollX+w, which
        // wraps to scrollX-dx; with width 100 and dx 10 this marks a 10-wide column for world
        // viewX+90.
        if (dx >= 0 && dy >= 0) {
            int w = width - dx;
            int h = height - dy;
            markDirty(scrollX - dx, scrollY, viewX + w, viewY, dx, height);
            markDirty(scrollX, scrollY - dy, viewX, viewY + h, w, height - h);
        } else if (dx >= 0 && dy < 0) {
            int w = width - dx;
            int h = height + dy;
            markDirty(scrollX - dx, scrollY - h, viewX + w, lastViewY, dx, h);
            markDirty(scrollX, scrollY, viewX, viewY, width, -dy);
        } else if (dx < 0 && dy >= 0) {
            int w = width + dx;
            int h = height - dy;
            markDirty(scrollX, scrollY, viewX, viewY, -dx, height);
            markDirty(scrollX - w, scrollY - dy, lastViewX, viewY + h, w, dy);
        } else {
            int h = height + dy;
            markDirty(scrollX, scrollY - h, viewX, lastViewY, -dx, h);
            markDirty(scrollX, scrollY, viewX, viewY, width, -dy);
        }

        lastViewX = viewX;
        lastViewY = viewY;
    }

    final void paintTiles(Graphics g, int x, int y) {
        if (buffer == null) return;
        // Four copies, each shifted by the buffer size, rejoin the wrapped quadrants so that
        // buffer pixel scrollX appears at screen x.
        g.drawImage(buffer, x - scrollX, y - scrollY, 0);
        g.drawImage(buffer, x + width - scrollX, y - scrollY, 0);
        g.drawImage(buffer, x - scrollX, y + height - scrollY, 0);
        g.drawImage(buffer, x + width - scrollX, y + height - scrollY, 0);
        // Painting ends the frame: the counters and the dirty entries are reset.
        drawCount = 0;
        dirtyCount = 0;
        fullRedraw = false;
    }

    final void drawImage(Image img, int x, int y) {
        drawRegionClipped(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y);
    }

    final void drawRegionClipped(Image src, int srcX, int srcY, int w, int h, int transform, int destX, int destY) {
        if (buffer == null) {
            // Without a buffer, world coordinates are turned into screen coordinates and the image
            // is drawn at once.
            if (screenGraphics != null) {
                screenGraphics.drawRegion(src, srcX, srcY, w, h, transform,
                        screenX + destX - viewX, screenY + destY - viewY, 0);
            }
            drawCount++;
            return;
        }
        for (int i = 0; i < dirtyCount; i += 6) {
            int dx = dirtyRects[i + 2];
            int dy = dirtyRects[i + 3];
            int dw = dirtyRects[i + 4];
            int dh = dirtyRects[i + 5];
            // Half-open test in world coordinates, so an image that only touches a dirty edge is
            // skipped.
            if (destX + w <= dx || destX >= dx + dw || destY + h <= dy || destY >= dy + dh) {
                continue;
            }
            int px = dirtyRects[i];
            int py = dirtyRects[i + 1];
            bufferGraphics.setClip(px, py, dw, dh);
            // Shifts from world to buffer coordinates: the entry's world corner (dx, dy) maps to
            // its buffer corner (px, py), and the clip keeps the draw inside that entry.
            bufferGraphics.drawRegion(src, srcX, srcY, w, h, transform,
                    px + destX - dx, py + destY - dy, 0);
            drawCount++;
        }
    }
}
