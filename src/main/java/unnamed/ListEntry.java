package unnamed;

/** One entry of a UiElement list. */
public interface ListEntry {
}
