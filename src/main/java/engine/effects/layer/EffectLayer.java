// Part of the game's own story engine, written from its callers (StateSerializer).
package engine.effects.layer;

/** Effect mode and the layer last cleared: plain state. */
public class EffectLayer {
    public static int mode, cleared = -1;

    public static void setEffectMode(int m) {
        mode = m;
    }

    public static void clearEffects(int layer) {
        cleared = layer;
    }
}
