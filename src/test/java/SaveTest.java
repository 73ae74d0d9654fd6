/*
 * Three jobs run one after another in one test, each a fresh MIDlet start against the "file"
 * record store under a temporary user.home set by the static block. saveJob plays to the second
 * map, changes life, energy, level, phase, a story flag and the open mission, then exits through
 * the MIDlet and checks record 1. continueJob starts again, continues and compares the restored
 * state with what saveJob recorded. emptiedJob empties the record after the start has found it,
 * then checks that Continue falls back and that the store can be deleted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Save and continue: a game left through the MIDlet's exit is saved; a later start's Continue
 * restores it. Runs share the JVM's record store; what one saw passes to the next as a property.
 */
public class SaveTest {
    static {
        // The static block runs before the first Emu.run, so every run uses the same new temporary
        // directory and the file store starts empty.
        try {
            java.io.File home = java.nio.file.Files.createTempDirectory("save-test").toFile();
            System.setProperty("user.home", home.getPath());
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        Emu.recordStore = "file";
    }

    @Test
    public void saveThenContinue() throws Throwable {
        Emu.run(SaveTest.class, "saveJob");
        Emu.run(SaveTest.class, "continueJob");
        Emu.run(SaveTest.class, "emptiedJob");
    }

    public static void saveJob() {
        final GameCanvas game = PlayTest.newGame();
        PlayTest.walkUntil(-4, "the second map", new Emu.Cond() {
            public boolean ok() {
                return game.sceneId == 1;
            }
        });
        Emu.press(-2);
        LevelScene.life -= 7;
        LevelScene.energy -= 3;
        LevelScene.heroLevel = 2;
        game.phase = 1;
        MissionScene.flags[4] = 1;
        game.mission.openMission(1);
        Emu.frames(3);
        // Position, life and energy are read after the changes and three frames, just before exit,
        // which is when the save is written.
        String seen = game.party.getX(0) + " " + game.party.getY(0) + " " + LevelScene.life + " "
                + LevelScene.energy;
        Emu.midlet.exit();
        assertFalse(game.running);
        byte[] record = ArchiveStore.readRecord((byte) 1, game.serializer.getStateSize());
        assertNotNull("record 1 holds the save", record);
        assertTrue(record[0] != -1);
        // A system property belongs to the whole JVM, so continueJob can read what this run saw.
        System.setProperty("saved", seen);
    }

    public static void continueJob() {
        final GameCanvas game = Emu.toMenu(-7);
        assertTrue("the later start finds the save", game.hasArchive);
        Emu.choose(1);
        Emu.waitFor("play", new Emu.Cond() {
            public boolean ok() {
                return GameCanvas.state == 1;
            }
        });
        Emu.frames(3);
        assertEquals(1, game.sceneId);
        assertEquals(System.getProperty("saved"), game.party.getX(0) + " " + game.party.getY(0) + " "
                + LevelScene.life + " " + LevelScene.energy);
        assertEquals(1, game.phase);
        // The restored phase 1 makes the hero stand at code 24 instead of 7.
        assertEquals("weapon mode 1 stands", 24, game.party.getCode(0));
        assertEquals(2, LevelScene.heroLevel);
        assertEquals(1, MissionScene.flags[4]);
        assertEquals(1, game.mission.missionId);
        assertFalse("the enemies of that map", game.stage.isFinished(0));
        Emu.hold(-2);
        Emu.frames(10);
        Emu.release(-2);
        // After walking down for ten frames the position prefix must differ from the saved one,
        // showing the restored game still takes input.
        assertFalse("play goes on", System.getProperty("saved").startsWith(game.party.getX(0) + " " + game.party.getY(0) + " "));
    }

    /** The save is there at the start but emptied before Continue reads it. */
    public static void emptiedJob() {
        GameCanvas game = Emu.toMenu(-7);
        assertTrue(game.hasArchive);
        // The start has already set hasArchive, so emptying record 1 now makes Continue's read
        // fail rather than the start's check.
        ArchiveStore.emptyArchiveRecord((byte) 1);
        Emu.choose(1);
        Emu.frames(5);
        assertEquals("the no saved game question", 1, game.main.screenState);
        ArchiveStore.deleteArchive();
        // RecordStore.listRecordStores returns null when no record store exists. Since MIDP
        // deletes a store only once it is closed, null shows the failed read closed it.
        assertNull("the failed read closed the store", RecordStore.listRecordStores());
        // Two calls followed by a delete must again leave no stores, covering the path where a
        // start finds the archive.
        ArchiveStore.setArchiveAmount((byte) 1, true);
        ArchiveStore.setArchiveAmount((byte) 1, true);
        ArchiveStore.deleteArchive();
        assertNull("so does a start that finds it", RecordStore.listRecordStores());
    }
}
