/*
 * Follows a launch up to a live main menu. The screen must be 240 x 320, the first state is 7, and
 * the music question (state 8) comes after the logo and splash. The main screen is painted into an
 * offscreen image, and some non-black pixel must appear in the band of rows 30 to 54. Back answers
 * the question with music off and leads to state 9, then to the title drop in state 0. Keys are
 * ignored until introDone is set, after which right moves the cursor to entry 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test
    public void start() throws Throwable {
        Emu.run(StartTest.class, "job");
    }

    public static void job() {
        final GameCanvas game = Emu.game();
        assertEquals(240, GameCanvas.screenWidth);
        assertEquals(320, GameCanvas.screenHeight);
        assertEquals(7, game.main.screenState);
        Emu.waitFor("the music question", new Emu.Cond() {
            public boolean ok() {
                return game.main.screenState == 8;
            }
        });
        assertTrue("logo then splash", GameCanvas.logoMode && game.main.logoIndex == 2);
        Image shot = Image.createImage(240, 320);
        // paintScreen runs while this thread holds the game's monitor, so it does not paint
        // alongside another holder of that monitor.
        synchronized (game) {
            game.main.paintScreen(shot.getGraphics());
        }
        int[] band = new int[240 * 25];
        // Reads a full-width band 25 rows high starting at y 30, with scan length 240, into band.
        shot.getRGB(band, 0, 240, 0, 30, 240, 25);
        boolean shown = false;
        // Masking with 0xFFFFFF drops the alpha byte, so only a non-black colour counts as
        // painted.
        for (int i = 0; i < band.length; i++) {
            shown |= (band[i] & 0xFFFFFF) != 0;
        }
        assertTrue("the music question is painted", shown);
        Emu.press(-7);
        assertFalse("back leaves music off", GameUtil.musicEnabled);
        assertEquals(9, game.main.screenState);
        Emu.waitFor("the title drop", new Emu.Cond() {
            public boolean ok() {
                return game.main.screenState == 0;
            }
        });
        assertFalse(game.main.introDone);
        // Pressed before introDone, so the cursor must stay at 0.
        Emu.press(-4);
        assertEquals("keys stay dead until the title has landed", 0, game.main.menuIndex);
        Emu.waitFor("the title lands", new Emu.Cond() {
            public boolean ok() {
                return game.main.introDone;
            }
        });
        Emu.press(-4);
        assertEquals(1, game.main.menuIndex);
        assertEquals(7, game.menuImages.length);
    }
}
