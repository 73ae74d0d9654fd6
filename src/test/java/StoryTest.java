/*
 * Walks the hero onto story triggers on the first map, each job starting from a new game through
 * reach, and follows MissionScene's fields while the script runs to its end. Tile coordinates come
 * from pixel positions shifted right by 4 (16 pixel tiles). The static game and m are set by
 * reach, and go, col, row and the RUNNING, IDLE, WITH and ALONE conditions all read them. RUNNING
 * is the script being active. IDLE needs the script inactive and gameState back to 0, while go
 * requires gameState 1 once a script starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import engine.core.Camera;
import engine.story.data.MissionData;
import org.junit.Test;

/**
 * Story on the first map, each job from a new game: trigger cells (triggers.txt) and trigger
 * bodies run Task_0's labels, one per command group, through MissionScene in play.
 */
public class StoryTest {
    /**
     * Both are set by reach. Until then they are null, so the helpers and conditions here only
     * work after reach.
     */
    static GameCanvas game;
    static MissionScene m;

    static int col() {
        // Shifting right by 4 divides by 16: x 392 gives column 24.
        return game.party.getX(0) >> 4;
    }

    static int row() {
        return game.party.getY(0) >> 4;
    }

    static void until(String what, Emu.Cond c) {
        Emu.waitFor(what, c);
    }

    static final Emu.Cond RUNNING = new Emu.Cond() {
        public boolean ok() {
            return m.script.isActive();
        }
    };

    static final Emu.Cond IDLE = new Emu.Cond() {
        public boolean ok() {
            return !m.script.isActive() && GameCanvas.gameState == 0;
        }
    };

    /** Walks to row via, along it to column c, then up or down until row r starts a script. */
    static void go(final int c, int r, final int via) {
        // Moves vertically to row via first, then along it to column c, then steps toward r until
        // a script is active. For example, reach(24, 21) uses via 22: walk to row 22, to column
        // 24, then up (-1), since 21 is less than 22.
        if (row() != via) {
            PlayTest.walkUntil(row() < via ? -2 : -1, "row " + via, new Emu.Cond() {
                public boolean ok() {
                    return row() == via;
                }
            });
        }
        if (col() != c) {
            PlayTest.walkUntil(col() < c ? -4 : -3, "column " + c, new Emu.Cond() {
                public boolean ok() {
                    return col() == c;
                }
            });
        }
        // The condition is RUNNING, not a cell check, so the walk ends as soon as any script
        // starts.
        PlayTest.walkUntil(r > via ? -2 : -1, "the script of (" + c + "," + r + ")", RUNNING);
        // Two frames after the script starts, gameState must be 1, the state IDLE waits to leave.
        Emu.frames(2);
        assertEquals(1, GameCanvas.gameState);
    }

    /** A new game, then the trigger at (c, r), reached from the row below it. */
    static void reach(int c, int r) {
        game = PlayTest.newGame();
        m = game.mission;
        go(c, r, r + 1);
    }

    static void key(int k, String what, Emu.Cond c) {
        Emu.press(k);
        until(what, c);
    }

    @Test
    public void triggerRunsToItsEnd() throws Throwable {
        Emu.run(StoryTest.class, "triggerJob");
    }

    public static void triggerJob() {
        reach(24, 21);
        assertEquals(24, col());
        int y = game.party.getY(0);
        // Holding down while the script runs must not move the hero.
        Emu.hold(-2);
        Emu.frames(10);
        Emu.release(-2);
        assertEquals("the hero's keys wait", y, game.party.getY(0));
        until("the end of the script", IDLE);
        // By its end the script has moved the hero one column right, to column 25.
        assertEquals(25, col());
        final int x = game.party.getX(0);
        PlayTest.walkUntil(-4, "play goes on", new Emu.Cond() {
            public boolean ok() {
                return game.party.getX(0) > x + 8;
            }
        });
    }

    @Test
    public void dialogs() throws Throwable {
        Emu.run(StoryTest.class, "dialogsJob");
    }

    public static void dialogsJob() {
        reach(18, 18);
        // The banner comes first, and its end is seen through the title text starting.
        until("the battle banner", new Emu.Cond() { public boolean ok() { return m.bannerShown; } });
        until("the banner goes", new Emu.Cond() { public boolean ok() { return m.textActive; } });
        assertFalse(m.bannerShown);
        Emu.frames(5);
        assertTrue("the title text scrolls", m.textActive);
        // Each 0 ends the current step: it skips the title text to the subtitle, then closes the
        // subtitle to the dialog scene.
        key(48, "0 skips it; the subtitle", new Emu.Cond() { public boolean ok() { return m.subtitleActive; } });
        assertFalse(m.textActive);
        key(48, "0 closes it; the dialog", new Emu.Cond() { public boolean ok() { return m.sceneActive; } });
        assertFalse(m.subtitleActive);
        assertEquals("the hero speaks", 0, m.sceneSpeaker);
        assertEquals(1, m.scenePose);
        assertNotNull(m.portraitImage);
        assertEquals(120, m.portraitImage.getHeight());
        assertNotNull("the pose image", m.poseImage);
        assertEquals(2, game.textPanel.getPageCount());
        // The page turn is checked right after the press, without a wait. A further 0 passes to
        // the next speaker, and another to the timed message, which ends by itself.
        Emu.press(48);
        assertEquals("0 turns the page", 2, game.textPanel.getPage());
        key(48, "the girl speaks", new Emu.Cond() { public boolean ok() { return m.sceneSpeaker == 2; } });
        assertNotNull(m.portraitImage);
        assertNotNull(m.poseImage);
        key(48, "the timed message", new Emu.Cond() { public boolean ok() { return m.messageShown; } });
        assertFalse(m.sceneActive);
        until("it ends by itself", IDLE);
        assertFalse(m.messageShown);
    }

