package unnamed;

/**
 * What a message can come from or go to: a widget or the widget canvas.
 */
public interface Visual {
}
