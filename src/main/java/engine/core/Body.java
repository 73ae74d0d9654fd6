/*
 * Part of the game's own engine, written from its callers (LevelScene, MissionScene,
 * StageSprite, UnitBehavior, TaskLayer, LayerSprite).
 *
 * A pool of bodies; every member takes the body index first. Types and actions come from
 * /actions.txt, read once. Plain text, one record a line, '#' starts a comment line:
 *   T <types> <left> <top> <w> <h>
 *       body box of these types (offsets from x,y, facing right); the A lines below belong to them
 *   A <actions> <next> <hx> <hy> <hw> <hh> <frame> [<frame> ...]
 *       <types>, <actions>: list such as 0-2,6,9
 *       <next>: action started when this one ends: an id, L = loop, N = this id + 1,
 *               H = hold the last frame
 *       <hx> <hy> <hw> <hh>: attack box, offsets like the body box (0 0 0 0 = none)
 *       <frame>: dur[,dx,dy[,id]]: ticks shown, move per tick (dx facing right), frame id
 *               (getVariant; default the frame's index in the action)
 * An action with a dx or dy drives the velocity from its frames; any other action keeps the
 * velocity the code sets. An unknown type or action is a 1-frame loop of 2 ticks.
 */
package engine.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Body {
    static final int N = 48;
    // action record: next (-1 loop, -2 hold), moves, hx, hy, hw, hh, then dur, dx, dy, id per frame
    static final short[] DEF = {-1, 0, 0, 0, 0, 0, 2, 0, 0, 0};
    static final byte[] DEFBOX = {-8, -16, 16, 16};
    static Hashtable acts, boxes;

    private final boolean[] live = new boolean[N], flip = new boolean[N], held = new boolean[N];
    private final int[] x = new int[N], y = new int[N], type = new int[N], code = new int[N],
            frame = new int[N], tick = new int[N], next = new int[N], gen = new int[N];
    private final byte[] vx = new byte[N], vy = new byte[N], tag = new byte[N], dir = new byte[N];
    private final short[] extra = new short[N], angle = new short[N];
    private final short[][] act = new short[N][];
    private final byte[][] box = new byte[N][];

    /** The flag is not used here. */
    public Body(boolean flag) {
        if (acts == null) load();
        for (int i = 0; i < N; i++) {
            act[i] = DEF;
            box[i] = DEFBOX;
        }
    }

    public int size() { return N; }
    public int getType(int i) { return type[i]; }
    public int getCode(int i) { return code[i]; }
    public boolean isFinished(int i) { return !live[i]; }
    public boolean isFlipped(int i) { return flip[i]; }
    public int getTag(int i) { return tag[i]; }
    public int getDirection(int i) { return dir[i]; }
    public int getX(int i) { return x[i]; }
    public int getY(int i) { return y[i]; }
    public int getVelX(int i) { return vx[i]; }
    public int getVelY(int i) { return vy[i]; }
    public int getFrame(int i) { return frame[i]; }
    public int getFrameTick(int i) { return tick[i]; }
    public int getVariant(int i) { return act[i][9 + 4 * frame[i]]; }
    public int getAngle(int i) { return angle[i]; }
    public int getLeftOffset(int i) { return mirror(i, box[i][0], box[i][2]); }
    public int getTopOffset(int i) { return box[i][1]; }
    public byte getWidth(int i) { return box[i][2]; }
    public byte getHeight(int i) { return box[i][3]; }
    /** Attack box, offsets from x,y like the body box; mirrored when flipped, empty once removed. */
    public int getHitX(int i) { return mirror(i, act[i][2], act[i][4]); }
    public int getHitY(int i) { return act[i][3]; }
    public int getHitWidth(int i) { return live[i] ? act[i][4] : 0; }
    public int getHitHeight(int i) { return act[i][5]; }

    private int mirror(int i, int off, int w) { return flip[i] ? -off - w : off; }

    private boolean ok(int i) { return i >= 0 && i < N && live[i]; }

    public int spawn(int px, int py, short t, byte a, byte b, boolean f, String name, byte tg, byte d,
            byte action, short id) {
        for (int i = 0; i < N; i++) {
            if (!live[i]) {
                live[i] = true;
                type[i] = t;
                box[i] = boxOf(t);
                x[i] = px;
                y[i] = py;
                flip[i] = f;
                tag[i] = tg;
                dir[i] = d;
                extra[i] = id;
                angle[i] = 0;
                setAction(i, action, 0);
                return i;
            }
        }
        return -1;
    }

    /** Starts an action now: clears the queue and loads the first frame's velocity (0 if none). */
    public void setAction(int i, int a, int f) {
        if (!ok(i)) return;
        short[] d = data(type[i], a);
        code[i] = a;
        act[i] = d;
        frame[i] = f > 0 && 6 + 4 * f < d.length ? f : 0;
        tick[i] = 0;
        next[i] = -1;
        held[i] = false;
        gen[i]++;
        vx[i] = vy[i] = 0;
        speed(i);
    }

    /** Queues the action that follows the current one. */
    public void setState(int i, byte n) {
        if (ok(i)) next[i] = n;
    }

    public void remove(int i, boolean b) {
        if (ok(i) && b) {
            live[i] = false;
            gen[i]++;
        }
    }

    public void setFlipped(int i, boolean f) {
        if (!ok(i)) return;
        if (flip[i] != f && act[i][1] != 0) vx[i] = (byte) -vx[i];
        flip[i] = f;
    }

    public void setVelocity(int i, byte dx, byte dy) {
        if (!ok(i)) return;
        vx[i] = dx;
        vy[i] = dy;
    }

    public void setPosition(int i, int px, int py) {
        if (!ok(i)) return;
        x[i] = px;
        y[i] = py;
    }

    public void setAngle(int i, short a) {
        if (ok(i)) angle[i] = a;
    }

    private void speed(int i) {
        short[] d = act[i];
        if (d[1] == 0) return;
        int k = 7 + 4 * frame[i];
        vx[i] = (byte) (flip[i] ? -d[k] : d[k]);
        vy[i] = (byte) d[k + 1];
    }

    /**
     * One tick: moves by the velocity, steps tick and frame; at the end of the action calls
     * onFrame while it is still current, then (unless the hook started an action or removed the
     * body) starts the queued action, else the data's follow-up.
     */
    public void animate(int i) {
        if (!ok(i)) return;
        x[i] += vx[i];
        y[i] += vy[i];
        if (held[i]) return;
        short[] d = act[i];
        if (++tick[i] >= d[6 + 4 * frame[i]]) {
            if (10 + 4 * frame[i] < d.length) {
                frame[i]++;
                tick[i] = 0;
            } else {
                tick[i]--;
                int g = gen[i];
                onFrame(i);
                if (gen[i] != g) return;
                if (next[i] < 0 && d[0] == -2) {
                    held[i] = true;
                    return;
                }
                setAction(i, next[i] >= 0 ? next[i] : d[0] == -1 ? code[i] : d[0], 0);
                return;
            }
        }
        speed(i);
    }

    /** True when the body box touches the view. */
    public boolean isVisible(int i) {
        return Collision.overlaps(x[i] + getLeftOffset(i), y[i] + box[i][1], box[i][2], box[i][3],
                Camera.ox, Camera.oy, Camera.vw, Camera.vh);
    }

    public void clear() {
        for (int i = 0; i < N; i++) live[i] = false;
    }

    public int indexOf(short id) {
        for (int i = 0; i < N; i++) {
            if (live[i] && extra[i] == id) return i;
        }
        return -1;
    }

    /** Stand-in art: the body box outlined in a colour of the type. */
    public void paint(Graphics g, int i) {
        if (!live[i]) return;
        g.setColor(colour(type[i]));
        g.drawRect(x[i] + getLeftOffset(i) - Camera.ox, y[i] + box[i][1] - Camera.oy, box[i][2] - 1,
                box[i][3] - 1);
    }

    public void onUpdate(int i) {
        animate(i);
    }

    public void onFrame(int i) {
    }

    public void drawEffects(Graphics g, int i) {
    }

    static int colour(int t) {
        return 0x606060 | (t * 0x9E3779 & 0x9F9F9F);
    }

    static short[] data(int t, int a) {
        Object o = acts.get(new Integer(t << 16 | a & 0xFFFF));
        return o == null ? DEF : (short[]) o;
    }

    static byte[] boxOf(int t) {
        Object o = boxes.get(new Integer(t));
        return o == null ? DEFBOX : (byte[]) o;
    }

    private static void load() {
        acts = new Hashtable();
        boxes = new Hashtable();
        try {
            Vector lines = split(read("/actions.txt"), '\n');
            int[] types = new int[0];
            for (int l = 0; l < lines.size(); l++) {
                Vector t = split(((String) lines.elementAt(l)).trim(), ' ');
                String k = t.size() < 6 ? "" : (String) t.elementAt(0);
                if (!k.equals("T") && !k.equals("A")) continue;
                int[] ids = ids((String) t.elementAt(1));
                if (k.equals("T")) {
                    types = ids;
                    byte[] b = new byte[4];
                    for (int j = 0; j < 4; j++) b[j] = (byte) Integer.parseInt((String) t.elementAt(2 + j));
                    for (int j = 0; j < types.length; j++) boxes.put(new Integer(types[j]), b);
                } else {
                    String nx = (String) t.elementAt(2);
                    for (int j = 0; j < ids.length; j++) {
                        short[] d = new short[6 + 4 * (t.size() - 7)];
                        d[0] = (short) (nx.equals("L") ? -1 : nx.equals("H") ? -2
                                : nx.equals("N") ? ids[j] + 1 : Integer.parseInt(nx));
                        for (int h = 0; h < 4; h++) d[2 + h] = (short) Integer.parseInt((String) t.elementAt(3 + h));
                        for (int f = 0; f < t.size() - 7; f++) {
                            Vector v = split((String) t.elementAt(7 + f), ',');
                            for (int h = 0; h < 4; h++) {
                                d[6 + 4 * f + h] = (short) (h < v.size() ? Integer.parseInt((String) v.elementAt(h)) : h == 3 ? f : 0);
                            }
                            if (d[7 + 4 * f] != 0 || d[8 + 4 * f] != 0) d[1] = 1;
                        }
                        for (int h = 0; h < types.length; h++) acts.put(new Integer(types[h] << 16 | ids[j]), d);
                    }
                }
            }
        } catch (Exception e) {
            // no data: every type and action falls back to DEF/DEFBOX
        }
    }

    /** Ids of a list such as "0-2,6,9". */
    static int[] ids(String s) {
        Vector v = split(s, ',');
        Vector out = new Vector();
        for (int j = 0; j < v.size(); j++) {
            String p = (String) v.elementAt(j);
            int dash = p.indexOf('-', 1);
            int a = Integer.parseInt(dash < 0 ? p : p.substring(0, dash));
            int b = dash < 0 ? a : Integer.parseInt(p.substring(dash + 1));
            for (; a <= b; a++) out.addElement(new Integer(a));
        }
        int[] r = new int[out.size()];
        for (int j = 0; j < r.length; j++) r[j] = ((Integer) out.elementAt(j)).intValue();
        return r;
    }

    /** Non-empty pieces of s between separators c. */
    static Vector split(String s, char c) {
        Vector v = new Vector();
        int from = 0;
        for (int j = 0; j <= s.length(); j++) {
            if (j == s.length() || s.charAt(j) == c) {
                if (j > from) v.addElement(s.substring(from, j));
                from = j + 1;
            }
        }
        return v;
    }

    static String read(String path) throws IOException {
        InputStream in = Body.class.getResourceAsStream(path);
        if (in == null) throw new IOException(path);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        for (int n; (n = in.read(buf)) > 0;) o.write(buf, 0, n);
        in.close();
        return new String(o.toByteArray());
    }
}
