package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

/** The news panel through AdBanner, with the feed from a server reached as the HTTP proxy. */
public class NewsPanelTest {

    /**
     * Each %d or %s fills the id, the title and the ids in the URLs; "#" is left in the slide URL
     * and name.
     */
    static final String ITEM = "<item type=\"news_new_game_1\"><id>%d</id><title>%s</title>"
            + "<image_url>http://wap.newsportal.example/img/%d.png</image_url><image_name>img%d</image_name>"
            + "<description>A new game.</description><buy_text>Buy</buy_text><buy_url>http://shop/buy%d</buy_url>"
            + "<demo_text>Demo</demo_text><demo_url>http://shop/demo%d</demo_url>"
            + "<slide_url>http://wap.newsportal.example/s/%d_#.png</slide_url><slide_name>s%d_#</slide_name>"
            + "<slide_count>2</slide_count></item>";

    HttpServer server;
    final Hashtable served = new Hashtable();
    /** The record stores' free space. */
    static volatile int free;

    @Before
    public void setUp() throws Exception {
        TestHost.device();
        // No limit until a test lowers it.
        free = Integer.MAX_VALUE;
        // Record stores in memory that report "free" as their space, so fullStore can run them out
        // of room.
        TestHost.rms = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return free;
            }
        };
        // Requests from an earlier test would break the exact request list asserted in
        // feedToItemPage.
        TestHost.REQUESTS.removeAllElements();
        // Port 0 takes any free port; the proxy properties below send the app's HTTP to this
        // server.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (byte[]) served.get(exchange.getRequestURI().getPath());
            // Unknown paths get a 404 with no body (length -1).
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // With this server as HTTP proxy, every host in the app's URLs reaches it.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Items 5 and 7; the feed tests expect 7, the newest, as the first stored item.
        served.put("/external/api/news/latest/", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><newsList>"
                + String.format(ITEM, 5, "Five", 5, 5, 5, 5, 5, 5) + String.format(ITEM, 7, "Seven", 7, 7, 7, 7, 7, 7)
                + "</newsList>").getBytes("UTF-8"));
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server at once; feedParsingAndLocalFallback replaces "server", so this
        // stops the last one it made.
        server.stop(0);
        StubServer.stop();
    }

    static void waitFor(String what, java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times every 50 ms, about 10 s, then fails with "what".
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(what, done.getAsBoolean());
    }

    static AdBanner banner() {
        AdBanner banner = AdBanner.create(new Main(), 3, "1.0", "en", 0, 0, "en", null, 100, 200, 36, new AdCallback());
        banner.setLabels(new String[] {"Back", "More"});
        return banner;
    }

    static int[] paint(AdBanner banner, Image screen) {
        Graphics g = screen.getGraphics();
        g.setColor(0);
        // A black background, so any colour read back comes from the banner.
        g.fillRect(0, 0, screen.getWidth(), screen.getHeight());
        banner.update();
        banner.draw(g, 0);
        banner.draw(g, 0);
        int[] rgb = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(rgb, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return rgb;
    }

    static void tap(AdBanner banner, int x, int y) {
        banner.pointerPressed(x, y);
        banner.pointerReleased(x, y);
    }

    @Test
    public void feedToItemPage() throws Exception {
        // This test's HTTP goes through StubServer instead of the server made in setUp.
        System.setProperty("http.proxyPort", String.valueOf(StubServer.start(0)));
        AdBanner banner = banner();
        waitFor("feed items", () -> Log.newsFeed.countUnread() == 3);
        Image screen = Image.createImage(176, 400);
        int w = screen.getWidth();

        // the logo (32x32, bottom-left at 100,200) is the only thing drawn until it is tapped
        int[] rgb = paint(banner, screen);
        // The point 116,184 lies inside the logo: x 100..131 and y 168..199 for 32x32 with its
        // bottom-left at 100,200.
        assertEquals(0xF08020, rgb[184 * w + 116] & 0xFFFFFF);
        assertFalse(banner.isShowing());
        tap(banner, 116, 184);
        assertTrue(banner.isShowing());

        // the list: the newest item on top; tapping it opens its page and marks it read
        tap(banner, 50, 30);
        // Opening one item leaves one fewer unread: 3 becomes 2.
        assertEquals(2, Log.newsFeed.countUnread());
        // Row 48 = 14 + 10 + 8 + 16, read in the middle of the screen's width.
        int imageY = 14 + 10 + 8 + 16;
        // the stand-in's images are one colour with the top bit of each channel set
        waitFor("downloaded image", () -> (paint(banner, screen)[imageY * w + w / 2] & 0x808080) == 0x808080);

        // Buy, Demo and Back are stacked: find them by the button fill colour at x 75
        rgb = paint(banner, screen);
        Vector rows = new Vector();
        for (int y = 1; y < screen.getHeight(); y++) {
            boolean fill = (rgb[y * w + 75] & 0xFFFFFF) == 0x3070C0;
            if (fill && (rgb[(y - 1) * w + 75] & 0xFFFFFF) != 0x3070C0) {
                // The tap goes ten pixels below the first row of the fill, inside the button.
                rows.addElement(Integer.valueOf(y + 10));
            }
        }
        assertEquals(3, rows.size());
        tap(banner, 75, ((Integer) rows.elementAt(0)).intValue());
        tap(banner, 75, ((Integer) rows.elementAt(1)).intValue());
        assertEquals("[http://wap.newsportal.example/buy/3, http://wap.newsportal.example/demo/3]", TestHost.REQUESTS.toString());

        // Back goes to the list, whose footer Back closes the panel and shows the logo again
        tap(banner, 75, ((Integer) rows.elementAt(2)).intValue());
        rgb = paint(banner, screen);
        assertEquals(0xFFFFFF, rgb[30 * w + 5] & 0xFFFFFF);
        // y 203 = 220 - 17, on the footer's Back.
        tap(banner, w / 2, 220 - 17);
        assertFalse(banner.isShowing());
        rgb = paint(banner, screen);
        assertEquals(0xF08020, rgb[184 * w + 116] & 0xFFFFFF);

        // a tap that slides a little on the logo still opens the list
        banner.pointerPressed(116, 184);
        banner.pointerDragged(118, 185);
        banner.pointerReleased(118, 185);
        assertTrue(banner.isShowing());
    }

    @Test
    public void feedParsingAndLocalFallback() throws Exception {
        // With the proxy stopped, the feed load fails.
        server.stop(0);
        AdBanner banner = banner();
        // no server: the bundled English news (two items, never stored)
        waitFor("local news", () -> Log.newsFeed.countUnread() == 2);
        // 0 and not the default 9: the key exists with a count of 0, so the bundled news are never
        // stored.
        assertEquals(0L, Globals.storage.loadLong("strniden", 9L));

        // the feed of the server, read directly
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (byte[]) served.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Without proxyHost the localhost URL is fetched directly from the new server.
        System.clearProperty("http.proxyHost");
        NewsLoader.open("http://localhost:" + server.getAddress().getPort() + "/external/api/news/latest/", true);
        // Four unread: the two bundled items plus items 5 and 7.
        waitFor("feed items", () -> Log.newsFeed.countUnread() == 4);
        assertEquals(7L, Globals.storage.loadLong("lstniden", 0L));
        assertEquals(2L, Globals.storage.loadLong("strniden", 0L));
        Vector stored = Globals.storage.loadNews("newssten", 2);
        NewsItem seven = (NewsItem) stored.elementAt(0);
        assertEquals(7, seven.id);
        assertEquals("Seven", seven.title);
        assertEquals("http://wap.newsportal.example/img/7.png", seven.imageUrl);
        assertEquals("img7", seven.imageName);
        assertEquals("A new game.", seven.description);
        assertEquals("Buy", seven.buyText);
        assertEquals("http://shop/buy7", seven.buyUrl);
        assertEquals("Demo", seven.demoText);
        assertEquals("http://shop/demo7", seven.demoUrl);
        assertEquals("http://wap.newsportal.example/s/7_#.png", seven.slideUrlTemplate);
        assertEquals("s7_#", seven.slideKeyTemplate);
        assertEquals(2, seven.slideCount);
        assertTrue(seven.isActive());
        assertEquals(5, ((NewsItem) stored.elementAt(1)).id);
        assertNotNull(banner);

        // offline again: the bundled news go in front of the stored items, which the next start reads
        System.setProperty("http.proxyHost", "localhost");
        banner();
        waitFor("stored and local news", () -> Log.newsFeed.countUnread() == 4);
        // Reads as many items as "strniden" counts, as the next start would.
        stored = Globals.storage.loadNews("newssten", (int) Globals.storage.loadLong("strniden", 0L));
        assertEquals(7, ((NewsItem) stored.elementAt(0)).id);
        assertEquals(5, ((NewsItem) stored.elementAt(1)).id);
    }

    @Test
    public void fullStore() throws Exception {
        // room for a record's tag but not its value: the first start's records are dropped
        byte[] feed = (byte[]) served.remove("/external/api/news/latest/");
        free = 8;
        AdBanner banner = banner();
        waitFor("local news", () -> Log.newsFeed.countUnread() == 2);
        // room again: the feed is stored after the dropped records and found
        free = Integer.MAX_VALUE;
        served.put("/external/api/news/latest/", feed);
        NewsLoader.open("http://wap.newsportal.example/external/api/news/latest/", true);
        waitFor("feed stored", () -> Globals.storage.loadLong("lstniden", 0L) == 7L);
        // full again: an item opened then cannot store its read flag, and the stored list stays
        free = 8;
        tap(banner, 116, 184);
        tap(banner, 50, 30);
        // Still two items: the failed write of the read flag leaves the stored list as it was.
        assertEquals(2, Globals.storage.loadNews("newssten", 2).size());
    }
}
