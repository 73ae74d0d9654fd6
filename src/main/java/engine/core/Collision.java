/*
 * Part of the game's own engine, written from its callers: the rectangle test and a plain
 * frame drawing (the art is blank).
 */
package engine.core;

import javax.microedition.lcdui.Graphics;

public class Collision {
    /** True when two rectangles share an inner point; an empty rectangle touches nothing. */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return w1 > 0 && h1 > 0 && w2 > 0 && h2 > 0 && x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2
                && y2 < y1 + h1;
    }

    /** Stand-in art for frame n of a type: its body box outlined at (x, y), as given. */
    public static void drawFrame(Graphics g, int x, int y, short type, int frame, boolean flip) {
        byte[] b = Body.boxOf(type);
        g.setColor(Body.colour(type + frame));
        g.drawRect(x + (flip ? -b[0] - b[2] : b[0]), y + b[1], b[2] - 1, b[3] - 1);
    }
}
