package unnamed;

/**
 * The toolkit's record storage and its facade, which holds the texts.
 */
public final class Globals {
    public static RecordStorage storage;
    public static AdBanner texts;
}
