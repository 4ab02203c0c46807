package unnamed;

public final class TouchButton extends ThreePartPanel {

    public TouchButton(int width, int height, GImage left, GImage center, GImage right, AnimSheet sheet) {
        super(width, height, left, center, right, sheet);
    }

    @Override
    public final void onClick(int x, int y) {
        // The click assumes this button sits two levels below a Window that is also a BaseScreen,
        // and that window is then made the canvas root.
        Window w = (Window) parent.parent;// the parent's parent is the window to show
        BaseScreen bs = (BaseScreen) w;// the window itself holds the canvas
        WidgetCanvas wg = bs.target;
        w.setSize(w.getWidth(), wg.getHeight());
        wg.setRoot(w);
        w.removeChild("NEWS_PAGE");
    }
}
