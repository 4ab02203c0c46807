package unnamed;

/**
 * The toolkit's record storage.
 */
public final class Globals {
    /**
     * Static and unset until assigned, so readers must allow for null.
     */
    public static RecordStorage storage;
}
