/*
 * A screen widget that sends bubbling messages to its target canvas and routes the others through
 * the normal path. onShow and hide fire the enter or exit transition listeners and then set the
 * root node's visibility. paint shifts the origin to the root node's position while the base class
 * draws.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen extends Widget implements Listener {

    public WidgetCanvas target = null;
    public OrderedMap enterTransition = new OrderedMap();
    public OrderedMap exitTransition = new OrderedMap();
    public boolean close() { return false; }
    public boolean scroll(int dy) { return false; }

    public BaseScreen() {
        super(1, 1);
        new OrderedMap();
    }

    // Forwarded messages go to the target canvas; others are routed normally.
    public final void handleMessage(ArgMessage msg) {
        // A bubbling message with no target is dropped; with a target it is aimed at that canvas
        // and type 7 triggers a repaint.
        if (msg.bubbles) {
            if (target != null) {
                msg.canvas = target;
                Canvas canvas = target;
                if (msg.canvas == canvas) {
                    if (msg.type == 7)
                        canvas.repaint();
                }
                return;
            }
        } else {
            routeMessage(msg);
        }
    }

    public void onShow(boolean animate) {
        // Listeners run before the root becomes visible.
        notifyListeners(enterTransition, null);
        rootNode.visible = true;
    }

    public void hide() {
        notifyListeners(exitTransition, null);
        rootNode.visible = false;

    }

    public void paint(Graphics g, int layer) {
        g.translate(rootNode.x, rootNode.y);
        super.paint(g, layer);
        // Undoing the translate leaves g at its original origin for whatever paints next.
        g.translate(-rootNode.x, -rootNode.y);
    }
}
