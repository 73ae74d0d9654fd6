import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real CMidlet in MicroEmulator's headless host on a 240 x 320 screen. The
 * host loads the MIDlet through its own class loader, so a job runs as a static method of the
 * test class loaded through that same loader (no lambdas there: the host rewrites its classes).
 */
public class Emu {
    /** A condition to wait for. */
    public interface Cond {
        boolean ok();
    }

    /** The record store of every run: "memory" (each run its own) or "file" (under user.home). */
    public static String recordStore = "memory";

    /** Starts the MIDlet and runs test.method() inside the MIDlet's class loader. */
    public static void run(Class test, String method) throws Throwable {
        Headless.main(new String[] {"--rms", recordStore, "--resizableDevice", "240", "320", "CMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Object midlet = MIDletBridge.getCurrentMIDlet();
        ClassLoader loader = midlet.getClass().getClassLoader();
        Class emu = loader.loadClass("Emu");
        emu.getField("midlet").set(null, midlet);
        emu.getField("display").set(null, MIDletBridge.getMIDletAccess((javax.microedition.midlet.MIDlet) midlet).getDisplayAccess());
        try {
            loader.loadClass(test.getName()).getMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** The MIDlet and its display, as the host's class loader sees them. */
    public static CMidlet midlet;
    public static Object display;

    static CMidlet midlet() {
        return midlet;
    }

    /** The running game, set to a short frame time. */
    static GameCanvas game() {
        GameCanvas.frameTime = 5;
        return midlet().game;
    }

    /** Presses and releases a key, leaving the game a few frames to act on it. */
    static void press(int code) {
        hold(code);
        release(code);
    }

    /** Hands a key event to the host's display, as the device's keypad does. */
    static void key(String event, int code) {
        try {
            Class access = Class.forName("org.microemu.DisplayAccess", false, display.getClass().getClassLoader());
            access.getMethod(event, new Class[] {int.class}).invoke(display, new Object[] {new Integer(code)});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void hold(int code) {
        key("keyPressed", code);
        frames(3);
    }

    static void release(int code) {
        key("keyReleased", code);
        frames(3);
    }

    static void frames(int n) {
        try {
            Thread.sleep((long) n * GameCanvas.frameTime + 5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(String what, Cond cond) {
        long end = System.currentTimeMillis() + 20000;
        while (!cond.ok()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            frames(1);
        }
    }

    /** From the start to the main menu with its keys live, the music question answered by key. */
    static GameCanvas toMenu(int musicKey) {
        final GameCanvas game = game();
        waitFor("the music question", new Cond() {
            public boolean ok() {
                return game.main.screenState == 8;
            }
        });
        press(musicKey);
        waitFor("the menu keys are live", new Cond() {
            public boolean ok() {
                return game.main.screenState == 0 && game.main.introDone;
            }
        });
        return game;
    }

    /** Moves the main menu cursor to an entry and confirms it. */
    static void choose(int entry) {
        while (midlet().game.main.menuIndex != entry) {
            press(-4);
        }
        press(53);
    }
}
