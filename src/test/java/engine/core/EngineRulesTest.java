/*
 * Exercises the engine's animation and map rules against the shipped data files. Pool is a Body
 * whose end hook counts its calls, records the action code it saw, and can start an action or
 * remove the body. spawn places a body at (100,100) with a type and action, and run calls animate
 * once per tick. Camera is driven through its static methods, so a loaded map and its view size
 * stay in place across calls.
 */
package engine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The engine rules the callers rely on, against the shipped data files. */
public class EngineRulesTest {

    /** Records the end hook; can start an action or remove the body from it. */
    static class Pool extends Body {
        /**
         * ends counts hook calls and codeAtEnd keeps the code seen inside the hook; startOnEnd of
         * -1 starts nothing.
         */
        int ends, codeAtEnd = -1, startOnEnd = -1;
        boolean removeOnEnd;

        Pool() {
            super(true);
        }

        /**
         * Reads the code before any change, so it records the ending action; when both options are
         * set, the new action is started before the removal.
         */
        public void onFrame(int i) {
            ends++;
            codeAtEnd = getCode(i);
            if (startOnEnd >= 0) setAction(i, startOnEnd, 0);
            if (removeOnEnd) remove(i, true);
        }
    }

    static int spawn(Body b, int type, int action) {
        // Returns the index that the other Body calls take; every other argument is zeroed, empty,
        // false or -1.
        return b.spawn(100, 100, (short) type, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
                (byte) action, (short) -1);
    }

    static void run(Body b, int i, int ticks) {
        for (int t = 0; t < ticks; t++) b.animate(i);
    }

    @Test
    public void actionEndCallsHookWhileCurrentThenFollowUp() {
        Pool p = new Pool();
        int i = spawn(p, 101, 3); // hurt: 4 ticks, then 0
        // Three of the four ticks pass without the hook.
        run(p, i, 3);
        assertEquals(0, p.ends);
        p.animate(i);
        assertEquals(1, p.ends);
        // The hook still sees code 3; only afterwards does the follow-up 0 start at frame 0.
        assertEquals(3, p.codeAtEnd);
        assertEquals(0, p.getCode(i));
        assertEquals(0, p.getFrame(i));
    }

    @Test
    public void queuedActionThenHookActionThenRemoval() {
        Pool p = new Pool();
        int i = spawn(p, 101, 3);
        // Queues action 2, which replaces the follow-up once hurt ends after 4 ticks.
        p.setState(i, (byte) 2);
        run(p, i, 4);
        assertEquals(2, p.getCode(i));
        p.setState(i, (byte) 3);
        p.startOnEnd = 1; // the hook's own action wins over the queue and the follow-up
        run(p, i, 8);
        assertEquals(1, p.getCode(i));
        p.startOnEnd = -1;
        p.removeOnEnd = true;
        run(p, i, 8);
        assertTrue(p.isFinished(i));
        int ends = p.ends;
        // On a finished body these calls change nothing: no hook call, code stays 1 and x stays
        // 100.
        p.setAction(i, 2, 0);
        p.setPosition(i, 0, 0);
        run(p, i, 20);
        assertEquals(ends, p.ends);
        assertEquals(1, p.getCode(i));
        assertEquals(100, p.getX(i));
    }

    @Test
    public void chainsLoopsHoldsAndUnknownData() {
        Pool p = new Pool();
        int i = spawn(p, 200, 3); // 3 -> 4 -> 5, 6 ticks each
        run(p, i, 6);
        assertEquals(4, p.getCode(i));
        run(p, i, 6);
        assertEquals(5, p.getCode(i));
        int d = spawn(p, 101, 4); // die holds its last frame, the hook fires once
        p.ends = 0;
        // Over 30 ticks the dying body stops on frame 2 and fires its hook once.
        run(p, d, 30);
        assertEquals(1, p.ends);
        assertEquals(4, p.getCode(d));
        assertEquals(2, p.getFrame(d));
        int u = spawn(p, 9999, 77); // unknown: 1-frame loop of 2 ticks
        p.ends = 0;
        // A 2-tick loop over 6 ticks ends three times and keeps code 77.
        run(p, u, 6);
        assertEquals(3, p.ends);
        assertEquals(77, p.getCode(u));
    }

