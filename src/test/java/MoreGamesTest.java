/*
 * Chooses entry 2, checks it opens state 6 with strings[1] selected, then confirms it while
 * System.out is replaced by an in-memory stream. It asserts that the captured output holds the
 * games address and that the game stopped running. System.out is shared by the whole JVM, which is
 * why the test runs alone in its JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** More games, alone in its JVM: it captures the host's standard output. */
public class MoreGamesTest {
    @Test
    public void moreGames() throws Throwable {
        Emu.run(MoreGamesTest.class, "moreGamesJob");
    }

    public static void moreGamesJob() {
        GameCanvas game = Emu.toMenu(-7);
        Emu.choose(2);
        assertEquals(6, game.main.screenState);
        assertEquals(GameUtil.strings[1], game.selectedItem);
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The true flag flushes on each println, so text printed by the host's threads reaches
        // seen before it is read.
        System.setOut(new PrintStream(seen, true));
        try {
            Emu.press(53);
            // Twenty frames give the confirmed entry time to print and end the MIDlet before
            // output is restored.
            Emu.frames(20);
        } finally {
            // Restored in finally, so later output reaches the console even if the press throws.
            System.setOut(out);
        }
        assertTrue(seen.toString().indexOf("http://example.com/games") >= 0);
        assertFalse("the MIDlet has ended", game.running);
    }

}
