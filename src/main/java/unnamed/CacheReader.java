package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** DataInputStream that also reads a language id that may be null (see CacheWriter). */
final class CacheReader extends DataInputStream {

    CacheReader(InputStream in) {
        super(in);
    }

    final String readLanguage() throws IOException {
        // A false flag reads back as null; this matches CacheWriter.writeLanguage.
        return readBoolean() ? readUTF() : null;
    }
}
