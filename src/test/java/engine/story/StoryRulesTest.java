// Tests of the game's own story engine (interpreter and mission table), run on the shipped scripts.
package engine.story;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.story.data.MissionData;
import engine.story.script.CommandHandler;
import engine.story.script.TaskLayer;
import org.junit.Test;

public class StoryRulesTest implements CommandHandler {
    TaskLayer script = new TaskLayer(this, false, 10, 10, 10);
    StringBuffer log = new StringBuffer();
    int blockId = -1, blockTicks;
    boolean skipOn96;

    /** Calls the interpreter back the way MissionScene does for the script commands. */
    public boolean runCommand(int c) {
        log.append(c).append(' ');
        try {
            if (c == 13) {
                script.jumpTo(script.getText(0));
            } else if (c == 32) {
                script.loadScript("Task_001");
                script.jumpTo("plot_0x1");
            } else if (c == 33) {
                script.loadScript(MissionData.getScript(MissionData.open("/mission.dat", script.handleAction(0))));
            } else if (c == 48) {
                script.loadScript(script.getString(0));
                script.jumpTo(script.getString(1));
            } else if (c == 96 && skipOn96) {
                script.advance();
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        if (c == blockId && blockTicks > 0 && (c != 14 || script.handleAction(0) == 1)) {
            blockTicks--;
            return false;
        }
        return true;
    }

    String run(int ticks) {
        for (int i = 0; i < ticks; i++) {
            script.update();
        }
        String s = log.toString().trim();
        log.setLength(0);
        return s;
    }

    @Test
    public void jumpsLabelsAndEnd() throws Exception {
        script.loadScript("Task_0");
        assertFalse(script.isActive());
        script.jumpTo("no_such_label");
        assertFalse(script.isActive());
        script.jumpTo("Choice_0");
        assertTrue(script.isActive());
        blockId = 14;
        blockTicks = 100;
        assertEquals("7 14 37 14 14 14", run(3));   // the wait (14 1 0) repeats each tick
        script.jumpTo("Task_C_0");                 // the choice, from outside: abandons the wait
        blockTicks = 0;
        assertEquals("14 88 7", run(1));
        assertFalse(script.isActive());
        script.jumpTo("Fade_0");
        blockId = 28;
        blockTicks = 1;
        run(1);
        assertEquals("Fade_0_dark", script.getString(3));
        blockTicks = 1;
        script.jumpTo("Fade_0_dark");              // the fade's jump from the paint thread
        assertEquals("88 70 29 28", run(1));       // the closing 28 waits for the fade out
        assertEquals("null", script.getString(3));
        assertEquals("28 7", run(1));
    }

    @Test
    public void advanceAndLoadsInsideCommands() throws Exception {
        script.loadScript("Task_0");
        skipOn96 = true;
        blockId = 0;
        blockTicks = 1;
        script.jumpTo("Dlg_0");
        assertEquals("7 96 97 0", run(1));         // advance() on 96 skips the 70
        assertEquals("0 1 5 5 76 88 7", run(1));
        assertFalse(script.isActive());
        script.resetScript();
        script.setActive(true);
        assertEquals("7 32 7 1 7 48 7", run(1));   // top of Task_0: load and jump into Task_001 and back
        assertFalse(script.isActive());
    }
}
