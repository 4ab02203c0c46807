package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A three-part button with an icon drawn at (iconX, iconY) over it.
 */
public abstract class Button extends ThreePartPanel {
    private GImage icon;
    private int iconX;
    private int iconY;

    public Button(int width, int height, GImage left, GImage center, GImage right, AnimSheet sheet, GImage icon, int iconX, int iconY) {
        super(width, height, left, center, right, sheet);
        this.icon = icon;
        this.iconX = iconX;
        this.iconY = iconY;
    }

    public void paint(Graphics g) {
        super.paint(g);
        // Drawn after the panel so the icon lies on top. A null icon throws here.
        icon.draw(g, iconX, iconY, 0);
    }
}
