/*
 * Draws one tappable news row: a tinted background, the item's title through an AnimSheet, and a
 * red dot while the item is unread. A tap is reported to the row's message listeners with no
 * payload.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One 60-pixel row of the news list: the item's title, marked while unread. A click goes to the
 * row's CLICK listener.
 */
public final class NewsTab extends Widget implements Listener, Focusable {
    public NewsItem item;
    private AnimSheet titleText;

    public NewsTab(Window window, NewsItem item) {
        super(window.getWidth(), 60);
        this.item = item;
        refresh();
    }

    /**
     * Call this again after the item's title changes; fallbackTitle is used only when title is
     * null.
     */
    public final void refresh() {
        titleText = new AnimSheet(item.title != null ? item.title : item.fallbackTitle,
                FontFactory.create(Device.getInstance().getFontId()), 14, 4, width - 20, 52, 0x20);
    }

    public final void paint(Graphics g) {
        g.setColor(item.read ? 0xFFFFFF : 0xFFF3D6);
        g.fillRect(0, 0, width, height);
        if (!item.read) {
            g.setColor(0xE04040);
            g.fillRect(4, height / 2 - 3, 6, 6);
        }
        titleText.draw(g);
        g.setColor(0xCAC3C3);
        g.drawLine(0, height - 1, width, height - 1);
    }

    public final void onClick(int x, int y) {
        notifyListeners(messageListeners, null);
    }
}