    @Test
    public void frameOneTickOneComesOncePerPlayAndVariantIsTheFrameId() {
        Body b = new Body(true);
        int i = spawn(b, 0, 21);
        int hits = 0;
        for (int t = 0; t < 12; t++) {
            // Checked before each animate, so the state reached after the last tick is not
            // counted.
            if (b.getFrame(i) == 1 && b.getFrameTick(i) == 1) hits++;
            b.animate(i);
        }
        assertEquals(1, hits);
        assertEquals(6, b.getCode(i)); // ended into the stand
        int beam = spawn(b, 206, 4);
        // The beam starts on frame id 23 and shows 22 after 4 ticks.
        assertEquals(23, b.getVariant(beam));
        run(b, beam, 4);
        assertEquals(22, b.getVariant(beam));
    }

    @Test
    public void walkVelocityComesFromDataAndMirrors() {
        Body b = new Body(true);
        int i = spawn(b, 0, 11);
        assertEquals(4, b.getVelX(i));
        b.animate(i);
        // The data velocity of 4 moves x from 100 to 104 in one tick.
        assertEquals(104, b.getX(i));
        b.setFlipped(i, true);
        assertEquals(-4, b.getVelX(i));
        // A zeroed velocity skips one move, and animate then reloads -4 from the data.
        b.setVelocity(i, (byte) 0, (byte) 0); // cancelled against a tile: no move, then reloaded
        b.animate(i);
        assertEquals(104, b.getX(i));
        assertEquals(-4, b.getVelX(i));
        b.setAction(i, 9, 0);
        assertEquals(-4, b.getVelY(i));
        b.setAction(i, 6, 0);
        assertEquals(0, b.getVelY(i));
        int e = spawn(b, 101, 1); // no movement data: the code's velocity stays
        b.setVelocity(e, (byte) 3, (byte) 2);
        run(b, e, 5);
        // 5 ticks at (3,2) give 100+15 and 100+10.
        assertEquals(115, b.getX(e));
        assertEquals(110, b.getY(e));
        b.setFlipped(e, true);
        b.setAction(e, 2, 0);
        assertEquals(0, b.getVelX(e));
        assertEquals(-22, b.getHitX(e)); // attack box 4..22 in front, mirrored
    }

    @Test
    public void cameraClampsAndFindsTilesAndDoors() throws Exception {
        Camera.setViewSize(240, 320);
        Camera.loadMap("/map0.txt");
        assertEquals(480, Camera.getMapWidth());
        Camera.setPosition(-50, 1000);
        // x is clamped up to 0 and y down to 160.
        assertEquals(0, Camera.getOffsetX());
        assertEquals(160, Camera.getOffsetY());
        Camera.panCameraX(300);
        Camera.panCameraY(-8);
        Camera.update();
        // A pan of 300 stops at 240, which is the 480 map width less the 240 view width.
        assertEquals(240, Camera.getOffsetX());
        assertEquals(152, Camera.getOffsetY());
        // The pan is used up by one update, so a second update leaves 152.
        Camera.update(); // the step is spent
        assertEquals(152, Camera.getOffsetY());
        int[] start = Camera.entries[0];
        assertEquals(8, Camera.pixelToCol(start[0]));
        assertEquals(8, Camera.pixelToRow(start[1]));
        assertEquals(0, Camera.tileAt(start[0], start[1]));
        assertEquals(1, Camera.tileAt(start[0], Camera.rowToPixel((short) 5)));
        // An off-map pixel reads as tile 1.
        assertEquals(1, Camera.tileAt(-1, 5));
        assertEquals(1, Camera.tileAt(8, 8));
        assertArrayEquals(new short[] {1, 1, 1}, Camera.getTileData(Camera.colToPixel((short) 12) + 3, 130));
        assertEquals(-1, Camera.getTileData(Camera.entries[2][0], Camera.entries[2][1])[0]);
        assertEquals(-1, Camera.getTileData(-5, -5)[0]);
        // Columns and rows 18 to 26 at 16-pixel steps are open tiles with no data.
        for (int x = 18 * 16; x < 27 * 16; x += 16) {
            for (int y = 18 * 16; y < 27 * 16; y += 16) {
                assertEquals(0, Camera.tileAt(x, y));
                assertEquals(-1, Camera.getTileData(x, y)[0]);
            }
        }
        Camera.loadMap("/map1.txt");
        int[] in = Camera.entries[1];
        assertArrayEquals(new short[] {0, 2, 1}, Camera.getTileData(in[0] - 16, in[1]));
        assertEquals(3, Camera.units.length);
        // Units are read from the map as rows of eight ints each.
        assertArrayEquals(new int[] {1, 101, 9, 12, 0, 0, 0, 1}, Camera.units[0]);
    }
}
