package unnamed;

/**
 * One cell of the match-3 board: its gem type, its place on the board, where it is drawn while it
 * slides there, and the flags of the match search.
 */
final class Tile {
    /**
     * x and y are the board cell, drawX and drawY the drawn position; the flags are set and
     * cleared by the match search.
     */
    byte type;
    short x;
    short y;
    short drawX;
    short drawY;
    boolean visible;
    boolean checked;
    boolean matched;
    boolean exploding;
    boolean candidate;
}
