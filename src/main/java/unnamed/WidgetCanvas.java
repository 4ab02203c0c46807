/*
 * Routes a canvas's paint and pointer events to a stack of screens and keeps a vertical scroll
 * offset for an optional root screen. Painting walks the stack from the first pushed to the last,
 * so later screens draw on top, all shifted up by scrollY when a root is set. Presses and releases
 * become scrolled, screen-local messages for the first visible screen that contains the point,
 * while drags always go to the top of the stack. currentEvent records the last message sent, and
 * its type (1 press, 2 release, 3 drag) decides how the next drag and release are handled.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class WidgetCanvas extends Canvas implements Visual {
    private Stack widgetStack = new Stack();
    private int pressX;
    private int pressY;
    private int lastX;
    private int lastY;
    /**
     * Sums of absolute drag steps, reset only by a release that lands on a screen.
     */
    private int totalDragX = 0;
    private int totalDragY = 0;
    /**
     * Widget found by the last press; a release is dispatched only while this is set.
     */
    private Widget dragTarget = null;
    private ArgMessage currentEvent = null;
    private BaseScreen root = null;
    private int scrollX = 0;
    /**
     * Vertical offset of the view into the root screen, kept at 0 or more.
     */
    private int scrollY = 0;

    public final void setRoot(BaseScreen screen) {
        this.root = screen;
        this.scrollX = 0;
        this.scrollY = 0;
    }

    public final void closeRoot() {
        if (this.root != null) {
            this.root.close();
        }
    }

    public final void scrollBy(int dx, int dy) {
        if (this.root == null) {
            return;
        }

        // Recorded as a drag event, so a following pointerDragged measures from lastX and lastY.
        this.currentEvent = new ArgMessage(this, this.root, null, false, 3, 0, 0, dx, dy, 0);
        // If the root consumes the scroll itself, the canvas offset stays unchanged.
        if (this.root.scroll(dy)) {
            return;
        }

        if (dy != 0) {
            this.scrollY += dy;
            if (this.scrollY < 0) {
                this.scrollY = 0;
                return;
            }

            // keep the view inside the root screen
            if (this.scrollY + this.getHeight() > this.root.getHeight()) {
                this.scrollY = this.root.getHeight() - this.getHeight();
            }
        }
    }

    public final void addWidget(BaseScreen screen) {
        this.widgetStack.push(screen);
    }

    public final void paint(Graphics graphics) {
        this.paintWidgets(graphics, 0);
    }

    public final void paintWidgets(Graphics graphics, int layer) {
        if (this.root != null) {
            // The shift applies only while a root is set and is undone after painting, so later
            // drawing is not moved.
            graphics.translate(0, -this.scrollY);
        }
        Enumeration screens = this.widgetStack.elements();

        while (screens.hasMoreElements()) {
            BaseScreen screen = (BaseScreen) screens.nextElement();
            if (screen.rootNode.visible) {
                screen.paint(graphics, layer);
            }
        }

        if (this.root != null) {
            graphics.translate(0, this.scrollY);
        }
    }

    public final BaseScreen findWidget(String name) {
        Enumeration screens = this.widgetStack.elements();

        while (screens.hasMoreElements()) {
            BaseScreen screen = (BaseScreen) screens.nextElement();
            // Returns the first pushed screen whose label matches, or null if none does.
            if (screen.rootNode.label == name) {
                return screen;
            }
        }

        return null;
    }

    public final void pointerPressed(int x, int y) {
        // Only y is moved into root coordinates by adding the scroll; x is left unchanged.
        int scrolledY = y + this.scrollY;
        this.pressX = x;
        this.pressY = scrolledY;
        Enumeration screens = this.widgetStack.elements();

        while (screens.hasMoreElements()) {
            BaseScreen screen = (BaseScreen) screens.nextElement();
            if (!screen.rootNode.visible) {
                continue;
            }

            // Only the first visible screen in push order that contains the point receives the
            // press.
            if (HitTest.contains(x, scrolledY, screen.rootNode.x, screen.rootNode.y, screen.getWidth(), screen.getHeight())) {
                int localX = x - screen.rootNode.x;
                ArgMessage message = new ArgMessage(this, screen, null, false, 1, localX, scrolledY - screen.rootNode.y, 0);
                this.currentEvent = message;
                screen.dispatchMessage(message);
                // The target is read after dispatch, so it is whatever the screen set while
                // handling the press.
                if (message.target instanceof Widget) {
                    this.dragTarget = (Widget) message.target;
                }

                return;
            }
        }
    }

    public final void pointerReleased(int x, int y) {
        int scrolledY = y + this.scrollY;
        // A release needs an earlier press that set both currentEvent and dragTarget.
        if (this.currentEvent != null && this.dragTarget != null) {
            Enumeration screens = this.widgetStack.elements();

            while (screens.hasMoreElements()) {
                BaseScreen screen = (BaseScreen) screens.nextElement();
                if (!screen.rootNode.visible) {
                    continue;
                }

                if (HitTest.contains(x, scrolledY, screen.rootNode.x, screen.rootNode.y, screen.getWidth(), screen.getHeight())) {
                    int localX = x - screen.rootNode.x;
                    ArgMessage message = new ArgMessage(this, screen, this.dragTarget, false, 2, localX, scrolledY - screen.rootNode.y, 0);
                    if (this.currentEvent.type != 3) {
                        screen.dispatchMessage(message);
                    } else {
                        // a release that ends a drag also carries the dragged distance
                        message.options = new Hashtable();
                        // Drag steps of (3, -4) leave totals of 3 and 4, so the option holds 5.
                        message.options.put("MSG_OPT_POINTERRELEASEDAFTERDRAG", new Integer((int) Math.sqrt(this.totalDragX * this.totalDragX + this.totalDragY * this.totalDragY)));
                        screen.dispatchMessage(message);
                    }

                    this.currentEvent = message;
                    this.totalDragY = 0;
                    this.totalDragX = 0;
                    return;
                }
            }
        }
    }

    public final void pointerDragged(int x, int y) {
        if (!this.widgetStack.empty() && this.currentEvent != null) {
            // Drags go to the top screen wherever the pointer is.
            BaseScreen top = (BaseScreen) this.widgetStack.peek();
            int dx;
            int dy;
            // The first drag after a press measures from the press point in scrolled coordinates,
            // and later drags from the previous drag point. After a release, drags are ignored
            // until the next press.
            if (this.currentEvent.type == 1) {
                dx = x - this.pressX;
                dy = y + this.scrollY - this.pressY;
            } else {
                if (this.currentEvent.type != 3) {
                    return;
                }

                dx = x - this.lastX;
                dy = y - this.lastY;
            }

            this.lastX = x;
            this.lastY = y;
            // The message carries the raw, unscrolled pointer position along with the step.
            ArgMessage message = new ArgMessage(this, top, null, false, 3, x, y, dx, dy, 0);
            this.currentEvent = message;
            this.totalDragX += Math.abs(dx);
            this.totalDragY += Math.abs(dy);
            top.dispatchMessage(message);
        }
    }
}
