import engine.core.Body;

/**
 * The enemy pool (game.stage): enemies placed by the map, the AI flags, timers and damage values
 * that the enemy attacks (UnitBehavior) and hazards (StageSprite) read, and the indexes scripts use.
 */
public class EnemyPool extends Body {
    GameCanvas game;
    boolean trapsEnabled, busy, idleMode, holdMode, chaseMode, fallMode, clearProjectiles;
    boolean jumpRequested, slamActive, slamHit, dropActive;
    int specialFlag, dropX, dropY, impactTimer;
    int contactDamage = 5, chaseDamage = 8, trapDamage = 10;
    int chaseCount, chaseTimer, homingTimer, slamTimer;
    int[][] unitData = new int[size()][10];
    int leaderIndex, targetIndex, spawnIndex, bossIndex, exitIndex, cursorIndex;
    boolean cursorEnabled, cursorLocked, cameraShown, autoMove, resetPending;
    int cameraMode, battleParam, idleTimer, moveTimer, moveX, moveY, stepCount, stepIndex;

    EnemyPool(GameCanvas game) {
        super(true);
        this.game = game;
    }

    /** Shows a damage number at x, y. */
    public void showDamage(int damage, int x, int y, int style) {
    }
}
