/*
 * Point-in-rectangle test that counts the left and top edges as inside and the right and bottom
 * edges as outside.
 */
package unnamed;

/**
 * The toolkit's point test.
 */
final class HitTest {
    public static boolean contains(int px, int py, int x, int y, int width, int height) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }
}
