package unnamed;

import java.util.Hashtable;

final class WindowClickListener implements DataHandler {
    WindowClickListener(Window window) {
    }

    public final void handle(Widget widget, Hashtable args) {
        ArgMessage message = (ArgMessage) args.get("ARG_MSG");
        if (message.type == 2) {
            ((Focusable) widget).handleArgs(message.x, message.y);
        }
    }
}
