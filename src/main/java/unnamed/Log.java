package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * The toolkit's singletons: its facade (which also logs), the news feed and the MIDlet.
 */
public final class Log {
    /**
     * All three are static and unset until assigned; readers must allow for null.
     */
    public static AdBanner main;
    public static NewsFetcher newsFeed;
    public static MIDlet midlet;
}
