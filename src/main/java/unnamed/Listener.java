/*
 * Callback interface for anything that paints itself onto a Graphics context.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Listener {
    void paint(Graphics g);
}
