/*
 * Reads big-endian values in order from a jar resource: the constructor opens it or throws an
 * IOException naming the path, the read calls consume it, and close ends it.
 */
package engine.res.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Part of the game's own engine: a big-endian reader over a jar resource. */
public class ResourceStream {
    private final DataInputStream in;

    public ResourceStream(String path) throws IOException {
        InputStream s = getClass().getResourceAsStream(path);
        if (s == null) {
            throw new IOException(path);
        }
        in = new DataInputStream(s);
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public int readByte() throws IOException {
        // The byte is signed, so the result is -128 to 127; a stored 0xFF comes back as -1.
        return in.readByte();
    }

    public void close() throws IOException {
        in.close();
    }
}
