/*
 * Runs body 0 of a level scene. Key handlers turn presses and releases into action codes for the
 * current canvas.phase. Slot keys spend energy on phase-specific items through useItem. onFrame
 * advances the three-step attack chains and answers mission menu choices. Each onUpdate call
 * checks the exit tile under body 0 against per-scene rules, which either change canvas.stageStep,
 * move the body back and raise a notice, or load the next scene; it then moves type 0 bodies
 * through moveBody, runs script triggers, spawns effects and calls animate last. moveBody and its
 * static helpers test velocity-shifted points of a body's box against lists of tile ids and snap
 * the box to a 16-pixel grid, while stats such as heroLevel, life, energy and experience are
 * static, shared by every instance, and grown together by levelUp.
 */
import javax.microedition.lcdui.Graphics;

import engine.core.Body;
import engine.core.Camera;
import game.logic.event.EffectLayer;

/**
 * Most handlers read and change body 0 directly even when called with another index, so body 0 is
 * the one the keys, camera and exit checks act on.
 */
public class LevelScene extends Body {
    /**
     * Shared object through which this class reads and writes phase, sceneId, stageStep,
     * spawnPoint, mission, effects, HUD and slot data; it is set by the constructor before any
     * handler runs.
     */
    GameCanvas canvas;
    int[] spareValues;
    public int livesLeft = 1;

    public static int spriteLeft;
    public static int spriteTop;
    public static int spriteWidth;
    public static int spriteHeight;

    public int portalCount = 0;
    public int portalTurn = 0;
    /**
     * Static, so the level carries over to every scene built later; levelUp raises it by one plus
     * pendingLevels.
     */
    public static int heroLevel = 1;
    /**
     * Field initialisers read the static heroLevel when the scene is constructed, so a scene
     * built after levelUp starts from that level. At level 1 the (heroLevel - 1) factor is 0 and
     * the goal is 120. At level 3 it is (4 + 60) / 2 * 2 * 2 + 120 = 248.
     */
    public int experienceGoal = ((heroLevel - 1) * (heroLevel - 1) + 60) / 2 * (heroLevel - 1) * 2 + 60 + 60;
    public static int experience = 0;
    /**
     * Starts equal to experienceGoal through the same formula; levelUp raises only experienceGoal.
     */
    public int maxScore = ((heroLevel - 1) * (heroLevel - 1) + 60) / 2 * (heroLevel - 1) * 2 + 60 + 60;
    public int maxEnemyCount = 3;
    /**
     * levelUp adds a tenth by integer division and copies the result into life: 1000000,
     * 1100000, 1210000.
     */
    public static int maxLife = 1000000;
    /**
     * levelUp sets it to the new maxLife, a full refill.
     */
    public static int life = 1000000;
    public boolean statusFlag = false;

	/**
	 * levelUp adds a tenth by integer division: 500, 550, 605. energy is the pool that useItemSlot
	 * compares with each item's cost and reduces.
	 */
	public static int maxEnergy = 500;
	public static int energy = 500;

	/**
	 * 0x12C is 300. levelUp adds 3 to the first three entries only, so after one level they read
	 * 303, 303, 303, 300.
	 */
	public static int[] upgradeCosts = new int[] { 0x12C, 0x12C, 0x12C, 0x12C };
	public static int selectedSlot = 0;
	/**
	 * 0x14 is 20; levelUp adds 10, giving 30 after the first level.
	 */
	public static int bonusPoints = 0x14;

	public static int totalKills;
	public static int towerRange = 10;
	/**
	 * levelUp adds 1 to towerCooldown per call and leaves towerRange as it is.
	 */
	public static int towerCooldown = 10;

	/**
	 * levelUp adds 1 per call, whatever the number of pendingLevels.
	 */
	public static int enemySpeed = 30;

	public int scrollOffset = 0;

	/**
	 * Counts levelUp calls; a call that also applies pendingLevels still adds only 1.
	 */
	public static int levelCount = 0;
	public static int tickCount;
	public static int combo;
	public static int maxCombo;
	public static int bestScore;

	public final int NUM_ROADS = 0;
	public final int screenWidthTiles = 20;
	public final int tileCols = 20;
	public final int screenHeightTiles = 10;
	public final int tileRows = 10;
	public boolean hasSword = false;
	public boolean hasShield = false;
	public boolean hasBow = false;
	public boolean inShop = false;
	public boolean inDialog = false;
	public boolean showHelp = false;
	public int dialogIndex = 0;
	final int startSlot = 0;

	int partnerIndex = 0;
	/**
	 * Set when onFrame removes a type 215 body because canvas.mission.animStarted is true.
	 */
	boolean markerEnded = false;
	boolean beamActive = false;
	/**
	 * Advanced by drawEffects while beamActive: values 0-2 draw the narrow 7-pixel band, 3-5 the
	 * 13-pixel band.
	 */
	byte beamFrame = 0;
	/**
	 * onFrame copies this into canvas.phase for menu choice 0, so it must hold phase 0, 1 or 2 for
	 * a rest code to be set there.
	 */
	byte savedPhase = 0;
	byte animFrame = 0;
	byte hitCount = 0;
	int targetIndex = 0;
	/**
	 * Tile ids that block in moveBody and that spawnPartner treats as occupied.
	 */
	int[] blockingTiles = new int[] { 1 };
	int[] solidTiles = new int[] { 4 };
	/**
	 * Used instead of blockingTiles only in scene 12 at stageStep 1, where tile id 3 blocks as
	 * well as id 1.
	 */
	int[] stairTiles = new int[] { 3, 1 };
	/**
	 * 0x14, so spawnPartner probes neighbours 20 pixels away.
	 */
	int partnerOffset = 0x14;
	/**
	 * Position of the type 0 body taken in onUpdate before moveBody can snap it.
	 */
	int drawX;
	int drawY;
	/**
	 * While true, onUpdate skips the whole exit-tile check, so no scene rule, load or notice runs.
	 */
	boolean exitsLocked = false;
	/**
	 * Set when an exit tile is refused and body 0 is moved back; while set, the load step raises
	 * the HUD notice instead of changing scene.
	 */
	boolean pendingEnd = false;
	boolean endNotified = false;
	boolean jumping = false;
	boolean climbing = false;
	/**
	 * While true, the load step does neither the load nor the notice; scene 3 sets it before
	 * resetting the map, and scene 12 sets it when the HUD is not ready.
	 */
	boolean stuckFlag = false;
	/**
	 * Scene 11 uses it so mission 13 opens stageStep 1 on the first touch of door 1 only; later
	 * touches are refused.
	 */
	byte keyCount = 0;
	/**
	 * Set to 1 by the rage sequence when rageTimer reaches 40.
	 */
	byte teleportFlag = 0;
	int levelStep = 0;
	/**
	 * drawLeft through panStepY are working values of updateCamera, recomputed on every call.
	 */
	int drawLeft;
	int drawTop;
	int bodyWidth;
	int bodyHeight;
	int panStepX;
	int panStepY;
	/**
	 * Index of the body updateCamera follows; starts at 0.
	 */
	byte cameraTarget = 0;
	byte defaultPanStep = 8;
	byte speedLimit = 16;
	/**
	 * updateCamera uses this fixed size for its window; clampToBounds uses screenWidth and
	 * screenHeight instead.
	 */
	int viewWidth = 240;
	/**
	 * With viewWidth 240 and viewHeight 320, the 80 by 80 window starts at x 80 and y 120, so it
	 * spans 80-160 and 120-200 in screen space.
	 */
	int viewHeight = 320;
	int scrollX = 0;
	/**
	 * levelUp adds it to heroLevel after the goal is raised and then clears it.
	 */
	public int pendingLevels = 0;
	public boolean showTitle = false;
	public boolean showMenu = false;
	public boolean gameOver = false;
	/**
	 * 1 up, 2 down, 3 left, 4 right, written by every press handler; release handlers restore a
	 * rest code only when the released key matches it.
	 */
	int walkDirection;
	/**
	 * Set by a fire press in phases 0-2 and cleared by its release; onFrame steps the attack
	 * chains only while it is true.
	 */
	public boolean attackHeld = false;
	public boolean moving;
	public int hintIndex;

	boolean firstRun = true;
	int soundIndex = 0;
	boolean musicOn = false;
	boolean fireHeld = false;
	int fireTicks = 0;
	boolean slowMotion = false;

	/**
	 * useItem stores the id cast to a byte on every call, including ids it does not accept.
	 */
	byte lastItemId = 0;
	/**
	 * -1 means no slot is locked. useItemSlot sets 0-3 after a paid use, and dispatchKey ignores
	 * slot keys until it is back at -1; onFrame codes 49-51 and the canvas.party reset on key
	 * release set it back.
	 */
	int lastActionSlot = -1;
	public boolean orbitUsed = false;
	/**
	 * Turned on once by item 15; onUpdate then counts rageTimer and spawns four effects at counts
	 * 10, 20, 30 and 40.
	 */
	public boolean rageMode = false;
	/**
	 * Distance in pixels from body 0 at which the four rage effects appear.
	 */
	public int rageOffset = 60;
	public int rageTimer = 0;
    boolean orbitActive = false;

    /**
     * Only stores the canvas; the experience goal and maxScore initialisers use heroLevel as it
     * stands at construction.
     */
    public LevelScene(GameCanvas canvas) {
        super(true);
        this.canvas = canvas;
    }

    // Body 0 takes the stand action of the current phase; dir 0 up, 1 down, 2 side.
    public void applyPose(int dir) {
        // Phase 1 with dir 2 gives 24 + 2 = 26. Phase 3 reads the 0 entry, giving the rest codes
        // 0-2 that releasePhase3 uses. canvas.phase must be 0-3 or the array lookup throws.
        setAction(0, (new int[] { 6, 24, 40, 0 })[canvas.phase] + dir, 0);
    }

