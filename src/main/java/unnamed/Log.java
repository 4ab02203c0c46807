package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The toolkit's singletons: its facade (which also logs), the news feed, the cache and the MIDlet.
 */
public final class Log {
    public static AdBanner main;
    public static AdBanner logger;
    public static AdBanner instance;
    public static NewsFetcher newsFeed;
    public static RecordStorage cache;
    public static MIDlet midlet;
}
