package unnamed;

/**
 * The game's side of the news toolkit; the toolkit calls nothing on it.
 */
public final class AdCallback {
}
