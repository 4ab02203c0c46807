package unnamed;

/**
 * The device the toolkit runs on; it has one font size.
 */
public final class Device {
    static Device instance = new Device();

    public static Device getInstance() {
        return instance;
    }

    public final int getFontId() {
        return 1;
    }
}
