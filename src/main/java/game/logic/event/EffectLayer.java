// Part of the game's own story engine, written from its callers (LevelScene).
package game.logic.event;

import engine.story.script.TaskLayer;

/** Trigger cells, read once from /triggers.txt: lines "scene layer col row label". */
public class EffectLayer {
    static String[][] cells;

    /** Index of the trigger on that cell, or -1. */
    public static int findTrigger(int scene, int layer, int col, int row) {
        if (cells == null) {
            try {
                cells = TaskLayer.readTable("/triggers.txt");
            } catch (Exception e) {
                cells = new String[0][];
            }
        }
        for (int i = 0; i < cells.length; i++) {
            String[] c = cells[i];
            if (Integer.parseInt(c[0]) == scene && Integer.parseInt(c[1]) == layer
                    && Integer.parseInt(c[2]) == col && Integer.parseInt(c[3]) == row) {
                return i;
            }
        }
        return -1;
    }

    /** The script label the trigger jumps to. */
    public static String triggerName(int index) {
        return cells[index][4];
    }
}
