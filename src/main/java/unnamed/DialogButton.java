package unnamed;

/** A soft key of a library form: its label and, unused here, its icon, action and target. */
public final class DialogButton {
    final String label;

    public DialogButton(String label, Object icon, Object action, Object target) {
        // Only the label is kept.
        this.label = label;
    }
}