    @Test
    public void choice() throws Throwable {
        Emu.run(StoryTest.class, "choiceJob");
    }

    public static void choiceJob() {
        reach(21, 18);
        until("the choice", new Emu.Cond() { public boolean ok() { return m.choiceOpen; } });
        Emu.frames(5);
        assertTrue("the script waits for it", m.script.isActive());
        // Down moves the choice to 1, up back to 0, and down again to 1. Fire then confirms index
        // 1, whose label leaves the hero at column 22, row 19.
        Emu.press(-2);
        assertEquals(1, m.choiceIndex);
        Emu.press(-1);
        assertEquals(0, m.choiceIndex);
        Emu.press(-2);
        key(-5, "fire confirms: Task_C_1", IDLE);
        assertFalse(m.choiceOpen);
        assertEquals(22, col());
        assertEquals(19, row());
        // The hero is already on row 19 here, so go only walks to column 21 and then up onto the
        // trigger. Confirming with 5 then leads to row 18 instead.
        go(21, 18, 19);
        until("the choice", new Emu.Cond() { public boolean ok() { return m.choiceOpen; } });
        key(53, "5 confirms: Task_C_0", IDLE);
        assertEquals(22, col());
        assertEquals(18, row());
    }

    @Test
    public void fade() throws Throwable {
        Emu.run(StoryTest.class, "fadeJob");
    }

    public static void fadeJob() {
        reach(24, 18);
        until("the fade", new Emu.Cond() { public boolean ok() { return m.fadeActive; } });
        // The fade uses 40 and 80 for fadeR and fadeB. It is held (fadeState 2) while the label
        // moves the hero, then clears back to fadeLevel 0.
        assertEquals(40, m.fadeR);
        assertEquals(80, m.fadeB);
        until("covered: the label moves the hero", new Emu.Cond() { public boolean ok() { return col() == 25; } });
        assertEquals("held", 2, m.fadeState);
        until("back", IDLE);
        assertFalse(m.fadeActive);
        assertEquals(0, m.fadeLevel);
    }

    @Test
    public void cameraAndUnits() throws Throwable {
        Emu.run(StoryTest.class, "cameraJob");
    }

    public static void cameraJob() {
        reach(18, 21);
        // The largest camera offsets are the map size minus the screen size on each axis.
        final int[] far = {Camera.getMapWidth() - GameCanvas.screenWidth, Camera.getMapHeight() - GameCanvas.screenHeight};
        until("the camera at tile 30,30", new Emu.Cond() {
            public boolean ok() {
                return Camera.getOffsetX() == far[0] && Camera.getOffsetY() == far[1];
            }
        });
        until("on the stage leader", new Emu.Cond() {
            public boolean ok() {
                return Camera.getOffsetX() != far[0];
            }
        });
        assertEquals(0, Camera.getOffsetX());
        until("at tile 18,21", new Emu.Cond() {
            public boolean ok() {
                // 18 * 16 - 120 = 168, which puts tile 18's left edge at the centre of the 240
                // pixel wide screen.
                return Camera.getOffsetX() == 18 * 16 - 120 && Camera.getOffsetY() == far[1];
            }
        });
        until("the end", IDLE);
        assertEquals(19, col());

        // via equals r here, so the final step is up along the same row.
        go(21, 21, 21);
        until("walked to row 23, then to column 23", new Emu.Cond() {
            public boolean ok() {
                return row() == 23 && col() == 23 && game.party.getCode(0) == 8;
            }
        });
        until("placed at layout 5", new Emu.Cond() {
            public boolean ok() {
                return game.party.getX(0) == 175 && game.party.getY(0) == 200;
            }
        });
        until("the end", IDLE);
        assertEquals(6, game.party.getCode(0));
        assertEquals(22, col());
        assertEquals(22, row());
        // indexOf looks up the NPC whose id is 1. It must end at x 400, which is tile column 25
        // (25 * 16).
        int v = game.npcs.indexOf((short) 1);
        assertEquals("the villager moved", 25 * 16, game.npcs.getX(v));
    }

    @Test
    public void waitsAndFlags() throws Throwable {
        Emu.run(StoryTest.class, "waitsJob");
    }

