import java.util.Random;

import javax.microedition.lcdui.Graphics;

import engine.core.Body;
import engine.core.Camera;
import engine.core.Collision;

/**
 * The enemy pool (game.stage): enemies placed by the map, the AI flags, timers and damage values
 * that the enemy attacks (UnitBehavior) and hazards (StageSprite) read, and the indexes scripts use.
 * Enemy type 101 actions: 0 stand, 1 walk, 2 attack, 3 hurt, 4 defeated. Type 9 is a damage number.
 */
public class EnemyPool extends Body {
    GameCanvas game;
    Random random = new Random();
    boolean trapsEnabled, busy, idleMode, holdMode, chaseMode, fallMode, clearProjectiles;
    boolean jumpRequested, slamActive, slamHit, dropActive;
    int specialFlag, dropX, dropY, impactTimer;
    int contactDamage = 5, chaseDamage = 8, trapDamage = 10;
    int chaseCount, chaseTimer, homingTimer, slamTimer;
    /** Per body: [0] life (a number's value), [1] attack timer, [2] 1 while its slam is out, [3] attacks made, [4] idle marker + 1. */
    int[][] unitData = new int[size()][10];
    int leaderIndex, targetIndex, spawnIndex, bossIndex, exitIndex, cursorIndex;
    boolean cursorEnabled, cursorLocked, cameraShown, autoMove, resetPending;
    int cameraMode, battleParam, idleTimer, moveTimer, moveX, moveY, stepCount, stepIndex;

    EnemyPool(GameCanvas game) {
        super(true);
        this.game = game;
    }

    public int spawn(int x, int y, short t, byte a, byte b, boolean f, String s, byte tag, byte dir, byte act, short id) {
        int i = super.spawn(x, y, t, a, b, f, s, tag, dir, act, id);
        if (i >= 0) {
            unitData[i] = new int[10];
            unitData[i][0] = 30;
            // enemies of one map keep apart in time and in the attack they start with
            unitData[i][1] = random.nextInt() % 20;
            unitData[i][3] = i;
        }
        return i;
    }

    /** A number rising for a moment at x, y: style 0 or 1 for hits on the hero, 2 on an enemy. */
    public void showDamage(int damage, int x, int y, int style) {
        int n = spawn(x, y - 16, (short) 9, (byte) 0, (byte) 0, false, "", (byte) style, (byte) 0, (byte) 0, (short) -1);
        if (n >= 0) {
            unitData[n][0] = damage;
        }
    }

