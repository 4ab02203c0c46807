package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One entry of a MenuView: an optional sprite frame and optional text, wrapped to the width the
 * view gives it. Without text the frame is a picture centred at the top; with text it is an icon
 * at the left. align takes the Graphics bits: HCENTER (1) or RIGHT (8), else left, and VCENTER (2),
 * else top.
 */
final class MenuItem {
    String text;
    Font2 font;
    private Sprite icons;
    private int frame;
    private int minHeight;
    private String[] lines;
    boolean hidden;
    boolean noFocus;
    boolean disabled;
    /** Draws a rule along the item's top edge: the start of an entry on the help pages. */
    boolean markerOn;
    int height;
    int width;
    int align = Graphics.HCENTER | Graphics.VCENTER;
    int marginLeft;
    int marginRight;
    /** Pixels added to the height of an item with content. */
    int spacing;

    /** A frame below 0 shows no icon. */
    MenuItem(Sprite icons, int frame, Font2 font, String text, int minHeight) {
        // Holding null for a negative frame lets every later check test icons alone.
        this.icons = frame >= 0 ? icons : null;
        this.frame = frame;
        this.font = font;
        this.text = text;
        this.minHeight = minHeight;
        this.height = minHeight;
        if (font != null) {
            // A quarter of the line height, e.g. 3 for a 12 px font.
            spacing = font.lineHeight >> 2;
        }
    }

    MenuItem(Font2 font, String text, int minHeight) {
        this(null, 0, font, text, minHeight);
    }

    MenuItem(Sprite picture, int frame) {
        this(picture, frame, null, null, 0);
    }

    /** Lays the item out for width w: wraps the text and works out the height. */
    final void setWidth(int w) {
        width = w;
        int content = 0;
        int textWidth = w - marginLeft - marginRight;
        if (icons != null) {
            content = icons.getHeight(frame);
        }
        lines = null;
        if (text != null && font != null) {
            if (icons != null) {
                // Leaves room for the icon and one space, the same shift paint applies.
                textWidth -= icons.getWidth(frame) + font.measure(" ");
            }
            // Empty text yields no lines, so the height falls back to the icon's height or
            // minHeight.
            lines = wrap(text, textWidth);
            content = Math.max(content, lines.length * font.lineHeight);
        }
        // minHeight is a floor; spacing is added only when there is something to show.
        height = content > 0 ? Math.max(minHeight, content + spacing) : minHeight;
    }

    /** Breaks at '\n' and between words so that each line fits maxWidth where it can. */
    private String[] wrap(String text, int maxWidth) {
        Vector out = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            int newline = text.indexOf('\n', start);
            int end = newline < 0 ? length : newline;
            int lineEnd = end;
            // Words are taken while they fit; a single word wider than the line stays whole.
            while (font.measureRange(text, start, lineEnd - start) > maxWidth) {
                int space = text.lastIndexOf(' ', lineEnd - 1);
                // No space after start: the line cannot shrink, so it stays overlong.
                if (space <= start) {
                    break;
                }
                lineEnd = space;
            }
            out.addElement(text.substring(start, lineEnd));
            // Skips the space or newline that ended the line; text ending in '\n' gets no empty
            // last line.
            start = lineEnd < end ? lineEnd + 1 : end + 1;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    final void paint(Graphics g, int x, int y, int w) {
        int left = x + marginLeft;
        int right = x + w - marginRight;
        if (markerOn) {
            g.setColor(3158112);
            g.drawLine(left, y, right, y);
        }
        if (icons != null) {
            if (lines == null) {
                // A picture without text ignores align; the margins only set its centre.
                icons.draw(g, frame, left + right >> 1, y, 0, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            icons.draw(g, frame, left, y + (height >> 1), 0, Graphics.LEFT | Graphics.VCENTER);
            left += icons.getWidth(frame) + font.measure(" ");
        }
        if (lines == null) {
            return;
        }
        int lineHeight = font.lineHeight;
        int ty = y;
        if ((align & Graphics.VCENTER) != 0) {
            // Centres the block: height 40 with two 12 px lines starts 8 px down.
            ty += height - lines.length * lineHeight >> 1;
        }
        int tx = left;
        int anchor = Graphics.LEFT | Graphics.TOP;
        // HCENTER is tested first, so it wins over RIGHT.
        if ((align & Graphics.HCENTER) != 0) {
            tx = left + right >> 1;
            anchor = Graphics.HCENTER | Graphics.TOP;
        } else if ((align & Graphics.RIGHT) != 0) {
            tx = right;
            anchor = Graphics.RIGHT | Graphics.TOP;
        }
        for (int i = 0; i < lines.length; i++) {
            font.drawString(g, lines[i], tx, ty, anchor);
            ty += lineHeight;
        }
    }
}
