package engine.res.io;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** The project's own engine stand-in: reads an image resource from the jar. */
public class ResourceReader {
    public static Image readImage(String path) throws IOException {
        return Image.createImage(path);
    }
}
