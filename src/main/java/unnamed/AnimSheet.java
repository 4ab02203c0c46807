package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text is word-wrapped to the box width. Align bit 0x40 centres each line in the
 * width, 0x20 centres the lines in the height; otherwise the text starts at the top left.
 */
public final class AnimSheet {
    private String text;
    private BitmapFont font;
    private int x;
    private int y;
    private int width;
    private int height;
    private int align;
    private Vector lines;

    public AnimSheet(String text, BitmapFont font, int x, int y, int width, int height, int align) {
        this.text = text;
        this.font = font;
        this.x = x;
        this.y = y;
        this.align = align;
        this.width = width;
        this.height = height;
        // Wrapped once here and again in setSize. draw uses only the stored lines.
        lines = wrap(text, font, width);
    }

    /** The height the text takes when wrapped to width. */
    public static int measure(String text, BitmapFont font, int width) {
        return wrap(text, font, width).size() * font.getLineHeight();
    }

    /** The room the label may take on screen: the text is wrapped to it, still aligned in its box. */
    public final void setSize(int width, int height) {
        // Only the wrapping changes. The width and height used for alignment stay those given to
        // the constructor.
        lines = wrap(text, font, width);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getHeight() {
        return lines.size() * font.getLineHeight();
    }

    public final void draw(Graphics g) {
        int lineHeight = font.getLineHeight();
        int top = y;
        if ((align & 0x20) != 0) {
            // When there are more lines than fit, this moves top above y.
            top += (height - getHeight()) / 2;
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int left = x;
            if ((align & 0x40) != 0) {
                left += (width - font.getStringWidth(line)) / 2;
            }
            font.drawString(g, line, left, top + i * lineHeight, 0);
        }
    }

    private static Vector wrap(String text, BitmapFont font, int width) {
        Vector result = new Vector();
        if (text == null) {
            return result;
        }
        // Newlines become spaces, so the text has no forced breaks.
        text = text.replace('\n', ' ');
        String line = "";
        int start = 0;
        // The <= lets the last word after the final space be read. A trailing space yields one
        // empty word.
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String longer = line.length() == 0 ? word : line + " " + word;
            // A single word wider than width stays on its own line, unbroken.
            if (line.length() > 0 && font.getStringWidth(longer) > width) {
                result.addElement(line);
                line = word;
            } else {
                line = longer;
            }
            start = end + 1;
        }
        if (line.length() > 0) {
            result.addElement(line);
        }
        return result;
    }
}