     /**
      * Only types 0 and 215 do anything. For type 0, while attackHeld, each chain cycles three
      * codes and spawns its effect when it wraps, repeating the spawn that started the chain in
      * pressPhase0-2.
      */
     public void onFrame(int index){
        switch (getType(index)) {
            case 0:
                // The three if-groups are separate statements, yet at most one matches per call:
                // the first writes only codes 55-63, which the later groups do not test.
                if (attackHeld) {
                    // Example: code 55 becomes 56, then 57; at 57 the effect is spawned and the
                    // code returns to 55, so holding fire repeats the attack.
                    if (getCode(0) == 55) setState(0, (byte) 56);
                    else if (getCode(0) == 56) setState(0, (byte) 57);
                    else if (getCode(0) == 57) {
                        // Only the 55-57 chain has this gate. At 57 with turnCount 0, it sets
                        // turnCount and clears attackHeld without spawning or wrapping.
                        if(canvas.effects.turnCount == 0){
                            canvas.effects.turnCount = 1;
                            canvas.party.attackHeld = false;
                        }
                        else {
                        // The argument before -1 matches the starting spawn of the same chain: 3,
                        // 6 and 9 for effect 200, 7, 10 and 13 for 204, 5, 8 and 11 for 206.
                        canvas.effects.spawn(
                            getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, false,
                            "", (byte) 55, (byte) 0, (byte) 3, (short) -1);
                        setState(0, (byte) 55);
                        }
                    } else if (getCode(0) == 58) setState(0, (byte) 59);
                    else if (getCode(0) == 59) setState(0, (byte) 60);
                    else if (getCode(index) == 60) {
                        // The third-step tests at 60, 63, 69, 72, 78 and 81 read getCode(index)
                        // while the others read body 0; the two agree when index is 0.
                        setState(0, (byte) 58);
                        canvas.effects.spawn(
                            getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, false,
                            "", (byte) 55, (byte) 0, (byte) 6, (short) -1);
                    } else if (getCode(0) == 61) {
                        // Writes the current facing back unchanged, so the side chain keeps the
                        // direction chosen at the press.
                        setFlipped(0, isFlipped(0));
                        setState(0, (byte) 62);
                    } else if (getCode(0) == 62) {
                        setFlipped(0, isFlipped(0));
                        setState(0, (byte) 63);
                    } else if (getCode(index) == 63) {
                        setState(0, (byte) 61);
                        // Side chains pass isFlipped(0) so the effect faces the same way as body
                        // 0; the up and down chains pass false.
                        canvas.effects.spawn(
                            getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, isFlipped(0),
                            "", (byte) 55, (byte) 0, (byte) 9, (short) -1);
                    }
                    // Phase 1 chains: 64-66, 67-69 and 70-72, each wrapping with effect 204.
                    if (getCode(0) == 64) setState(0, (byte) 65);
                    else if (getCode(0) == 65) setState(0, (byte) 66);
                    else if (getCode(0) == 66) {
                        canvas.effects.spawn(
                            getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false,
                            "", (byte) 55, (byte) 0, (byte) 7, (short) -1);
                        setState(0, (byte) 64);
                    } else if (getCode(0) == 67) setState(0, (byte) 68);
                    else if (getCode(0) == 68) setState(0, (byte) 69);
                    else if (getCode(index) == 69) {
                        setState(0, (byte) 67);
                        canvas.effects.spawn(
                            getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false,
                            "", (byte) 55, (byte) 0, (byte) 10, (short) -1);
                    } else if (getCode(0) == 70) {
                        setFlipped(0, isFlipped(0));
                        setState(0, (byte) 71);
                    } else if (getCode(0) == 71) {
                        setFlipped(0, isFlipped(0));
                        setState(0, (byte) 72);
                    } else if (getCode(index) == 72) {
                        setState(0, (byte) 70);
                        canvas.effects.spawn(
                            getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, isFlipped(0),
                            "", (byte) 55, (byte) 0, (byte) 13, (short) -1);
                    }
                    // Phase 2 chains: 73-75, 76-78 and 79-81, each wrapping with effect 206.
                    if (getCode(0) == 73) setState(0, (byte) 74);
                    else if (getCode(0) == 74) setState(0, (byte) 75);
                    else if (getCode(0) == 75) {
                        canvas.effects.spawn(
                            getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false,
                            "", (byte) 55, (byte) 0, (byte) 5, (short) -1);
                        setState(0, (byte) 73);
                    } else if (getCode(0) == 76) setState(0, (byte) 77);
                    else if (getCode(0) == 77) setState(0, (byte) 78);
                    else if (getCode(index) == 78) {
                        setState(0, (byte) 76);
                        canvas.effects.spawn(
                            getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false,
                            "", (byte) 55, (byte) 0, (byte) 8, (short) -1);
                    } else if (getCode(0) == 79) {
                        setFlipped(0, isFlipped(0));
                        setState(0, (byte) 80);
                    } else if (getCode(0) == 80) {
                        setFlipped(0, isFlipped(0));
                        setState(0, (byte) 81);
                    } else if (getCode(index) == 81) {
                        setState(0, (byte) 79);
                        canvas.effects.spawn(
                            getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, isFlipped(0),
                            "", (byte) 55, (byte) 0, (byte) 11, (short) -1);
                    }
                }
           
                // Reaching code 49, 50 or 51, the actions useItem sets for item 14, releases
                // the slot lock.
                if (getCode(index) == 49 || getCode(index) == 50 || getCode(index) == 51) {
                    lastActionSlot = -1;
                } 
                break;
                
            // animStarted or moveQueued is handled first. Otherwise MissionScene.selectedIndex
            // picks the next step. 0 restores the rest code of the phase taken from savedPhase. 1
            // runs spawnPartner. 2 moves to the phase 3 rest codes and then runs spawnPartner. Any other
            // index only calls remove.
            case 215:
                // Every path of this case ends in remove(index, true), so a type 215 body is acted
                // on once.
                if(canvas.mission.animStarted){
                    remove(index, true);
                    markerEnded = true;
                    break;
                }
                if(canvas.mission.moveQueued){
                    // Clearing the flag consumes the queued move, so it is handled on this call
                    // only.
                    canvas.mission.moveQueued = false;
                    canvas.sound.play(canvas.sound.soundId, true);
                    remove(index, true);
                    break;
                }

                if(MissionScene.selectedIndex == 0){
                    // moveFlag is set for choices 0, 1 and 2, but not for other choices or the two
                    // early exits.
                    canvas.mission.moveFlag = true;
                    remove(index, true);
                    // The partner index recorded by onUpdate's type 100 case is removed along with
                    // this body.
                    remove(partnerIndex, true);
                    // The phase comes from savedPhase before the branch, so the rest code follows
                    // savedPhase, not the phase that was active. Codes 0-2 are accepted as well, so
                    // a body left in phase 3 codes by spawnPartner returns to this phase's rest codes.
                    canvas.phase = savedPhase ;
                    if(canvas.phase == 0){
                      // Example: savedPhase 1 with body 0 at code 28 (press) or 25 (rest) gives
                      // action 25.
                      if(getCode(0) == 9 || getCode(0) == 0 || getCode(0) == 6 ){
                          setAction(0,6,0);
                      }else if(getCode(0) == 10 || getCode(0) == 1 || getCode(0) == 7){
                        setAction(0,7,0);
                      }else if(getCode(0) == 11 || getCode(0) == 2 || getCode(0) == 8){
                        setFlipped(0, isFlipped(0));

                        setAction(0,8,0);
                      }
                    }else if(canvas.phase == 1){
                        if(getCode(0) == 27 || getCode(0) == 24 || getCode(0) == 0 ){
                            setAction(0,24,0);
                      }else if(getCode(0) == 28 || getCode(0) == 25 || getCode(0) == 1){
                        setAction(0,25,0);
                      }else if(getCode(0) == 29 || getCode(0) == 26 || getCode(0) == 2){
                        setFlipped(0, isFlipped(0));

                        setAction(0,26,0);
                      }

                    }else if(canvas.phase == 2){
                        if(getCode(0) == 43 || getCode(0) == 40 || getCode(0) == 0 ){
                            setAction(0,40,0);
                      }else if(getCode(0) == 44 || getCode(0) == 41 || getCode(0) == 1){
                        setAction(0,41,0);
                      }else if(getCode(0) == 45 || getCode(0) == 42 || getCode(0) == 2){
                        setFlipped(0, isFlipped(0));

                        setAction(0,42,0);
                      }

                    }
                    break;
                }
                
                if(MissionScene.selectedIndex == 1){
                    // No rest code is set first; spawnPartner accepts press, rest and phase 3
                    // codes alike, so the current code picks the neighbour order.
                    spawnPartner();
                    canvas.mission.moveFlag = true;
                    remove(index, true);
                    break;
                }

             // Picks the phase 3 rest code for the current facing group; spawnPartner then sets phase
             // 3 itself.
             if(MissionScene.selectedIndex == 2){
                // Example: phase 0 at code 10 becomes code 1, which spawnPartner then matches in
                // its second group. Phase 3 codes are left unchanged here and are still matched
                // there.
                if(canvas.phase == 0){
                    if(getCode(0) == 9 || getCode(0) == 6){
                        setAction(0,0,0);
                    }else if(getCode(0) == 10 || getCode(0) == 7 ){
                      setAction(0,1,0);
                  }else if(getCode(0) == 11 || getCode(0) == 8){
                    setFlipped(0, isFlipped(0));

                    setAction(0,2,0);
                  }
                  
                }else if(canvas.phase == 1){

                    if(getCode(0) == 27 || getCode(0) == 24){
                        setAction(0,0,0);
                    }else if(getCode(0) == 28 || getCode(0) == 25 ){
                      setAction(0,1,0);
                  }else if(getCode(0) == 29 || getCode(0) == 26){
                    setFlipped(0, isFlipped(0));

                    setAction(0,2,0);
                  }
                }else if(canvas.phase == 2){
                    if(getCode(0) == 43 || getCode(0) == 40){
                        setAction(0,0,0);
                    }else if(getCode(0) == 44 || getCode(0) == 41 ){
                      setAction(0,1,0);
                  }else if(getCode(0) == 45 || getCode(0) == 42){
                    setFlipped(0, isFlipped(0));

                    setAction(0,2,0);
                  }
                }
                spawnPartner();
                canvas.mission.moveFlag = true;
                remove(index, true);
                break;
             }    
            // Choices other than 0-2 only remove this body.
            remove(index, true);
            break;
           
            default:
            break;
        }
     }

