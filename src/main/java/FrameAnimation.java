/*
 * Loads a frame table from a resource stream and draws the current frame as a set of image parts,
 * each placed at its own offset. load reads a short frame count, then for each frame a byte part
 * count and, for each part, an image index and two short offsets. Images come separately from
 * loadImages, which must fill every index the frame table uses before draw runs. advance steps
 * through frames up to the last one, and release drops all array references.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.res.io.ResourceReader;
import engine.res.io.ResourceStream;

public class FrameAnimation {
   /**
    * Image parts, looked up by the byte values stored in parts.
    */
   Image[] images;
   byte[][] parts;
   short[][] offsetX;
   short[][] offsetY;
   short frameCount;
   int frame;
   
   public FrameAnimation()
   {
       this.frame = 0;
   }
   
   public void draw(final Graphics graphics, final int x, final int y) {
       // A frame with no parts is stored as null and draws nothing, as does a file of no frames.
       if (this.parts != null && this.parts[this.frame] != null) {
           for (int i = 0; i < this.parts[this.frame].length; ++i) {
               // Each part's top-left corner sits at the given point plus its stored offset, since
               // anchor 0 is treated as TOP|LEFT.
               graphics.drawImage(this.images[this.parts[this.frame][i]],
       				x + this.offsetX[this.frame][i],
       				y + this.offsetY[this.frame][i], 0);
           }
       }
   }
   
   public boolean advance() {
       // Returns true without moving once the last frame is reached. For 3 frames, calls go 0→1
       // and 1→2, then stay at 2 and return true. A count of 0 or less returns true at once.
       if (this.frame >= this.frameCount - 1) {
           return true;
       }
       ++this.frame;
       return false;
   }
   
   public int getFrame() {
       return this.frame;
   }
   
   public void resetFrame() {
       this.frame = 0;
   }
   
   public void loadImages(final String prefix, final int count) throws IOException {
       this.images = new Image[count];
       for (int i = 0; i < count; ++i) {
           // Files are named prefix, index, then .dat, so prefix "a" with count 2 reads a0.dat and
           // a1.dat.
           this.images[i] = ResourceReader.readImage(prefix + i + ".dat");
       }
   }
   
   public void load(final String path) throws IOException {
       final ResourceStream resourceStream = new ResourceStream(path);
       try {
           this.frameCount = resourceStream.readShort();
           // With a count of 0 or less no arrays are built here.
           if (this.frameCount > 0) {
               this.parts = new byte[this.frameCount][];
               this.offsetX = new short[this.frameCount][];
               this.offsetY = new short[this.frameCount][];
               for (int i = 0; i < this.frameCount; ++i) {
                   final int partCount = resourceStream.readByte();
                   if (partCount > 0) {
                       this.parts[i] = new byte[partCount];
                       this.offsetX[i] = new short[partCount];
                       this.offsetY[i] = new short[partCount];
                       for (int j = 0; j < partCount; ++j) {
                           this.parts[i][j] = (byte) resourceStream.readByte();
                           this.offsetX[i][j] = resourceStream.readShort();
                           this.offsetY[i][j] = resourceStream.readShort();
                       }
                   }
                   else {
                       this.parts[i] = null;
                       this.offsetX[i] = null;
                       this.offsetY[i] = null;
                   }
               }
           }
       } finally {
           // Closed in finally, so the stream is released even when a read throws.
           resourceStream.close();
       }
   }
   
   public void release() {
       if (this.parts != null) {
           for (int i = 0; i < this.frameCount; ++i) {
               if (this.parts[i] != null) {
                   this.parts[i] = null;
                   this.offsetX[i] = null;
                   this.offsetY[i] = null;
               }
           }
           this.parts = null;
           this.offsetX = null;
           this.offsetY = null;
       }
       if (this.images != null) {
           for (int i = 0; i < this.images.length; ++i) {
               if (this.images[i] != null) {
                   this.images[i] = null;
               }
           }
           this.images = null;
       }
    
}}
