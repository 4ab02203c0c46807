package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The news panel as the game sees it: the logo with the unread badge, the news list and its item
 * pages on an off-screen WidgetCanvas, fed by a NewsFetcher. It also keeps the toolkit's texts
 * (labels[0] back, labels[1] wap), language and log.
 */
public final class AdBanner {
    public String[] labels = new String[2];
    private String language;
    private WidgetCanvas canvas;
    private NewsScreen logo;
    private Window window;

    /**
     * The logo is placed at (x, y) by the Widget align bits; the feed is asked with appId,
     * version and language.
     */
    public static AdBanner create(MIDlet midlet, int appId, String version, String locale, int http, int reserved,
            String language, int[] specialIds, int x, int y, int align, AdCallback callback) {
        AdBanner banner = new AdBanner();
        banner.language = language;
        // The Log statics point at this banner and midlet; a second create replaces them.
        Log.midlet = midlet;
        Log.main = banner;
        Globals.storage = new RecordStorage();
        banner.canvas = new WidgetCanvas();
        banner.canvas.setFullScreenMode(true);
        banner.logo = new NewsScreen("ID_WINDOW_LOGO", banner.canvas);
        banner.logo.alignTo(x, y, align);
        banner.canvas.addWidget(banner.logo);
        banner.window = new Window("ID_WINDOW_NEWS", banner.canvas);
        // The news window starts hidden, so isShowing is false until it is opened.
        banner.window.hide();
        banner.canvas.addWidget(banner.window);
        // The fetch starts now, before setLabels gives the window its texts.
        Log.newsFeed = new NewsFetcher(appId, version, http, reserved, 0, 0, language, specialIds);
        Log.newsFeed.start();
        return banner;
    }

    public final void setLabels(String[] labels) {
        this.labels = labels;
        // Setting the current size again makes the window lay out anew with the new labels.
        window.setSize(window.getWidth(), window.getHeight());
    }

    public final String getLanguage() {
        return language;
    }

    public final void log(String message) {
        System.out.println(message);
    }

    /** New items for the list (added to it when append) and the unread count for the badge. */
    public final void updateNews(int unread, Vector items, boolean append) {
        logo.setCounter(unread);
        // The badge count is set before the pages are replaced or appended.
        window.setPages(items, append);
    }

    public final void update() {
        Clock.updateTime();
    }

    public final void draw(Graphics g, int layer) {
        canvas.paintWidgets(g, layer);
    }

    /** True while the news list or an item page is open. */
    public final boolean isShowing() {
        return window.rootNode.visible;
    }

    public final void close() {
        canvas.closeRoot();
    }

    public final void pointerPressed(int x, int y) {
        canvas.pointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y) {
        canvas.pointerReleased(x, y);
    }

    public final void pointerDragged(int x, int y) {
        canvas.pointerDragged(x, y);
    }
}
