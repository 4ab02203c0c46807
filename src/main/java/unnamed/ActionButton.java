package unnamed;

public final class ActionButton extends ThreePartPanel {

    public ActionButton(Widget sub, int w, int h, GImage left, GImage center, GImage right, AnimSheet sheet) {
        super(w, h, left, center, right, sheet);
        parent = sub;
    }

    @Override
    public final void handleArgs(int parentX, int parentY) {
        Window w = (Window) parent;
        w.isTouchable();
    }
}
