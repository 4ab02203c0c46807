package unnamed;

/**
 * onLoaded takes the bytes (null on failure) with a status ("Ok(...)" or "Failed ..."); getUrl
 * is where they are fetched from, getCacheKey the record tag they are cached under (null: not cached).
 */
public interface Loadable {
    void onLoaded(byte[] data, String status);
    String getUrl();
    String getCacheKey();
}