     /**
      * Only type 0 bodies draw, and only while beamActive; each call draws one frame and advances
      * beamFrame.
      */
     public void drawEffects(Graphics g, int index) {
        switch (getType(index)) {
        case 0:
            // The clip is reset to the whole screen so a clip left by earlier drawing does not cut
            // the beam.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if (beamActive) {
                switch (beamFrame) {
                case 0:
                case 1:
                case 2:
                    // Frames 0-2 draw seven one-pixel columns at -3..+3 around body x, with
                    // colours mirrored about the white centre. Frames 3-5 widen this to 13 pixels,
                    // -6..+6. Each column starts at the body's screen y and is screenHeight -
                    // getY(index) tall, using the unscrolled y.
                    g.setColor(0x48, 0x52, 0x76);
                    g.fillRect(getX(index) - Camera.getOffsetX() - 3, getY(index) - Camera.getOffsetY(), 1,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0x60, 0xB0, 0xC7);
                    g.fillRect(getX(index) - Camera.getOffsetX() - 2, getY(index) - Camera.getOffsetY(), 1,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0xB7, 0xD6, 0xE4);
                    g.fillRect(getX(index) - Camera.getOffsetX() - 1, getY(index) - Camera.getOffsetY(), 1,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0xFF, 0xFF, 0xFF);
                    g.fillRect(getX(index) - Camera.getOffsetX(), getY(index) - Camera.getOffsetY(), 1,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0xB7, 0xD6, 0xE4);
                    g.fillRect(getX(index) - Camera.getOffsetX() + 1, getY(index) - Camera.getOffsetY(), 1,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0x60, 0xB0, 0xC7);
                    g.fillRect(getX(index) - Camera.getOffsetX() + 2, getY(index) - Camera.getOffsetY(), 1,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0x48, 0x52, 0x76);
                    g.fillRect(getX(index) - Camera.getOffsetX() + 3, getY(index) - Camera.getOffsetY(), 1,
                        GameCanvas.screenHeight - getY(index));
                    break;
                case 3:
                case 4:
                case 5:
                    // Widths 2, 1, 2, 3, 2, 1, 2 add up to 13 pixels, from x - 6 through x + 6,
                    // again mirrored about the white centre.
                    g.setColor(0x48, 0x52, 0x76);
                    g.fillRect(getX(index) - Camera.getOffsetX() - 6, getY(index) - Camera.getOffsetY(), 2,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0x60, 0xB0, 0xC7);
                    g.fillRect(getX(index) - Camera.getOffsetX() - 4, getY(index) - Camera.getOffsetY(), 1,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0xB7, 0xD6, 0xE4);
                    g.fillRect(getX(index) - Camera.getOffsetX() - 3, getY(index) - Camera.getOffsetY(), 2,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0xFF, 0xFF, 0xFF);
                    g.fillRect(getX(index) - Camera.getOffsetX() - 1, getY(index) - Camera.getOffsetY(), 3,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0xB7, 0xD6, 0xE4);
                    g.fillRect(getX(index) - Camera.getOffsetX() + 2, getY(index) - Camera.getOffsetY(), 2,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0x60, 0xB0, 0xC7);
                    g.fillRect(getX(index) - Camera.getOffsetX() + 4, getY(index) - Camera.getOffsetY(), 1,
                        GameCanvas.screenHeight - getY(index));
                    g.setColor(0x48, 0x52, 0x76);
                    g.fillRect(getX(index) - Camera.getOffsetX() + 5, getY(index) - Camera.getOffsetY(), 2,
                        GameCanvas.screenHeight - getY(index));
                    break;
                default:
                    break;
                }
                // The counter stops at 5, so the wide band keeps drawing while beamActive stays
                // true and the byte never wraps.
                beamFrame = (byte) (beamFrame + 1);
                if (beamFrame > 5) {
                    beamFrame = 5;
                }
            }
            break;
        default:
            break;
        }
    }

     // Spawns the partner (type 100) on the first free neighbouring tile and enters phase 3.
     public void spawnPartner() {
        // Each group tries three neighbours partnerOffset (20) pixels away, in a fixed order. The first
        // group tries left, right, up and the second right, left, down. A neighbour counts as free
        // when its tile id is not in blockingTiles (id 1). With all three blocked nothing spawns,
        // but the rest code and phase 3 are still set.
        if (getCode(0) == 0 || getCode(0) == 9 || getCode(0) == 27
                || getCode(0) == 43 || getCode(0) == 3 || getCode(0) == 6
                || getCode(0) == 24 || getCode(0) == 40) {
            // First group: the codes the up key sets or restores in phases 0-2 (9/6, 27/24, 43/40)
            // and in phase 3 (3/0).
            if (!touchesSolid(getX(0) - partnerOffset, getY(0), blockingTiles)) {
                spawn(getX(0) - partnerOffset, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 11);
            } else if (!touchesSolid(getX(0) + partnerOffset, getY(0), blockingTiles)) {
                spawn(getX(0) + partnerOffset, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 11);
            } else if (!touchesSolid(getX(0), getY(0) - partnerOffset, blockingTiles)) {
                spawn(getX(0), getY(0) - partnerOffset, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 0, (short) 11);
            }
            // Runs even when all three neighbours were blocked, so body 0 enters phase 3 with or
            // without a partner.
            setAction(0, 0, 0);
            // Phase 3 sends later direction keys through pressPhase3 and releasePhase3.
            canvas.phase = 3;
        } else if (getCode(0) == 1 || getCode(0) == 10 || getCode(0) == 28
                || getCode(0) == 44 || getCode(0) == 7 || getCode(0) == 4
                || getCode(0) == 25
                || getCode(0) == 41) {
            // Second group, the down-key codes (10/7, 28/25, 44/41, 4/1): tries right, then left,
            // then below.
            if (!touchesSolid(getX(0) + partnerOffset, getY(0), blockingTiles)) {
                spawn(getX(0) + partnerOffset, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 1, (short) 11);
            } else if (!touchesSolid(getX(0) - partnerOffset, getY(0), blockingTiles)) {
                spawn(getX(0) - partnerOffset, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 1, (short) 11);
            } else if (!touchesSolid(getX(0), getY(0) + partnerOffset, blockingTiles)) {
                spawn(getX(0), getY(0) + partnerOffset, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 1, (short) 11);
            }
            setAction(0, 1, 0);
            canvas.phase = 3;
        } else if (getCode(0) == 2 || getCode(0) == 11 || getCode(0) == 29 || getCode(0) == 45 || getCode(0) == 8 || getCode(0) == 5 || getCode(0) == 26 || getCode(0) == 42) {
            // Side codes (11/8, 29/26, 45/42, 5/2). Facing left, the partner is tried to the right
            // first; facing right, to the left first; then below and above. The partner's flip
            // follows body 0's.
            if (isFlipped(0)) {
                if (!touchesSolid(getX(0) + partnerOffset, getY(0), blockingTiles)) {
                    spawn(getX(0) + partnerOffset, getY(0), (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!touchesSolid(getX(0), getY(0) + partnerOffset, blockingTiles)) {
                    spawn(getX(0), getY(0) + partnerOffset, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!touchesSolid(getX(0), getY(0) - partnerOffset, blockingTiles)) {

                    spawn(getX(0), getY(0) - partnerOffset, (short) 100, (byte) 0, (byte) 0, true, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                }
                // Reapplies the facing unchanged before the phase 3 side rest code 2.
                setFlipped(0, isFlipped(0));
                setAction(0, 2, 0);
                canvas.phase = 3;
            } else {
                if (!touchesSolid(getX(0) - partnerOffset, getY(0), blockingTiles)) {
                    spawn(getX(0) - partnerOffset, getY(0), (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!touchesSolid(getX(0), getY(0) + partnerOffset, blockingTiles)) {
                    spawn(getX(0), getY(0) + partnerOffset, (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                } else if (!touchesSolid(getX(0), getY(0) - partnerOffset, blockingTiles)) {
                    spawn(getX(0), getY(0) - partnerOffset, (short) 100, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 0, (byte) 2, (short) 11);
                }
                setFlipped(0, isFlipped(0));

                setAction(0, 2, 0);
                canvas.phase = 3;
            }
        }
    }

     /**
      * Called once per body index. The exit check, trigger, slot spawns and rage spawns use body
      * 0's position whatever index is passed; the box statics, the type switch and animate use the
      * index.
      */
     public void onUpdate(int index) {

        // tileData[0] is the target scene, -1 when the tile is no exit; [1] is the spawn point,
        // and [2] is the door value the scene rules compare and sceneLoader.load receives first.
        short[] tileData = Camera.getTileData(getX(0), getY(0));

        if (!exitsLocked && tileData[0] != -1) {
            
            // In scene 3 at stageStep 0, with mission flag 0 set but stage flag 2 clear, the map
            // is reset, scene 0 is set, and onUpdate returns before animate.
            if(canvas.sceneId == 3 && canvas.stageStep == 0){
                        if(MissionScene.flags[0] == 1){
                            if(GameCanvas.stageFlags[2] == 0){
                            stuckFlag = true;
                            canvas.map.reset();
                            canvas.setScene(0, 3);
                            return;
                            }
                            // With both flags set, door 0 moves stageStep to 1 before the load
                            // below.
                            if(tileData[2] == 0){
                                canvas.stageStep = 1;
                            }
                        }
                        System.out.println("碰到出口门"); 
            }

            // With flag 6 set, door 0 gives stageStep 0 and door 1 keeps 1; without it both give
            // 0.
            if(canvas.sceneId == 4 && canvas.stageStep == 1){
                if(MissionScene.flags[6] == 1){
                    if(tileData[2] == 0){
                    canvas.stageStep = 0;
                  }else if(tileData[2] == 1){
                     canvas.stageStep = 1;
                  }
                }else{
                  if(tileData[2] == 0){
                     canvas.stageStep = 0;
                   }else if(tileData[2] == 1){
                     canvas.stageStep = 0;
                   }
                }

            }else if(canvas.sceneId == 5 && canvas.stageStep == 0){
                // Scene 5 at step 0: door 0 gives step 1 and door 1 gives 0, with or without flag
                // 0.
                if(MissionScene.flags[0] == 1){
                  if(tileData[2] == 0){
                    canvas.stageStep = 1;
                  }else if(tileData[2] == 1){
                    canvas.stageStep = 0;
                  }
                }else{

                  if(tileData[2] == 0){
                    canvas.stageStep = 1;
                  }else if(tileData[2] == 1){
                    canvas.stageStep = 0;
                  }
                }
            }else if(canvas.sceneId == 5 && canvas.stageStep == 1){
              // Scene 5 at step 1: with flag 1, doors 0 and 1 keep step 1; without it door 1 drops
              // to 0 and door 0 keeps 1.
              if(MissionScene.flags[1] == 1){
                if(tileData[2] == 1){
                canvas.stageStep = 1;
              }else if(tileData[2] == 0){
                 canvas.stageStep = 1;
              }
              }else{
              
                if(tileData[2] == 1){
                  canvas.stageStep = 0;
                }else if(tileData[2] == 0){
                  canvas.stageStep = 1;
                }
              }
            }
          else if(canvas.sceneId == 6 && canvas.stageStep == 0){
              // Scene 6 at step 0: door 1 is open only in mission 6; in any other mission body 0
              // takes its phase rest code, is moved back to (366, 336) and pendingEnd is set. Door
              // 0 keeps step 0.
              if(tileData[2] == 1){
                if(canvas.mission.missionId == 6){

                  canvas.stageStep = 0;
                }else{
                  // The rest code per phase matches applyPose with dir 0: 6, 24, 40, or 0 for
                  // phase 3.
                  if(canvas.phase == 0){
                      setAction(0, 6, 0);
                  }else if(canvas.phase == 1){
                        setAction(0, 24, 0);
                  }else if(canvas.phase == 2){
                      setAction(0, 40, 0);
                  }else {
                      setAction(0, 0, 0);
                  }
                  setPosition(0,366,336);
                  pendingEnd = true; 

                }
              }else if(tileData[2] == 0){
                canvas.stageStep = 0;
              }
          }else if(canvas.sceneId == 6 && canvas.stageStep == 1){
              // Scene 6 at step 1 acts only with flag 1: door 0 keeps step 1, door 1 is refused
              // outside mission 6 as at step 0, and door 2 gives step 0.
              if(MissionScene.flags[1] == 1){
                 if(tileData[2] == 0){
                    canvas.stageStep = 1;
                }else if(tileData[2] == 1){
                  if(canvas.mission.missionId == 6){
                    canvas.stageStep = 0;
                  }else{
                    if(canvas.phase == 0){
                        setAction(0, 6, 0);
                    }else if(canvas.phase == 1){
                          setAction(0, 24, 0);
                    }else if(canvas.phase == 2){
                        setAction(0, 40, 0);
                    }else {
                        setAction(0, 0, 0);
                    }
                      setPosition(0,366,336);
                      pendingEnd = true; 
                  }
                }else if(tileData[2] == 2){
                    canvas.stageStep = 0;
                }
              }
          }
          else if(canvas.sceneId == 7 && canvas.stageStep == 0){
            // Scene 7 at step 0: with flag 1, door 0 gives step 1; without it the step is 0 for
            // any door.
            if(MissionScene.flags[1] == 1){
                if(tileData[2] == 0){
                    canvas.stageStep = 1;
                }
            }else{
                canvas.stageStep = 0;
              }
          }
          else if(canvas.sceneId == 9){
             // Scene 9 has no stageStep condition: door 0 gives step 1 from either step.
             if(tileData[2] == 0){ 
                canvas.stageStep = 1;
             }
        }else if(canvas.sceneId == 10 && canvas.stageStep == 0){
           if(tileData[2] == 1){

          }
        }else if(canvas.sceneId == 11 && canvas.stageStep == 0){
            // Scene 11 at step 0: with flag 2, door 1 opens step 1 the first time in mission 13
            // and is otherwise refused with a move to (297, 100). Without flag 2, doors 0-2 all
            // give step 0.
            if(MissionScene.flags[2] == 1){
              if(tileData[2] == 1){
                if(canvas.mission.missionId == 13 && keyCount == 0){
                   
                    keyCount = 1;
                   canvas.stageStep = 1;
                   
                }else{
                  if(canvas.phase == 0){
                      setAction(0, 6, 0);
                  }else if(canvas.phase == 1){
                        setAction(0, 24, 0);
                  }else if(canvas.phase == 2){
                      setAction(0, 40, 0);
                  }else {
                      setAction(0, 0, 0);
                  }
                  setPosition(0,297,100);
                  pendingEnd = true;    
                }
                
                
              }
            }else{
              if(tileData[2] == 0){
                canvas.stageStep = 0;
              }else if(tileData[2] == 1){
                canvas.stageStep = 0;
              }else if(tileData[2] == 2){
                canvas.stageStep = 0;
              }
            }

        }else if(canvas.sceneId == 12 && canvas.stageStep == 1){
          // Scene 12 at step 1: with flag 2, door 0 needs canvas.hud.ready to drop to step 0;
          // without it stuckFlag is set, which cancels this load and every later one while it
          // stays true.
          if(MissionScene.flags[2] == 1){
             if(tileData[2] == 0){
              if(canvas.hud.ready){
                canvas.stageStep = 0;
              }else{
                stuckFlag = true;
                
              }
             }
          }else{
            if(tileData[2] == 0){
              canvas.stageStep = 0;
            }
          }

        }else if(canvas.sceneId == 15 && canvas.stageStep == 0){
            // Scene 15 at step 0: step 1 only for door 1 with flag 3; otherwise step 0.
            if(MissionScene.flags[3] == 1){
              if(tileData[2] == 1){
                 canvas.stageStep = 1;
                 
                
              }else if(tileData[2] == 0){
                canvas.stageStep = 0;
              }
            }else{
              if(tileData[2] == 1){
               canvas.stageStep = 0;
              }else if(tileData[2] == 0){
                canvas.stageStep = 0;
              }
            }
         
        }else if(canvas.sceneId == 16 && canvas.stageStep == 0){
         
        }else if(canvas.sceneId == 16 && canvas.stageStep == 1){
          // Scene 16 at step 1 with flag 3: doors 0 and 1 both give step 0; the two ifs are
          // separate but cannot both match.
          if(MissionScene.flags[3] == 1){
             if(tileData[2] == 1){
                 canvas.stageStep = 0;
              }if(tileData[2] == 0){
                canvas.stageStep = 0;
              }
          }
            
        }else if(canvas.sceneId == 24 && canvas.stageStep == 0){
          // Scene 24 at step 0: door 1 is refused, with a move to (253, 200), unless mission 26 is
          // at step 0.
          if(tileData[2] == 1){
              if(canvas.mission.missionId == 26 && canvas.mission.missionStep == 0){
                canvas.stageStep = 0;
              }else{
                if(canvas.phase == 0){
                      setAction(0, 6, 0);
                  }else if(canvas.phase == 1){
                      setAction(0, 24, 0);
                  }else if(canvas.phase == 2){
                      setAction(0, 40, 0);
                  }else {
                      setAction(0, 0, 0);
                  }
                  setPosition(0,253,200); 
                  pendingEnd = true;
              }
              
          }
        }

            // After the scene rules: without stuckFlag, the scene loads, or, if a refusal set
            // pendingEnd, the HUD notice is raised.
            if(!stuckFlag){
                if(!pendingEnd){
                    // sceneId is replaced before the next test, so the scene 24 check below reads
                    // the target scene, not the one being left.
                    canvas.spawnPoint = (byte) (tileData[1]);
                    canvas.sceneId = tileData[0];
                    System.out.println("进入下个场景=="+ canvas.sceneId);

                // Entering scene 24 through door 0 during mission 28 marks the loader pending and
                // asks for a refresh before the load runs.
                if (canvas.sceneId == 24 && tileData[2] == 0 && canvas.mission.missionId == 28) {
                                
                                canvas.sceneLoader.setPending(true);
                                canvas.needsRefresh = true;
                              
                }


                    // Order: state 3, refreshScene, then load with door, target scene and spawn
                    // point.
                    GameCanvas.setState((byte)3);
                    canvas.refreshScene();
                    canvas.sceneLoader.load(tileData[2],tileData[0],tileData[1]);
                }else {
                    canvas.hud.showNotice = true;
                    // pendingEnd is not cleared in this branch, so while it stays set a later exit
                    // tile raises the notice again instead of loading.
                    endNotified = true; 
                }
            }
            
        }
     

        // These statics are overwritten on every onUpdate call, so they hold the box of
        // whichever body was updated last. spriteTop is taken from the vertical centre: y 100 with
        // height 40 gives 80.
        spriteLeft = getX(index);
        spriteTop = getY(index) - getHeight(index) / 2;
        spriteWidth = getWidth(index);
        spriteHeight = getHeight(index);

        switch (getType(index)) {
        case 0:

            drawX = getX(index);
            drawY = getY(index);
           
            // moveBody gets bl false, so clampToBounds is skipped and only tile collisions limit
            // the body.
            if(canvas.sceneId == 12 && canvas.stageStep == 1)moveBody(this, index, false, stairTiles); else moveBody(this, index, false, blockingTiles);
            if (fireHeld) {
                fireTicks++;
                if (fireTicks > 1) {
                    fireTicks = 0;
                    fireHeld = false;
                }
            }
            // Set after moveBody, so this call's collision pass saw the earlier velocity.
            if (getCode(index) == 82) {

                setVelocity(index, (byte) 0, (byte) -5);

            }
            break;
        case 100:
            // Keeps the index of the last type 100 body updated; onFrame passes it to
            // remove.
            partnerIndex = index;
            break;
        default:
            break;
        }

        // Only a moving type 0 body looks for a trigger, so one standing still does not rerun the
        // script every frame. A hit turns the press codes of phases 0-2 into their rest codes;
        // codes 3-5 are left as they are.
        if(getType(index) == 0 && (getVelX(index) != 0 || getVelY(index) != 0)){
                // The lookup uses body 0's tile column and row; a negative result means no
                // trigger.
                int triggers = EffectLayer.findTrigger(canvas.sceneId, 0, Camera.pixelToCol(getX(0)), Camera.pixelToRow((long) getY(0)));
            if(triggers >= 0){
                // Example: phase 1 at press code 28 becomes rest code 25 before the script runs.
                if(getCode(0) == 9){
                    setAction(0, 6, 0);
                }else if(getCode(0) == 10){
                    setAction(0, 7, 0);
                }else if(getCode(0) == 11){
                    setAction(0, 8, 0);
                }else if(getCode(0) == 27){
                    setAction(0, 24, 0);
                }else if(getCode(0) == 28){
                    setAction(0, 25, 0);
                }else if(getCode(0) == 29){
                    setAction(0, 26, 0);
                }else if(getCode(0) == 43){
                    setAction(0, 40, 0);
                }else if(getCode(0) == 44){
                    setAction(0, 41, 0);
                }else if(getCode(0) == 45){
                    setAction(0, 42, 0);
                }
                setFlipped(0, isFlipped(0));

                 // The walk code is already a rest code when the script takes over.
                 canvas.mission.script.jumpTo(EffectLayer.triggerName(triggers));
            }
        }
        
        if (getCode(index) == 21) {
            // Spawns only while getFrame and getFrameTick both return 1. The code tested is this
            // body's, but the effects always appear at body 0's position.
            if (getFrame(index) == 1 && getFrameTick(index) == 1) {
                canvas.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, false, "", (byte) 21, (byte) 0, (byte) 0, (short) -1);
                // The second spawn's result is stored in slots[nextSlot]. nextSlot runs 0 to 4, so
                // slots must hold at least five entries. The fifth store takes nextSlot to 5,
                // which sets state to 1 and restarts nextSlot at 0.
                canvas.effects.slots[canvas.effects.nextSlot] = canvas.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, false, "", (byte) 21, (byte) 0, (byte) 3, (short) -1);
                canvas.effects.nextSlot++;
                if (canvas.effects.nextSlot > 4) {
                    canvas.effects.state = 1;
                    canvas.effects.nextSlot = 0;
                }
            }
        } else if (getCode(index) == 22) {
            // Same as code 21 with arguments 1 and 4, also filling a slot.
            if (getFrame(index) == 1 && getFrameTick(index) == 1) {
                canvas.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, false, "", (byte) 22, (byte) 0, (byte) 1, (short) -1);
                canvas.effects.slots[canvas.effects.nextSlot] = canvas.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, false, "", (byte) 22, (byte) 0, (byte) 4, (short) -1);
                canvas.effects.nextSlot++;
                if (canvas.effects.nextSlot > 4) {
                    canvas.effects.state = 1;
                    canvas.effects.nextSlot = 0;
                }
            }
        } else if (getCode(index) == 23) {
            // Side variant: both spawns take isFlipped(0), with arguments 2 and 5.
            if (getFrame(index) == 1 && getFrameTick(index) == 1) {
                canvas.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 23, (byte) 0, (byte) 2, (short) -1);
                canvas.effects.slots[canvas.effects.nextSlot] = canvas.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, isFlipped(0), "", (byte) 23, (byte) 0, (byte) 5, (short) -1);
                canvas.effects.nextSlot++;
                if (canvas.effects.nextSlot > 4) {
                    canvas.effects.state = 1;
                    canvas.effects.nextSlot = 0;
                }
            }
        }
        
        if (rageMode) {
            // The counter rises on every onUpdate call, whatever the index, and spawns fire on
            // exact counts, so each happens once; past 40 nothing more is spawned here.
            rageTimer++;

            if (rageTimer == 10) {

                // 10: below body 0; 20: left; 30: above; 40: right, where the byte after 52 is 1
                // instead of 0.
                canvas.effects.spawn(getX(0), getY(0) + rageOffset, (short) 206, (byte) 0, (byte) 0,
                false, "", (byte)52, (byte)0, (byte)4, (short)-1);
                  
            } else if (rageTimer == 20) {

                canvas.effects.spawn(getX(0) - rageOffset, getY(0), (short) 206, (byte) 0, (byte) 0,
                false, "", (byte)52, (byte)0, (byte)4, (short)-1);
             
            } else if (rageTimer == 30) {

                canvas.effects.spawn(getX(0), getY(0) - rageOffset, (short) 206, (byte) 0, (byte) 0,
                false, "", (byte)52, (byte)0, (byte)4, (short)-1);
            
            } else if (rageTimer == 40) {

                canvas.effects.spawn(getX(0) + rageOffset, getY(0), (short) 206, (byte) 0, (byte) 0,
                false, "", (byte)52, (byte)1, (byte)4, (short)-1);
                
                teleportFlag = 1;
            }
        }
        
        // animate runs last, after movement and spawns; the scene 3 early return skips it for that
        // call.
        animate(index);
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart, so negating it returns it unchanged.
     */
    public int absValue(int n) {
       
        if (n < 0) return -n;
        else return n;
       }

       // Scrolls the camera so the target body stays inside the centred 80x80 window.
       public void updateCamera() {
        // drawLeft and drawTop are the box edges in screen space: world position plus offset minus
        // the camera offset.
        drawLeft = getX(cameraTarget) + getLeftOffset(cameraTarget) - Camera.getOffsetX();
        drawTop = getY(cameraTarget) + getTopOffset(cameraTarget) - Camera.getOffsetY();
       
        bodyWidth = getWidth(cameraTarget);
        bodyHeight = getHeight(cameraTarget);
       
        // The horizontal pan step is the body's horizontal speed, or defaultPanStep (8) when it is
        // still. From speedLimit (16) up it is capped at 14; 15 stays 15. Speeds 0, 5 and 20 give
        // 8, 5 and 14.
        panStepX = (absValue(getVelX(cameraTarget)) == 0) ? defaultPanStep : absValue(getVelX(cameraTarget));
        panStepY = (absValue(getVelY(cameraTarget)) == 0) ? defaultPanStep : absValue(getVelY(cameraTarget));
        panStepX = (panStepX >= speedLimit) ? speedLimit - 2 : panStepX;
        panStepY = (panStepY >= speedLimit) ? speedLimit - 2 : panStepY;
       
        int cameraWidth = 80;
        int cameraHeight = 80;

        int cameraLeft = (viewWidth - cameraWidth) / 2;
        int cameraTop = (viewHeight - cameraHeight) / 2;
        // Example: a right edge at 170 is 10 past 160; with pan step 8 the camera moves 8. At 163
        // it is 3 past, within the step, so it moves exactly 3 and the edge lands on 160.
        if (drawLeft + bodyWidth > cameraLeft + cameraWidth && absValue(drawLeft + bodyWidth - (cameraLeft + cameraWidth)) > panStepX) {
         Camera.panCameraX(panStepX);
        } else if (drawLeft + bodyWidth > cameraLeft + cameraWidth && absValue(drawLeft + bodyWidth - (cameraLeft + cameraWidth)) <= panStepX) {
         Camera.panCameraX(absValue(drawLeft + bodyWidth - (cameraLeft + cameraWidth)));
        } else if (drawLeft < cameraLeft && absValue(drawLeft - cameraLeft) > panStepX) {
         Camera.panCameraX(-panStepX);
        } else if (drawLeft < cameraLeft && absValue(drawLeft - cameraLeft) <= panStepX) {
         Camera.panCameraX(-absValue(drawLeft - cameraLeft));
        } else {
         // Inside the window, the pan on this axis is 0.
         Camera.panCameraX(0);
        }
       
        // Same four cases vertically, against window rows 120-200 when viewHeight is 320.
        if (drawTop + bodyHeight > cameraTop + cameraHeight && absValue(drawTop + bodyHeight - (cameraTop + cameraHeight)) > panStepY) {
         Camera.panCameraY(panStepY);
        } else if (drawTop + bodyHeight > cameraTop + cameraHeight && absValue(drawTop + bodyHeight - (cameraTop + cameraHeight)) <= panStepY) {
         Camera.panCameraY(absValue(drawTop + bodyHeight - (cameraTop + cameraHeight)));
        } else if (drawTop < cameraTop && absValue(drawTop - cameraTop) > panStepY) {
         Camera.panCameraY(-panStepY);
        } else if (drawTop < cameraTop && absValue(drawTop - cameraTop) <= panStepY) {
         Camera.panCameraY(-absValue(drawTop - cameraTop));
        } else {
         Camera.panCameraY(0);
        }
        // Called after both axes are set, so one update applies both pans.
        Camera.update();
       }

       /**
        * With tile 1 at (x, y - height/2) and upward velocity: a free tile one width left sets x
        * velocity to vy (up-left), a free tile one width right sets it to |vy| (up-right);
        * otherwise y - height/2 is put one pixel past the start of the next row.
        */
       public void snapUp(int index) {
        if (Camera.tileAt(getX(index), getY(index) - getHeight(index) / 2) == 1 && getVelY(index) < 0) {
         if (Camera.tileAt(getX(index) - getWidth(index), getY(index) - getHeight(index) / 2) != 1) {
          setVelocity(index, (byte) getVelY(index), (byte) getVelY(index));
         } else if (Camera.tileAt(getX(index) + getWidth(index), getY(index) - getHeight(index) / 2) != 1) {
          setVelocity(index, (byte) Math.abs(getVelY(index)), (byte) getVelY(index));
         } else {
          setPosition(index, getX(index), Camera.rowToPixel((short) (Camera.pixelToRow((long) (getY(index) - getHeight(index) / 2)) + 1)) + 1 + getHeight(index) / 2);
         }
        }
       }
       
       /**
        * Mirror for downward velocity at (x, y): a free left tile sets x velocity to -vy, a free
        * right one to |vy|; otherwise y becomes the row start minus 1 minus height/6, so height 24
        * lands 5 pixels above it.
        */
       public void snapDown(int index) {
        if (Camera.tileAt(getX(index), getY(index)) == 1 && getVelY(index) > 0) {
         if (Camera.tileAt(getX(index) - getWidth(index), getY(index)) != 1) {
          setVelocity(index, (byte) -getVelY(index), (byte) getVelY(index));
         } else if (Camera.tileAt(getX(index) + getWidth(index), getY(index)) != 1) {
          setVelocity(index, (byte) Math.abs(getVelY(index)), (byte) getVelY(index));
         } else {
          setPosition(index, getX(index), Camera.rowToPixel((short) Camera.pixelToRow((long) getY(index))) - 1 - getHeight(index) / 6);
         }
        }
       }
       
       /**
        * Acts only for leftward velocity while isFlipped is true, probing the left box edge at
        * y + topOffset / 2. Free above: y velocity takes the negative x speed and the body moves
        * up. Free below: it moves down at the same speed. Otherwise the left edge is put one pixel
        * past the start of the next column.
        */
       public void snapLeft(int index) {
        if (Camera.tileAt(getX(index) + getLeftOffset(index), getY(index) + getTopOffset(index) / 2) == 1 && getVelX(index) < 0 && isFlipped(index)) {
         if (Camera.tileAt(getX(index) + getLeftOffset(index), getY(index) - getHeight(index)) != 1) {
          setVelocity(index, (byte) getVelX(index), (byte) getVelX(index));
         } else if (Camera.tileAt(getX(index) + getLeftOffset(index), getY(index) - getHeight(index) / 4 + getHeight(index) / 2) != 1) {
          setVelocity(index, (byte) getVelX(index), (byte) Math.abs(getVelX(index)));
         } else {
          setPosition(index, Camera.colToPixel((short) (Camera.pixelToCol(getX(index) + getLeftOffset(index)) + 1)) + 1 - getLeftOffset(index), getY(index));
         }
        }
       }
       
       /**
        * Acts only for rightward velocity while not flipped, probing the right edge at y -
        * height/4 and at y. Free above sets y velocity to -vx (up) and free below sets it to vx.
        * Otherwise the right edge is put one pixel before the start of that column.
        */
       public void snapRight(int index) {
        if ((Camera.tileAt(getX(index) + getLeftOffset(index) + getWidth(index), getY(index) - getHeight(index) / 4) == 1 || Camera
          .tileAt(getX(index) + getLeftOffset(index) + getWidth(index), getY(index)) == 1) && getVelX(index) > 0 && !isFlipped(index)) {
         if (Camera.tileAt(getX(index) + getLeftOffset(index) + getWidth(index), getY(index) - getHeight(index) / 4 - getHeight(index) / 2) != 1) {
          setVelocity(index, (byte) getVelX(index), (byte) -getVelX(index));
         } else if (Camera.tileAt(getX(index) + getLeftOffset(index) + getWidth(index), getY(index) - getHeight(index) / 4 + getHeight(index) / 2) != 1) {
          setVelocity(index, (byte) getVelX(index), (byte) getVelX(index));
         } else {
          setPosition(index, Camera.colToPixel((short) Camera.pixelToCol(getX(index) + getLeftOffset(index) + getWidth(index))) - 1 - (getWidth(index) + getLeftOffset(index)), getY(index));
         }
        }
       }
       
       /**
        * Tile id 3 at (x, y - height/2) moves the body as snapUp's fallback does, with no velocity
        * test.
        */
       public void settleOnGround(int index) {
        if (Camera.tileAt(getX(index), getY(index) - getHeight(index) / 2) == 3) {
         setPosition(index, getX(index), Camera.rowToPixel((short) (Camera.pixelToRow((long) (getY(index) - getHeight(index) / 2)) + 1)) + 1 + getHeight(index) / 2);
        }
       }

       public void levelUp() {
	// Reset before the level advances, so experience restarts from zero for the new level.
	experience = 0;
	// Effect 216 appears 20 pixels above body 0's top edge.
	canvas.effects.spawn(getX(0), (getY(0) + getTopOffset(0)) - 20, (short) 216, (byte) 0, (byte) 0,
		false, "", (byte) 0, (byte) 0, (byte) 0, (short) -1);
	heroLevel++;
	// This runs after heroLevel++ and before pendingLevels is added, so the goal grows by the
	// formula for the next level only; skipped levels add nothing. Going from level 1 to 2: (1 + 60)
	// / 2 = 30 by integer division, and 30 * 1 * 2 + 120 = 180 is added, so 120 becomes 300.
	experienceGoal += ((heroLevel - 1) * (heroLevel - 1) + 60) / 2 * (heroLevel - 1) * 2 + 60 + 60;
	// pendingLevels is added after experienceGoal is computed and then reset to 0 below, so each
	// pending level counts once.
	heroLevel += pendingLevels;
	maxLife += maxLife / 10;
	life = maxLife;

	// enemySpeed, towerCooldown and levelCount each rise by 1 per call.
	enemySpeed += 1;
	towerCooldown += 1;
	levelCount += 1;
	
    maxEnergy +=  maxEnergy/10;
	// energy is replaced, not topped up: maxEnergy 500 becomes 550 and energy becomes 550, whatever
	// was left unspent.
	energy = maxEnergy;
    // Index 3 of upgradeCosts keeps its value.
    upgradeCosts[0] += 3;
    upgradeCosts[1] += 3;
    upgradeCosts[2] += 3;
	bonusPoints += 10;

	pendingLevels = 0;

}

/**
 * Two boxes overlap when their centres are closer than half the summed widths and half the summed
 * heights. The comparison is strict, so boxes that only share an edge do not overlap.
 */
public static boolean rectsOverlap(int rect1Left, int rect1Top, int rect1Width, int rect1Height, int rect2Left,
	int rect2Top, int rect2Width, int rect2Height) {
    int dx = Math.abs(rect1Left + (rect1Width >> 1) - (rect2Left + (rect2Width >> 1)));
    int dy = Math.abs(rect1Top + (rect1Height >> 1) - (rect2Top + (rect2Height >> 1)));
    // >> binds more weakly than +, so the sum is halved. Example: (0, 0, 10, 10) and (10, 0, 10,
    // 10) have centres 5 and 15, dx 10, not under 10, so false; moving the second to x 9 gives dx
    // 9 and true.
    if (dx < Math.abs(rect1Width + rect2Width >> 1) && dy < Math.abs(rect1Height + rect2Height >> 1)) {
	    return true;
	
    } 
    return false;
}

public void dispatchKey(int code)
{
    // Any other key is a slot key: it runs useItemSlot only when no slot is locked and
    // canvas.canAct() allows it, and never reaches the press handlers.
    if (code != GameUtil.KEY_2 && code != GameUtil.KEY_UP && code != GameUtil.KEY_8
	&& code != GameUtil.KEY_DOWN && code != GameUtil.KEY_4 && code != GameUtil.KEY_LEFT &&
	code != GameUtil.KEY_6 && code != GameUtil.KEY_RIGHT && code != GameUtil.KEY_5 &&
	code != GameUtil.KEY_FIRE) {
    if (lastActionSlot == -1 && canvas.canAct()) useItemSlot(code);
    return;
}
    // Phase 3 and any other value fall to pressPhase3.
    if (canvas.phase == 0)
	pressPhase0(code);
    else if (canvas.phase == 1)
	pressPhase1(code);
    else if (canvas.phase == 2)
	pressPhase2(code);
    else
	pressPhase3(code);
}
  
public void onKeyReleased(int key) {

    if (key == GameUtil.KEY_2 || key == GameUtil.KEY_UP || key == GameUtil.KEY_8 || key == GameUtil.KEY_DOWN || key == GameUtil.KEY_4 || key == GameUtil.KEY_LEFT || key == GameUtil.KEY_6 || key == GameUtil.KEY_RIGHT
	 || key == GameUtil.KEY_5 || key == GameUtil.KEY_FIRE) {
	// The release handler is chosen by the phase at release time, which can differ from the phase
	// at press time.
	if (canvas.phase == 0)
	    releasePhase0(key);
	else if (canvas.phase == 1)
	    releasePhase1(key);
	else if (canvas.phase == 2)
	    releasePhase2(key);
	else
	    releasePhase3(key);
	// Any movement or fire release resets canvas.party's slot lock.
	if (canvas.party.lastActionSlot != -1) {
	    canvas.party.lastActionSlot = -1;
	}

    }

}

/**
 * Press handler for phase 3 and above. Up, down, left and right give codes 3, 4, 5 and 5. Left and
 * right share code 5 and differ only in the facing flag: left sets true, right false. walkDirection
 * records which key set the code.
 */
public void pressPhase3(int keyType) {
    // Phase 3 has no fire branch, so KEY_5 and KEY_FIRE change nothing here.
    if (keyType == GameUtil.KEY_UP || keyType == GameUtil.KEY_2) {
	setFlipped(0, false);
	setAction(0, 3, 0);
	walkDirection = 1;
    } else if (keyType == GameUtil.KEY_DOWN || keyType == GameUtil.KEY_8) {
	setFlipped(0, false);
	setAction(0, 4, 0);
	walkDirection = 2;
    } else if (keyType == GameUtil.KEY_LEFT || keyType == GameUtil.KEY_4) {
	setFlipped(0, true);
	setAction(0, 5, 0);
	walkDirection = 3;
    } else if (keyType == GameUtil.KEY_RIGHT || keyType == GameUtil.KEY_6) {
	setFlipped(0, false);
	setAction(0, 5, 0);
	walkDirection = 4;
    }
}

/**
 * A release returns to the rest code only if the released key is the one recorded in walkDirection.
 * Letting go of an older key leaves the newer press in place.
 */
public void releasePhase3(int keyType) {
    if (keyType == GameUtil.KEY_UP || keyType == GameUtil.KEY_2) {
	if (walkDirection == 1)
	    setAction(0, 0, 0);
    }else if (keyType == GameUtil.KEY_DOWN || keyType == GameUtil.KEY_8) {
	if (walkDirection == 2)
	    setAction(0, 1, 0);
    }else if (keyType == GameUtil.KEY_LEFT || keyType == GameUtil.KEY_4) {
	if (walkDirection == 3)
	    setAction(0, 2, 0);
    }else if (keyType == GameUtil.KEY_RIGHT || keyType == GameUtil.KEY_6) {
	if (walkDirection == 4)
	    setAction(0, 2, 0);
    }


}

/**
 * Phase 0 press handler, codes 9-11. Fire sets attackHeld and starts or advances the chain for the
 * current facing group.
 */
public void pressPhase0(int keyType) {
    // Left sets the facing flag true and right false; both use press code 11.
    if (keyType == GameUtil.KEY_UP || keyType == GameUtil.KEY_2) {
	setFlipped(0, false);
	setAction(0, 9, 0);
	walkDirection = 1;
    } else if (keyType == GameUtil.KEY_DOWN || keyType == GameUtil.KEY_8) {
	setFlipped(0, false);
	setAction(0, 10, 0);
	walkDirection = 2;
    } else if (keyType == GameUtil.KEY_LEFT || keyType == GameUtil.KEY_4) {
	setFlipped(0, true);
	setAction(0, 11, 0);
	walkDirection = 3;
    } else if (keyType == GameUtil.KEY_RIGHT || keyType == GameUtil.KEY_6) {
	setFlipped(0, false);
	setAction(0, 11, 0);
	walkDirection = 4;
    } else if (keyType == GameUtil.KEY_5 || keyType == GameUtil.KEY_FIRE) {
	attackHeld = true;
	// A body already in the chain advances one step; one in a press or rest code starts the chain
	// with a spawn. Code 57 is left here for onFrame to resolve.
	if (getCode(0) == 9 || getCode(0) == 6 || getCode(0) == 55 || getCode(0) == 56 || getCode(0) == 57) {
	    // Example: at rest code 6, fire spawns effect 200 and sets action 55; at 55 it sets state
	    // 56; at 56, state 57.
	    if (!(getCode(0) == 55 || getCode(0) == 56 || getCode(0) == 57)) {
		canvas.effects.spawn(getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, false, "",
			(byte) 55, (byte) 0, (byte) 3, (short) -1);
		setAction(0, 55, 0);
	    } else {
		if (getCode(0) == 55) {
		    setState(0, (byte) 56);
		} else if (getCode(0) == 56) {
		    setState(0, (byte) 57);
		}
	    }
	} else if (getCode(0) == 10 || getCode(0) == 7 || getCode(0) == 58 || getCode(0) == 59 || getCode(0) == 60) {
	    if (!(getCode(0) == 58 || getCode(0) == 59 || getCode(0) == 60)) {
		canvas.effects.spawn(getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, false, "",
			(byte) 55, (byte) 0, (byte) 6, (short) -1);
		setAction(0, 58, 0);
	    } else {
		if (getCode(0) == 58) {
		    setState(0, (byte) 59);
		} else if (getCode(0) == 59) {
		    setState(0, (byte) 60);
		}
	    }
	} else if (getCode(0) == 11 || getCode(0) == 8 || getCode(0) == 61 || getCode(0) == 62 || getCode(0) == 63) {
	    if (!(getCode(0) == 61 || getCode(0) == 62 || getCode(0) == 63)) {
		canvas.effects.spawn(getX(0), getY(0), (short) 200, (byte) 0, (byte) 0, isFlipped(0),
			"", (byte) 55, (byte) 0, (byte) 9, (short) -1);
		// Writes the facing back unchanged before the side chain starts.
		setFlipped(0, isFlipped(0));
		setAction(0, 61, 0);
	    } else {
		if (getCode(0) == 61) {
		    setFlipped(0, isFlipped(0));
		    setState(0, (byte) 62);
		} else if (getCode(0) == 62) {
		    setFlipped(0, isFlipped(0));
		    setState(0, (byte) 63);
		}
	    }
	}
    }
}

/**
 * Up, down and side releases restore 6, 7 and 8; left and right both restore 8.
 */
public void releasePhase0(int keyType) {
    if (keyType == GameUtil.KEY_UP || keyType == GameUtil.KEY_2) {
	if (walkDirection == 1)
	    setAction(0, 6, 0);
    } else if (keyType == GameUtil.KEY_DOWN || keyType == GameUtil.KEY_8) {
	if (walkDirection == 2)
	    setAction(0, 7, 0);
    } else if (keyType == GameUtil.KEY_LEFT || keyType == GameUtil.KEY_4) {
	if (walkDirection == 3)
	    setAction(0, 8, 0);
    } else if (keyType == GameUtil.KEY_RIGHT || keyType == GameUtil.KEY_6) {
	if (walkDirection == 4) {
	    setAction(0, 8, 0);
	}
    } else if (keyType == GameUtil.KEY_5 || keyType == GameUtil.KEY_FIRE) {

	// Releasing fire clears attackHeld; the chain code stays where it is.
	attackHeld = false;
    }
}

/**
 * Same scheme as pressPhase0: press codes 27-29, rest codes 24-26, chains 64-66, 67-69 and 70-72
 * with effect 204.
 */
public void pressPhase1(int keyType) {
    if (keyType == GameUtil.KEY_UP || keyType == GameUtil.KEY_2) {
	setFlipped(0, false);
	setAction(0, 27, 0);
	walkDirection = 1;
    } else if (keyType == GameUtil.KEY_DOWN || keyType == GameUtil.KEY_8) {
	setFlipped(0, false);
	setAction(0, 28, 0);
	walkDirection = 2;
    } else if (keyType == GameUtil.KEY_LEFT || keyType == GameUtil.KEY_4) {
	setFlipped(0, true);
	setAction(0, 29, 0);
	walkDirection = 3;
    } else if (keyType == GameUtil.KEY_RIGHT || keyType == GameUtil.KEY_6) {
	setFlipped(0, false);
	setAction(0, 29, 0);
	walkDirection = 4;
    } else if (keyType == GameUtil.KEY_5 || keyType == GameUtil.KEY_FIRE) {
	attackHeld = true;
	// A body at 66, 69 or 72 stays there; onFrame wraps it.
	if (getCode(0) == 27 || getCode(0) == 24 || getCode(0) == 64 || getCode(0) == 65
		|| getCode(0) == 66) {
	    if (!(getCode(0) == 64 || getCode(0) == 65 || getCode(0) == 66)) {
		canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "",
			(byte) 55, (byte) 0, (byte) 7, (short) -1);
		setAction(0, 64, 0);
	    } else {
		if (getCode(0) == 64) {
		    setState(0, (byte) 65);
		} else if (getCode(0) == 65) {
		    setState(0, (byte) 66);
		}
	    }
	} else if (getCode(0) == 28 || getCode(0) == 25 || getCode(0) == 67 || getCode(0) == 68 || getCode(0) == 69) {
	    if (!(getCode(0) == 67 || getCode(0) == 68 || getCode(0) == 69)) {
		canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "",
			(byte) 55, (byte) 0, (byte) 10, (short) -1);
		setAction(0, 67, 0);
	    } else {
		if (getCode(0) == 67) {
		    setState(0, (byte) 68);
		} else if (getCode(0) == 68) {
		    setState(0, (byte) 69);
		}
	    }
	} else if (getCode(0) == 29 || getCode(0) == 26 || getCode(0) == 70 || getCode(0) == 71 || getCode(0) == 72) {
	    if (!(getCode(0) == 70 || getCode(0) == 71 || getCode(0) == 72)) {
		canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, isFlipped(0),
			"", (byte) 55, (byte) 0, (byte) 13, (short) -1);
		setFlipped(0, isFlipped(0));
		setAction(0, 70, 0);
	    } else {
		if (getCode(0) == 70) {
		    setFlipped(0, isFlipped(0));
		    setState(0, (byte) 71);
		} else if (getCode(0) == 71) {
		    setFlipped(0, isFlipped(0));
		    setState(0, (byte) 72);
		}
	    }
	}
    }
}