    public void drawEffects(Graphics g, int i) {
        if (getType(i) == 9) {
            g.setColor(new int[] {0xFF4040, 0xFFA040, 0xFFFFFF}[getTag(i)]);
            g.drawString(String.valueOf(unitData[i][0]), getX(i) - Camera.getOffsetX(), getY(i) - Camera.getOffsetY(),
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    public void onFrame(int i) {
        if (getType(i) == 9) {
            remove(i, true);
        } else if (getType(i) == 101 && getCode(i) == 4) {
            // Defeated: its marker and the mines go, and its experience counts toward the next level.
            idle(i, false);
            clearProjectiles = true;
            remove(i, true);
            LevelScene.experience += 40;
            if (LevelScene.experience >= game.party.experienceGoal) {
                game.party.levelUp();
            }
        }
    }

    /** An enemy stands, walks up to the hero within 128 px and attacks every 50 ticks; hits hurt it. */
    public void onUpdate(int i) {
        if (getType(i) == 101 && getCode(i) < 3) {
            LevelScene hero = game.party;
            int[] d = unitData[i];
            int dx = hero.getX(0) - getX(i), dy = hero.getY(0) - getY(i);
            // The hero's attack box (only combo actions have one) or an effect's hurts it.
            boolean hit = hits(hero, 0, i);
            for (int e = 0; e < game.effects.size(); e++) {
                hit |= hits(game.effects, e, i);
            }
            if (d[2] == 1 && slamHit) {
                LevelScene.life -= contactDamage;
                showDamage(contactDamage, hero.getX(0), hero.getY(0), Math.abs(random.nextInt() % 2));
            }
            if (slamHit || !slamActive) {
                d[2] = 0;
            }
            boolean near = Math.abs(dx) < 128 && Math.abs(dy) < 128;
            idle(i, !near);
            if (hit) {
                d[0] -= 10;
                showDamage(10, getX(i), getY(i), 2);
                setAction(i, d[0] > 0 ? 3 : 4, 0);
            } else if (near && ++d[1] > 50) {
                d[1] = 0;
                setFlipped(i, dx < 0);
                setAction(i, 2, 0);
                attack(i, d[3]++ % 10, hero.getX(0), hero.getY(0));
            } else if (near && getCode(i) != 2 && (Math.abs(dx) > 20 || Math.abs(dy) > 8)) {
                if (getCode(i) != 1) {
                    setAction(i, 1, 0);
                }
                setFlipped(i, dx < 0);
                setVelocity(i, (byte) (dx > 20 ? 2 : dx < -20 ? -2 : 0), (byte) (dy > 8 ? 2 : dy < -8 ? -2 : 0));
                LevelScene.moveBody(this, i, false, hero.blockingTiles);
            } else if (getCode(i) == 1) {
                setAction(i, 0, 0);
            }
        }
        animate(i);
    }

    private boolean hits(Body b, int j, int i) {
        return Collision.overlaps(b.getX(j) + b.getHitX(j), b.getY(j) + b.getHitY(j), b.getHitWidth(j), b.getHitHeight(j),
                getX(i) + getLeftOffset(i), getY(i) + getTopOffset(i), getWidth(i), getHeight(i));
    }

    /** Puts up (or takes down) the idle marker, a type-30 body of the attack pool, over enemy i. */
    private void idle(int i, boolean on) {
        int[] d = unitData[i];
        if (on && d[4] == 0) {
            d[4] = 1 + game.objects.spawn(getX(i), getY(i) - 24, (short) 30, (byte) 0, (byte) 0, false, "", (byte) 0,
                    (byte) 0, (byte) 0, (short) -1);
        } else if (!on && d[4] > 0) {
            game.objects.remove(d[4] - 1, true);
            d[4] = 0;
        }
        idleMode = on;
    }

    /** Attack k of enemy i on the hero at hx, hy: a body of the attack pool and the flags it reads. */
    private void attack(int i, int k, int hx, int hy) {
        int x = getX(i), y = getY(i), t, a = 0;
        byte tag = -1, dir = 0;
        switch (k) {
        case 0: // slam around the enemy, one hit; one slam at a time
            if (slamActive) {
                return;
            }
            t = 10;
            slamActive = true;
            slamHit = false;
            unitData[i][2] = 1;
            break;
        case 1: // trap falling on the hero's cell
            t = 20;
            trapsEnabled = true;
            tag = (byte) Camera.pixelToCol(hx);
            dir = (byte) Camera.pixelToRow(hy);
            x = hx;
            y = hy - 96;
            break;
        case 2: // block dropping past the hero
            t = 111;
            dropActive = true;
            x = hx;
            y = hy - 80;
            break;
        case 3: // shot falling from the top of the view
            t = 112;
            a = 10;
            x = hx;
            y = Camera.getOffsetY() - 8;
            break;
        case 4: // shot chasing the hero
            t = 112;
            a = 9;
            chaseCount++;
            break;
        case 5: // shot waiting in front of the enemy
            t = 112;
            a = 8;
            x += isFlipped(i) ? -24 : 24;
            break;
        case 6: // homing shot
            t = 113;
            a = 9;
            break;
        case 7: // mine at the enemy's feet, until an enemy is defeated
            t = 113;
            a = 8;
            clearProjectiles = false;
            break;
        case 8: // stomp: a one-tick zone
            t = 230;
            jumpRequested = true;
            break;
        default: // object falling on the spot its shadow marks
            t = 231;
            a = 5;
            dropX = x = hx;
            dropY = hy;
            y = hy - 159;
        }
        if (t == 112) {
            fallMode = a == 10;
            chaseMode = a == 9;
            holdMode = a == 8;
        }
        game.objects.spawn(x, y, (short) t, (byte) 0, (byte) 0, isFlipped(i), "", tag, dir, (byte) a, (short) -1);
    }
}
