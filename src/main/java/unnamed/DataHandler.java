package unnamed;

import java.util.Hashtable;

public interface DataHandler {

	/**
	 * Handles the specified parameters for a widget.
	 */
	void handle(Widget widget, Hashtable params);
}