    public static void waitsJob() {
        reach(24, 21);
        // The script raises flagArray[1] together with flags[14]. waitCounter passes 20 while the
        // flag is still raised, and the script stays active after the flag clears until its end.
        until("flagArray[1] raised", new Emu.Cond() { public boolean ok() { return m.flagArray[1] == 1; } });
        assertEquals(1, MissionScene.flags[14]);
        until("a wait counts", new Emu.Cond() { public boolean ok() { return m.waitCounter > 20; } });
        assertEquals(1, m.flagArray[1]);
        until("cleared, the gate passes", new Emu.Cond() { public boolean ok() { return m.flagArray[1] == 0; } });
        assertTrue(m.script.isActive());
        until("the end", IDLE);
    }

    @Test
    public void partner() throws Throwable {
        Emu.run(StoryTest.class, "partnerJob");
    }

    static final Emu.Cond WITH = new Emu.Cond() {
        public boolean ok() {
            // WITH needs phase 3 and a live partner at a party index other than the hero's 0.
            // ALONE needs phase 0 and the partner's entry finished.
            return game.phase == 3 && !game.party.isFinished(game.party.partnerIndex) && game.party.partnerIndex != 0;
        }
    };

    static final Emu.Cond ALONE = new Emu.Cond() {
        public boolean ok() {
            return game.phase == 0 && game.party.isFinished(game.party.partnerIndex);
        }
    };

    public static void partnerJob() {
        reach(18, 24);
        until("38 1: the partner comes", WITH);
        assertEquals(1, MissionScene.selectedIndex);
        assertEquals(100, game.party.getType(game.party.partnerIndex));
        until("38 0: it leaves", ALONE);
        until("38 2: it comes again", WITH);
        until("38 0: it leaves", ALONE);
        until("the end", IDLE);
        assertFalse(game.party.isFinished(0));
        // Under the game's monitor, the hero is turned to face left at standing code 8 before
        // spawnPartner. Exactly one type 100 body must result.
        synchronized (game) {
            game.party.setFlipped(0, true);
            game.party.setAction(0, 8, 0);
            game.party.spawnPartner();
        }
        assertEquals("facing left, free to the right and below: one partner", 1, FightTest.count(game.party, 100, -1));
    }

    @Test
    public void missions() throws Throwable {
        Emu.run(StoryTest.class, "missionsJob");
    }

    public static void missionsJob() {
        reach(21, 24);
        until("mission 1 ends", IDLE);
        assertEquals(1, m.missionId);
        assertEquals(1, game.journal.missionId);
        // Mission 1's end must give two of item 1 and status 3, while the journal is not yet
        // complete.
        assertEquals("rewards", 2, game.inventory.count(1));
        assertEquals("finished", 3, MissionData.getStatus(MissionData.indexOf(1)));
        assertFalse(game.journal.complete);
        synchronized (game) {
            m.endMission(2);
        }
        assertTrue("mission 2 ends while mission 1 was opened last: its own type counts", game.journal.complete);
        go(24, 24, 24);
        until("mission 2 ends", IDLE);
        assertEquals(2, game.journal.missionId);
        assertTrue("complete in the journal", game.journal.complete);
        assertEquals(0, game.inventory.count(2));
    }

    @Test
    public void npcs() throws Throwable {
        Emu.run(StoryTest.class, "npcsJob");
    }

    public static void npcsJob() {
        reach(26, 24);
        final int v = game.npcs.indexOf((short) 1), pad = game.npcs.indexOf((short) 2);
        assertEquals(13, game.npcs.getType(v));
        assertEquals(30, game.npcs.getType(pad));
        until("18 and 23: they stand", new Emu.Cond() {
            public boolean ok() {
                return m.sceneActive && game.npcs.getCode(v) == 0 && game.npcs.getCode(pad) == 0;
            }
        });
        key(48, "the end", IDLE);
        assertEquals("walking again", 1, game.npcs.getCode(v));
        assertEquals(1, game.npcs.getCode(pad));

        // The index of the NPC with id 11 is taken before its trigger body's script runs, since
        // that script finishes the body.
        final int t = game.npcs.indexOf((short) 11);
        go(19, 26, 25);
        until("the trigger body's script (Game_JQ1 plot_1)", new Emu.Cond() { public boolean ok() { return m.sceneActive; } });
        assertTrue(game.npcs.isFinished(t));
        assertEquals("the hero stops there", 7, game.party.getCode(0));
        key(48, "the end", IDLE);

        go(25, 21, 22);
        // The pad finishes the hero's party entry and sets code 82. The next check needs y above
        // 21 * 16 - 32 = 304.
        until("the pad lifts the hero away", new Emu.Cond() { public boolean ok() { return game.party.isFinished(0); } });
        assertEquals(82, game.party.getCode(0));
        // The lift must leave y above 304, two tiles above the top of row 21.
        assertTrue("lifted " + game.party.getY(0), game.party.getY(0) < 21 * 16 - 32);
        until("music 3", new Emu.Cond() { public boolean ok() { return game.enSound == 1; } });
        until("back at his entry", new Emu.Cond() { public boolean ok() { return IDLE.ok() && !game.party.isFinished(0); } });
        // After the lift the hero is back at the first map's start entry, and play resumes with
        // the party entry live again.
        assertEquals(Camera.entries[0][0], game.party.getX(0));
    }
}
