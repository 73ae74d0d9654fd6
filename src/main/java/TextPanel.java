import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Lays text out in lines of at most the given width ("#r" forces a break), shows it a page at a
 * time, or scrolls it up the screen. Used by MainScreen and MissionScene through game.textPanel.
 */
public class TextPanel {
    static final int LINE_HEIGHT = 25;

    private String text;
    private String[] lines = new String[0];
    private int linesPerPage = 1;
    private int page;
    private int rgb;
    private int scrollY;

    public void setText(String t, int width, int height, boolean typed, int startY, int color) {
        rgb = color;
        if (t.equals(text)) {
            return;
        }
        text = t;
        page = 0;
        scrollY = startY;
        linesPerPage = Math.max(1, height / LINE_HEIGHT);
        Vector v = new Vector();
        int start = 0;
        while (start <= t.length()) {
            int end = t.indexOf("#r", start);
            if (end < 0) {
                end = t.length();
            }
            String part = t.substring(start, end);
            do {
                int n = 1;
                while (n < part.length() && GameCanvas.font.stringWidth(part.substring(0, n + 1)) <= width) {
                    n++;
                }
                n = Math.min(n, part.length());
                v.addElement(part.substring(0, n));
                part = part.substring(n);
            } while (part.length() > 0);
            start = end + 2;
        }
        lines = new String[v.size()];
        v.copyInto(lines);
    }

    public void clear() {
        text = null;
        lines = new String[0];
        page = 0;
        scrollY = 0;
    }

    public boolean isIdle() {
        return text == null;
    }

    public int getPageCount() {
        return (lines.length + linesPerPage - 1) / linesPerPage;
    }

    /** The current page, counted from 1. */
    public int getPage() {
        return page + 1;
    }

    public boolean canScrollUp() {
        return page > 0;
    }

    public boolean canScrollDown() {
        return page < getPageCount() - 1;
    }

    public void scrollUp() {
        if (canScrollUp()) {
            page--;
        }
        scrollY += LINE_HEIGHT;
    }

    public void scrollDown() {
        if (canScrollDown()) {
            page++;
        }
        scrollY -= LINE_HEIGHT;
    }

    /** Turns to the next page; true when the last page was already shown. */
    public boolean nextPage() {
        if (!canScrollDown()) {
            return true;
        }
        page++;
        return false;
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(rgb);
        g.setFont(GameCanvas.font);
        for (int i = 0; i < linesPerPage && page * linesPerPage + i < lines.length; i++) {
            g.drawString(lines[page * linesPerPage + i], x, y + i * LINE_HEIGHT, 0);
        }
    }

    /** Draws every line from the scroll position, then moves that position by dy. */
    public void paintScrolling(Graphics g, int x, int y, int dy, int unused, boolean typed) {
        g.setColor(rgb);
        g.setFont(GameCanvas.font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + scrollY + i * LINE_HEIGHT, 0);
        }
        scrollY += dy;
    }

    /** True once the scrolled text has left the top of the screen. */
    public boolean isFinished() {
        return scrollY + lines.length * LINE_HEIGHT < 0;
    }
}
