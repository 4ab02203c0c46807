package unnamed;

import java.util.Hashtable;

/**
 * Opens the tapped row's item page over the news list and marks the item read.
 */
final class TabClickListener implements DataHandler {
    private Window window;

    TabClickListener(Window window) {
        this.window = window;
    }

    public final void handle(Widget widget, Hashtable args) {
        NewsItem item = ((NewsTab) widget).item;
        // The item is marked read before the page opens.
        Log.newsFeed.markRead(item.id);
        PromoScreen page = new PromoScreen(item);
        // The page covers the whole window at 0, 0 under the key "NEWS_PAGE".
        page.setSize(window.getWidth(), window.getHeight());
        window.addChild("NEWS_PAGE", page, 0, 0);
    }
}
