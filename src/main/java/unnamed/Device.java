package unnamed;

/**
 * The device the toolkit runs on: the game's screen, and one font size.
 */
public final class Device {
    static Device instance = new Device();

    public static Device getInstance() {
        return instance;
    }

    public final int getScreenWidth() {
        return GameController.screenWidth;
    }

    public final int getScreenHeight() {
        return GameController.screenHeight;
    }

    public final int getFontId() {
        // Always font 1, whatever the screen size.
        return 1;
    }
}
