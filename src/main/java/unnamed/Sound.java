package unnamed;

/** The handle UiElement's create methods return for a menu, dialog or list. */
public interface Sound {
}
