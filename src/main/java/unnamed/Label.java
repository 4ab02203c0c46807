package unnamed;

public final class Label {
    public String name = null;
	public String value;
    public boolean selected;
    public boolean visible;
    public String hint;
    public Localizer style;
    public int alpha;

    public Label() {
        value = null;
        selected = false;
        visible = false;
        hint = null;
        style = null;
        alpha = 255;
    }

    public Label(String name, String value, boolean selected, boolean visible, String hint, Localizer style, int alpha) {
        this.name = name;
        this.value = value;
        this.selected = selected;
        this.visible = visible;
        this.hint = hint;
        this.style = style;
        this.alpha = alpha;
    }

    public final String toString() {
        return super.toString() + " (" + name + ": " + value + ")";
    }
}
