/*
 * Banner drawn from three images: the fill is tiled across, then the left and right caps over its
 * ends, then the optional overlay. The constructor registers an ArgMessageListener under CLICK.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ThreePartPanel extends Banner implements Listener, Focusable {

    private GImage leftPart;
    private GImage fillPart;
    private GImage rightPart;
    public AnimSheet overlay;

    @Override
    public void paint(Graphics g) {

        int offset = 0;
        // repeat the fill part
        while (offset < getWidth() - rightPart.getWidth()) {
            fillPart.draw(g, offset, 0, 0);
            offset += fillPart.getWidth();
        }

        // draw the ends
        leftPart.draw(g, 0, 0, 0);
        rightPart.draw(g, getWidth() - rightPart.getWidth(), 0, 0);
        
        if( overlay != null ) {
            overlay.draw(g);
        }
    }

    public ThreePartPanel(int width, int height, GImage left, GImage center, GImage right, AnimSheet sheet) {
        super(width, height, "");
        this.leftPart = left;
        this.fillPart = center;
        this.rightPart = right;
        this.overlay = sheet;
        
        messageListeners.put("CLICK", new ArgMessageListener(this));
    }
}
