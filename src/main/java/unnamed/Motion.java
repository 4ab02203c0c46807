package unnamed;

/**
 * Offset and velocity of an element that springs back to its place (GameController.stepMotion);
 * amount is the shake strength a menu press builds up and spends.
 */
final class Motion {
    /**
     * Shorts, so each offset and velocity stays within -32768..32767.
     */
    short x;
    short y;
    short vx;
    short vy;
    int amount;
}
