/*
 * Part of the game's own engine, written from its callers: a cell grid
 * that orders what is drawn. Each set cell holds a kind and an index; render calls the shadow
 * pass paint(g, col, row) for every set cell, then the object pass paintSprite(g, col, row), both
 * row-major.
 */
package engine.core;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    private final int cols;
    private byte[] kinds;
    private short[] index;

    /** The cell size is not used here. */
    public Sprite(int cols, int rows, int cellW, int cellH) {
        this.cols = cols;
        kinds = new byte[cols * rows];
        index = new short[cols * rows];
        clearCells();
    }

    public byte getTileType(int col, int row) { return kinds[row * cols + col]; }
    public short getTileIndex(int col, int row) { return index[row * cols + col]; }

    public void setCell(int col, int row, byte kind, short i) {
        kinds[row * cols + col] = kind;
        index[row * cols + col] = i;
    }

    /** Empties every cell (kind -1). */
    public void clearCells() {
        for (int k = 0; k < kinds.length; k++) kinds[k] = -1;
    }

    /** After this, render draws nothing. */
    public void dispose() {
        kinds = null;
        index = null;
    }

    public abstract void paint(Graphics g, int col, int row);

    public abstract void paintSprite(Graphics g, int col, int row);

    public void render(Graphics g) {
        for (int pass = 0; pass < 2; pass++) {
            for (int k = 0; kinds != null && k < kinds.length; k++) {
                if (kinds[k] < 0) continue;
                if (pass == 0) paint(g, k % cols, k / cols);
                else paintSprite(g, k % cols, k / cols);
            }
        }
    }
}
