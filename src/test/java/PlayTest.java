/*
 * Provides newGame and walkUntil, which the other test classes use, and checks play on the first
 * map: starting, walking, a solid row, the camera limit and the doors between the two maps.
 * newGame chooses entry 0 and confirms with 5, which answers the overwrite question that
 * newGameJob shows first. It then waits for GameCanvas.state 1 plus five frames. Positions are
 * compared against rows of Camera.entries: row 0 is the start of the first map, and rows 1 and 2
 * are where the doors place the hero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.Camera;

import org.junit.Test;

/** Play on a map: a new game opens the first map; the hero walks, turns and passes doors. */
public class PlayTest {
    /** A new game from the menu, up to the hero standing on the first map. */
    static GameCanvas newGame() {
        return newGame(Emu.toMenu(-7));
    }

    /** From the main menu, up to the hero standing on the first map. */
    static GameCanvas newGame(final GameCanvas game) {
        // Entry 0 opens the overwrite question (state 20), and 53 confirms it.
        Emu.choose(0);
        Emu.press(53);
        Emu.waitFor("play", new Emu.Cond() {
            public boolean ok() {
                return GameCanvas.state == 1;
            }
        });
        Emu.frames(5);
        return game;
    }

    @Test
    public void newGameReachesPlay() throws Throwable {
        Emu.run(PlayTest.class, "newGameJob");
    }

    public static void newGameJob() {
        GameCanvas game = Emu.toMenu(-7);
        Emu.choose(0);
        assertEquals("the overwrite question", 20, game.main.screenState);
        Emu.press(-7);
        assertEquals("back returns to the menu", 0, game.main.screenState);
        // gameStep is set to a non-zero value first, so the assertion of 0 afterwards shows that a
        // new game resets it.
        game.gameStep = 5;
        newGame(game);
        assertEquals(0, game.gameStep);
        assertEquals(0, game.gameMode);
        assertTrue(game.running);
        assertEquals(0, game.sceneId);
        assertEquals(0, game.phase);
        assertFalse(game.party.isFinished(0));
        // The hero starts exactly at the first entry of Camera.entries, standing and facing down.
        assertEquals(Camera.entries[0][0], game.party.getX(0));
        assertEquals(Camera.entries[0][1], game.party.getY(0));
        assertEquals("standing, facing down", 7, game.party.getCode(0));
    }

    /** Holds a key until cond holds, then releases it. */
    static void walkUntil(int key, String what, Emu.Cond cond) {
        Emu.hold(key);
        Emu.waitFor(what, cond);
        Emu.release(key);
    }

    @Test
    public void walk() throws Throwable {
        Emu.run(PlayTest.class, "walkJob");
    }

    public static void walkJob() {
        final GameCanvas game = newGame();
        final LevelScene hero = game.party;
        final int y0 = hero.getY(0);
        Emu.hold(-2);
        assertEquals("walk down", 10, hero.getCode(0));
        Emu.waitFor("the hero moves down", new Emu.Cond() {
            public boolean ok() {
                return hero.getY(0) > y0 + 8;
            }
        });
        Emu.release(-2);
        assertEquals("standing again", 7, hero.getCode(0));
        int y1 = hero.getY(0);
        Emu.frames(10);
        assertEquals(y1, hero.getY(0));

        Emu.hold(-1);
        assertEquals("walk up", 9, hero.getCode(0));
        // Eighty frames of holding up are enough to reach the solid row, so the assertions below
        // check where the hero stopped.
        Emu.frames(80);
        Emu.release(-1);
        assertEquals(6, hero.getCode(0));
        // The hero's top edge, y plus its top offset, stays at or below pixel 96, the top of tile
        // row 6 with 16 pixel tiles (6 * 16 = 96).
        assertTrue("the solid row stops the hero", hero.getY(0) + hero.getTopOffset(0) >= 6 * 16);
        assertTrue(hero.getY(0) < y0);

        final int x0 = hero.getX(0);
        Emu.hold(-3);
        assertEquals("walk side", 11, hero.getCode(0));
        assertTrue("left mirrors", hero.isFlipped(0));
        Emu.waitFor("the hero moves left", new Emu.Cond() {
            public boolean ok() {
                return hero.getX(0) < x0 - 8;
            }
        });
        Emu.release(-3);
        assertEquals(8, hero.getCode(0));
        Emu.hold(-4);
        assertFalse("right does not mirror", hero.isFlipped(0));
        Emu.release(-4);

        // Down is held until the camera starts scrolling, then for 150 more frames, so it reaches
        // the bottom of the map.
        Emu.hold(-2);
        Emu.waitFor("the camera follows past its dead zone", new Emu.Cond() {
            public boolean ok() {
                return Camera.getOffsetY() > 0;
            }
        });
        Emu.frames(150);
        Emu.release(-2);
        // The camera stops at map height minus screen height. With the 320 pixel screen, the
        // offset ends 320 pixels short of the map's height.
        assertEquals("within the map", Camera.getMapHeight() - GameCanvas.screenHeight, Camera.getOffsetY());
        // Once the camera can scroll no further, the hero moves down the screen and ends between y
        // 200 and the bottom edge.
        int screenY = hero.getY(0) - Camera.getOffsetY();
        assertTrue(screenY > 200 && screenY < GameCanvas.screenHeight);
    }

    @Test
    public void doors() throws Throwable {
        Emu.run(PlayTest.class, "doorsJob");
    }

    public static void doorsJob() {
        final GameCanvas game = newGame();
        final LevelScene hero = game.party;
        walkUntil(-4, "the door to the second map", new Emu.Cond() {
            public boolean ok() {
                return game.sceneId == 1;
            }
        });
        Emu.frames(3);
        // The x check allows a 24 pixel difference because the held key keeps walking after the
        // door places the hero. The y check is exact.
        assertEquals("placed at the entry, then a few steps on", Camera.entries[1][0], hero.getX(0), 24);
        assertEquals(Camera.entries[1][1], hero.getY(0));
        assertFalse("the second map's enemies", game.stage.isFinished(0));
        walkUntil(-3, "the way back", new Emu.Cond() {
            public boolean ok() {
                return game.sceneId == 0;
            }
        });
        Emu.frames(3);
        assertEquals("placed at the entry, then a few steps on", Camera.entries[2][0], hero.getX(0), 24);
        assertEquals(Camera.entries[2][1], hero.getY(0));
    }
}
