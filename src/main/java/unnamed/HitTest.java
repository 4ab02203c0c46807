package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * A panel's click listener, with the toolkit's point test and resource reading.
 */
final class HitTest implements DataHandler {
    HitTest(ThreePartPanel panel) {
    }

    public final void handle(Widget widget, Hashtable args) {
        ArgMessage message = (ArgMessage) args.get("ARG_MSG");
        if (message.type == 2) {
            ((Focusable) widget).handleArgs(message.x, message.y);
        }
    }

    public static boolean contains(int px, int py, int x, int y, int width, int height) {
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    /** The resource, or null when it is missing. */
    public static InputStream openStream(String name) {
        return HitTest.class.getResourceAsStream(name);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
