/*
 * A widget whose root node label is set to the given name.
 */
package unnamed;

public class Component extends Widget {
    public Component(int width, int height, String name) {
        super(width, height);
        rootNode.label = name;
    }
}
