// Stand-in for the host platform's API: stream utilities.
package emds.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public final class StreamHelper {
    private StreamHelper() {
    }

    public static void copyToStream(InputStream in, OutputStream out) throws IOException {
        if (in == null) {
            throw new IOException("no input stream");
        }
        in.transferTo(out);
    }

    /** @return the UTF-8 text of the stream; a missing stream (null) throws IOException */
    public static String readTextContent(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("no input stream");
        }
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
