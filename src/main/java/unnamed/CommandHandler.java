package unnamed;

/** Receives the commands chosen in a UiElement. */
public interface CommandHandler {
}
