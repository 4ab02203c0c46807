/*
 * Holds a named text value with flags for editing and masking, a hint, a style and a length limit;
 * the no-argument constructor leaves every reference null, both flags false and maxLength at 255.
 */
package unnamed;

public final class Label {
    public String name = null;
	public String value;
    public boolean editable;
    public boolean masked;
    public String hint;
    public Localizer style;
    public int maxLength;

    public Label() {
        value = null;
        editable = false;
        masked = false;
        hint = null;
        style = null;
        maxLength = 255;
    }

    public Label(String name, String value, boolean editable, boolean masked, String hint, Localizer style, int maxLength) {
        this.name = name;
        this.value = value;
        this.editable = editable;
        this.masked = masked;
        this.hint = hint;
        this.style = style;
        this.maxLength = maxLength;
    }

    /**
     * A null name or value prints as the text "null".
     */
    public final String toString() {
        return super.toString() + " (" + name + ": " + value + ")";
    }
}
