/*
 * Part of the game's own engine, written from its callers: the view over
 * the current map, and the map itself (16 px tiles). All static.
 *
 * Map files (e.g. /map0.txt) are plain text, one record a line, '#' starts a comment line:
 *   door <col> <row> <scene> <spawn> <kind>   door record of that cell (getTileData)
 *   entry <id> <x> <y>                        arrival point in pixels (entries[id])
 *   unit <pool> <type> <col> <row> <tag> <direction> <action> <extra>   a row of units
 *   any other line is a row of the tile grid, one char a cell: 'W' = 1 (solid), '0'-'9' = that
 *   collision id, anything else = 0 (floor; letters such as D or E only mark cells for readers).
 */
package engine.core;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Camera {
    /** Entry id -> {x, y} pixels; ids the map does not list get its first entry. */
    public static int[][] entries = new int[0][];
    /** {pool, type, col, row, tag, direction, action, extra}; pools as MissionScene: 0 npcs, 1 stage, 2 objects, 5 party. */
    public static int[][] units = new int[0][];
    static int ox, oy, px, py, vw = 240, vh = 320, cols, rows;
    static byte[] tiles = new byte[0];
    static short[][] doors = new short[0][];
    static final short[] NONE = {-1, 0, 0};

    public static int getOffsetX() { return ox; }
    public static int getOffsetY() { return oy; }
    public static void panCameraX(int d) { px = d; }
    public static void panCameraY(int d) { py = d; }
    public static int getMapWidth() { return cols << 4; }
    public static int getMapHeight() { return rows << 4; }
    public static int pixelToCol(int x) { return x >> 4; }
    public static int pixelToRow(long y) { return (int) (y >> 4); }
    public static int colToPixel(short c) { return c << 4; }
    public static int rowToPixel(short r) { return r << 4; }

    public static void setViewSize(int w, int h) {
        vw = w;
        vh = h;
    }

    /** Applies this frame's pan step, clamped to the map; the step is then spent. */
    public static void update() {
        setPosition(ox + px, oy + py);
        px = py = 0;
    }

    public static void setPosition(int x, int y) {
        ox = Math.max(0, Math.min(x, getMapWidth() - vw));
        oy = Math.max(0, Math.min(y, getMapHeight() - vh));
    }

    private static int cell(int x, int y) {
        return x < 0 || y < 0 || x >= getMapWidth() || y >= getMapHeight() ? -1 : (y >> 4) * cols + (x >> 4);
    }

    /** Collision id at a world pixel; 1 = solid, and so is everything outside the map. */
    public static int tileAt(int x, int y) {
        int c = cell(x, y);
        return c < 0 ? 1 : tiles[c];
    }

    /** Door record {target scene or -1, spawn point, door kind} at a world pixel. */
    public static short[] getTileData(int x, int y) {
        int c = cell(x, y);
        return c < 0 || doors[c] == null ? NONE : doors[c];
    }

    public static void loadMap(String path) throws IOException {
        Vector lines = Body.split(Body.read(path), '\n');
        Vector grid = new Vector(), ent = new Vector(), un = new Vector(), dr = new Vector();
        for (int l = 0; l < lines.size(); l++) {
            String s = ((String) lines.elementAt(l)).trim();
            if (s.length() == 0 || s.charAt(0) == '#') continue;
            Vector t = Body.split(s, ' ');
            String k = (String) t.elementAt(0);
            Vector to = k.equals("door") ? dr : k.equals("entry") ? ent : k.equals("unit") ? un : null;
            if (to == null) {
                grid.addElement(s);
                continue;
            }
            int[] v = new int[t.size() - 1];
            for (int j = 0; j < v.length; j++) v[j] = Integer.parseInt((String) t.elementAt(j + 1));
            to.addElement(v);
        }
        rows = grid.size();
        cols = rows == 0 ? 0 : ((String) grid.elementAt(0)).length();
        tiles = new byte[rows * cols];
        doors = new short[rows * cols][];
        for (int r = 0; r < rows; r++) {
            String s = (String) grid.elementAt(r);
            for (int c = 0; c < cols && c < s.length(); c++) {
                char ch = s.charAt(c);
                tiles[r * cols + c] = (byte) (ch == 'W' ? 1 : ch >= '0' && ch <= '9' ? ch - '0' : 0);
            }
        }
        for (int j = 0; j < dr.size(); j++) {
            int[] v = (int[]) dr.elementAt(j);
            doors[v[1] * cols + v[0]] = new short[] {(short) v[2], (short) v[3], (short) v[4]};
        }
        int n = 0;
        for (int j = 0; j < ent.size(); j++) n = Math.max(n, ((int[]) ent.elementAt(j))[0] + 1);
        entries = new int[n][];
        for (int j = 0; j < ent.size(); j++) {
            int[] v = (int[]) ent.elementAt(j);
            entries[v[0]] = new int[] {v[1], v[2]};
        }
        for (int j = 0; j < n; j++) {
            if (entries[j] == null) entries[j] = entries[((int[]) ent.elementAt(0))[0]];
        }
        units = new int[un.size()][];
        un.copyInto(units);
        px = py = 0;
        setPosition(0, 0);
    }

    /** Stand-in renderer: each visible tile filled in a plain colour (doors, solid, floor, other). */
    public static void paint(Graphics g) {
        for (int r = oy >> 4; r < rows && r <= (oy + vh) >> 4; r++) {
            for (int c = ox >> 4; c < cols && c <= (ox + vw) >> 4; c++) {
                int k = r * cols + c;
                g.setColor(doors[k] != null ? 0x906020 : tiles[k] == 1 ? 0x505064 : tiles[k] == 0 ? 0x2C4430 : 0x3C5C80);
                g.fillRect((c << 4) - ox, (r << 4) - oy, 16, 16);
            }
        }
    }
}
