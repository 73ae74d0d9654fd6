import javax.microedition.lcdui.Graphics;

import game.core.Body;
import game.core.Camera;
import game.core.Sprite;

public class LayerSprite extends Sprite {

    GameCanvas level;

    public LayerSprite(int w, int h, int refPixX, int refPixY, GameCanvas level) {
        super(w, h, refPixX, refPixY);
        this.level = level;
    }

    /**
     * Drops the level reference, so paint and paintSprite must not be called after release.
     */
    public void release() {
        level = null;
        dispose();
    }

    /**
     * Tile types 0, 1 and 2 map to the border, collision and fake bodies. Any other type draws
     * nothing here.
     */
    public void paintSprite(Graphics g, int tileX, int tileY) {
        byte type = getTileType(tileX, tileY);
        short index = getTileIndex(tileX, tileY);

        switch (type) {
            case 0:
                level.borderBody.paint(g, index);
                break;
            case 1:
                level.collisionBody.paint(g, index);
                break;
            case 2:
                level.fakeBody.paint(g, index);
                break;
        }
    }

    /**
     * Only certain shape codes get a filled ellipse. For border tiles that is code 107, for
     * collision tiles the listed codes. Fake tiles and kill tiles (type 5) are always drawn.
     */
    public void paint(Graphics g, int _x, int _y) {
        byte type = getTileType(_x, _y);
        short index = getTileIndex(_x, _y);

        switch (type) {
            case 0:
                if (level.borderBody.getShapeType(index) == 107) {
                    drawShape(g, level.borderBody, index);
                }
                break;
            case 1:
                g.setColor(41, 39, 48);
                if (level.collisionBody.getShapeType(index) == 100 || level.collisionBody.getShapeType(index) == 107 || level.collisionBody.getShapeType(index) == 101 || level.collisionBody.getShapeType(index) == 102 || level.collisionBody.getShapeType(index) == 103 || level.collisionBody.getShapeType(index) == 104 || level.collisionBody.getShapeType(index) == 105 || level.collisionBody.getShapeType(index) == 106 || level.collisionBody.getShapeType(index) == 109) {
                    drawShape(g, level.collisionBody, index);
                }
                break;
            case 2:
                drawShape(g, level.fakeBody, index);
                break;
            case 5:
                drawShape(g, level.killBody, index);
                break;
        }
    }

    /**
     * Shifts the body's world position plus its offset into screen space by subtracting the
     * camera. It then fills an ellipse inside a width by height box.
     */
    private void drawShape(Graphics g, Body body, int index) {
        int X = body.getX(index) + body.getOffsetX(index) - Camera.getX();
        int Y = body.getY(index) + (body.getOffsetY(index)) - Camera.getY();
        byte width = body.getWidth(index);
        byte height = body.getHeight(index);
        g.setColor(41, 39, 48);

        g.fillArc(X, Y, width, height, 0, 360);
    }
}
