// Part of the game's own story engine, written from its callers (MissionScene, TaskLayer.java, StateSerializer).
package engine.story.script;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Story script interpreter. A script is /script/NAME.txt, UTF-8 text, one command per line:
 * "id arg arg ...", where "double quoted" arguments may hold spaces. "label:" lines mark jump
 * targets, "#" starts a comment, "end" (or the end of the file) stops the script.
 */
public class TaskLayer {
    CommandHandler handler;
    String[][] code = new String[0][];
    int[] op = new int[0];
    Hashtable labels = new Hashtable();
    int pc;
    /** The running command's tokens, kept while a load or jump inside it swaps the script. */
    String[] cur;
    /** Command to go to before the next command runs, or -1; set by loads and jumps from any thread. */
    volatile int jump = -1;
    volatile boolean active;

    /** The flag and the three sizes are not needed by this interpreter. */
    public TaskLayer(CommandHandler h, boolean b, int a, int c, int d) {
        handler = h;
    }

    public void setActive(boolean on) {
        active = on;
    }

    public boolean isActive() {
        return active;
    }

    public void release() {
        active = false;
        code = new String[0][];
        op = new int[0];
        labels = new Hashtable();
    }

    /** Replaces the script; it runs from its top on the next active tick. Does not activate. */
    public void loadScript(String name) throws Exception {
        String[][] t = readTable("/script/" + name + ".txt");
        Vector lines = new Vector();
        Hashtable l = new Hashtable();
        for (int i = 0; i < t.length; i++) {
            String w = t[i][0];
            if (t[i].length == 1 && w.endsWith(":")) {
                l.put(w.substring(0, w.length() - 1), new Integer(lines.size()));
            } else {
                lines.addElement(t[i]);
            }
        }
        String[][] c = new String[lines.size()][];
        lines.copyInto(c);
        int[] o = new int[c.length];
        for (int i = 0; i < c.length; i++) {
            o[i] = "end".equals(c[i][0]) ? -1 : Integer.parseInt(c[i][0]);
        }
        code = c;
        op = o;
        labels = l;
        jump = 0;
    }

    /** Goes to the label and activates; an unknown label is ignored. */
    public void jumpTo(String label) {
        Integer i = (Integer) labels.get(label);
        if (i != null) {
            jump = i.intValue();
            active = true;
        }
    }

    /** The i-th argument of the current command as an int. */
    public int handleAction(int i) {
        return Integer.parseInt(cur[i + 1]);
    }

    /** The i-th argument of the current command as written. */
    public String getString(int i) {
        return cur[i + 1];
    }

    public String getText(int i) {
        return cur[i + 1];
    }

    /** Skips the command after the current one. */
    public void advance() {
        pc++;
    }

    public void resetScript() {
        active = false;
        jump = -1;
        pc = 0;
    }

    /** One tick: runs commands until one reports false, the script ends, or 32 have run. */
    public void update() {
        for (int n = 0; active && n < 32; n++) {
            if (jump >= 0) {
                pc = jump;
                jump = -1;
            }
            if (pc >= op.length || op[pc] < 0) {
                active = false;
                return;
            }
            cur = code[pc];
            boolean ok = handler.runCommand(op[pc]);
            if (jump < 0) {
                if (!ok) {
                    return;
                }
                pc++;
            }
        }
    }

    /** Reads a UTF-8 text resource as lines of tokens, leaving out empty and comment lines. */
    public static String[][] readTable(String path) throws IOException {
        InputStream in = TaskLayer.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[512];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        in.close();
        String s = new String(buf.toByteArray(), "UTF-8") + "\n";
        Vector lines = new Vector();
        Vector line = new Vector();
        StringBuffer tok = null;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted) {
                if (c == '"') {
                    quoted = false;
                } else {
                    tok.append(c);
                }
            } else if (c == '#' && tok == null) {
                while (s.charAt(i + 1) != '\n') {
                    i++;
                }
            } else if (c > ' ' && c != '\uFEFF') {
                if (tok == null) {
                    tok = new StringBuffer();
                }
                if (c == '"') {
                    quoted = true;
                } else {
                    tok.append(c);
                }
            } else {
                if (tok != null) {
                    line.addElement(tok.toString());
                    tok = null;
                }
                if (c == '\n' && line.size() > 0) {
                    String[] a = new String[line.size()];
                    line.copyInto(a);
                    lines.addElement(a);
                    line.removeAllElements();
                }
            }
        }
        String[][] t = new String[lines.size()][];
        lines.copyInto(t);
        return t;
    }
}
