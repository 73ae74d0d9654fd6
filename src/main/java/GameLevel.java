/*
 * Controls the player actor, which is index 0 of the ActorBase pool, along with a few helper actor
 * kinds for one level. Key presses go through dispatchPress and dispatchRelease to handlers for
 * the current weapon mode. Those handlers pick animation ids, step three-stage combos and, through
 * tryFire and useItem, spend energy on equipped skills. onTileEntered updates one actor index in
 * turn: door transitions between maps and layers, tile collision through the static moveActor
 * helpers, script cells, skill effect timing and the drop sequence, ending with advance. Progress
 * values such as difficulty, energy and spawn limits are static and grow in levelUp, while
 * effects, story, HUD and map state live on the shared GameCanvas.
 */
import core.data.table.CellTable;
import core.engine.ActorBase;
import core.engine.TileMap;
import javax.microedition.lcdui.Graphics;

/**
 * Actor index 0 is treated as the player everywhere below. Other indices are told apart by
 * getKind: kind 0 for the player, 100 for spawned shots, and 215 for an actor that processInput
 * consumes and then removes.
 */
public class GameLevel extends ActorBase {
    /**
     * Shared canvas holding effects, story, HUD, loader, checkpoint, map id, map layer and
     * weaponMode; most handlers here read or write through it.
     */
    GameCanvas game;
    int[] cellBuffer;
    public int speedLevel = 1;

    /**
     * Static snapshot of the last processed actor's box, set in onTileEntered: lastX is the center
     * x, lastTop is y minus half the height, then width and height. Being static, it is shared by
     * all instances and holds whichever index ran last.
     */
    public static int lastX, lastTop, lastWidth, lastHeight;
    public int moveCooldown = 0;
    public int bonusBase = 0;
    /**
     * Raised by one in levelUp and then by levelBonus. Because it is static, it also feeds the
     * spawnTicks and maxSpawnTicks initializers of any GameLevel built later.
     */
    public static int difficulty = 1;
    /**
     * Computed at construction as ((d-1)^2+60)/2*(d-1)*2+120 with integer division, where d is
     * difficulty. For d=1 the middle term is zero, giving 120. For d=2, 61/2=30, times 1 times 2
     * is 60, giving 180. levelUp adds a twentieth of this formula on each call.
     */
    public int spawnTicks = ((difficulty - 1) * (difficulty - 1) + 60) / 2 * (difficulty - 1) * 2 + 60 + 60;
    public static int pauseTicks = 0;
    /**
     * Same formula as spawnTicks, taken once at construction; levelUp does not change it, so it
     * keeps the starting value while spawnTicks grows.
     */
    public int maxSpawnTicks = ((difficulty - 1) * (difficulty - 1) + 60) / 2 * (difficulty - 1) * 2 + 60 + 60;

    public int maxLives = 3;
    /**
     * levelUp raises bonusCap by a tenth with integer division, from 1000000 to 1100000 on the
     * first call, and then copies it into bonusCapNow.
     */
    public static int bonusCap = 1000000;
    public static int bonusCapNow = 1000000;
    public boolean paused = false;
    /**
     * maxEnergy grows by a tenth per levelUp (500, 550, 605), and energy is refilled to it at that
     * point; tryFire subtracts skill costs from energy and clamps it at zero.
     */
    public static int maxEnergy = 500;
    public static int energy = 500;
    /**
     * Each levelUp adds 50 to the first three entries only; the fourth stays at its starting cost.
     */
    public static int[] upgradeCosts = {300, 300, 300, 300};
    public static int tickCounter = 0;
    /**
     * levelUp adds 100 per call.
     */
    public static int reserveAmmo = 20;
    public static int highScore = 0;
    /**
     * levelUp leaves minSpawn as it is and adds 10 to maxSpawnCount and spawnLimit.
     */
    public static int minSpawn = 10;
    public static int maxSpawnCount = 10;
    public static int spawnLimit = 30;
    public int comboCount = 0;
    /**
     * Incremented once per levelUp.
     */
    public static int levelNumber = 0;
    public static int sceneId = 0;
    public static int startX = 0;
    public static int startY = 0;
    public static int endTicks = 0;

    /**
     * 可移动物的尺寸
     */
    public final int actorSize;
    /**
     * 地格图的尺寸
     */
    public final int tileWidth;
    /**
     * Set to 20 in the constructor, like tileWidth; the two half sizes below are derived from
     * them.
     */
    public final int tileHeight;
    public final int halfTileHeight;
    public final int halfTileWidth;
    public boolean dead = false;//是否死亡
    public boolean won = false;//是否通关
    public boolean shooting = false;//是否在射击
    public boolean hasDoorKey = false;//是否有门钥匙
    public boolean exitOpen = false;//出口是否开打开
    public boolean onIce = false;//是否在冰上
    public int frameIndex = 0;//帧索引
    final int startLevel = 0;//本关开始等级
    /**
     * Index of the most recent kind-100 actor seen in onTileEntered; processInput removes that
     * actor together with the kind-215 actor when hitMode is 0.
     */
    int pendingIndex = 0;//暂时指标
    /**
     * Set when a kind-215 actor arrives while game.story is running.
     */
    boolean blockedMove = false;//是否判断移动
    boolean flashing = false;//闪烁
    /**
     * Counts drawFlash calls while flashing: 0 to 2 draw the narrow beam, 3 to 5 the wide one, and
     * the count stops at 5.
     */
    byte flashFrame = 0;//闪烁帧数
    /**
     * Copied into game.weaponMode when a kind-215 actor is handled with hitMode 0.
     */
    byte menuState = 0;
    byte facingX = 0;
    byte facingY = 0;
    int hpTick = 0;
    /**
     * Tile id lists for isInTiles. solidTiles is the default collision set for player movement and
     * the free-cell test in spawnShots; pitTiles, holding 3 and 1, replaces it on map 12 layer 1.
     */
    int[] solidTiles = new int[]{1};
    int[] hazardTiles = new int[]{4};
    int[] pitTiles = new int[]{3, 1};
    /**
     * Distance from the player at which spawnShots probes for and places a shot, equal to one
     * 20-pixel tile here.
     */
    int stepSize = 20;
    /**
     * Player position captured just before moveActor runs in onTileEntered.
     */
    int sourceX;
    int sourceY;
    boolean blocked = false;// 是否在禁止区域行动
    /**
     * Set when a locked door pushes the player back; onTileEntered then opens the HUD dialog
     * instead of loading the next map.
     */
    boolean levelBlocked = false;//是否关卡被阻断
    boolean levelCleared = false;//完成关卡
    boolean hasMap = false;
    boolean inMenu = false;
    /**
     * When true, onTileEntered skips loading a map even with a door underfoot.
     */
    boolean exitReached = false;
    /**
     * Latch for the one-time door on map 11: once it is 1, later entries are pushed back.
     */
    byte keyUsed = 0;
    /**
     * Set to 1 on the last step of the drop sequence in onTileEntered.
     */
    byte showFlag = 0;
    int nextState = 0;//下个状态
    /**
     * Screen-space box of the camera target, refreshed at the top of updateCamera.
     */
    int actorScreenX, actorScreenY, actorWidth, actorHeight;
    /**
     * Largest scroll step allowed this call on each axis, derived from the target's speed.
     */
    int clampX, clampY;
    /**
     * Actor index the camera follows; zero selects the player.
     */
    byte targetIndex = 0;
    /**
     * updateCamera uses defaultHit as the scroll step when the target is still on an axis, and
     * cuts any speed at or above maxHit to maxHit minus 2, which is 14.
     */
    byte defaultHit = 8;//基础命中
    byte maxHit = 16;//最大命中
    /**
     * Size used to center the camera dead zone; with an 80 by 80 box the zone spans x 80 to 160
     * and y 120 to 200 on screen.
     */
    int viewWidth = 240;//可视宽度
    int viewHeight = 320;//可视高度
    int shakeTicks = 0;
    public int levelBonus = 0;//关卡奖分数
    public boolean firing = false;//是否射击
    public boolean rapid = false;//是否速射
    public boolean guarded = false;//是否保护
    /**
     * Number 1 to 4 for the last of the four paired codes pressed. Release handlers only revert
     * the pose when the released code matches it, so pressing a second pair before releasing the
     * first makes the first release do nothing.
     */
    int menuCursor = 0;//光标
    public int scrollX = 0;
    /**
     * Set on a press of -5 or 103 and cleared on its release; processInput only steps combo
     * animations while it is true.
     */
    public boolean keyHeld = false;
    boolean canMove = true;//可否移动
    int wait = 0;
    boolean armed = false;//是否有武器
    boolean pendingUse = false;
    /**
     * Counts player updates since useItem set pendingUse; see the kind-0 step of onTileEntered.
     */
    int useTicks = 0;
    boolean frozen = false;
    /**
     * Skill id last passed to useItem, stored before any mode check.
     */
    byte lastKey = 0;
    /**
     * Skill slot in use, 0 to 3, or -1 when none. tryFire only starts a skill while it is -1;
     * dispatchRelease sets it back, and so does processInput on actions 49 to 51.
     */
    int fireSlot = -1;//射击槽数
    public boolean bombed = false;//是否炸弹
    /**
     * Set once by useItem skill 11; onTileEntered then counts dropTicks and spawns four effects
     * dropDistance pixels around the player.
     */
    public boolean dropping = false;//是否掉落
    public int dropDistance = 60;//掉落距离
    public int dropTicks = 0;
    boolean teleported = false;

    /**
     * super(true) is passed straight to ActorBase; tile sizes are fixed at 20 and actorSize at 0.
     */
    public GameLevel(GameCanvas game) {
        super(true);
        actorSize = 0;
        tileWidth = 20;
        tileHeight = 20;
        // The half sizes read the full sizes, so they must be assigned after them; both come out
        // as 10.
        halfTileHeight = tileHeight / 2;
        halfTileWidth = tileWidth / 2;
        this.game = game;
    }

