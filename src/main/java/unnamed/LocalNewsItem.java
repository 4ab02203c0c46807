package unnamed;

/**
 * An item of the bundled local news: never active, so it is not stored and sets no last id.
 */
public final class LocalNewsItem extends NewsItem {
    public LocalNewsItem() {
        // Set in the constructor, so the item is inactive from creation.
        active = false;
    }
}
