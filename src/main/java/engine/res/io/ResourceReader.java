package engine.res.io;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Part of the game's own engine: reads an image resource from the jar. */
public class ResourceReader {
    public static Image readImage(String path) throws IOException {
        return Image.createImage(path);
    }
}
