// Part of the game's own story engine, written from its callers (MissionScene).
package engine.story.data;

import engine.story.script.TaskLayer;

/**
 * The mission table, read once from a text file with one mission per line:
 * "id script type itemId amount [itemId amount ...]" (script "-" = none). Indexes are table rows;
 * the mission opened last is row 0 (MissionScene reads the current mission there).
 * Status: 0 new, 1 active, 2 completed, 3 finished.
 */
public class MissionData {
    static int[] ids, types;
    static String[] scripts;
    static int[][] rewards;
    static byte[] status;
    static int selected = -1;  // an id

    static void read(String path) {
        String[][] t;
        try {
            t = TaskLayer.readTable(path);
        } catch (Exception e) {
            t = new String[0][];
        }
        int n = t.length;
        ids = new int[n];
        types = new int[n];
        scripts = new String[n];
        rewards = new int[n][];
        status = new byte[n];
        for (int i = 0; i < n; i++) {
            ids[i] = Integer.parseInt(t[i][0]);
            scripts[i] = "-".equals(t[i][1]) ? null : t[i][1];
            types[i] = Integer.parseInt(t[i][2]);
            rewards[i] = new int[t[i].length - 3];
            for (int j = 0; j < rewards[i].length; j++) {
                rewards[i][j] = Integer.parseInt(t[i][j + 3]);
            }
        }
    }

    /** A new game: the table is read again on next use. */
    public static void reset() {
        ids = null;
        selected = -1;
    }

    /** Reads the table on first use and moves the mission to row 0; returns its row, or -1. */
    public static int open(String path, int id) {
        if (ids == null) {
            read(path);
        }
        for (int i = indexOf(id); i > 0; i--) {
            swap(ids, i);
            swap(types, i);
            swap(scripts, i);
            swap(rewards, i);
            byte b = status[i];
            status[i] = status[i - 1];
            status[i - 1] = b;
        }
        return indexOf(id);
    }

    static void swap(int[] a, int i) {
        int t = a[i];
        a[i] = a[i - 1];
        a[i - 1] = t;
    }

    static void swap(Object[] a, int i) {
        Object t = a[i];
        a[i] = a[i - 1];
        a[i - 1] = t;
    }

    public static String getScript(int handle) {
        return handle < 0 ? null : scripts[handle];
    }

    public static int count() {
        if (ids == null) {
            read("/mission.dat");
        }
        return ids.length;
    }

    public static int indexOf(int id) {
        for (int i = count() - 1; i >= 0; i--) {
            if (ids[i] == id) {
                return i;
            }
        }
        return -1;
    }

    public static int getId(int i) {
        return ids[i];
    }

    public static int getType(int i) {
        return types[i];
    }

    public static int getStatus(int i) {
        return status[i];
    }

    /** Makes the mission the one whose rewards grantRewards gives. */
    public static void select(int id) {
        selected = id;
    }

    public static void activate(int i) {
        status[i] = 1;
    }

    public static void complete(int i) {
        status[i] = 2;
    }

    public static void finish(int i) {
        status[i] = 3;
    }

    public static void setState(int id, byte s) {
        int i = indexOf(id);
        if (i >= 0) {
            status[i] = s;
        }
    }

    /** Adds the selected mission's rewards to the inventory. */
    public static void grantRewards(Inventory inv) {
        int s = indexOf(selected);
        for (int j = 0; s >= 0 && j < getRewardCount(s); j++) {
            inv.add(getRewardId(s, j), getRewardAmount(s, j));
        }
    }

    public static int getRewardCount(int i) {
        return rewards[i].length / 2;
    }

    public static int getRewardId(int i, int j) {
        return rewards[i][2 * j];
    }

    public static int getRewardAmount(int i, int j) {
        return rewards[i][2 * j + 1];
    }
}
