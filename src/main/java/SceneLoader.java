import engine.core.Body;
import engine.core.Camera;

/** Loads a map: its tiles and doors, the units it places, and the hero at the entry asked for. */
public class SceneLoader {
    GameCanvas game;
    /** Marks the final map. */
    boolean pending;
    /** A map is loaded (a new game clears this). */
    boolean loaded;

    SceneLoader(GameCanvas game) {
        this.game = game;
    }

    public void setPending(boolean b) {
        pending = b;
    }

    public void load(int kind, int scene, int spawn) {
        try {
            Camera.loadMap("/map" + scene + ".txt");
        } catch (java.io.IOException e) {
            e.printStackTrace();
            return;
        }
        game.sceneId = scene;
        loaded = true;
        Body party = game.party;
        int[] entry = Camera.entries[spawn < Camera.entries.length ? spawn : 0];
        if (party.isFinished(0)) {
            party.spawn(entry[0], entry[1], (short) 0, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0,
                    (byte) (new int[] {7, 25, 41, 1})[game.phase], (short) -1);
        }
        for (int i = 0; i < party.size(); i++) {
            if (!party.isFinished(i)) {
                party.setPosition(i, entry[0], entry[1]);
            }
        }
        for (int k = 0; k < Camera.units.length; k++) {
            int[] u = Camera.units[k];
            Body pool = u[0] == 0 ? game.npcs : u[0] == 1 ? game.stage : u[0] == 2 ? (Body) game.objects : party;
            pool.spawn(u[2] * 16 + 8, u[3] * 16 + 8, (short) u[1], (byte) 0, (byte) 0, false, "", (byte) u[4],
                    (byte) u[5], (byte) u[6], (short) u[7]);
        }
        Camera.setPosition(entry[0] - GameCanvas.screenWidth / 2, entry[1] - GameCanvas.screenHeight / 2);
    }
}
