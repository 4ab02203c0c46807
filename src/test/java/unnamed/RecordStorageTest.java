package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Stored news survive in the toolkit's record store: items, last id and count. */
public class RecordStorageTest {

    @Test
    public void storedNewsRoundTrip() throws Exception {
        TestHost.device();
        Log.main = new AdBanner();
        RecordStorage storage = new RecordStorage();
        NewsItem first = new NewsItem();
        first.id = 12;
        first.read = true;
        first.title = "Title";
        first.imageUrl = "http://host/i.png";
        first.imageName = "img12";
        first.description = "Text";
        first.buyText = "Buy";
        first.buyUrl = "http://host/buy";
        first.demoUrl = "http://host/demo";
        first.slideUrlTemplate = "http://host/s#.png";
        first.slideKeyTemplate = "s12_#";
        first.slideCount = 3;
        NewsItem second = new LocalNewsItem();
        second.id = 4;
        second.title = "Local";
        Vector items = new Vector();
        items.addElement(first);
        items.addElement(second);

        storage.saveNews2("newssten", items);
        storage.saveLong2("lstniden", 12L);
        storage.saveLong2("strniden", 2L);

        RecordStorage reopened = new RecordStorage();
        assertEquals(12L, reopened.loadLong("lstniden", 0L));
        assertEquals(2L, reopened.loadLong("strniden", 0L));
        Vector loaded = reopened.loadNews("newssten", 2);
        assertEquals(2, loaded.size());
        NewsItem a = (NewsItem) loaded.elementAt(0);
        assertEquals(12, a.id);
        assertTrue(a.read);
        assertTrue(a.isActive());
        assertEquals("Title", a.title);
        assertNull(a.fallbackTitle);
        assertEquals("http://host/i.png", a.imageUrl);
        assertEquals("img12", a.imageName);
        assertEquals("Text", a.description);
        assertEquals("Buy", a.buyText);
        assertEquals("http://host/buy", a.buyUrl);
        assertNull(a.demoText);
        assertEquals("http://host/demo", a.demoUrl);
        assertEquals("http://host/s#.png", a.slideUrlTemplate);
        assertEquals("s12_#", a.slideKeyTemplate);
        assertEquals(3, a.slideCount);
        NewsItem b = (NewsItem) loaded.elementAt(1);
        assertEquals(4, b.id);
        assertFalse(b.read);
        assertFalse(b.isActive());
        assertEquals("Local", b.title);
        assertNull(reopened.loadNews("newsstru", 1));
    }
}