/**
 * Restores rest codes 24-26 for the key recorded in walkDirection; fire only clears attackHeld.
 */
public void releasePhase1(int keyType) {
    if (keyType == GameUtil.KEY_UP || keyType == GameUtil.KEY_2) {
	if (walkDirection == 1)
	    setAction(0, 24, 0);
    } else if (keyType == GameUtil.KEY_DOWN || keyType == GameUtil.KEY_8) {
	if (walkDirection == 2)
	    setAction(0, 25, 0);
    } else if (keyType == GameUtil.KEY_LEFT || keyType == GameUtil.KEY_4) {
	if (walkDirection == 3)
	    setAction(0, 26, 0);
    } else if (keyType == GameUtil.KEY_RIGHT || keyType == GameUtil.KEY_6) {
	if (walkDirection == 4) {
	    setAction(0, 26, 0);
	}
    } else if (keyType == GameUtil.KEY_5 || keyType == GameUtil.KEY_FIRE) {

	attackHeld = false;
    }
}

/**
 * Press codes 43-45, rest codes 40-42, chains 73-75, 76-78 and 79-81 with effect 206.
 */
public void pressPhase2(int keyType) {
    if (keyType == GameUtil.KEY_UP || keyType == GameUtil.KEY_2) {
	setFlipped(0, false);
	setAction(0, 43, 0);
	walkDirection = 1;
    } else if (keyType == GameUtil.KEY_DOWN || keyType == GameUtil.KEY_8) {
	setFlipped(0, false);
	setAction(0, 44, 0);
	walkDirection = 2;
    } else if (keyType == GameUtil.KEY_LEFT || keyType == GameUtil.KEY_4) {
	setFlipped(0, true);
	setAction(0, 45, 0);
	walkDirection = 3;
    } else if (keyType == GameUtil.KEY_RIGHT || keyType == GameUtil.KEY_6) {
	setFlipped(0, false);
	setAction(0, 45, 0);
	walkDirection = 4;
    } else if (keyType == GameUtil.KEY_5 || keyType == GameUtil.KEY_FIRE) {
	attackHeld = true;
	if (getCode(0) == 43 || getCode(0) == 40 || getCode(0) == 73 || getCode(0) == 74
		|| getCode(0) == 75) {
	    if (!(getCode(0) == 73 || getCode(0) == 74 || getCode(0) == 75)) {
		canvas.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55,
			(byte) 0, (byte) 5, (short) -1);
		setAction(0, 73, 0);
	    } else {
		if (getCode(0) == 73) {
		    setState(0, (byte) 74);
		} else if (getCode(0) == 74) {
		    setState(0, (byte) 75);
		}
	    }
	} else if (getCode(0) == 44 || getCode(0) == 41 || getCode(0) == 76 || getCode(0) == 77 || getCode(0) == 78) {
	    if (!(getCode(0) == 76 || getCode(0) == 77 || getCode(0) == 78)) {
		canvas.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, false, "", (byte) 55,
			(byte) 0, (byte) 8, (short) -1);
		setAction(0, 76, 0);
	    } else {
		if (getCode(0) == 76) {
		    setState(0, (byte) 77);
		} else if (getCode(0) == 77) {
		    setState(0, (byte) 78);
		}
	    }
	} else if (getCode(0) == 45 || getCode(0) == 42 || getCode(0) == 79 || getCode(0) == 80 || getCode(0) == 81) {
	    if (!(getCode(0) == 79 || getCode(0) == 80 || getCode(0) == 81)) {
		canvas.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0, isFlipped(0),
			"", (byte) 55, (byte) 0, (byte) 11, (short) -1);
		setFlipped(0, isFlipped(0));
		setAction(0, 79, 0);
	    } else {
		if (getCode(0) == 79) {
		    setFlipped(0, isFlipped(0));
		    setState(0, (byte) 80);
		} else if (getCode(0) == 80) {
		    setFlipped(0, isFlipped(0));
		    setState(0, (byte) 81);
		}
	    }
	}
    }
}

