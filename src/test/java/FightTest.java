/*
 * Drives combat through the emulator: each job starts from a new game via PlayTest.newGame and
 * checks results by counting live bodies in the game's pools (effects, stage, objects, party).
 * Holding fire (-5) steps the hero through a three-action chain chosen by its facing. The number
 * keys 1, 3, 7 and 9 spend LevelScene.energy on slot skills. Walking right onto the second map
 * meets three type 101 enemies, whose defeat drives a level-up. A spawned type 231 object checks
 * landing damage. Key helpers in Emu wait a few frames after each event, so an assertion right
 * after a press sees the game some frames later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.core.Body;

import org.junit.Test;

/** Fighting: the fire combo, skills paid with energy, enemies and their attacks, level-up. */
public class FightTest {
    /** Live bodies of a type in a pool (action -1: any). */
    static int count(Body pool, int type, int action) {
        // Skips finished entries, then matches type and, only when action is not negative, the
        // action code. For example, count(effects, 200, 6) counts live type 200 effects at action
        // 6, while count(effects, 200, -1) counts them at any action.
        int n = 0;
        for (int i = 0; i < pool.size(); i++) {
            if (!pool.isFinished(i) && pool.getType(i) == type && (action < 0 || pool.getCode(i) == action)) {
                n++;
            }
        }
        return n;
    }

    /** Waits for the chain to wrap to its first step, striking again (a fresh 200 at that action). */
    static void waitStrike(final GameCanvas game, final int code, final int action) {
        Emu.waitFor("the chain wraps to " + code + " and strikes again", new Emu.Cond() {
            public boolean ok() {
                // Both parts are needed: the hero back at the chain's first code alone would also
                // match the first strike, so exactly one type 200 effect at that action marks the
                // new one.
                return game.party.getCode(0) == code && count(game.effects, 200, action) == 1;
            }
        });
    }

    static void waitCode(final LevelScene hero, final int code) {
        Emu.waitFor("hero action " + code, new Emu.Cond() {
            public boolean ok() {
                return hero.getCode(0) == code;
            }
        });
    }

    @Test
    public void fireCombo() throws Throwable {
        Emu.run(FightTest.class, "fireComboJob");
    }

    public static void fireComboJob() {
        GameCanvas game = PlayTest.newGame();
        LevelScene hero = game.party;
        // After newGame the hero stands facing down (code 7), so holding fire starts the down
        // chain, somewhere in 58-60, with a single type 200 effect.
        Emu.hold(-5);
        assertTrue("facing down: 58-60", hero.getCode(0) >= 58 && hero.getCode(0) <= 60);
        assertEquals(1, count(game.effects, 200, -1));
        waitCode(hero, 60);
        waitStrike(game, 58, 6);
        Emu.release(-5);
        // Releasing fire returns the hero to the standing code for its facing, as these steps
        // show: 7 down, 6 up, 8 to the side.
        waitCode(hero, 7);

        // A tap of up turns the hero, so the next hold uses the up chain 55-57 with its effect at
        // action 3.
        Emu.press(-1);
        Emu.hold(-5);
        assertEquals("facing up: 55-57", 55, hero.getCode(0));
        assertEquals(1, count(game.effects, 200, 3));
        waitCode(hero, 57);
        Emu.release(-5);
        waitCode(hero, 6);

        Emu.press(-4);
        Emu.hold(-5);
        assertEquals("facing the side: 61-63", 61, hero.getCode(0));
        assertEquals(1, count(game.effects, 200, 9));
        waitCode(hero, 63);
        waitStrike(game, 61, 9);
        Emu.release(-5);
        waitCode(hero, 8);
        // The side chain was entered with right (-4), which leaves the hero unflipped.
        assertFalse(hero.isFlipped(0));
    }

    @Test
    public void skills() throws Throwable {
        Emu.run(FightTest.class, "skillsJob");
    }

    /** Uses the skill on a key: its action and effect, paid from LevelScene.energy. */
    static void use(final GameCanvas game, int key, int action, int effect, int effectAction) {
        final LevelScene hero = game.party;
        int energy = LevelScene.energy;
        Emu.hold(key);
        if (action > 0) {
            assertEquals(action, hero.getCode(0));
        }
        // "1379".indexOf turns key codes 49, 51, 55 and 57 (the characters '1', '3', '7', '9')
        // into slots 0 to 3. slotItems maps the slot to an item row, and column 3 of that row in
        // itemCosts is the energy it costs. For example, key 51 gives '3', slot 1, cost
        // itemCosts[slotItems[1]][3].
        assertEquals("paid", energy - game.itemCosts[game.slotItems["1379".indexOf((char) key)]][3], LevelScene.energy);
        if (effect > 0) {
            assertTrue("effect " + effect, count(game.effects, effect, effectAction) > 0);
        }
        Emu.release(key);
        done(hero);
    }

    /** Waits for the hero to stand again, then steps if the slot lock is still on. */
    static void done(final LevelScene hero) {
        Emu.waitFor("the skill ends", new Emu.Cond() {
            public boolean ok() {
                return hero.getCode(0) == 7;
            }
        });
        // lastActionSlot is -1 when no slot lock is held, and the following assertion requires
        // that before the next skill.
        if (hero.lastActionSlot != -1) {
            Emu.press(-2); // a step clears the slot lock
        }
        assertEquals(-1, hero.lastActionSlot);
    }

