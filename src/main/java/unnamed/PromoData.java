/*
 * Fields an item page shows: titles, image, description, buy and demo texts with links, and the
 * templates and count of its slides.
 */
package unnamed;

/**
 * What an item page shows.
 */
public class PromoData {
    public String title;
    public String fallbackTitle;
    public String imageUrl;
    public String imageName;
    public String description;
    public String buyText;
    public String buyUrl;
    public String demoText;
    public String demoUrl;
    public String slideUrlTemplate;
    public String slideKeyTemplate;
    public int slideCount;
}