/**
 * Restores rest codes 40-42; fire only clears attackHeld.
 */
public void releasePhase2(int keyType) {
    if (keyType == GameUtil.KEY_UP || keyType == GameUtil.KEY_2) {
	if (walkDirection == 1)
	    setAction(0, 40, 0);
    } else if (keyType == GameUtil.KEY_DOWN || keyType == GameUtil.KEY_8) {
	if (walkDirection == 2)
	    setAction(0, 41, 0);
    } else if (keyType == GameUtil.KEY_LEFT || keyType == GameUtil.KEY_4) {
	if (walkDirection == 3)
	    setAction(0, 42, 0);
    } else if (keyType == GameUtil.KEY_RIGHT || keyType == GameUtil.KEY_6) {
	if (walkDirection == 4) {
	    setAction(0, 42, 0);
	}
    } else if (keyType == GameUtil.KEY_5 || keyType == GameUtil.KEY_FIRE) {

	attackHeld = false;
    }
}

/**
 * Returns true when itemId belongs to the current phase: 0-3 in phase 0, 7-10 in phase 1, 14-17 in
 * phase 2. It is true even when body 0's code fits no facing group, so the caller still charges
 * the cost; phase 3 and other ids give false.
 */
public boolean useItem(int itemId) {

    lastItemId = (byte) itemId;
    if (canvas.phase == 0) {
	if (itemId == 0) {
	    if (getCode(0) == 9 || getCode(0) == 6) {
		// Each facing pairs an action (15, 16, 17) with a setState to that facing's rest code (6,
		// 7, 8).
		setAction(0, 15, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 201, (byte) 0, (byte) 0, false, "",
			(byte) 15, (byte) 0, (byte) 0, (short) -1);
		setState(0, (byte) 6);
	    } else if (getCode(0) == 10 || getCode(0) == 7) {
		setAction(0, 16, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 201, (byte) 0, (byte) 0, false, "",
			(byte) 16, (byte) 0, (byte) 1, (short) -1);
		setState(0, (byte) 7);
	    } else if (getCode(0) == 11 || getCode(0) == 8) {
		// The two side branches differ only in the spawn's flip argument.
		if (isFlipped(0)) {
		    setAction(0, 17, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 201, (byte) 0, (byte) 0, true, "",
			    (byte) 17, (byte) 0, (byte) 2, (short) -1);
		    setState(0, (byte) 8);
		} else {
		    setAction(0, 17, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 201, (byte) 0, (byte) 0, false, "",
			    (byte) 17, (byte) 0, (byte) 2, (short) -1);
		    setState(0, (byte) 8);
		}
	    }
	    return true;
	}

	if (itemId == 1) {
	    if (getCode(0) == 9 || getCode(0) == 6) {
		// Item 1 repeats item 0 with actions 18-20 and effect 202.
		setAction(0, 18, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 202, (byte) 0, (byte) 0, false, "",
			(byte) 18, (byte) 0, (byte) 0, (short) -1);
		setState(0, (byte) 6);
	    } else if (getCode(0) == 10 || getCode(0) == 7) {
		setAction(0, 19, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 202, (byte) 0, (byte) 0, false, "",
			(byte) 19, (byte) 0, (byte) 1, (short) -1);
		setState(0, (byte) 7);
	    } else if (getCode(0) == 11 || getCode(0) == 8) {
		if (isFlipped(0)) {
		    setAction(0, 20, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 202, (byte) 0, (byte) 0, true, "",
			    (byte) 20, (byte) 0, (byte) 2, (short) -1);
		    setState(0, (byte) 8);
		} else {
		    setAction(0, 20, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 202, (byte) 0, (byte) 0, false, "",
			    (byte) 20, (byte) 0, (byte) 2, (short) -1);
		    setState(0, (byte) 8);
		}
	    }
	    return true;
	}

	if (itemId == 2) {
	    if (getCode(0) == 9 || getCode(0) == 6) {
		setAction(0, 21, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 203, (byte) 0, (byte) 0, false, "",
			(byte) 21, (byte) 0, (byte) 0, (short) -1);
		setState(0, (byte) 6);
	    } else if (getCode(0) == 10 || getCode(0) == 7) {
		// Codes 22 and 23 get no spawn here; their effects come only from the slot-gated spawns in
		// onUpdate. Code 21 gets both this spawn and those.
		setAction(0, 22, 0);
		setState(0, (byte) 7);
	    } else if (getCode(0) == 11 || getCode(0) == 8) {
		if (isFlipped(0)) {
		    setAction(0, 23, 0);
		    setState(0, (byte) 8);

		} else {
		    setAction(0, 23, 0);
		    setState(0, (byte) 8);
		}
	    }
	    return true;

	}
	if (itemId == 3) {
	    // fireHeld lasts briefly. onUpdate raises fireTicks to 1 on its next update and clears
	    // the flag on the one after, when the count reaches 2.
	    fireHeld = true;
	    fireTicks = 0;
	    return true;
	}
    } else if (canvas.phase == 1) {
	if (itemId == 7) {
	    if (getCode(0) == 27 || getCode(0) == 24) {
		// Item 7: actions 33-35 with effect 205, states set to rest codes 24-26.
		setAction(0, 33, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 205, (byte) 0, (byte) 0, false, "",
			(byte) 33, (byte) 0, (byte) 0, (short) -1);
		setState(0, (byte) 24);
	    } else if (getCode(0) == 28 || getCode(0) == 25) {
		setAction(0, 34, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 205, (byte) 0, (byte) 0, false, "",
			(byte) 34, (byte) 0, (byte) 1, (short) -1);
		setState(0, (byte) 25);
	    } else if (getCode(0) == 29 || getCode(0) == 26) {
		if (isFlipped(0)) {
		    setAction(0, 35, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 205, (byte) 0, (byte) 0, true, "",
			    (byte) 35, (byte) 0, (byte) 2, (short) -1);
		    setState(0, (byte) 26);
		} else {
		    setAction(0, 35, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 205, (byte) 0, (byte) 0, false, "",
			    (byte) 35, (byte) 0, (byte) 2, (short) -1);
		    setState(0, (byte) 26);
		}
	    }
	    return true;
	} else if (itemId == 8) {
	    if (getCode(0) == 27 || getCode(0) == 24) {
		// Item 8: actions 36-38 with effect 204, arguments 3, 4 and 5.
		setAction(0, 36, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "",
			(byte) 36, (byte) 0, (byte) 3, (short) -1);
		setState(0, (byte) 24);
	    } else if (getCode(0) == 28 || getCode(0) == 25) {
		setAction(0, 37, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "",
			(byte) 37, (byte) 0, (byte) 4, (short) -1);
		setState(0, (byte) 25);
	    } else if (getCode(0) == 29 || getCode(0) == 26) {
		if (isFlipped(0)) {
		    setAction(0, 38, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, true, "",
			    (byte) 38, (byte) 0, (byte) 5, (short) -1);
		    setState(0, (byte) 26);
		} else {
		    setAction(0, 38, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "",
			    (byte) 38, (byte) 0, (byte) 5, (short) -1);
		    setState(0, (byte) 26);
		}
	    }
	    return true;
	} else if (itemId == 9) {
	    if (getCode(0) == 27 || getCode(0) == 24) {
		// Item 9 uses action 39 and the same spawn for every facing; only the state differs.
		setAction(0, 39, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "",
			(byte) 39, (byte) 0, (byte) 6, (short) -1);
		setState(0, (byte) 24);
	    } else if (getCode(0) == 28 || getCode(0) == 25) {
		setAction(0, 39, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "",
			(byte) 39, (byte) 0, (byte) 6, (short) -1);
		setState(0, (byte) 25);
	    } else if (getCode(0) == 29 || getCode(0) == 26) {
		if (isFlipped(0)) {
		    setAction(0, 39, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, true, "",
			    (byte) 39, (byte) 0, (byte) 6, (short) -1);
		    setState(0, (byte) 26);
		} else {
		    setAction(0, 39, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 204, (byte) 0, (byte) 0, false, "",
			    (byte) 39, (byte) 0, (byte) 6, (short) -1);
		    setState(0, (byte) 26);
		}
	    }
	    return true;
	} else if (itemId == 10) {
	    fireHeld = true;
	    fireTicks = 0;
	    return true;
	}
    } else if (canvas.phase == 2) {
	if (itemId == 14) {
	    if (getCode(0) == 43 || getCode(0) == 40) {
		// Item 14: actions 49-51 with effect 207; here the byte right after the action code
		// varies, 0 to 3, and the next one stays 0.
		setAction(0, 49, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "",
			(byte) 49, (byte) 0, (byte) 0, (short) -1);
		setState(0, (byte) 40);
	    } else if (getCode(0) == 44 || getCode(0) == 41) {
		setAction(0, 50, 0);
		canvas.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "",
			(byte) 50, (byte) 1, (byte) 0, (short) -1);
		setState(0, (byte) 41);
	    } else if (getCode(0) == 45 || getCode(0) == 42) {
		if (isFlipped(0)) {
		    setAction(0, 51, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, true, "",
			    (byte) 51, (byte) 2, (byte) 0, (short) -1);
		    setState(0, (byte) 42);
		} else {
		    setAction(0, 51, 0);
		    canvas.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0, false, "",
			    (byte) 51, (byte) 3, (byte) 0, (short) -1);
		    setState(0, (byte) 42);
		}
	    }
	    return true;
	} else if (itemId == 15) {
	    if (!rageMode) {
		// Action 52 and the rage spawn run only while rageMode was false, and body 0 is turned to
		// face right. A later use still returns true, so useItemSlot charges the cost again.
		rageMode = true;
		setAction(0, 52, 0);
		setState(0, (byte) 42);
		if (isFlipped(0)) {
		    setFlipped(0, false);
		}
		canvas.effects.spawn(getX(0), getY(0), (short) 206, (byte) 0, (byte) 0,
			false, "", (byte)52, (byte)2, (byte)3, (short)-1);

	    }
	    return true;
	} else if (itemId == 16) {
	    // Same one-shot pattern. orbitUsed is never cleared in this class, and attackTicks is
	    // reset only on the first use.
	    if (!orbitUsed) {
		orbitUsed = true;
        canvas.effects.attackTicks = 0;
		orbitActive = true;
		setAction(0, 53, 0);
		setState(0, (byte) 41);

		canvas.effects.spawn(getX(0), getY(0), (short) 207, (byte) 0, (byte) 0,
			false, "", (byte) 53, (byte) 0, (byte) 0, (short) -1);
		
	    }
	    return true;
	} else if (itemId == 17) {
	    // Items 3, 10 and 17 all only start the short fireHeld window.
	    fireHeld = true;
	    fireTicks = 0;
	    return true;
	}
    }
    // false makes useItemSlot charge nothing and leave the slot unlocked.
    return false;
}

