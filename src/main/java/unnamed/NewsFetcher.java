/*
 * Runs as a background thread that requests news from a web endpoint, passing the last stored id,
 * and keeps the received list per language in Globals.storage. Construction loads the stored last
 * id, count and items under language-specific keys, then reports the unread count and the list to
 * Log.main. run sends one request, then sleeps in five-minute steps until interrupted, and then
 * calls NewsManager.finish. Items arrive through addNews, which puts them at the front of the list
 * and persists it; markRead flags one item and saves the list again.
 */
package unnamed;

import java.util.Vector;

public final class NewsFetcher extends Thread {
    private String gameVersion;
    private int apiVersion;
    private int appId;
    private int[] specialIds;
    private String language;
    private String latestIdKey;
    private String storedCountKey;
    private String storedNewsKey;
    private long lastId;
    private long storedCount;
    /**
     * Newest first, since addNews inserts at index 0; null when nothing has been stored or
     * received.
     */
    private Vector newsItems = null;
    private boolean stopped = false;
    private int userId;

    public NewsFetcher(int appId, String gameVersion, int http, int reserved, int userId,
                      int reservedExtra, String language, int[] specialIds) {
        this.appId = appId;
        this.gameVersion = gameVersion;
        this.userId = userId;
        this.language = language;
        this.apiVersion = 1;
        this.specialIds = specialIds;
        initLanguage(language);
    }

    /**
     * Each key is a fixed prefix plus the language, e.g. language en gives lstniden, so every
     * language keeps its own records.
     */
    private void initLanguage(String lang) {
        language = lang;
        StringBuffer buf = new StringBuffer();
        latestIdKey = buf.append("lstnid").append(language).toString();
        buf = new StringBuffer();
        storedCountKey = buf.append("strnid").append(language).toString();
        buf = new StringBuffer();
        storedNewsKey = buf.append("newsst").append(language).toString();
        lastId = Globals.storage.loadLong(latestIdKey, 0L);
        storedCount = Globals.storage.loadLong(storedCountKey, 0L);
        // A stored count of 0 skips loadNews and leaves the list null.
        if (storedCount != 0L) {
            newsItems = Globals.storage.loadNews(storedNewsKey, (int)storedCount);
        } else {
            newsItems = null;
        }
        Log.main.updateNews(countUnread(), newsItems, false);
    }

    // Saves the id of the newest active item, the active items and their count.
    private void persistNews() {
        if (countActive() == 0) return;

        RecordStorage storage = Globals.storage;
        String key = latestIdKey;
        // This local shadows the field, so only the stored copy of the id is written here.
        long lastId = 0L;

        // The list is newest first, so the first active item found is the newest active one.
        if (newsItems != null) {
            for (int i = 0; i < newsItems.size(); ++i) {
                NewsItem item = (NewsItem)newsItems.elementAt(i);
                if (item.isActive()) {
                    lastId = item.id;
                    break;
                }
            }
        }

        storage.saveLong(key, lastId);
        Globals.storage.saveNews(storedNewsKey, newsItems);
        // The saved list holds the active items only (RecordStorage.saveNews).
        storedCount = countActive();
        Globals.storage.saveLong(storedCountKey, storedCount);
    }

    private int countActive() {
        if (newsItems == null) return 0;
        int count = 0;
        for (int i = 0; i < newsItems.size(); ++i) {
            NewsItem item = (NewsItem)newsItems.elementAt(i);
            if (item.isActive()) {
                count++;
            }
        }
        return count;
    }

    public final int countUnread() {
        if (newsItems == null) return 0;
        int count = 0;
        for (int i = 0; i < newsItems.size(); ++i) {
            NewsItem item = (NewsItem)newsItems.elementAt(i);
            if (!item.read) {
                count++;
            }
        }
        return count;
    }

    /**
     * Requires a loaded list, because newsItems is read without a null check.
     */
    public final void markRead(int newsId) {
        for (int i = 0; i < newsItems.size(); ++i) {
            NewsItem item = (NewsItem)newsItems.elementAt(i);
            // Only the first item with this id is marked, and then the list is saved again.
            if (item.id == newsId) {
                item.read = true;
                Globals.storage.saveNews(storedNewsKey, newsItems);
                return;
            }
        }
    }

    private void requestNews(boolean reload) {
        StringBuffer sb = new StringBuffer();
        String baseUrl = "http://wap.newsportal.example/external/api/news/latest/?";
        String url = sb.append(baseUrl)
                      .append("user_id=").append(userId)
                      .append("&game_version=").append(gameVersion)
                      .append("&lang=").append(language)
                      .append("&game_id=").append(appId)
                      .append("&api_version=").append(apiVersion)
                      .append("&last_id=").append(lastId).toString();

        // Each special id adds its own parameter, e.g. {4, 9} appends &special=4&special=9; values
        // are appended as they are, with no URL encoding.
        if (specialIds != null) {
            for (int i = 0; i < specialIds.length; ++i) {
                url = new StringBuffer().append(url).append("&special=").append(specialIds[i]).toString();
            }
        }
        NewsLoader.open(url, reload);
    }

    public final void addNews(Vector income) {
        if (income == null || income.size() == 0) {
            return;
        }
        int numIncome = income.size();
        Log.main.log(new StringBuffer().append("numNewNews = ").append(numIncome).toString());
        Log.main.log(new StringBuffer().append("numStoredNews = ").append(storedCount).toString());
        if (newsItems == null) {
            newsItems = new Vector();
        }
        // Inserting each element at index 0 reverses the batch: income [a, b] placed ahead of the
        // old items gives [b, a, old...].
        for (int i = 0; i < numIncome; ++i) {
            newsItems.insertElementAt(income.elementAt(i), 0);
        }
        persistNews();
    }

    public final void run() {
        // This is the only request sent; the loop below just waits for an interrupt.
        requestNews(true);
        while (!stopped) {
            try {
                Thread.sleep(300000L);
            } catch (InterruptedException e) {
                StringBuffer sb = new StringBuffer();
                sb.append(getClass().getName()).append(": interrupted (").append(e.getMessage()).append(")");
                Log.main.log(sb.toString());
                // An interrupt is the only way out of the loop, after which NewsManager.finish
                // runs.
                stopped = true;
            }
        }
        NewsManager.finish();
    }
}
