/*
 * Stand-in for the resource loader of the tool that converted this game (not served by any registry).
 * It loads a resource of the game through the game's own class loader and hands back the whole of it in
 * memory, so that read(byte[]) fills the buffer and skip skips all, as PngReader expects.
 */
package javax.microedition.enhance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class MIDPHelper {

    private MIDPHelper() {
    }

    /** The resource name is absolute ("/role"); the Class is not used, as on a phone all resources sit in one jar. */
    public static InputStream d(Class unused, String name) throws IOException {
        ClassLoader loader = MIDPHelper.class.getClassLoader();
        InputStream in = loader.getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new ByteArrayInputStream(out.toByteArray());
        } finally {
            in.close();
        }
    }
}