    public static void skillsJob() {
        final GameCanvas game = PlayTest.newGame();
        LevelScene hero = game.party;
        // The run starts with 500 energy. After the skills on keys 1, 3 and 7 it must be 350, so
        // those three costs add up to 150.
        assertEquals(500, LevelScene.energy);
        use(game, 49, 16, 201, 1);
        use(game, 51, 19, 202, 1);
        Emu.hold(55);
        assertEquals(22, hero.getCode(0));
        Emu.waitFor("the shot downward", new Emu.Cond() {
            public boolean ok() {
                return count(game.effects, 203, 4) > 0;
            }
        });
        Emu.release(55);
        assertEquals(350, LevelScene.energy);
        done(hero);
        // Passing 0 for action and effect skips those checks, so only the payment of the key 9
        // skill is asserted.
        use(game, 57, 0, 0, 0);
        // Spends skill 1 while at least 50 energy remains. The next line requires the loop to stop
        // at exactly 0.
        while (LevelScene.energy >= 50) {
            use(game, 49, 16, 201, 1);
        }
        assertEquals(0, LevelScene.energy);
        Emu.hold(49);
        // With no energy, holding the key leaves the hero standing (7), creates no type 201 effect
        // and sets both hud.showNotice and lowEnergy.
        assertEquals("no skill without energy", 7, hero.getCode(0));
        assertEquals(0, count(game.effects, 201, -1));
        assertTrue("the notice", game.hud.showNotice && game.lowEnergy);
        Emu.release(49);
    }

    /** From a new game through the door to the map with the three enemies, facing them. */
    static GameCanvas toEnemies() {
        final GameCanvas game = PlayTest.newGame();
        PlayTest.walkUntil(-4, "the enemies' map", new Emu.Cond() {
            public boolean ok() {
                return game.sceneId == 1;
            }
        });
        // Entering scene 1 must bring exactly three type 101 bodies into the stage pool;
        // enemiesJob and levelUpJob both count down from this.
        assertEquals(3, count(game.stage, 101, -1));
        return game;
    }

    @Test
    public void enemies() throws Throwable {
        Emu.run(FightTest.class, "enemiesJob");
    }

    public static void enemiesJob() {
        final GameCanvas game = toEnemies();
        final int life = LevelScene.life;
        // Waits for both a drop in life and a type 9 body in the stage pool, so a hit with no
        // damage shown does not pass.
        Emu.waitFor("an enemy attack hits and its damage shows", new Emu.Cond() {
            public boolean ok() {
                return LevelScene.life < life && count(game.stage, 9, -1) > 0;
            }
        });
        Emu.hold(-5);
        Emu.waitFor("the hero's attacks defeat an enemy", new Emu.Cond() {
            public boolean ok() {
                return count(game.stage, 101, -1) < 3;
            }
        });
        Emu.release(-5);
    }

    @Test
    public void levelUp() throws Throwable {
        Emu.run(FightTest.class, "levelUpJob");
    }

    public static void levelUpJob() {
        final GameCanvas game = toEnemies();
        LevelScene hero = game.party;
        // Level 1 needs 120 experience. After the three defeats, the asserts below expect level 2
        // with a goal of 300, experience reset to 0, maxEnergy 550, maxLife 1100000, and life
        // above 1000000, which shows it was refilled.
        assertEquals(120, hero.experienceGoal);
        Emu.hold(-5);
        Emu.waitFor("all three defeated, the hero levels up", new Emu.Cond() {
            public boolean ok() {
                return LevelScene.heroLevel == 2;
            }
        });
        // Exactly one type 216 effect must be live when the level-up is seen.
        assertEquals(1, count(game.effects, 216, -1));
        Emu.release(-5);
        assertEquals(0, count(game.stage, 101, -1));
        assertEquals(300, hero.experienceGoal);
        assertEquals(0, LevelScene.experience);
        assertEquals(550, LevelScene.maxEnergy);
        assertEquals(1100000, LevelScene.maxLife);
        assertTrue("life refilled", LevelScene.life > 1000000);
    }

    @Test
    public void droppedObjectLandsOnce() throws Throwable {
        Emu.run(FightTest.class, "dropJob");
    }

    /** A dropped object (231) lands once below stage.dropY: it hurts as it lands, then goes. */
    public static void dropJob() {
        final GameCanvas game = PlayTest.newGame();
        LevelScene hero = game.party;
        int life = LevelScene.life;
        // Setting dropY and spawning both happen while this thread holds the game's monitor, so
        // the two steps are done together.
        synchronized (game) {
            // dropY is set to the hero's y and the object is spawned 159 pixels above the hero, so
            // it falls onto the hero's line and lands there.
            game.stage.dropY = hero.getY(0);
            game.objects.spawn(hero.getX(0), hero.getY(0) - 159, (short) 231, (byte) 0, (byte) 0, false, "", (byte) 0,
                    (byte) 0, (byte) 5, (short) -1);
        }
        Emu.waitFor("it lands and goes", new Emu.Cond() {
            public boolean ok() {
                return count(game.objects, 231, -1) == 0;
            }
        });
        assertTrue(LevelScene.life < life);
        // Ten frames after the object has gone, effectTicks must be back to 0.
        Emu.frames(10);
        assertEquals("the shake is over", 0, game.effectTicks);
    }
}
