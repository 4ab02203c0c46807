/*
 * Plain data holder for one news entry's display content: texts, two image caches, action buttons
 * and an expanded flag.
 */
package unnamed;

public final class NewsItem2 {
    public int kind = 0;
    public String title = null;
    public String description = null;
    public String source = null;
    public ImageCache thumbnail = null;
    public ImageCache image = null;
    public MenuCommand[] buttons = null;
    public boolean expanded = false;

    public final String toString() {
        return super.toString();
    }
}
