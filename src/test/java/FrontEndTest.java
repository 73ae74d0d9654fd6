/*
 * Each job reaches the main menu through Emu.toMenu and picks an entry with Emu.choose. Entries
 * are 4 help, 5 about, 3 music and 1 continue, and up from entry 0 reaches 6, exit. After
 * choosing, the job checks game.main.screenState, the text panel or the music player, then leaves
 * with -7 back to state 0. The music question is answered with -7, except in musicJob, which
 * answers 53 so that music starts on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The front-end menu's jobs, each from the start: help, about, music, more games, exit. */
public class FrontEndTest {
    @Test
    public void help() throws Throwable {
        Emu.run(FrontEndTest.class, "helpJob");
    }

    public static void helpJob() {
        GameCanvas game = Emu.toMenu(-7);
        Emu.choose(4);
        assertEquals(3, game.main.screenState);
        // Six help topics. Key 5 opens topic t on subPage t+1 and back returns to subPage 0. Back
        // also resets the cursor to the first topic, so t+1 down presses reach the next one: after
        // topic 2, three presses give subIndex 3.
        for (int topic = 0; topic < 6; topic++) {
            assertEquals(topic, game.main.subIndex);
            Emu.press(53);
            assertEquals(topic + 1, game.main.subPage);
            assertFalse(game.textPanel.isIdle());
            Emu.press(-7);
            assertEquals(0, game.main.subPage);
            for (int i = 0; i <= topic; i++) {
                Emu.press(-2);
            }
        }
        Emu.press(-7);
        assertEquals(0, game.main.screenState);
        assertTrue(game.textPanel.isIdle());
    }

    @Test
    public void about() throws Throwable {
        Emu.run(FrontEndTest.class, "aboutJob");
    }

    public static void aboutJob() {
        GameCanvas game = Emu.toMenu(-7);
        Emu.choose(5);
        assertEquals(4, game.main.screenState);
        // The three frames let the about text lay out before its page count is read.
        Emu.frames(3);
        assertTrue("the contacts make two pages", game.textPanel.getPageCount() > 1);
        // strings[8] must appear in infoText past its first character.
        assertTrue(game.main.infoText.indexOf(GameUtil.strings[8]) > 0);
        assertEquals(1, game.textPanel.getPage());
        Emu.press(-2);
        Emu.frames(3);
        // Down moves to page 2. The extra frames check that the page is kept through repaints
        // rather than reset.
        assertEquals("scrolling keeps its page through the repaints", 2, game.textPanel.getPage());
        Emu.press(-1);
        assertEquals(1, game.textPanel.getPage());
        Emu.press(-7);
        assertEquals(0, game.main.screenState);
    }

    @Test
    public void music() throws Throwable {
        Emu.run(FrontEndTest.class, "musicJob");
    }

    public static void musicJob() {
        final GameCanvas game = Emu.toMenu(53);
        assertTrue(GameUtil.musicEnabled);
        // Answering the music question with 5 leaves music enabled and GameUtil.player in the
        // STARTED state.
        assertEquals(Player.STARTED, GameUtil.player.getState());
        Emu.choose(3);
        assertEquals(2, game.main.screenState);
        Emu.press(53);
        assertFalse(GameUtil.musicEnabled);
        Emu.frames(3);
        assertEquals("the music stops", Player.CLOSED, GameUtil.player.getState());
        // The first toggle must close the player within three frames. The second toggle is waited
        // for rather than asserted at once.
        Emu.press(53);
        assertTrue(GameUtil.musicEnabled);
        Emu.waitFor("the music plays again", new Emu.Cond() {
            public boolean ok() {
                return GameUtil.player.getState() == Player.STARTED;
            }
        });
        Emu.press(-7);
        assertEquals(0, game.main.screenState);
    }

    @Test
    public void exit() throws Throwable {
        Emu.run(FrontEndTest.class, "exitJob");
    }

    public static void exitJob() {
        GameCanvas game = Emu.toMenu(-7);
        // Up from the first entry reaches the last, index 6. Confirming it stops the game loop.
        Emu.press(-1);
        assertEquals(6, game.main.menuIndex);
        Emu.press(53);
        assertFalse(game.running);
    }

    @Test
    public void continueWithNoSave() throws Throwable {
        Emu.run(FrontEndTest.class, "continueJob");
    }

    public static void continueJob() {
        GameCanvas game = Emu.toMenu(-7);
        // With the default "memory" record store each run starts empty, so there is no archive and
        // Continue opens the no-save question (state 1).
        assertFalse(game.hasArchive);
        Emu.choose(1);
        assertEquals("no saved game", 1, game.main.screenState);
        Emu.press(-7);
        assertEquals(0, game.main.screenState);
        // The second time, 5 answers the question, which starts a new game with continuing left
        // false.
        Emu.choose(1);
        Emu.press(53);
        assertTrue("OK starts a new game", GameCanvas.state >= 1);
        assertFalse(MainScreen.continuing);
    }
}
