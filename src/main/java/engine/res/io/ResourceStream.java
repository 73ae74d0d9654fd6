package engine.res.io;

import java.io.DataInputStream;
import java.io.IOException;

/** Part of the game's own engine: a big-endian reader over a jar resource. */
public class ResourceStream {
    private final DataInputStream in;

    public ResourceStream(String path) throws IOException {
        if (getClass().getResourceAsStream(path) == null) {
            throw new IOException(path);
        }
        in = new DataInputStream(getClass().getResourceAsStream(path));
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    public int readByte() throws IOException {
        return in.readByte();
    }

    public void close() throws IOException {
        in.close();
    }
}
