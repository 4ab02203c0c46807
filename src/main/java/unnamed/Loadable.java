package unnamed;

/**
 * save takes bytes with their MIME type; getKey and getLabel identify the entry.
 */
public interface Loadable {
    void save(byte[] data, String mime);
    String getKey();
    String getLabel();
}
