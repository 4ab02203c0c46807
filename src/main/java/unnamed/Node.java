/*
 * Holds one scene element: its owning Widget, position, anchor, size, label, display flags and
 * private links to related nodes in several directions. Every link starts null and every counter
 * zero, and only the two constructors are shown.
 */
package unnamed;

public final class Node {
    private Node parent = null;
    private Node child = null;
    private Node previous = null;
    private Node next = null;
    private Node topNeighbor = null;
    private Node bottomNeighbor = null;
    private Node leftNeighbor = null;
    private Node rightNeighbor = null;
    private Node overlay = null;
    private Node underlay = null;
    private Node front = null;
    private Node back = null;
    private Node above = null;
    private Node below = null;
    public int anchorX = 0;
    public int anchorY = 0;
    public int width = 0;
    public int height = 0;
    private int frameIndex = 0;
    public Widget scene;
    public int x;
    public int y;
    public boolean enabled = true;
    public String label = "";
    private int animTicks = 0;
    private int animDuration = 0;
    private boolean paused = false;
    public int zOrder = -5;
    public boolean visible = true;

    /**
     * Leaves the label empty, all links null and the counters zero; the node starts enabled and
     * visible with zOrder -5.
     */
    public  Node(Widget scene, int x, int y) {
        this.scene = scene;
        this.x = x;
        this.y = y;
    }
    public Node(Widget scene,  int x, int y, String label) {
        this.scene = scene;
        this.label = label;
        this.x = 0;
        this.y = 0;
    }
}
