/*
 * Mutable record of a sprite's name, tag, size, origin, offsets, speeds and state flags, whose
 * toString gives a one-line summary.
 */
package unnamed;

final class SpriteInfo {
    String name;
    String tag;
    Sprite owner;
    int level;
    byte kind;
    short width;
    short height;
    short originX;
    short originY;
    short offsetX;
    short offsetY;
    boolean flipX;
    boolean flipY;
    boolean solid;
    boolean active;
    boolean dead;
    boolean grounded;
    boolean climbing;
    short speedX;
    short speedY;
    byte facing;
    boolean visible;

    private static String signOf(boolean ok) {
        return ok ? "+" : "-";
    }

    /**
     * Prints facing, name, tag, kind-width and level, then + or - for flipX, flipY, solid, active,
     * dead and climbing; height, origins, offsets, speeds, grounded and visible are left out.
     */
    public final String toString() {
        return new StringBuffer().append("(").append(facing).append(" ").append(name).append(" ").append(tag).
                append(" ").append(kind).append("-").append(width).append(" ").append(level).
                append(" ").append(signOf(flipX)).append(signOf(flipY)).append(signOf(solid)).
                append(signOf(active)).append(signOf(dead)).append(signOf(climbing)).append(")").toString();
    }
}
