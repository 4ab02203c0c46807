package unnamed;

/** A command (soft key or button) of a UiElement menu or a news item. */
public interface MenuCommand {
}
