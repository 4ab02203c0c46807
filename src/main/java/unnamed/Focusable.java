package unnamed;

/**
 * A widget that takes a click at a point in its own coordinates.
 */
public interface Focusable {
    void onClick(int x, int y);
}
