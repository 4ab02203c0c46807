/*
 * Carries one widget event: sender, target, whether it bubbles, its type and point; canvas and
 * options start null.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A message routed through the widget tree. Types: 1 press, 2 release, 3 drag, 7 repaint.
 */
public final class ArgMessage {
    public Visual sender;
    public Visual target;
    public WidgetCanvas canvas = null;
    public Hashtable options = null;
    public boolean bubbles;
    public int type;
    public int x;
    public int y;

    public ArgMessage(Visual sender, Visual target, Visual related, boolean bubbles, int type, int x, int y, int z) {
        this.sender = sender;
        this.target = target;
        this.bubbles = bubbles;
        this.type = type;
        this.x = x;
        this.y = y;
    }

    /**
     * Builds the same message as the shorter constructor; the extra pair of ints does not change
     * it.
     */
    public ArgMessage(Visual sender, Visual target, Visual related, boolean bubbles, int type, int x, int y, int dx, int dy, int z) {
        this(sender, target, related, bubbles, type, x, y, z);
    }
}
