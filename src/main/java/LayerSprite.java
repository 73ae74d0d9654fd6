/*
 * Draws one tile layer of a GameCanvas, where each tile holds a type and an index into one of the
 * level's body pools. paintSprite hands each tile to that pool's own paint. paint draws selected
 * bodies as filled ellipses in one fixed dark colour, placed in screen space by subtracting the
 * camera offset. The level reference is held until release.
 */
import javax.microedition.lcdui.Graphics;

import engine.core.Body;
import engine.core.Camera;
import engine.core.Sprite;

public class LayerSprite extends Sprite {

    GameCanvas level;

    /**
     * Grid and cell sizes go to Sprite; level supplies the pools that the tiles index into.
     */
    public LayerSprite(int cols, int rows, int cellW, int cellH, GameCanvas level) {
        super(cols, rows, cellW, cellH);
        this.level = level;
    }

    /**
     * After release the level is null, so paint and paintSprite can no longer be called.
     */
    public void release() {
        level = null;
        dispose();
    }

    /**
     * Tile types 0, 1 and 2 map to the npcs, stage and objects pools. Any other type draws
     * nothing here.
     */
    public void paintSprite(Graphics g, int tileX, int tileY) {
        byte type = getTileType(tileX, tileY);
        short index = getTileIndex(tileX, tileY);

        switch (type) {
            case 0:
                level.npcs.paint(g, index);
                break;
            case 1:
                level.stage.paint(g, index);
                break;
            case 2:
                level.objects.paint(g, index);
                break;
        }
    }

    /**
     * Only certain shape codes get a filled ellipse. For npcs tiles that is code 107, for
     * stage tiles the listed codes. Objects tiles and party tiles (type 5) are always drawn.
     */
    public void paint(Graphics g, int tileX, int tileY) {
        byte type = getTileType(tileX, tileY);
        short index = getTileIndex(tileX, tileY);

        switch (type) {
            case 0:
                if (level.npcs.getType(index) == 107) {
                    drawShape(g, level.npcs, index);
                }
                break;
            case 1:
                g.setColor(41, 39, 48);
                // The listed codes are 100 to 107 and 109; 108 and all other codes draw nothing.
                if (level.stage.getType(index) == 100 || level.stage.getType(index) == 107 || level.stage.getType(index) == 101 || level.stage.getType(index) == 102 || level.stage.getType(index) == 103 || level.stage.getType(index) == 104 || level.stage.getType(index) == 105 || level.stage.getType(index) == 106 || level.stage.getType(index) == 109) {
                    drawShape(g, level.stage, index);
                }
                break;
            case 2:
                drawShape(g, level.objects, index);
                break;
            case 5:
                drawShape(g, level.party, index);
                break;
        }
    }

    /**
     * The bounding box starts at the body's position plus its left and top offsets, minus the
     * camera offset, so a body at x 120 with left offset 4 and camera offset 100 gets its ellipse
     * at screen x 24; width and height size the box, and the arc from 0 to 360 degrees fills a
     * full ellipse.
     */
    private void drawShape(Graphics g, Body body, int index) {
        int X = body.getX(index) + body.getLeftOffset(index) - Camera.getOffsetX();
        int Y = body.getY(index) + (body.getTopOffset(index)) - Camera.getOffsetY();
        byte width = body.getWidth(index);
        byte height = body.getHeight(index);
        g.setColor(41, 39, 48);

        g.fillArc(X, Y, width, height, 0, 360);
    }
}