    /**
     * Per-kind reaction for actor i. Kind 0 steps the player's combo animations and kind 215
     * resolves a pending hit event; other kinds do nothing.
     */
    public void processInput(int i) {
        switch (getKind(i)) {
            case 0: {
                // While keyHeld is set, each call advances one combo cycle by one step. The three
                // if-chains test disjoint ranges (55 to 63, 64 to 72, 73 to 81), so at most one of
                // them changes the action per call. The third step of each cycle spawns an effect
                // and wraps to the first step: for example 58, 59, 60, then back to 58 with effect
                // 200 variant 6.
                if (keyHeld) {
                    if (getAction(0) == 55) {
                        setAction(0, (byte) 56);
                    } else if (getAction(0) == 56) {
                        setAction(0, (byte) 57);
                    } else if (getAction(0) == 57) {
                        // The first time action 57 is reached, comboLock is set and the player's
                        // keyHeld is cleared, so the combo halts on 57 without an effect. Once
                        // comboLock is 1, reaching 57 again spawns effect 200 variant 3 and wraps
                        // to 55.
                        if (game.effects.comboLock == 0) {
                            game.effects.comboLock = 1;
                            game.player.keyHeld = false;
                        } else {
                            game.effects.spawn(getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 3, (short) -1);
                            setAction(0, (byte) 55);
                        }
                    } else if (getAction(0) == 58) {
                        setAction(0, (byte) 59);
                    } else if (getAction(0) == 59) {
                        setAction(0, (byte) 60);
                    } else if (getAction(i) == 60) {
                        setAction(0, (byte) 58);
                        game.effects.spawn(getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 6, (short) -1);
                    } else if (getAction(0) == 61) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 62);
                    } else if (getAction(0) == 62) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 63);
                    } else if (getAction(i) == 63) {
                        setAction(0, (byte) 61);
                        game.effects.spawn(getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 55, (byte) 0, (byte) 9, (short) -1);
                    }
                    // The second weapon's cycles (64 to 72) use effect 204 and the third's (73 to
                    // 81) use effect 206. The cycles that call setFlipped pass isFlipped(0) on to
                    // their effect.
                    if (getAction(0) == 64) {
                        setAction(0, (byte) 65);
                    } else if (getAction(0) == 65) {
                        setAction(0, (byte) 66);
                    } else if (getAction(0) == 66) {
                        game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 7, (short) -1);
                        setAction(0, (byte) 64);
                    } else if (getAction(0) == 67) {
                        setAction(0, (byte) 68);
                    } else if (getAction(0) == 68) {
                        setAction(0, (byte) 69);
                    } else if (getAction(i) == 69) {
                        setAction(0, (byte) 67);
                        game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 10, (short) -1);
                    } else if (getAction(0) == 70) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 71);
                    } else if (getAction(0) == 71) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 72);
                    } else if (getAction(i) == 72) {
                        setAction(0, (byte) 70);
                        game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 55, (byte) 0, (byte) 13, (short) -1);
                    }
                    if (getAction(0) == 73) {
                        setAction(0, (byte) 74);
                    } else if (getAction(0) == 74) {
                        setAction(0, (byte) 75);
                    } else if (getAction(0) == 75) {
                        game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 5, (short) -1);
                        setAction(0, (byte) 73);
                    } else if (getAction(0) == 76) {
                        setAction(0, (byte) 77);
                    } else if (getAction(0) == 77) {
                        setAction(0, (byte) 78);
                    } else if (getAction(i) == 78) {
                        setAction(0, (byte) 76);
                        game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 8, (short) -1);
                    } else if (getAction(0) == 79) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 80);
                    } else if (getAction(0) == 80) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 81);
                    } else if (getAction(i) == 81) {
                        setAction(0, (byte) 79);
                        game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 55, (byte) 0, (byte) 11, (short) -1);
                    }
                }
                // Actions 49 to 51 release the active skill slot so that tryFire can start
                // another.
                if (getAction(i) == 49 || getAction(i) == 50 || getAction(i) == 51) {
                    fireSlot = -1;
                }
            }
            // Kind 0 returns here, so it never falls into the kind-215 handling.
            return;
            // Checks run in order, and every branch removes actor i. A running story just drops
            // it, a restore request reloads the current checkpoint, and otherwise
            // GameFlags.hitMode picks the outcome.
            case 215: {
                if (game.story.running) {
                    setRemoved(i, true);
                    blockedMove = true;
                } else if (game.story.restoreRequested) {
                    game.story.restoreRequested = false;
                    game.checkpoint.restore(game.checkpoint.current, true);
                    setRemoved(i, true);
                } else if (GameFlags.hitMode == 0) {
                    game.story.hitHandled = true;
                    setRemoved(i, true);
                    setRemoved(pendingIndex, true);
                    game.weaponMode = menuState;
                    if (game.weaponMode == 0) {
                        if (getAction(0) == 9 || getAction(0) == 0 || getAction(0) == 6) {
                            playAction(0, 6, 0);
                        } else if (getAction(0) == 10 || getAction(0) == 1 || getAction(0) == 7) {
                            playAction(0, 7, 0);
                        } else if (getAction(0) == 11 || getAction(0) == 2 || getAction(0) == 8) {
                            setFlipped(0, isFlipped(0));
                            playAction(0, 8, 0);
                        }
                    } else if (game.weaponMode == 1) {
                        if (getAction(0) == 27 || getAction(0) == 24 || getAction(0) == 0) {
                            playAction(0, 24, 0);
                        } else if (getAction(0) == 28 || getAction(0) == 25 || getAction(0) == 1) {
                            playAction(0, 25, 0);
                        } else if (getAction(0) == 29 || getAction(0) == 26 || getAction(0) == 2) {
                            setFlipped(0, isFlipped(0));
                            playAction(0, 26, 0);
                        }
                    } else if (game.weaponMode == 2) {
                        if (getAction(0) == 43 || getAction(0) == 40 || getAction(0) == 0) {
                            playAction(0, 40, 0);
                        } else if (getAction(0) == 44 || getAction(0) == 41 || getAction(0) == 1) {
                            playAction(0, 41, 0);
                        } else if (getAction(0) == 45 || getAction(0) == 42 || getAction(0) == 2) {
                            setFlipped(0, isFlipped(0));
                            playAction(0, 42, 0);
                        }
                    }
                } else if (GameFlags.hitMode == 1) {
                    spawnShots();
                    game.story.hitHandled = true;
                    setRemoved(i, true);
                } else if (GameFlags.hitMode == 2) {
                    if (game.weaponMode == 0) {
                        if (getAction(0) == 9 || getAction(0) == 6) {
                            playAction(0, 0, 0);
                        } else if (getAction(0) == 10 || getAction(0) == 7) {
                            playAction(0, 1, 0);
                        } else if (getAction(0) == 11 || getAction(0) == 8) {
                            setFlipped(0, isFlipped(0));
                            playAction(0, 2, 0);
                        }
                    } else if (game.weaponMode == 1) {
                        if (getAction(0) == 27 || getAction(0) == 24) {
                            playAction(0, 0, 0);
                        } else if (getAction(0) == 28 || getAction(0) == 25) {
                            playAction(0, 1, 0);
                        } else if (getAction(0) == 29 || getAction(0) == 26) {
                            setFlipped(0, isFlipped(0));
                            playAction(0, 2, 0);
                        }
                    } else if (game.weaponMode == 2) {
                        if (getAction(0) == 43 || getAction(0) == 40) {
                            playAction(0, 0, 0);
                        } else if (getAction(0) == 44 || getAction(0) == 41) {
                            playAction(0, 1, 0);
                        } else if (getAction(0) == 45 || getAction(0) == 42) {
                            setFlipped(0, isFlipped(0));
                            playAction(0, 2, 0);
                        }
                    }
                    spawnShots();
                    game.story.hitHandled = true;
                    setRemoved(i, true);
                } else setRemoved(i, true);
            }
        }
    }

    /**
     * Draws the kind-0 beam for actor i at its world x minus TileMap's camera x. The clip is reset
     * to the whole screen first, even when flashing is off.
     */
    public void drawFlash(Graphics graphics, int i) {
        switch (getKind(i)) {
            case 0: {
                graphics.setClip(0, 0, game.screenWidth, game.screenHeight);
                if (!flashing) break;
                // Frames 0 to 2 draw seven one-pixel columns from x-3 to x+3, dark at the edges
                // and white in the middle. Frames 3 to 5 draw a 13-pixel band from x-6 to x+6 in
                // the same colors, as columns of widths 2, 1, 2, 3, 2, 1, 2.
                switch (flashFrame) {
                    case 0:
                    case 1:
                    case 2: {
                        graphics.setColor(72, 82, 118);
                        graphics.fillRect(getX(i) - TileMap.cameraX() - 3, getY(i) - TileMap.cameraY(), 1, game.screenHeight - getY(i));
                        graphics.setColor(96, 176, 199);
                        graphics.fillRect(getX(i) - TileMap.cameraX() - 2, getY(i) - TileMap.cameraY(), 1, game.screenHeight - getY(i));
                        graphics.setColor(183, 214, 228);
                        graphics.fillRect(getX(i) - TileMap.cameraX() - 1, getY(i) - TileMap.cameraY(), 1, game.screenHeight - getY(i));
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(getX(i) - TileMap.cameraX(), getY(i) - TileMap.cameraY(), 1, game.screenHeight - getY(i));
                        graphics.setColor(183, 214, 228);
                        graphics.fillRect(getX(i) - TileMap.cameraX() + 1, getY(i) - TileMap.cameraY(), 1, game.screenHeight - getY(i));
                        graphics.setColor(96, 176, 199);
                        graphics.fillRect(getX(i) - TileMap.cameraX() + 2, getY(i) - TileMap.cameraY(), 1, game.screenHeight - getY(i));
                        graphics.setColor(72, 82, 118);
                        graphics.fillRect(getX(i) - TileMap.cameraX() + 3, getY(i) - TileMap.cameraY(), 1, game.screenHeight - getY(i));
                    }
                    break;
                    case 3:
                    case 4:
                    case 5: {
                        graphics.setColor(72, 82, 118);
                        graphics.fillRect(getX(i) - TileMap.cameraX() - 6, getY(i) - TileMap.cameraY(), 2, game.screenHeight - getY(i));
                        graphics.setColor(96, 176, 199);
                        graphics.fillRect(getX(i) - TileMap.cameraX() - 4, getY(i) - TileMap.cameraY(), 1, game.screenHeight - getY(i));
                        graphics.setColor(183, 214, 228);
                        graphics.fillRect(getX(i) - TileMap.cameraX() - 3, getY(i) - TileMap.cameraY(), 2, game.screenHeight - getY(i));
                        graphics.setColor(255, 255, 255);
                        graphics.fillRect(getX(i) - TileMap.cameraX() - 1, getY(i) - TileMap.cameraY(), 3, game.screenHeight - getY(i));
                        graphics.setColor(183, 214, 228);
                        graphics.fillRect(getX(i) - TileMap.cameraX() + 2, getY(i) - TileMap.cameraY(), 2, game.screenHeight - getY(i));
                        graphics.setColor(96, 176, 199);
                        graphics.fillRect(getX(i) - TileMap.cameraX() + 4, getY(i) - TileMap.cameraY(), 1, game.screenHeight - getY(i));
                        graphics.setColor(72, 82, 118);
                        graphics.fillRect(getX(i) - TileMap.cameraX() + 5, getY(i) - TileMap.cameraY(), 2, game.screenHeight - getY(i));
                    }
                    break;
                }
                // flashFrame counts up once per call and is held at 5, so after three narrow
                // frames the wide form repeats for as long as flashing stays true.
                ++flashFrame;
                if (flashFrame <= 5) break;
                flashFrame = 5;
            }
            break;
        }
    }

    /**
     * Places a kind-100 shot next to the player according to the pose group action 0 belongs to.
     * Each group tries up to three cells stepSize away and uses the first one not in solidTiles.
     * If all three are solid, no shot is made, but the base pose is still played and weaponMode is
     * set to 3, which routes later paired-code presses to moveMenuCursor3. Actions outside the
     * three groups change nothing.
     */
    public void spawnShots() {
        // Variant-0 group: tries smaller x, then larger x, then smaller y. With the player at
        // (100, 200), the probes are (80, 200), (120, 200) and (100, 180).
        if (getAction(0) == 0 || getAction(0) == 9 || getAction(0) == 27 || getAction(0) == 43 || getAction(0) == 3 || getAction(0) == 6 || getAction(0) == 24 || getAction(0) == 40) {
            if (!isInTiles(getX(0) - stepSize, getY(0), solidTiles)) {
                spawnActor(getX(0) - stepSize, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 11);
            } else if (!isInTiles(getX(0) + stepSize, getY(0), solidTiles)) {
                spawnActor(getX(0) + stepSize, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 11);
            } else if (!isInTiles(getX(0), getY(0) - stepSize, solidTiles)) {
                spawnActor(getX(0), getY(0) - stepSize, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 11);
            }
            playAction(0, 0, 0);
            game.weaponMode = 3;
        } else if (getAction(0) == 1 || getAction(0) == 10 || getAction(0) == 28 || getAction(0) == 44 || getAction(0) == 7 || getAction(0) == 4 || getAction(0) == 25 || getAction(0) == 41) {
            if (!isInTiles(getX(0) + stepSize, getY(0), solidTiles)) {
                spawnActor(getX(0) + stepSize, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 1, (short) 11);
            } else if (!isInTiles(getX(0) - stepSize, getY(0), solidTiles)) {
                spawnActor(getX(0) - stepSize, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 1, (short) 11);
            } else if (!isInTiles(getX(0), getY(0) + stepSize, solidTiles)) {
                spawnActor(getX(0), getY(0) + stepSize, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 1, (short) 11);
            }
            playAction(0, 1, 0);
            game.weaponMode = 3;
        } else if (getAction(0) == 2 || getAction(0) == 11 || getAction(0) == 29 || getAction(0) == 45 || getAction(0) == 8 || getAction(0) == 5 || getAction(0) == 26 || getAction(0) == 42) {
            // The variant-2 group depends on the flip. Flipped tries larger x first and passes
            // flip true to the shot; unflipped tries smaller x first with flip false. Both then
            // try larger y and then smaller y.
            if (isFlipped(0)) {
                if (!isInTiles(getX(0) + stepSize, getY(0), solidTiles)) {
                    spawnActor(getX(0) + stepSize, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!isInTiles(getX(0), getY(0) + stepSize, solidTiles)) {
                    spawnActor(getX(0), getY(0) + stepSize, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!isInTiles(getX(0), getY(0) - stepSize, solidTiles)) {
                    spawnActor(getX(0), getY(0) - stepSize, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                }
                setFlipped(0, isFlipped(0));
                playAction(0, 2, 0);
                game.weaponMode = 3;
            } else {
                if (!isInTiles(getX(0) - stepSize, getY(0), solidTiles)) {
                    spawnActor(getX(0) - stepSize, getY(0), (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!isInTiles(getX(0), getY(0) + stepSize, solidTiles)) {
                    spawnActor(getX(0), getY(0) + stepSize, (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!isInTiles(getX(0), getY(0) - stepSize, solidTiles)) {
                    spawnActor(getX(0), getY(0) - stepSize, (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                }
                setFlipped(0, isFlipped(0));
                playAction(0, 2, 0);
                game.weaponMode = 3;
            }
        }
    }

    /**
     * Updates one actor index in this order: door handling, box snapshot, per-kind movement,
     * script cells, skill effect timing, the drop sequence, and finally advance. The door section
     * reads actor 0's position whatever index is passed.
     */
    public void onTileEntered(int index) {
        // 门格数据：ss[0] 目标场景，ss[1] 出生点，ss[2] 门的种类
        short[] ss = TileMap.doorAt(getX(0), getY(0));
        // A value of -1 in ss[0] means there is no door under the player, and blocked suppresses
        // all door handling. The per-map branches below only choose game.mapLayer or push the
        // player back; the actual map change happens after them.
        if (!blocked && ss[0] != -1) {
            // On map 3 layer 0, with progress[0] set and chapterFlags[2] still 0, the door ends
            // the level through the transition and setState instead. The early return also skips
            // the movement and advance steps below for this call.
            if (game.mapId == 3 && game.mapLayer == 0) {
                if (GameFlags.progress[0] == 1) {
                    if (game.chapterFlags[2] == 0) {
                        exitReached = true;
                        game.transition.begin();
                        game.setState(0, 3);
                        return;
                    }
                    if (ss[2] == 0) {
                        game.mapLayer = 1;
                    }
                }
                System.out.println("碰到出口门");
            }
            // This is a new if, not an else-if, so the map 3 branch above is followed by this
            // chain, which map 3 does not match.
            if (game.mapId == 4 && game.mapLayer == 1) {
                // The progress flag decides whether door kind 1 leads to layer 1; without it, door
                // kinds 0 and 1 both give layer 0.
                if (GameFlags.progress[6] == 1) {
                    if (ss[2] == 0) {
                        game.mapLayer = 0;
                    } else if (ss[2] == 1) {
                        game.mapLayer = 1;
                    }
                } else {
                    if (ss[2] == 0) {
                        game.mapLayer = 0;
                    } else if (ss[2] == 1) {
                        game.mapLayer = 0;
                    }
                }
            } else if (game.mapId == 5 && game.mapLayer == 0) {
                if (GameFlags.progress[0] == 1) {
                    if (ss[2] == 0) {
                        game.mapLayer = 1;
                    } else if (ss[2] == 1) {
                        game.mapLayer = 0;
                    }
                } else {
                    if (ss[2] == 0) {
                        game.mapLayer = 1;
                    } else if (ss[2] == 1) {
                        game.mapLayer = 0;
                    }
                }
            } else if (game.mapId == 5 && game.mapLayer == 1) {
                if (GameFlags.progress[1] == 1) {
                    if (ss[2] == 1) {
                        game.mapLayer = 1;
                    } else if (ss[2] == 0) {
                        game.mapLayer = 1;
                    }
                } else {
                    if (ss[2] == 1) {
                        game.mapLayer = 0;
                    } else if (ss[2] == 0) {
                        game.mapLayer = 1;
                    }
                }
            } else if (game.mapId == 6 && game.mapLayer == 0) {
                // Door kind 1 on map 6 only passes at story stage 6. Otherwise the player gets
                // that weapon mode's standing pose (6, 24 or 40, or 0 outside modes 0 to 2) and is
                // moved back to (366, 336), and levelBlocked makes the code below open the dialog
                // rather than load a map.
                if (ss[2] == 1) {
                    if (game.story.stage == 6) {
                        game.mapLayer = 0;
                    } else {
                        if (game.weaponMode == 0) {
                            playAction(0, 6, 0);
                        } else if (game.weaponMode == 1) {
                            playAction(0, 24, 0);
                        } else if (game.weaponMode == 2) {
                            playAction(0, 40, 0);
                        } else playAction(0, 0, 0);
                        this.setPosition(0, 366, 336);
                        levelBlocked = true;
                    }
                } else if (ss[2] == 0) {
                    game.mapLayer = 0;
                }
            } else if (game.mapId == 6 && game.mapLayer == 1) {
                // Layer 1 of map 6 only acts when progress[1] is set; without it the layer is left
                // as it is.
                if (GameFlags.progress[1] == 1) {
                    if (ss[2] == 0) {
                        game.mapLayer = 1;
                    } else if (ss[2] == 1) {
                        if (game.story.stage == 6) {
                            game.mapLayer = 0;
                        } else {
                            if (game.weaponMode == 0) {
                                playAction(0, 6, 0);
                            } else if (game.weaponMode == 1) {
                                playAction(0, 24, 0);
                            } else if (game.weaponMode == 2) {
                                playAction(0, 40, 0);
                            } else playAction(0, 0, 0);
                            this.setPosition(0, 366, 336);
                            levelBlocked = true;
                        }
                    } else if (ss[2] == 2) {
                        game.mapLayer = 0;
                    }
                }
            } else if (game.mapId == 7 && game.mapLayer == 0) {
                // Without progress[1], any door on map 7 layer 0 sets the layer to 0.
                if (GameFlags.progress[1] == 1) {
                    if (ss[2] == 0) {
                        game.mapLayer = 1;
                    }
                } else {
                    game.mapLayer = 0;
                }
            } else if (game.mapId == 9) {
                if (ss[2] == 0) {
                    game.mapLayer = 1;
                }
            } else if (game.mapId == 10 && game.mapLayer == 0) {
                if (ss[2] == 1) {
                }
            } else if (game.mapId == 11 && game.mapLayer == 0) {
                if (GameFlags.progress[2] == 1) {
                    if (ss[2] == 1) {
                        // One-time pass on map 11: at story stage 13 the first entry sets keyUsed
                        // and moves to layer 1. Every other entry is pushed back to (297, 100) and
                        // blocked.
                        if (game.story.stage == 13 && keyUsed == 0) {
                            keyUsed = 1;
                            game.mapLayer = 1;
                        } else {
                            if (game.weaponMode == 0) {
                                playAction(0, 6, 0);
                            } else if (game.weaponMode == 1) {
                                playAction(0, 24, 0);
                            } else if (game.weaponMode == 2) {
                                playAction(0, 40, 0);
                            } else playAction(0, 0, 0);
                            this.setPosition(0, 297, 100);
                            levelBlocked = true;
                        }
                    }
                } else if (ss[2] == 0) {
                    game.mapLayer = 0;
                } else if (ss[2] == 1) {
                    game.mapLayer = 0;
                } else if (ss[2] == 2) {
                    game.mapLayer = 0;
                }
            } else if (game.mapId == 12 && game.mapLayer == 1) {
                // On map 12 layer 1 with progress[2] set, the door only changes layer once
                // game.hud.answered is true. Before that, exitReached is set, so no map is loaded.
                if (GameFlags.progress[2] == 1) {
                    if (ss[2] == 0) {
                        if (game.hud.answered) {
                            game.mapLayer = 0;
                        } else exitReached = true;
                    }
                } else if (ss[2] == 0) {
                    game.mapLayer = 0;
                }
            } else if (game.mapId == 15 && game.mapLayer == 0) {
                if (GameFlags.progress[3] == 1) {
                    if (ss[2] == 1) {
                        game.mapLayer = 1;
                    } else if (ss[2] == 0) {
                        game.mapLayer = 0;
                    }
                } else {
                    if (ss[2] == 1) {
                        game.mapLayer = 0;
                    } else if (ss[2] == 0) {
                        game.mapLayer = 0;
                    }
                }
            } else if (game.mapId == 16 && game.mapLayer == 0) {
            } else if (game.mapId == 16 && game.mapLayer == 1) {
                if (GameFlags.progress[3] == 1) {
                    if (ss[2] == 1) {
                        game.mapLayer = 0;
                    }
                    if (ss[2] == 0) {
                        game.mapLayer = 0;
                    }
                }
            } else if (game.mapId == 17) {
                // Map 17 on any layer: door kind 0 leads to layer 1 only once progress[3] is set.
                if (GameFlags.progress[3] == 1 && ss[2] == 0) {
                    game.mapLayer = 1;
                }
            } else if (game.mapId == 24 && game.mapLayer == 0) {
                if (ss[2] == 1) {
                    // Door kind 1 on map 24 layer 0 opens only at story stage 26, step 0;
                    // otherwise the player is pushed back to (253, 200) and blocked.
                    if (game.story.stage == 26 && game.story.step == 0) {
                        game.mapLayer = 0;
                    } else {
                        if (game.weaponMode == 0) {
                            playAction(0, 6, 0);
                        } else if (game.weaponMode == 1) {
                            playAction(0, 24, 0);
                        } else if (game.weaponMode == 2) {
                            playAction(0, 40, 0);
                        } else playAction(0, 0, 0);
                        this.setPosition(0, 253, 200);
                        levelBlocked = true;
                    }
                }
            }

            // Commit step. With no exit flag and no block, the door's spawn point and target map
            // are stored. Then phase 3 is set, the scene is reset, and the loader is given door
            // kind, map and spawn point, in that order.
            if (!exitReached) {
                if (!levelBlocked) {
                    game.spawnPoint = (byte) ss[1];
                    game.mapId = ss[0];
                    System.out.println("进入下个场景==" + game.mapId);
                    // mapId already holds the destination here, so this tests entry into map 24
                    // through a kind-0 door; at story stage 28 it marks the final map on both the
                    // loader and the canvas.
                    if (game.mapId == 24 && ss[2] == 0) {
                        if (game.story.stage == 28) {
                            game.loader.setFinal(true);
                            game.finalMap = true;
                        }
                    }
                    GameCanvas.setPhase((byte) 3);
                    game.resetScene();
                    game.loader.loadMap(ss[2], ss[0], ss[1]);
                } else {
                    game.hud.dialogOpen = true;
                    levelCleared = true;
                }
            }
        }

        // Snapshot of the box of actor index, taken on every call that gets past the door section.
        lastX = getX(index);
        lastTop = getY(index) - getHeight(index) / 2;
        lastWidth = getWidth(index);
        lastHeight = getHeight(index);

        switch (getKind(index)) {
            // The player keeps its pre-move position, then moves with collision against pitTiles
            // on map 12 layer 1 or against solidTiles elsewhere, with screen clamping off.
            case 0: {
                sourceX = getX(index);
                sourceY = getY(index);
                if (game.mapId == 12 && game.mapLayer == 1) {
                    moveActor(this, index, false, pitTiles);
                } else {
                    moveActor(this, index, false, solidTiles);
                }
                // pendingUse lasts two player updates. useItem sets it with useTicks 0; the first
                // update raises useTicks to 1, and the second raises it to 2, which is above 1 and
                // clears both.
                if (pendingUse) {
                    ++useTicks;
                    if (useTicks > 1) {
                        useTicks = 0;
                        pendingUse = false;
                    }
                }
                // Action 82 sets the velocity pair to 0 and -5 after this call's move, so it only
                // takes effect on the next move.
                if (getAction(index) == 82) {
                    setVelocity(index, (byte) 0, (byte) -5);
                }
            }
            break;
            // Remembers the shot so that processInput can remove it with the next kind-215 event.
            case 100: {
                pendingIndex = index;
            }
            break;
        }

        // Script cells fire only while the player has a non-zero velocity. CellTable.find looks up
        // the map and the tile under the player. A result of 0 or more turns a moving pose into
        // its standing pose (9 to 6, 27 to 24, 43 to 40 and so on) before the story runner
        // executes the cell's script.
        if (getKind(index) == 0) {
            if (getVelocityX(index) != 0 || getVelocityY(index) != 0) {
                int res = CellTable.find(game.mapId, 0, TileMap.xToCol(getX(0)), TileMap.yToRow(getY(0)));
                if (res >= 0) {
                    if (getAction(0) == 9) {
                        playAction(0, 6, 0);
                    } else if (getAction(0) == 10) {
                        playAction(0, 7, 0);
                    } else if (getAction(0) == 11) {
                        playAction(0, 8, 0);
                    } else if (getAction(0) == 27) {
                        playAction(0, 24, 0);
                    } else if (getAction(0) == 28) {
                        playAction(0, 25, 0);
                    } else if (getAction(0) == 29) {
                        playAction(0, 26, 0);
                    } else if (getAction(0) == 43) {
                        playAction(0, 40, 0);
                    } else if (getAction(0) == 44) {
                        playAction(0, 41, 0);
                    } else if (getAction(0) == 45) {
                        playAction(0, 42, 0);
                    }
                    setFlipped(0, isFlipped(0));
                    game.story.runner.run(CellTable.scriptAt(res));
                }
            }
        }

        // Skills with actions 21 to 23 spawn their effects here on frame 1, tick 1 of the
        // animation, so each pass spawns them once. The second effect's id goes into trackedIds as
        // a five-slot ring: after the fifth store trackedCount is 5, which is above 4, so
        // trackedFull becomes 1 and the count restarts at 0.
        if (getAction(index) == 21) {
            if (getFrame(index) == 1 && getFrameTick(index) == 1) {
                game.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, false, "", (byte) 23, (byte) 0, (byte) 2, (short) -1);
                game.effects.trackedIds[game.effects.trackedCount] = game.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, false, "", (byte) 21, (byte) 0, (byte) 3, (short) -1);
                ++game.effects.trackedCount;
                if (game.effects.trackedCount > 4) {
                    game.effects.trackedFull = 1;
                    game.effects.trackedCount = 0;
                }
            }
        } else if (getAction(index) == 22) {
            if (getFrame(index) == 1 && getFrameTick(index) == 1) {
                game.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, false, "", (byte) 22, (byte) 0, (byte) 1, (short) -1);
                game.effects.trackedIds[game.effects.trackedCount] = game.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, false, "", (byte) 22, (byte) 0, (byte) 4, (short) -1);
                ++game.effects.trackedCount;
                if (game.effects.trackedCount > 4) {
                    game.effects.trackedFull = 1;
                    game.effects.trackedCount = 0;
                }
            }
        } else if (getAction(index) == 23) {
            if (getFrame(index) == 1 && getFrameTick(index) == 1) {
                game.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 23, (byte) 0, (byte) 2, (short) -1);
                game.effects.trackedIds[game.effects.trackedCount] = game.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 23, (byte) 0, (byte) 5, (short) -1);
                ++game.effects.trackedCount;
                if (game.effects.trackedCount > 4) {
                    game.effects.trackedFull = 1;
                    game.effects.trackedCount = 0;
                }
            }
        }

        // Drop sequence started by useItem skill 11. At ticks 10, 20, 30 and 40, an effect appears
        // dropDistance (60) pixels at larger y, smaller x, smaller y and larger x, and the last
        // one sets showFlag. dropTicks is raised on every call whatever the index, so the timing
        // counts calls rather than player updates; past 40 it keeps rising with no further spawns
        // here.
        if (dropping) {
            ++dropTicks;
            if (dropTicks == 10) {
                game.effects.spawn(getX(0), getY(0) + dropDistance, (short) 206, (byte) 0, (byte) 0, false, "", (byte) 52, (byte) 0, (byte) 4, (short) -1);
            } else if (dropTicks == 20) {
                game.effects.spawn(getX(0) - dropDistance, getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 52, (byte) 0, (byte) 4, (short) -1);
            } else if (dropTicks == 30) {
                game.effects.spawn(getX(0), getY(0) - dropDistance, (short) 206, (byte) 0, (byte) 0, false, "", (byte) 52, (byte) 0, (byte) 4, (short) -1);
            } else if (dropTicks == 40) {
                game.effects.spawn(getX(0) + dropDistance, getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 52, (byte) 1, (byte) 4, (short) -1);
                showFlag = 1;
            }

        }
        // Runs last, after every position and action change above, handing the actor to
        // ActorBase's advance step.
        advance(index);
    }

    /**
     * For Integer.MIN_VALUE the negation overflows and the result stays negative.
     */
    public int abs(int i) {
        return i < 0 ? -i : i;
    }

    /**
     * Scrolls the tile map so the target stays inside a central 80 by 80 dead zone, moving at most
     * clampX or clampY per call on each axis, then applies both axes together.
     */
    public void updateCamera() {
        actorScreenX = getX(targetIndex) + getOffsetX(targetIndex) - TileMap.cameraX();
        actorScreenY = getY(targetIndex) + getOffsetY(targetIndex) - TileMap.cameraY();
        actorWidth = getWidth(targetIndex);
        actorHeight = getHeight(targetIndex);
        // The step is the target's speed on each axis, or defaultHit (8) when it is still on that
        // axis; speeds of 16 or more are cut to 14.
        clampX = abs(getVelocityX(targetIndex)) == 0 ? defaultHit : abs(getVelocityX(targetIndex));
        clampY = abs(getVelocityY(targetIndex)) == 0 ? defaultHit : abs(getVelocityY(targetIndex));
        clampX = clampX >= maxHit ? maxHit - 2 : clampX;
        clampY = clampY >= maxHit ? maxHit - 2 : clampY;

        int boxW = 80;
        int boxH = 80;
        int boxX = (viewWidth - boxW) / 2;
        int boxY = (viewHeight - boxH) / 2;

        // A right overshoot larger than the step scrolls by the step, otherwise by the exact
        // overshoot; the left edge works the same way in the other direction. Example with the
        // target still: a right edge at 175 against the zone edge at 160 gives 15, which is above
        // 8, so it scrolls 8. On the next call the overshoot is 7, and it scrolls 7.
        if (actorScreenX + actorWidth > boxX + boxW && abs(actorScreenX + actorWidth - (boxX + boxW)) > clampX) {
            TileMap.scrollX(clampX);
        } else if (actorScreenX + actorWidth > boxX + boxW && abs(actorScreenX + actorWidth - (boxX + boxW)) <= clampX) {
            TileMap.scrollX(abs(actorScreenX + actorWidth - (boxX + boxW)));
        } else if (actorScreenX < boxX && abs(actorScreenX - boxX) > clampX) {
            TileMap.scrollX(-clampX);
        } else if (actorScreenX < boxX && abs(actorScreenX - boxX) <= clampX) {
            TileMap.scrollX(-abs(actorScreenX - boxX));
        } else {
            // Inside the zone, the axis still gets scrollX(0), so every call sets a value on both
            // axes before applyScroll.
            TileMap.scrollX(0);
        }

        // The vertical pass mirrors the horizontal one, testing the bottom edge against y 200 and
        // the top edge against y 120.
        if (actorScreenY + actorHeight > boxY + boxH && abs(actorScreenY + actorHeight - (boxY + boxH)) > clampY) {
            TileMap.scrollY(clampY);
        } else if (actorScreenY + actorHeight > boxY + boxH && abs(actorScreenY + actorHeight - (boxY + boxH)) <= clampY) {
            TileMap.scrollY(abs(actorScreenY + actorHeight - (boxY + boxH)));
        } else if (actorScreenY < boxY && abs(actorScreenY - boxY) > clampY) {
            TileMap.scrollY(-clampY);
        } else if (actorScreenY < boxY && abs(actorScreenY - boxY) <= clampY) {
            TileMap.scrollY(-abs(actorScreenY - boxY));
        } else {
            TileMap.scrollY(0);
        }
        TileMap.applyScroll();
    }

    /**
     * Reacts when the cell at the top center of actor i is tile 1 while it moves up; this compares
     * against tile 1 directly, not solidTiles. An open tile one width to either side rewrites the
     * velocity instead. With both sides closed, the actor is placed one pixel below that row plus
     * half its height, so its top sits just under the blocking tile.
     */
    public void bounceUp(int i) {
        if (TileMap.tileAt(getX(i), getY(i) - getHeight(i) / 2) == 1 && getVelocityY(i) < 0) {
            if (TileMap.tileAt(getX(i) - getWidth(i), getY(i) - getHeight(i) / 2) != 1) {
                setVelocity(i, (byte) getVelocityY(i), (byte) getVelocityY(i));
            } else if (TileMap.tileAt(getX(i) + getWidth(i), getY(i) - getHeight(i) / 2) != 1) {
                setVelocity(i, (byte) Math.abs(getVelocityY(i)), (byte) getVelocityY(i));
            } else setPosition(i, getX(i), TileMap.rowToY((short) (TileMap.yToRow(getY(i) - getHeight(i) / 2) + 1)) + 1 + getHeight(i) / 2);
        }
    }

    /**
     * Same idea for the cell at (x, y) while moving down. An open left side sets the first
     * velocity component to minus the fall speed, and an open right side sets it to the speed's
     * magnitude. With both closed, y becomes the row's rowToY minus 1, minus a sixth of the
     * height.
     */
    public void bounceDown(int i) {
        if (TileMap.tileAt(getX(i), getY(i)) == 1 && getVelocityY(i) > 0) {
            if (TileMap.tileAt(getX(i) - getWidth(i), getY(i)) != 1) {
                setVelocity(i, (byte) -getVelocityY(i), (byte) getVelocityY(i));
            } else if (TileMap.tileAt(getX(i) + getWidth(i), getY(i)) != 1) {
                setVelocity(i, (byte) Math.abs(getVelocityY(i)), (byte) getVelocityY(i));
            } else setPosition(i, getX(i), TileMap.rowToY((short) TileMap.yToRow(getY(i))) - 1 - getHeight(i) / 6);
        }
    }

    /**
     * Checks the left edge (x plus offsetX) only while moving left and flipped. When both
     * alternative checks also find tile 1, the actor is placed one pixel right of the next column,
     * minus offsetX.
     */
    public void bounceLeft(int i) {
        if (TileMap.tileAt(getX(i) + getOffsetX(i), getY(i) + getOffsetY(i) / 2) == 1 && getVelocityX(i) < 0 && isFlipped(i)) {
            if (TileMap.tileAt(getX(i) + getOffsetX(i), getY(i) - getHeight(i)) != 1) {
                setVelocity(i, (byte) getVelocityX(i), (byte) getVelocityX(i));
            } else if (TileMap.tileAt(getX(i) + getOffsetX(i), getY(i) - getHeight(i) / 4 + getHeight(i) / 2) != 1) {
                setVelocity(i, (byte) getVelocityX(i), (byte) Math.abs(getVelocityX(i)));
            } else
                setPosition(i, TileMap.colToX((short) (TileMap.xToCol(getX(i) + getOffsetX(i)) + 1)) + 1 - getOffsetX(i), getY(i));
        }
    }

    /**
     * Mirror of bounceLeft for the right edge, tested at two heights and only while moving right
     * and not flipped. The last fallback puts the box's right edge one pixel before the blocking
     * column: x plus offsetX plus width equals colToX minus 1.
     */
    public void bounceRight(int i) {
        if ((TileMap.tileAt(getX(i) + getOffsetX(i) + getWidth(i), getY(i) - getHeight(i) / 4) == 1 || TileMap.tileAt(getX(i) + getOffsetX(i) + getWidth(i), getY(i)) == 1) && getVelocityX(i) > 0 && !isFlipped(i)) {
            if (TileMap.tileAt(getX(i) + getOffsetX(i) + getWidth(i), getY(i) - getHeight(i) / 4 - getHeight(i) / 2) != 1) {
                setVelocity(i, (byte) getVelocityX(i), (byte) -getVelocityX(i));
            } else if (TileMap.tileAt(getX(i) + getOffsetX(i) + getWidth(i), getY(i) - getHeight(i) / 4 + getHeight(i) / 2) != 1) {
                setVelocity(i, (byte) getVelocityX(i), (byte) getVelocityX(i));
            } else
                setPosition(i, TileMap.colToX((short) TileMap.xToCol(getX(i) + getOffsetX(i) + getWidth(i))) - 1 - (getWidth(i) + getOffsetX(i)), getY(i));
        }
    }

    /**
     * Tile 3 above the head pushes actor i down to just below that row, using the same placement
     * as bounceUp.
     */
    public void settleOnSurface(int i) {
        if (TileMap.tileAt(getX(i), getY(i) - getHeight(i) / 2) == 3) {
            setPosition(i, getX(i), TileMap.rowToY((short) (TileMap.yToRow(getY(i) - getHeight(i) / 2) + 1)) + 1 + getHeight(i) / 2);
        }
    }

    /**
     * Applies a level-up: effect 216 twenty pixels above the actor's y plus offset, harder
     * spawning, larger caps, energy refilled, and higher costs and ammo. Order matters: difficulty
     * goes up by one before the spawn formula is evaluated, and levelBonus is added only
     * afterwards, so the bonus does not affect this call's spawnTicks increase.
     */
    public void levelUp() {
        pauseTicks = 0;
        game.effects.spawn(getX(0), getY(0) + getOffsetY(0) - 20, (short) 216, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
        ++difficulty;
        // Worked: when difficulty 1 becomes 2, the formula gives 180 and 180/20 = 9 is added. From
        // 2 to 3 it gives (4+60)/2*2*2+120 = 248, adding 12.
        spawnTicks += (((difficulty - 1) * (difficulty - 1) + 60) / 2 * (difficulty - 1) * 2 + 60 + 60) / 20;
        difficulty += levelBonus;
        bonusCap += bonusCap / 10;
        bonusCapNow = bonusCap;
        spawnLimit += 10;
        maxSpawnCount += 10;
        ++levelNumber;
        maxEnergy += maxEnergy / 10;
        energy = maxEnergy;
        upgradeCosts[0] += 50;
        upgradeCosts[1] += 50;
        upgradeCosts[2] += 50;
        reserveAmmo += 100;
        // levelBonus is cleared last, so each bonus is counted into difficulty only once.
        levelBonus = 0;
    }

    /**
     * Tests two boxes given as x, y, width, height (the first as i to i3, the second as i4 to i7)
     * by comparing the distance between their centers with half their summed sizes on each axis.
     * Since >> binds more loosely than +, i2 + i6 >> 1 is (i2 + i6) >> 1. The strict less-than
     * means touching edges do not count: boxes (0,0,10,10) and (8,0,10,10) have a center gap of 8
     * < 10 and overlap, while at x 10 the gap is 10 and they do not.
     */
    public static boolean overlaps(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
        int dx = Math.abs(i + (i2 >> 1) - (i4 + (i6 >> 1)));
        int dy = Math.abs(i1 + (i3 >> 1) - (i5 + (i7 >> 1)));
        if (dx < Math.abs(i2 + i6 >> 1) && dy < Math.abs(i3 + i7 >> 1)) {
            return true;
        }
        return false;
    }

    /**
     * The ten codes -1, 116, -2, 98, -3, 102, -4, 104, -5 and 103 go to the handler for the
     * current weaponMode, with mode 3 and any other value going to moveMenuCursor3. Any other code
     * starts a skill through tryFire, but only when no slot is active; game.canAct() is consulted
     * only in that case.
     */
    public void dispatchPress(int i) {
        if (i != -1 && i != 116 && i != -2 && i != 98 && i != -3 && i != 102 && i != -4 && i != 104 && i != -5 && i != 103) {
            if (fireSlot == -1 && game.canAct()) tryFire(i);
            return;
        }
        if (game.weaponMode == 0) {
            handleFire0(i);
        } else if (game.weaponMode == 1) {
            handleFire1(i);
        } else if (game.weaponMode == 2) {
            handleFire2(i);
        } else moveMenuCursor3(i);
    }

    /**
     * Release uses the same ten codes and ignores all others. After the mode handler it clears
     * fireSlot on game.player, so any release of these codes frees the skill slot.
     */
    public void dispatchRelease(int i) {
        if (i != -1 && i != 116 && i != -2 && i != 98 && i != -3 && i != 102 && i != -4 && i != 104 && i != -5 && i != 103) {
            return;
        }
        if (game.weaponMode == 0) {
            releaseFire0(i);
        } else if (game.weaponMode == 1) {
            releaseFire1(i);
        } else if (game.weaponMode == 2) {
            releaseFire2(i);
        } else moveMenuCursor0(i);
        if (game.player.fireSlot != -1) {
            game.player.fireSlot = -1;
        }
    }

    /**
     * Mode-3 press handler: plays pose 3, 4 or 5 and records the cursor 1 to 4. The pairs -3/102
     * and -4/104 share pose 5 and differ only in the flip; -5 and 103 do nothing here.
     */
    public void moveMenuCursor3(int i) {
        if (i == -1 || i == 116) {
            setFlipped(0, false);
            playAction(0, 3, 0);
            menuCursor = 1;
        } else if (i == -2 || i == 98) {
            setFlipped(0, false);
            playAction(0, 4, 0);
            menuCursor = 2;
        } else if (i == -3 || i == 102) {
            setFlipped(0, true);
            playAction(0, 5, 0);
            menuCursor = 3;
        } else if (i == -4 || i == 104) {
            setFlipped(0, false);
            playAction(0, 5, 0);
            menuCursor = 4;
        }
    }

    /**
     * Mode-3 release: reverts to base pose 0, 1 or 2 only if menuCursor still matches the released
     * pair.
     */
    public void moveMenuCursor0(int i) {
        if (i == -1 || i == 116) {
            if (menuCursor == 1) {
                playAction(0, 0, 0);
            }
        } else if (i == -2 || i == 98) {
            if (menuCursor == 2) {
                playAction(0, 1, 0);
            }
        } else if (i == -3 || i == 102) {
            if (menuCursor == 3) {
                playAction(0, 2, 0);
            }
        } else if (i == -4 || i == 104) {
            if (menuCursor == 4) {
                playAction(0, 2, 0);
            }
        }
    }

    /**
     * Mode-0 press. The four paired codes set moving pose 9, 10 or 11 and the cursor. The pair
     * -5/103 sets keyHeld and either starts or steps the combo for the current pose group.
     */
    public void handleFire0(int i) {
        if (i == -1 || i == 116) {
            setFlipped(0, false);
            playAction(0, 9, 0);
            menuCursor = 1;
        } else if (i == -2 || i == 98) {
            setFlipped(0, false);
            playAction(0, 10, 0);
            menuCursor = 2;
        } else if (i == -3 || i == 102) {
            setFlipped(0, true);
            playAction(0, 11, 0);
            menuCursor = 3;
        } else if (i == -4 || i == 104) {
            setFlipped(0, false);
            playAction(0, 11, 0);
            menuCursor = 4;
        } else if (i == 103 || i == -5) {
            keyHeld = true;
            // Group 9/6: from the moving or standing pose it spawns effect 200 variant 3 and
            // starts combo 55. From 55 or 56 it steps one further; at 57 it does nothing, leaving
            // the wrap to processInput.
            if (getAction(0) == 9 || getAction(0) == 6 || getAction(0) == 55 || getAction(0) == 56 || getAction(0) == 57) {
                if (getAction(0) == 55 || getAction(0) == 56 || getAction(0) == 57) {
                    if (getAction(0) == 55) {
                        setAction(0, (byte) 56);
                    } else if (getAction(0) == 56) {
                        setAction(0, (byte) 57);
                    }
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 3, (short) -1);
                    playAction(0, 55, 0);
                }
            } else if (getAction(0) == 10 || getAction(0) == 7 || getAction(0) == 58 || getAction(0) == 59 || getAction(0) == 60) {
                if (getAction(0) == 58 || getAction(0) == 59 || getAction(0) == 60) {
                    if (getAction(0) == 58) {
                        setAction(0, (byte) 59);
                    } else if (getAction(0) == 59) {
                        setAction(0, (byte) 60);
                    }
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 6, (short) -1);
                    playAction(0, 58, 0);
                }
            } else if (getAction(0) == 11 || getAction(0) == 8 || getAction(0) == 61 || getAction(0) == 62 || getAction(0) == 63) {
                if (getAction(0) == 61 || getAction(0) == 62 || getAction(0) == 63) {
                    if (getAction(0) == 61) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 62);
                    } else if (getAction(0) == 62) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 63);
                    }
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 55, (byte) 0, (byte) 9, (short) -1);
                    setFlipped(0, isFlipped(0));
                    playAction(0, 61, 0);
                }
            }
        }
    }

    /**
     * Mode-0 release sets standing pose 6, 7 or 8 when the cursor matches. Releasing -5 or 103
     * only clears keyHeld, so processInput stops stepping the combo.
     */
    public void releaseFire0(int i) {
        if (i == -1 || i == 116) {
            if (menuCursor == 1) {
                playAction(0, 6, 0);
            }
        } else if (i == -2 || i == 98) {
            if (menuCursor == 2) {
                playAction(0, 7, 0);
            }
        } else if (i == -3 || i == 102) {
            if (menuCursor == 3) {
                playAction(0, 8, 0);
            }
        } else if (i == -4 || i == 104) {
            if (menuCursor == 4) {
                playAction(0, 8, 0);
            }
        } else if (i == 103 || i == -5) {
            keyHeld = false;
        }
    }

    /**
     * Mode 1 repeats handleFire0 with moving poses 27 to 29, combos 64, 67 and 70, and effect 204
     * with variants 7, 10 and 13.
     */
    public void handleFire1(int i) {
        if (i == -1 || i == 116) {
            setFlipped(0, false);
            playAction(0, 27, 0);
            menuCursor = 1;
        } else if (i == -2 || i == 98) {
            setFlipped(0, false);
            playAction(0, 28, 0);
            menuCursor = 2;
        } else if (i == -3 || i == 102) {
            setFlipped(0, true);
            playAction(0, 29, 0);
            menuCursor = 3;
        } else if (i == -4 || i == 104) {
            setFlipped(0, false);
            playAction(0, 29, 0);
            menuCursor = 4;
        } else if (i == 103 || i == -5) {
            keyHeld = true;
            if (getAction(0) == 27 || getAction(0) == 24 || getAction(0) == 64 || getAction(0) == 65 || getAction(0) == 66) {
                if (getAction(0) == 64 || getAction(0) == 65 || getAction(0) == 66) {
                    if (getAction(0) == 64) {
                        setAction(0, (byte) 65);
                    } else if (getAction(0) == 65) {
                        setAction(0, (byte) 66);
                    }
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 7, (short) -1);
                    playAction(0, 64, 0);
                }
            } else if (getAction(0) == 28 || getAction(0) == 25 || getAction(0) == 67 || getAction(0) == 68 || getAction(0) == 69) {
                if (getAction(0) == 67 || getAction(0) == 68 || getAction(0) == 69) {
                    if (getAction(0) == 67) {
                        setAction(0, (byte) 68);
                    } else if (getAction(0) == 68) {
                        setAction(0, (byte) 69);
                    }
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 10, (short) -1);
                    playAction(0, 67, 0);
                }
            } else if (getAction(0) == 29 || getAction(0) == 26 || getAction(0) == 70 || getAction(0) == 71 || getAction(0) == 72) {
                if (getAction(0) == 70 || getAction(0) == 71 || getAction(0) == 72) {
                    if (getAction(0) == 70) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 71);
                    } else if (getAction(0) == 71) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 72);
                    }
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 55, (byte) 0, (byte) 13, (short) -1);
                    setFlipped(0, isFlipped(0));
                    playAction(0, 70, 0);
                }
            }
        }
    }

    /**
     * Mode-1 release: standing poses 24 to 26.
     */
    public void releaseFire1(int i) {
        if (i == -1 || i == 116) {
            if (menuCursor == 1) {
                playAction(0, 24, 0);
            }
        } else if (i == -2 || i == 98) {
            if (menuCursor == 2) {
                playAction(0, 25, 0);
            }
        } else if (i == -3 || i == 102) {
            if (menuCursor == 3) {
                playAction(0, 26, 0);
            }
        } else if (i == -4 || i == 104) {
            if (menuCursor == 4) {
                playAction(0, 26, 0);
            }
        } else if (i == 103 || i == -5) {
            keyHeld = false;
        }
    }

    /**
     * Mode 2 uses moving poses 43 to 45, combos 73, 76 and 79, and effect 206 with variants 5, 8
     * and 11.
     */
    public void handleFire2(int i) {
        if (i == -1 || i == 116) {
            setFlipped(0, false);
            playAction(0, 43, 0);
            menuCursor = 1;
        } else if (i == -2 || i == 98) {
            setFlipped(0, false);
            playAction(0, 44, 0);
            menuCursor = 2;
        } else if (i == -3 || i == 102) {
            setFlipped(0, true);
            playAction(0, 45, 0);
            menuCursor = 3;
        } else if (i == -4 || i == 104) {
            setFlipped(0, false);
            playAction(0, 45, 0);
            menuCursor = 4;
        } else if (i == 103 || i == -5) {
            keyHeld = true;
            if (getAction(0) == 43 || getAction(0) == 40 || getAction(0) == 73 || getAction(0) == 74 || getAction(0) == 75) {
                if (getAction(0) == 73 || getAction(0) == 74 || getAction(0) == 75) {
                    if (getAction(0) == 73) {
                        setAction(0, (byte) 74);
                    } else if (getAction(0) == 74) {
                        setAction(0, (byte) 75);
                    }
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 5, (short) -1);
                    playAction(0, 73, 0);
                }
            } else if (getAction(0) == 44 || getAction(0) == 41 || getAction(0) == 76 || getAction(0) == 77 || getAction(0) == 78) {
                if (getAction(0) == 76 || getAction(0) == 77 || getAction(0) == 78) {
                    if (getAction(0) == 76) {
                        setAction(0, (byte) 77);
                    } else if (getAction(0) == 77) {
                        setAction(0, (byte) 78);
                    }
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55, (byte) 0, (byte) 8, (short) -1);
                    playAction(0, 76, 0);
                }
            } else if (getAction(0) == 45 || getAction(0) == 42 || getAction(0) == 79 || getAction(0) == 80 || getAction(0) == 81) {
                if (getAction(0) == 79 || getAction(0) == 80 || getAction(0) == 81) {
                    if (getAction(0) == 79) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 80);
                    } else if (getAction(0) == 80) {
                        setFlipped(0, isFlipped(0));
                        setAction(0, (byte) 81);
                    }
                } else {
                    game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 55, (byte) 0, (byte) 11, (short) -1);
                    setFlipped(0, isFlipped(0));
                    playAction(0, 79, 0);
                }
            }
        }
    }

    /**
     * Mode-2 release: standing poses 40 to 42.
     */
    public void releaseFire2(int i) {
        if (i == -1 || i == 116) {
            if (menuCursor == 1) {
                playAction(0, 40, 0);
            }
        } else if (i == -2 || i == 98) {
            if (menuCursor == 2) {
                playAction(0, 41, 0);
            }
        } else if (i == -3 || i == 102) {
            if (menuCursor == 3) {
                playAction(0, 42, 0);
            }
        } else if (i == -4 || i == 104) {
            if (menuCursor == 4) {
                playAction(0, 42, 0);
            }
        } else if (i == 103 || i == -5) {
            keyHeld = false;
        }
    }

    /**
     * Runs skill id i if it belongs to the current weaponMode: ids 0 to 3 in mode 0, 5 to 8 in
     * mode 1, 10 to 13 in mode 2. Other ids, and any id in mode 3, return false, so tryFire takes
     * no energy. An accepted id returns true even when the current pose is in no group and nothing
     * was played, and tryFire then charges the cost.
     */
    public boolean useItem(int i) {
        lastKey = (byte) i;
        if (game.weaponMode == 0) {
            if (i == 0) {
                // For each pose group, the attack animation is played, a matching effect is
                // spawned at the player, and then the group's standing pose is stored with
                // setAction.
                if (getAction(0) == 9 || getAction(0) == 6) {
                    playAction(0, 15, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 201, (byte) 0, (byte) 0, false, "", (byte) 15, (byte) 0, (byte) 0, (short) -1);
                    setAction(0, (byte) 6);
                } else if (getAction(0) == 10 || getAction(0) == 7) {
                    playAction(0, 16, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 201, (byte) 0, (byte) 0, false, "", (byte) 16, (byte) 0, (byte) 1, (short) -1);
                    setAction(0, (byte) 7);
                } else if (getAction(0) == 11 || getAction(0) == 8) {
                    // Both flip cases play the same action; only the effect's flip flag differs.
                    if (isFlipped(0)) {
                        playAction(0, 17, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 201, (byte) 0, (byte) 0, true, "", (byte) 17, (byte) 0, (byte) 2, (short) -1);
                        setAction(0, (byte) 8);
                    } else {
                        playAction(0, 17, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 201, (byte) 0, (byte) 0, false, "", (byte) 17, (byte) 0, (byte) 2, (short) -1);
                        setAction(0, (byte) 8);
                    }
                }
                return true;
            } else if (i == 1) {
                if (getAction(0) == 9 || getAction(0) == 6) {
                    playAction(0, 18, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 202, (byte) 0, (byte) 0, false, "", (byte) 18, (byte) 0, (byte) 0, (short) -1);
                    setAction(0, (byte) 6);
                } else if (getAction(0) == 10 || getAction(0) == 7) {
                    playAction(0, 19, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 202, (byte) 0, (byte) 0, false, "", (byte) 19, (byte) 0, (byte) 1, (short) -1);
                    setAction(0, (byte) 7);
                } else if (getAction(0) == 11 || getAction(0) == 8) {
                    if (isFlipped(0)) {
                        playAction(0, 20, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 202, (byte) 0, (byte) 0, true, "", (byte) 20, (byte) 0, (byte) 2, (short) -1);
                        setAction(0, (byte) 8);
                    } else {
                        playAction(0, 20, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 202, (byte) 0, (byte) 0, false, "", (byte) 20, (byte) 0, (byte) 2, (short) -1);
                        setAction(0, (byte) 8);
                    }
                }
                return true;
            } else if (i == 2) {
                // Only the 9/6 group spawns an effect here. Actions 22 and 23 get their effects
                // from the frame check in onTileEntered, which also adds two more effects for
                // action 21.
                if (getAction(0) == 9 || getAction(0) == 6) {
                    playAction(0, 21, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, false, "", (byte) 21, (byte) 0, (byte) 0, (short) -1);
                    setAction(0, (byte) 6);
                } else if (getAction(0) == 10 || getAction(0) == 7) {
                    playAction(0, 22, 0);
                    setAction(0, (byte) 7);
                } else if (getAction(0) == 11 || getAction(0) == 8) {
                    if (isFlipped(0)) {
                        playAction(0, 23, 0);
                        setAction(0, (byte) 8);
                    } else {
                        playAction(0, 23, 0);
                        setAction(0, (byte) 8);
                    }
                }
                return true;
            } else if (i == 3) {
                pendingUse = true;
                useTicks = 0;
                return true;
            }
        } else if (game.weaponMode == 1) {
            // Mode-1 skills 5 and 6 use effects 205 and 204, with variants 0 to 2 and 3 to 5 by
            // pose group.
            if (i == 5) {
                if (getAction(0) == 27 || getAction(0) == 24) {
                    playAction(0, 33, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 205, (byte) 0, (byte) 0, false, "", (byte) 33, (byte) 0, (byte) 0, (short) -1);
                    setAction(0, (byte) 24);
                } else if (getAction(0) == 28 || getAction(0) == 25) {
                    playAction(0, 34, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 205, (byte) 0, (byte) 0, false, "", (byte) 34, (byte) 0, (byte) 1, (short) -1);
                    setAction(0, (byte) 25);
                } else if (getAction(0) == 29 || getAction(0) == 26) {
                    if (isFlipped(0)) {
                        playAction(0, 35, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 205, (byte) 0, (byte) 0, true, "", (byte) 35, (byte) 0, (byte) 2, (short) -1);
                        setAction(0, (byte) 26);
                    } else {
                        playAction(0, 35, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 205, (byte) 0, (byte) 0, false, "", (byte) 35, (byte) 0, (byte) 2, (short) -1);
                        setAction(0, (byte) 26);
                    }
                }
                return true;
            } else if (i == 6) {
                if (getAction(0) == 27 || getAction(0) == 24) {
                    playAction(0, 36, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 36, (byte) 0, (byte) 3, (short) -1);
                    setAction(0, (byte) 24);
                } else if (getAction(0) == 28 || getAction(0) == 25) {
                    playAction(0, 37, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 37, (byte) 0, (byte) 4, (short) -1);
                    setAction(0, (byte) 25);
                } else if (getAction(0) == 29 || getAction(0) == 26) {
                    if (isFlipped(0)) {
                        playAction(0, 38, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, true, "", (byte) 38, (byte) 0, (byte) 5, (short) -1);
                        setAction(0, (byte) 26);
                    } else {
                        playAction(0, 38, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 38, (byte) 0, (byte) 5, (short) -1);
                        setAction(0, (byte) 26);
                    }
                }
                return true;
            } else if (i == 7) {
                if (getAction(0) == 27 || getAction(0) == 24) {
                    playAction(0, 39, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 39, (byte) 0, (byte) 6, (short) -1);
                    setAction(0, (byte) 24);
                } else if (getAction(0) == 28 || getAction(0) == 25) {
                    playAction(0, 39, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 39, (byte) 0, (byte) 6, (short) -1);
                    setAction(0, (byte) 25);
                } else if (getAction(0) == 29 || getAction(0) == 26) {
                    if (isFlipped(0)) {
                        playAction(0, 39, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, true, "", (byte) 39, (byte) 0, (byte) 6, (short) -1);
                        setAction(0, (byte) 26);
                    } else {
                        playAction(0, 39, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "", (byte) 39, (byte) 0, (byte) 6, (short) -1);
                        setAction(0, (byte) 26);
                    }
                }
                return true;
            } else if (i == 8) {
                pendingUse = true;
                useTicks = 0;
                return true;
            }
        } else if (game.weaponMode == 2) {
            // For skill 10, the group is passed to effect 207 as the eighth argument, 0 to 3, with
            // the flipped and unflipped cases of the third group split into 2 and 3.
            if (i == 10) {
                if (getAction(0) == 43 || getAction(0) == 40) {
                    playAction(0, 49, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "", (byte) 49, (byte) 0, (byte) 0, (short) -1);
                    setAction(0, (byte) 40);
                } else if (getAction(0) == 44 || getAction(0) == 41) {
                    playAction(0, 50, 0);
                    game.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "", (byte) 50, (byte) 1, (byte) 0, (short) -1);
                    setAction(0, (byte) 41);
                } else if (getAction(0) == 45 || getAction(0) == 42) {
                    if (isFlipped(0)) {
                        playAction(0, 51, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, true, "", (byte) 51, (byte) 2, (byte) 0, (short) -1);
                        setAction(0, (byte) 42);
                    } else {
                        playAction(0, 51, 0);
                        game.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "", (byte) 51, (byte) 3, (byte) 0, (short) -1);
                        setAction(0, (byte) 42);
                    }
                }
                return true;
            } else if (i == 11) {
                // dropping latches, so skill 11 starts the drop sequence at most once; a repeated
                // use still returns true and is charged.
                if (dropping == false) {
                    dropping = true;
                    playAction(0, 52, 0);
                    setAction(0, (byte) 42);
                    if (isFlipped(0)) {
                        setFlipped(0, false);
                    }
                    game.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 52, (byte) 2, (byte) 3, (short) -1);
                }
                return true;
            } else if (i == 12) {
                // bombed latches the same way; the first use resets game.effects.bombTick and sets
                // teleported.
                if (bombed == false) {
                    bombed = true;
                    game.effects.bombTick = 0;
                    teleported = true;
                    playAction(0, 53, 0);
                    setAction(0, (byte) 41);
                    game.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "", (byte) 53, (byte) 0, (byte) 0, (short) -1);
                }
                return true;
            } else if (i == 13) {
                pendingUse = true;
                useTicks = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * The four codes 114, 121, 118 and 110 select skill slots 0 to 3 in game.equippedSkills. A
     * slot runs only if it holds a skill (not -1) and no slot is active, and its cost is column 3
     * of the skill's row in game.skillTable. Example: energy 500 and cost 300 leave 200 and set
     * fireSlot; a later press finds 200 < 300, sets lowEnergy and opens the HUD dialog. Returns
     * true for every code.
     */
    public boolean tryFire(int i) {

        if (i == 114) {
            if (game.equippedSkills[0] != -1 && fireSlot == -1) {
                if (energy >= game.skillTable[game.equippedSkills[0]][3]) {
                    if (useItem(game.equippedSkills[0])) {
                        energy -= game.skillTable[game.equippedSkills[0]][3];
                        fireSlot = 0;
                    }
                } else {
                    game.lowEnergy = true;
                    game.hud.dialogOpen = true;
                }
            }
            if (energy <= 0) energy = 0;
        } else if (i == 121) {
            if (game.equippedSkills[1] != -1 && fireSlot == -1) {
                if (energy >= game.skillTable[game.equippedSkills[1]][3]) {
                    if (useItem(game.equippedSkills[1])) {
                        energy -= game.skillTable[game.equippedSkills[1]][3];
                        fireSlot = 1;
                    }
                } else {
                    game.lowEnergy = true;
                    game.hud.dialogOpen = true;
                }
            }
            if (energy <= 0) energy = 0;
        } else if (i == 118) {
            if (game.equippedSkills[2] != -1 && fireSlot == -1) {
                if (energy >= game.skillTable[game.equippedSkills[2]][3]) {
                    if (useItem(game.equippedSkills[2])) {
                        energy -= game.skillTable[game.equippedSkills[2]][3];
                        fireSlot = 2;
                    }
                } else {
                    game.lowEnergy = true;
                    game.hud.dialogOpen = true;
                }
            }
            if (energy <= 0) energy = 0;
        } else if (i == 110) {
            if (game.equippedSkills[3] != -1 && fireSlot == -1) {
                if (energy >= game.skillTable[game.equippedSkills[3]][3]) {
                    if (useItem(game.equippedSkills[3])) {
                        energy -= game.skillTable[game.equippedSkills[3]][3];
                        fireSlot = 3;
                    }
                } else {
                    game.lowEnergy = true;
                    game.hud.dialogOpen = true;
                }
            }
            if (energy <= 0) energy = 0;
        }
        return true;
    }

    /**
     * Moves actor idx one step against the tile ids in tiles. dx and dy are read once, before
     * either resolver runs, so resolveHorizontal still branches on the original direction even if
     * resolveVertical has already zeroed the velocity, while its probes read the velocity afresh.
     * The two results are written back with setVelocity only when at least one is non-zero.
     */
    public static void moveActor(ActorBase actor, int idx, boolean clamp, int[] tiles) {
        if (clamp) {
            clampToScreen(actor, idx);
        }

        int dx = actor.getVelocityX(idx);
        int dy = actor.getVelocityY(idx);
        int vres = resolveVertical(actor, idx, dx, dy, tiles);
        int hres = resolveHorizontal(actor, idx, dx, dy, tiles);
        if (vres != 0 || hres != 0) {
            actor.setVelocity(idx, (byte) vres, (byte) hres);
        }
    }

    /**
     * Keeps the box (position plus offset, width and height) inside the camera view of
     * GameCanvas.screenWidth by screenHeight. It places the box against the crossed edge with
     * GameConfig.edgeOffset applied to the offset, fixing x before y.
     */
    public static void clampToScreen(ActorBase actor, int idx) {
        if (actor.getX(idx) + actor.getOffsetX(idx) < TileMap.cameraX()) {
            actor.setPosition(idx, TileMap.cameraX() + GameConfig.edgeOffset(actor.getOffsetX(idx)), actor.getY(idx));
        } else if (actor.getX(idx) + actor.getOffsetX(idx) + actor.getWidth(idx) > TileMap.cameraX() + GameCanvas.screenWidth) {
            actor.setPosition(idx, TileMap.cameraX() + GameCanvas.screenWidth - actor.getWidth(idx) + GameConfig.edgeOffset(actor.getOffsetX(idx)), actor.getY(idx));
        }
        if (actor.getY(idx) + actor.getOffsetY(idx) < TileMap.cameraY()) {
            actor.setPosition(idx, actor.getX(idx), TileMap.cameraY() + GameConfig.edgeOffset(actor.getOffsetY(idx)));
        } else if (actor.getY(idx) + actor.getOffsetY(idx) + actor.getHeight(idx) > TileMap.cameraY() + GameCanvas.screenHeight) {
            actor.setPosition(idx, actor.getX(idx), TileMap.cameraY() + GameCanvas.screenHeight - actor.getHeight(idx) + GameConfig.edgeOffset(actor.getOffsetY(idx)));
        }
    }

    /**
     * Probes the tile set at the predicted bottom or top corners and edge middle. Moving down, a
     * full hit (both bottom corners, or the middle) settles and stops the actor. A hit on only the
     * left corner returns 1 when the right column is clear at top and middle; a hit on only the
     * right corner returns -1 when the left column is clear. Moving up uses the top probes the
     * same way; otherwise the result is 0.
     */
    public static int resolveVertical(ActorBase actor, int idx, int dx, int dy, int[] tiles) {
        int result = 0;
        if (dy > 0) {
            if (hitsBottom(actor, idx, tiles) && hitsRightBottom(actor, idx, tiles) || hitsMidBottom(actor, idx, tiles)) {
                settleDown(actor, idx);
                actor.setVelocity(idx, (byte) 0, (byte) 0);
            } else if (hitsBottom(actor, idx, tiles) && !hitsRightBottom(actor, idx, tiles)) {
                settleDown(actor, idx);
                if (!hitsRightTop(actor, idx, tiles) && !hitsRightMid(actor, idx, tiles)) {
                    result = 1;
                }
            } else if (hitsRightBottom(actor, idx, tiles) && !hitsBottom(actor, idx, tiles)) {
                settleDown(actor, idx);
                if (!hitsTop(actor, idx, tiles) && !hitsLeftMid(actor, idx, tiles)) {
                    result = -1;
                }
            }
        } else if (dy < 0) {
            if (hitsTop(actor, idx, tiles) && hitsRightTop(actor, idx, tiles) || hitsMidTop(actor, idx, tiles)) {
                settleUp(actor, idx);
                actor.setVelocity(idx, (byte) 0, (byte) 0);
            } else if (hitsTop(actor, idx, tiles) && !hitsRightTop(actor, idx, tiles)) {
                settleUp(actor, idx);
                if (!hitsRightBottom(actor, idx, tiles) && !hitsRightMid(actor, idx, tiles)) {
                    result = 1;
                }
            } else if (hitsRightTop(actor, idx, tiles) && !hitsTop(actor, idx, tiles)) {
                settleUp(actor, idx);
                if (!hitsBottom(actor, idx, tiles) && !hitsLeftMid(actor, idx, tiles)) {
                    result = -1;
                }
            }
        }
        return result;
    }

    /**
     * Horizontal counterpart. Moving right uses the right column and aligns with alignLeftEdge;
     * moving left uses the left column (hitsTop, hitsBottom, hitsLeftMid) and aligns with
     * alignRightEdge. A full hit stops the actor. Only the top corner hit returns 1 when the
     * bottom row is clear; only the bottom corner hit returns -1 when the top row is clear.
     */
    public static int resolveHorizontal(ActorBase actor, int idx, int dx, int dy, int[] tiles) {
        int result = 0;
        if (dx > 0) {
            if (hitsRightTop(actor, idx, tiles) && hitsRightBottom(actor, idx, tiles) || hitsRightMid(actor, idx, tiles)) {
                alignLeftEdge(actor, idx);
                actor.setVelocity(idx, (byte) 0, (byte) 0);
            } else if (hitsRightTop(actor, idx, tiles) && !hitsRightBottom(actor, idx, tiles)) {
                alignLeftEdge(actor, idx);
                if (!hitsBottom(actor, idx, tiles) && !hitsMidBottom(actor, idx, tiles)) {
                    result = 1;
                }
            } else if (hitsRightBottom(actor, idx, tiles) && !hitsRightTop(actor, idx, tiles)) {
                alignLeftEdge(actor, idx);
                if (!hitsTop(actor, idx, tiles) && !hitsMidTop(actor, idx, tiles)) {
                    result = -1;
                }
            }
        } else if (dx < 0) {
            if (hitsTop(actor, idx, tiles) && hitsBottom(actor, idx, tiles) || hitsLeftMid(actor, idx, tiles)) {
                alignRightEdge(actor, idx);
                actor.setVelocity(idx, (byte) 0, (byte) 0);
            } else if (hitsTop(actor, idx, tiles) && !hitsBottom(actor, idx, tiles)) {
                alignRightEdge(actor, idx);
                if (!hitsRightBottom(actor, idx, tiles) && !hitsMidBottom(actor, idx, tiles)) {
                    result = 1;
                }
            } else if (hitsBottom(actor, idx, tiles) && !hitsTop(actor, idx, tiles)) {
                alignRightEdge(actor, idx);
                if (!hitsRightTop(actor, idx, tiles) && !hitsMidTop(actor, idx, tiles)) {
                    result = -1;
                }
            }
        }
        return result;
    }

    /**
     * Called by resolveVertical on a downward hit, before the velocity is zeroed or a nudge is
     * returned; it rebuilds y from the box bottom, which is y plus offset plus height.
     */
    public static void settleDown(ActorBase actor, int idx) {
        int y = actor.getY(idx) + actor.getOffsetY(idx);
        byte size = actor.getHeight(idx);
        int newY = (y + size) * 16 / 16 - (size + actor.getOffsetY(idx));
        actor.setPosition(idx, actor.getX(idx), newY);
    }

    /**
     * Upward counterpart used by resolveVertical, rebuilding y from the box top.
     */
    public static void settleUp(ActorBase actor, int idx) {
        int newY = (actor.getY(idx) + actor.getOffsetY(idx)) * 16 / 16 - actor.getOffsetY(idx);
        actor.setPosition(idx, actor.getX(idx), newY);
    }

    /**
     * Used by resolveHorizontal on rightward hits, rebuilding x from the box's right edge.
     */
    public static void alignLeftEdge(ActorBase actor, int idx) {
        int x = actor.getX(idx) + actor.getOffsetX(idx);
        byte width = actor.getWidth(idx);
        actor.setPosition(idx, (x + width) * 16 / 16 - (width + actor.getOffsetX(idx)), actor.getY(idx));
    }

    /**
     * Used by resolveHorizontal on leftward hits, rebuilding x from the box's left edge.
     */
    public static void alignRightEdge(ActorBase actor, int idx) {
        actor.setPosition(idx, (actor.getX(idx) + actor.getOffsetX(idx)) * 16 / 16 - actor.getOffsetX(idx), actor.getY(idx));
    }

    /**
     * Each probe adds the current velocity to one point of the box, so it tests where that point
     * will be after this step; this one is the top-left corner.
     */
    public static boolean hitsTop(ActorBase actor, int idx, int[] tiles) {
        int dx = actor.getVelocityX(idx);
        int dy = actor.getVelocityY(idx);
        return isInTiles(actor.getX(idx) + actor.getOffsetX(idx) + dx, actor.getY(idx) + actor.getOffsetY(idx) + dy, tiles);
    }

    /**
     * Bottom-left corner of the predicted box.
     */
    public static boolean hitsBottom(ActorBase actor, int idx, int[] tiles) {
        int dx = actor.getVelocityX(idx);
        int dy = actor.getVelocityY(idx);
        return isInTiles(actor.getX(idx) + actor.getOffsetX(idx) + dx, actor.getY(idx) + actor.getOffsetY(idx) + actor.getHeight(idx) + dy, tiles);
    }

    /**
     * Top-right corner of the predicted box.
     */
    public static boolean hitsRightTop(ActorBase actor, int idx, int[] tiles) {
        int dx = actor.getVelocityX(idx);
        int dy = actor.getVelocityY(idx);
        return isInTiles(actor.getX(idx) + actor.getOffsetX(idx) + actor.getWidth(idx) + dx, actor.getY(idx) + actor.getOffsetY(idx) + dy, tiles);
    }

    /**
     * Bottom-right corner of the predicted box.
     */
    public static boolean hitsRightBottom(ActorBase actor, int idx, int[] tiles) {
        int dx = actor.getVelocityX(idx);
        int dy = actor.getVelocityY(idx);
        return isInTiles(actor.getX(idx) + actor.getOffsetX(idx) + actor.getWidth(idx) + dx, actor.getY(idx) + actor.getOffsetY(idx) + actor.getHeight(idx) + dy, tiles);
    }

    /**
     * Middle of the predicted top edge.
     */
    public static boolean hitsMidTop(ActorBase actor, int idx, int[] tiles) {
        int dx = actor.getVelocityX(idx);
        int dy = actor.getVelocityY(idx);
        return isInTiles(actor.getX(idx) + actor.getOffsetX(idx) + actor.getWidth(idx) / 2 + dx, actor.getY(idx) + actor.getOffsetY(idx) + dy, tiles);
    }

    /**
     * Middle of the predicted bottom edge.
     */
    public static boolean hitsMidBottom(ActorBase actor, int idx, int[] tiles) {
        int dx = actor.getVelocityX(idx);
        int dy = actor.getVelocityY(idx);
        return isInTiles(actor.getX(idx) + actor.getOffsetX(idx) + actor.getWidth(idx) / 2 + dx, actor.getY(idx) + actor.getOffsetY(idx) + actor.getHeight(idx) + dy, tiles);
    }

    /**
     * Middle of the predicted left edge.
     */
    public static boolean hitsLeftMid(ActorBase actor, int idx, int[] tiles) {
        int dx = actor.getVelocityX(idx);
        int dy = actor.getVelocityY(idx);
        return isInTiles(actor.getX(idx) + actor.getOffsetX(idx) + dx, actor.getY(idx) + actor.getOffsetY(idx) + actor.getHeight(idx) / 2 + dy, tiles);
    }

    /**
     * Middle of the predicted right edge.
     */
    public static boolean hitsRightMid(ActorBase actor, int idx, int[] tiles) {
        int dx = actor.getVelocityX(idx);
        int dy = actor.getVelocityY(idx);
        return isInTiles(actor.getX(idx) + actor.getOffsetX(idx) + actor.getWidth(idx) + dx, actor.getY(idx) + actor.getOffsetY(idx) + actor.getHeight(idx) / 2 + dy, tiles);
    }

    /**
     * True when the tile at (x, y) equals any id in tiles; an empty array gives false.
     * TileMap.tileAt is called inside the loop, so a list of n ids makes up to n lookups of the
     * same cell.
     */
    public static boolean isInTiles(int x, int y, int[] tiles) {
        for (int i2 = 0; i2 < tiles.length; ++i2) {
            if (TileMap.tileAt(x, y) == tiles[i2]) {
                return true;
            }
        }
        return false;
    }
}
