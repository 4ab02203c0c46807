package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** DataOutputStream that also writes a language id that may be null. */
final class CacheWriter extends DataOutputStream {

    CacheWriter(OutputStream out) {
        super(out);
    }

    final void writeLanguage(String language) throws IOException {
        // The flag comes first because writeUTF cannot write null.
        writeBoolean(language != null);
        if (language != null) {
            writeUTF(language);
        }
    }
}