/**
 * KEY_1, KEY_3, KEY_7 and KEY_9 map to slots 0-3. Example: energy 500 and cost 120 run the item,
 * leave 380 and lock the slot; energy 100 against 120 sets lowEnergy and the notice instead.
 */
public boolean useItemSlot(int code) {
    if (code == GameUtil.KEY_1) {
	// A slotItems entry of -1 marks an empty slot; it is skipped without setting lowEnergy. Column 3
	// of the item's itemCosts row is the price.
	if (canvas.slotItems[0] != -1) {
	    if (lastActionSlot == -1) {
		if (energy >= canvas.itemCosts[canvas.slotItems[0]][3]) {
		    if (useItem(canvas.slotItems[0])) {
			energy -= canvas.itemCosts[canvas.slotItems[0]][3];
			lastActionSlot = 0;
		    }
		} else {
		    canvas.lowEnergy = true;
		    canvas.hud.showNotice = true;
		}
	    }
	}
	// A skill is paid only when energy covers its cost, so paying cannot push energy below zero.
	// This clamp changes only a value that was already negative on entry.
	if (energy <= 0) {
	    energy = 0;
	}
    } else if (code == GameUtil.KEY_3) {
	// Slots 1-3 repeat the slot 0 steps with their own index and lock value.
	if (canvas.slotItems[1] != -1) {
	    if (lastActionSlot == -1) {
		if (energy >= canvas.itemCosts[canvas.slotItems[1]][3]) {
		    if (useItem(canvas.slotItems[1])) {
			energy -= canvas.itemCosts[canvas.slotItems[1]][3];
			lastActionSlot = 1;
		    }
		} else {
		    canvas.lowEnergy = true;
		    canvas.hud.showNotice = true;
		}
	    }
	}
	if (energy <= 0) {
	    energy = 0;
	}
    } else if (code == GameUtil.KEY_7) {
	if (canvas.slotItems[2] != -1) {
	    if (lastActionSlot == -1) {

		if (energy >= canvas.itemCosts[canvas.slotItems[2]][3]) {
		    if (useItem(canvas.slotItems[2])) {
			energy -= canvas.itemCosts[canvas.slotItems[2]][3];
			lastActionSlot = 2;
		    }
		} else {

		    canvas.lowEnergy = true;
		    canvas.hud.showNotice = true;
		}
	    }
	}
	if (energy <= 0) {
	    energy = 0;
	}
    } else if (code == GameUtil.KEY_9) {
	if (canvas.slotItems[3] != -1) {
	    if (lastActionSlot == -1) {

		if (energy >= canvas.itemCosts[canvas.slotItems[3]][3]) {
		    if (useItem(canvas.slotItems[3])) {
			energy -= canvas.itemCosts[canvas.slotItems[3]][3];
			lastActionSlot = 3;
		    }
		} else {

		    canvas.lowEnergy = true;
		    canvas.hud.showNotice = true;
		}
	    }
	}
	if (energy <= 0) {
	    energy = 0;
	}
    }
    // Always true, whether or not a skill was used.
    return true;
}

    // Moves a body against the given tile ids; corner hits nudge it sideways around the obstacle.
    public static void moveBody(Body curBody, int index, boolean bl, int[] array) {

        // bl true keeps the box inside the camera view before collisions; onUpdate passes false.
        if (bl) {
            clampToBounds(curBody, index);
        }
        int xVel = curBody.getVelX(index);
        int yVel = curBody.getVelY(index);
        // The originals are kept because resolveHorizontal may zero the body's velocity;
        // resolveVertical still branches on the original x velocity, though its probes read the
        // body's current velocity.
        int prevXVel = xVel;
        int prevYVel = yVel;
        xVel = resolveHorizontal(curBody, index, xVel, yVel, array);
        yVel = resolveVertical(curBody, index, prevXVel, prevYVel, array);
        // Example: falling with only the bottom-left corner blocked and the right side free,
        // resolveHorizontal snaps to the floor and returns 1; with x velocity 0, resolveVertical
        // returns 0, so velocity becomes (1, 0) and the body slides right. Two zeros leave
        // velocity as the resolvers left it.
        if (xVel != 0 || yVel != 0) {
            curBody.setVelocity(index, (byte) xVel, (byte) yVel);
        }
    }

    /**
     * Each axis is clamped on its own to the camera view of screenWidth by screenHeight. Example
     * with leftOffset -8: a left edge past the camera's left sets x to camera x + 8, putting the
     * edge on the camera's left.
     */
    public static void clampToBounds(Body curBody, int index) {
        if (curBody.getX(index) + curBody.getLeftOffset(index) < Camera.getOffsetX()) {
            curBody.setPosition(index, Camera.getOffsetX() + GameUtil.abs(curBody.getLeftOffset(index)), curBody.getY(index));
        } else if (curBody.getX(index) + curBody.getLeftOffset(index) + curBody.getWidth(index) > Camera.getOffsetX() + GameCanvas.screenWidth) {
            curBody.setPosition(index, Camera.getOffsetX() + GameCanvas.screenWidth - curBody.getWidth(index) + GameUtil.abs(curBody.getLeftOffset(index)), curBody.getY(index));
        }
        if (curBody.getY(index) + curBody.getTopOffset(index) < Camera.getOffsetY()) {
            curBody.setPosition(index, curBody.getX(index), Camera.getOffsetY() + GameUtil.abs(curBody.getTopOffset(index)));
        } else if (curBody.getY(index) + curBody.getTopOffset(index) + curBody.getHeight(index) > Camera.getOffsetY() + GameCanvas.screenHeight) {
            curBody.setPosition(index, curBody.getX(index), Camera.getOffsetY() + GameCanvas.screenHeight - curBody.getHeight(index) + GameUtil.abs(curBody.getTopOffset(index)));
        }
    }

    // Handles vertical movement; returns the sideways nudge to apply.
    public static int resolveHorizontal(Body curBody, int index, int xVel, int yVel, int[] array) {
        int remainingXVel = 0;
        // Falling: both bottom corners or the bottom centre blocked snaps to the floor and stops.
        // One corner blocked snaps and returns an x velocity of 1 toward the open side, or 0 when
        // that side's top corner or middle is blocked.
        if (yVel > 0) {
            if (touchesBottomLeft(curBody, index, array) && touchesBottomRight(curBody, index, array) || touchesBottomCenter(curBody, index, array)) {
                snapBodyToFloor(curBody, index);
                curBody.setVelocity(index, (byte) 0, (byte) 0);
            } else if (touchesBottomLeft(curBody, index, array) && !touchesBottomRight(curBody, index, array)) {
                snapBodyToFloor(curBody, index);
                if (touchesTopRight(curBody, index, array) || touchesRightMiddle(curBody, index, array)) {
                    remainingXVel = 0;
                } else {
                    remainingXVel = 1;
                }
            } else if (touchesBottomRight(curBody, index, array) && !touchesBottomLeft(curBody, index, array)) {
                snapBodyToFloor(curBody, index);
                if (touchesTopLeft(curBody, index, array) || touchesLeftMiddle(curBody, index, array)) {
                    remainingXVel = 0;
                } else {
                    remainingXVel = -1;
                }
            }
        } else if (yVel < 0) {
            // Rising mirrors this with the top corners and centre, snapping to the ceiling; the
            // open side's bottom corner or middle cancels the nudge.
            if (touchesTopLeft(curBody, index, array) && touchesTopRight(curBody, index, array) || touchesTopCenter(curBody, index, array)) {
                snapBodyToCeiling(curBody, index);
                curBody.setVelocity(index, (byte) 0, (byte) 0);
            } else if (touchesTopLeft(curBody, index, array) && !touchesTopRight(curBody, index, array)) {
                snapBodyToCeiling(curBody, index);
                if (touchesBottomRight(curBody, index, array) || touchesRightMiddle(curBody, index, array)) {
                    remainingXVel = 0;
                } else {
                    remainingXVel = 1;
                }
            } else if (touchesTopRight(curBody, index, array) && !touchesTopLeft(curBody, index, array)) {
                snapBodyToCeiling(curBody, index);
                if (touchesBottomLeft(curBody, index, array) || touchesLeftMiddle(curBody, index, array)) {
                    remainingXVel = 0;
                } else {
                    remainingXVel = -1;
                }
            }
        }
        return remainingXVel;
    }

    // Handles horizontal movement; returns the vertical nudge to apply.
    public static int resolveVertical(Body curBody, int index, int xVel, int yVel, int[] array) {
        int remainingYVel = 0;
        // Moving right: both right corners or the right middle blocked snaps and stops. Only
        // top-right blocked gives y velocity 1 unless bottom-left or bottom centre blocks; only
        // bottom-right gives -1 unless top-left or top centre blocks.
        if (xVel > 0) {
            if (touchesTopRight(curBody, index, array) && touchesBottomRight(curBody, index, array) || touchesRightMiddle(curBody, index, array)) {
                snapBodyRight(curBody, index);
                curBody.setVelocity(index, (byte) 0, (byte) 0);
            } else if (touchesTopRight(curBody, index, array) && !touchesBottomRight(curBody, index, array)) {
                snapBodyRight(curBody, index);
                if (touchesBottomLeft(curBody, index, array) || touchesBottomCenter(curBody, index, array)) {
                    remainingYVel = 0;
                } else {
                    remainingYVel = 1;
                }
            } else if (touchesBottomRight(curBody, index, array) && !touchesTopRight(curBody, index, array)) {
                snapBodyRight(curBody, index);
                if (touchesTopLeft(curBody, index, array) || touchesTopCenter(curBody, index, array)) {
                    remainingYVel = 0;
                } else {
                    remainingYVel = -1;
                }
            }
        } else if (xVel < 0) {
            // Moving left mirrors this with the left corners and left middle.
            if (touchesTopLeft(curBody, index, array) && touchesBottomLeft(curBody, index, array) || touchesLeftMiddle(curBody, index, array)) {
                snapBodyLeft(curBody, index);
                curBody.setVelocity(index, (byte) 0, (byte) 0);
            } else if (touchesTopLeft(curBody, index, array) && !touchesBottomLeft(curBody, index, array)) {
                snapBodyLeft(curBody, index);
                if (touchesBottomRight(curBody, index, array) || touchesBottomCenter(curBody, index, array)) {
                    remainingYVel = 0;
                } else {
                    remainingYVel = 1;
                }
            } else if (touchesBottomLeft(curBody, index, array) && !touchesTopLeft(curBody, index, array)) {
                snapBodyLeft(curBody, index);
                if (touchesTopRight(curBody, index, array) || touchesTopCenter(curBody, index, array)) {
                    remainingYVel = 0;
                } else {
                    remainingYVel = -1;
                }
            }
        }
        return remainingYVel;
    }

    public static void snapBodyToFloor(Body curBody, int index) {
        // bottom holds the top edge, y + topOffset. Example: y 100, topOffset -10, height 20:
        // edges 90 to 110; 110 / 16 * 16 + 15 = 111, so y becomes 111 - 10 = 101 and the box ends
        // at 111, the last pixel of the 96-111 block.
        int bottom = curBody.getY(index) + curBody.getTopOffset(index);
        int height = curBody.getHeight(index);
        int newYPos = (bottom + height) / 16 * 16 + 15 - (height + curBody.getTopOffset(index));
        curBody.setPosition(index, curBody.getX(index), newYPos);
    }

    public static void snapBodyToCeiling(Body curBody, int index) {
        // Puts the top edge on the start of its 16-pixel block: top 90 becomes 80, so with
        // topOffset -10 y becomes 90.
        int newYPos = (curBody.getY(index) + curBody.getTopOffset(index)) / 16 * 16 - curBody.getTopOffset(index);
        curBody.setPosition(index, curBody.getX(index), newYPos);
    }

    public static void snapBodyRight(Body curBody, int index) {
        // Puts the right edge on the last pixel of its block. Example: x 50, leftOffset -8, width
        // 16: right edge 58 becomes 63, so x becomes 55.
        int left = curBody.getX(index) + curBody.getLeftOffset(index);
        int width = curBody.getWidth(index);
        curBody.setPosition(index, (left + width) / 16 * 16 + 15 - (width + curBody.getLeftOffset(index)), curBody.getY(index));
    }

    public static void snapBodyLeft(Body curBody, int index) {
        // Puts the left edge on the start of its block: left 42 becomes 32, so with leftOffset -8
        // x becomes 40.
        curBody.setPosition(index, (curBody.getX(index) + curBody.getLeftOffset(index)) / 16 * 16 - curBody.getLeftOffset(index), curBody.getY(index));
    }

    // The touches* helpers probe one point of the body's box, shifted by its current velocity.
    public static boolean touchesTopLeft(Body curBody, int index, int[] array) {
        int velocityX = curBody.getVelX(index);
        int velocityY = curBody.getVelY(index);
        return touchesSolid(curBody.getX(index) + curBody.getLeftOffset(index) + velocityX,
                curBody.getY(index) + curBody.getTopOffset(index) + velocityY, array);
    }

    public static boolean touchesBottomLeft(Body curBody, int index, int[] array) {
        int velocityX = curBody.getVelX(index);
        int velocityY = curBody.getVelY(index);
        return touchesSolid(curBody.getX(index) + curBody.getLeftOffset(index) + velocityX,
                curBody.getY(index) + curBody.getTopOffset(index) + curBody.getHeight(index) + velocityY, array);
    }

    public static boolean touchesTopRight(Body curBody, int index, int[] array) {
        int velocityX = curBody.getVelX(index);
        int velocityY = curBody.getVelY(index);
        return touchesSolid(curBody.getX(index) + curBody.getLeftOffset(index) + curBody.getWidth(index) + velocityX,
                curBody.getY(index) + curBody.getTopOffset(index) + velocityY, array);
    }

    public static boolean touchesBottomRight(Body curBody, int index, int[] array) {
        int velocityX = curBody.getVelX(index);
        int velocityY = curBody.getVelY(index);
        return touchesSolid(curBody.getX(index) + curBody.getLeftOffset(index) + curBody.getWidth(index) + velocityX,
                curBody.getY(index) + curBody.getTopOffset(index) + curBody.getHeight(index) + velocityY, array);
    }

    public static boolean touchesTopCenter(Body curBody, int index, int[] array) {
        int velocityX = curBody.getVelX(index);
        int velocityY = curBody.getVelY(index);
        // width / 2 truncates: width 15 probes 7 pixels in from the left edge.
        return touchesSolid(curBody.getX(index) + curBody.getLeftOffset(index) + curBody.getWidth(index) / 2 + velocityX,
                curBody.getY(index) + curBody.getTopOffset(index) + velocityY, array);
    }

    public static boolean touchesBottomCenter(Body curBody, int index, int[] array) {
        int velocityX = curBody.getVelX(index);
        int velocityY = curBody.getVelY(index);
        return touchesSolid(curBody.getX(index) + curBody.getLeftOffset(index) + curBody.getWidth(index) / 2 + velocityX,
                curBody.getY(index) + curBody.getTopOffset(index) + curBody.getHeight(index) + velocityY, array);
    }

    public static boolean touchesLeftMiddle(Body curBody, int index, int[] array) {
        int velocityX = curBody.getVelX(index);
        int velocityY = curBody.getVelY(index);
        return touchesSolid(curBody.getX(index) + curBody.getLeftOffset(index) + velocityX,
                curBody.getY(index) + curBody.getTopOffset(index) + curBody.getHeight(index) / 2 + velocityY, array);
    }

    public static boolean touchesRightMiddle(Body curBody, int index, int[] array) {
        int velocityX = curBody.getVelX(index);
        int velocityY = curBody.getVelY(index);
        return touchesSolid(curBody.getX(index) + curBody.getLeftOffset(index) + curBody.getWidth(index) + velocityX,
                curBody.getY(index) + curBody.getTopOffset(index) + curBody.getHeight(index) / 2 + velocityY, array);
    }

    /**
     * Returns true at the first listed id equal to the tile under the point; an empty list gives
     * false. Example: tile 3 is free against blockingTiles {1} but blocks against stairTiles {3,
     * 1}.
     */
    public static boolean touchesSolid(int tileX, int tileY, int[] array) {
        for (int i = 0; i < array.length; i++) {
            if (Camera.tileAt(tileX, tileY) == array[i]) {
                return true;
            }
        }
        return false;
    }

}
