/*
 * Button panel whose click closes its owner, which must be a Window or the cast fails.
 */
package unnamed;

public final class ActionButton extends ThreePartPanel {

    public ActionButton(Widget owner, int w, int h, GImage left, GImage center, GImage right, AnimSheet sheet) {
        super(w, h, left, center, right, sheet);
        parent = owner;
    }

    @Override
    public final void onClick(int x, int y) {
        ((Window) parent).close();
    }
}
