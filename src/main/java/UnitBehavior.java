/*
 * Runs the per-slot rules for the entities held in a Body: each method takes a slot index,
 * branches on getType(index) and then on getCode(index), which acts as a state. onUpdate moves
 * entities with setVelocity and tests their boxes against the party member at targetIndex. On
 * contact it subtracts a damage value from party.life, shows the number and spawns an effect, and
 * it calls animate at the end on every path. onFrame first runs the base version and then removes
 * slots or changes their state from flags in game.stage. drawEffects paints the landing shadow at
 * stage.dropX and dropY. Flags and timers are shared through game.stage, game.party and
 * game.effects, which these methods both read and write.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import engine.core.Body;
import engine.core.Camera;
import engine.core.Collision;

/**
 * Per-slot data lives in Body and is reached through the index. The fields below are a single copy
 * shared by every slot this object drives.
 */
public class UnitBehavior extends Body {
    /**
     * Context for stage flags and damage values, the party, the effects layer and the screen size.
     */
    GameCanvas game;
    /**
     * Used only as Math.abs(random.nextInt() % 2), which yields 0 or 1 for showDamage, because
     * nextInt() % 2 is -1, 0 or 1.
     */
    Random random;
    /**
     * Party slot that every overlap test and hit effect uses. Damage numbers and the chase
     * steering of type 112 use party slot 0 instead.
     */
    public int targetIndex;
    public int spareCounter;
    /**
     * The only write in this code is onFrame setting it to 0 for type 113 in state 9.
     */
    public int moveX;
    public int moveY;
    boolean active;
    /**
     * Read by onFrame for type 113. Nothing shown here sets it to true.
     */
    boolean hasTarget;
    /**
     * Counts type-112 state-8 frames in hold mode, shared across slots. Nothing here resets it, so
     * once it passes 40 the hold rule fires on every such frame.
     */
    int idleTicks;
    public int speed;
    /**
     * Set by onFrame for type 230 when it takes over stage.jumpRequested.
     */
    boolean pendingJump;
    int phase;
    byte stance;
    public int lastEvent;
    boolean locked;
    public boolean visible;
    /**
     * Set back to true by onFrame when a type-231 object in state 6 is removed.
     */
    boolean attackReady;
    byte facing;
    int cooldown;
    /**
     * Counter for type 112 in state 8 in onFrame, shared by all slots and not reset here.
     */
    int waitTicks;
    int damage;
    int distance;
    /**
     * Index of the type-20 slot that onUpdate handled most recently.
     */
    int unitIndex;
    /**
     * When false, onUpdate skips every type rule but still calls animate.
     */
    boolean updatesEnabled;
    public int score;
    boolean dead;

    /**
     * Starts with updates enabled and attackReady true, with all counters and other flags at zero
     * or false.
     */
    public UnitBehavior(GameCanvas game) {
        super(true);
        this.targetIndex = 0;
        this.spareCounter = 0;
        this.moveX = 0;
        this.moveY = 0;
        this.active = false;
        this.hasTarget = false;
        this.idleTicks = 0;
        this.speed = 12;
        this.pendingJump = false;
        this.phase = 0;
        this.stance = 0;
        this.locked = false;
        this.visible = false;
        this.attackReady = true;
        this.cooldown = 0;
        this.waitTicks = 0;
        this.damage = 0;
        this.distance = 0;
        this.unitIndex = 0;
        this.updatesEnabled = true;
        this.score = 0;
        this.dead = false;
        this.game = game;
        this.random = new Random();
    }

    /**
     * Only type 231 draws anything. Every other type falls to the empty default.
     */
    public void drawEffects(Graphics graphics, int index) {
        switch(this.getType(index)) {
        case 231:
            // Shadow marking the spot where the falling object lands.
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // The fixed dark fill gives the shadow its colour.
            graphics.setColor(41, 39, 48);
            // Converts stage.dropX and dropY to screen space by subtracting the camera offset,
            // then fills a 20 by 16 ellipse centred there. Example: dropX 100 with camera x 40
            // gives a left edge of 50, so the ellipse spans 50 to 70 around 60.
            graphics.fillArc(this.game.stage.dropX - 10 - Camera.getOffsetX(), this.game.stage.dropY - 8 - Camera.getOffsetY(), 20, 16, 0, 360);
        default:
        }
    }

    public void onFrame(int index) {
        // The base onFrame runs first, so the type rules below see the state it leaves.
        super.onFrame(index);
        switch(this.getType(index)) {
        case 20:
            // Moves state 0 to state 1 only while stage.trapsEnabled. In state 1, onUpdate then
            // watches for the slot's point entering its 50 px box.
            if (this.game.stage.trapsEnabled && this.getCode(index) == 0) {
                this.setAction(index, 1, 0);
            }

            // States 3 and 2 both remove the slot. State 3 is the one in which onUpdate charges
            // contact damage.
            if (this.getCode(index) == 3) {
                this.remove(index, true);
            }

            if (this.getCode(index) == 2) {
                this.remove(index, true);
            }
            break;
        case 30:
            if (this.game.stage.idleMode) {
                ;
            }
            break;
        case 111:
            // The removal in state 6 goes through endIfNotEnemy, so a slot whose tag matches
            // stage.getCode(0) stays.
            if (this.getCode(index) == 6) {
                this.endIfNotEnemy(index);
            }
            break;
        case 112:
            // The && skips the increment outside state 8. Because the increment is postfix, the
            // old value is compared: starting from 0, the 62nd state-8 frame sees 61 and removes
            // the slot, after resetting the chase counters.
            if (this.getCode(index) == 8 && this.waitTicks++ > 60) {
                this.game.stage.chaseCount = 0;
                this.game.stage.chaseTimer = 0;
                this.remove(index, true);
            }

            // Hold, chase and fall modes are tried in that order, and only the first one that is
            // set applies.
            if (this.game.stage.holdMode) {
                if (this.getCode(index) == 8) {
                    // Counts while in state 8. When the count reaches 41, the slot's unitData
                    // entry 8 is zeroed.
                    ++this.idleTicks;
                    if (this.idleTicks > 40) {
                        // The slot is cleared before endIfNotEnemy, which may remove the index.
                        this.game.stage.unitData[index][8] = 0;
                        this.endIfNotEnemy(index);
                    }
                }
            } else if (this.game.stage.chaseMode) {
                if (this.getCode(index) == 9) {
                    ;
                }
            } else if (this.game.stage.fallMode && this.getCode(index) == 10 && this.getY(index) > Camera.getOffsetY() + GameCanvas.screenHeight) {
                this.endIfNotEnemy(index);
            }
            break;
        case 113:
            // States 8 and 6 leave onFrame() at once.
            if (this.getCode(index) == 8 || this.getCode(index) == 6) {
                return;
            }

            // With hasTarget set, a state-9 homing slot clears moveY and the shared
            // stage.homingTimer.
            if (this.getCode(index) == 9 && this.hasTarget) {
                this.moveY = 0;
                this.game.stage.homingTimer = 0;
            }
            break;
        case 230:
            // Either way, the entity lasts a single onFrame. A pending jump request moves into
            // pendingJump and is cleared, so it is consumed once.
            if (this.game.stage.jumpRequested) {
                this.game.stage.jumpRequested = false;
                this.pendingJump = true;
            } else {
                this.remove(index, true);
            }

            this.remove(index, true);
            break;
        case 231:
            // Landing state 6: marks the attack ready again before the slot is removed.
            if (this.getCode(index) == 6) {
                this.attackReady = true;
                this.remove(index, true);
            }
            break;
        default:
        }

    }

    public void onUpdate(int index) {
        int heroX = this.game.party.getX(this.targetIndex);
        int heroY = this.game.party.getY(this.targetIndex);
        int offsetX = (this.getX(index) - heroX) / 10;
        int offsetY = (this.getY(index) - heroY) / 10;
        // The switch is skipped when updates are off, but animate at the end still runs.
        if (this.updatesEnabled) {
            switch(this.getType(index)) {
            case 10:
                // The slam rules apply only while stage.slamActive is set. slamTimer is zeroed on
                // every update in that time.
                if (this.game.stage.slamActive) {
                    // The entity's hit box, meaning position plus hit offset and hit size, is
                    // tested against the hero's body box, meaning position plus left and top
                    // offset and width and height. The same pattern recurs below. slamHit limits
                    // the 212 effect to one spawn, and nothing here clears it.
                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.party.getX(this.targetIndex) + this.game.party.getLeftOffset(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), this.game.party.getWidth(this.targetIndex), this.game.party.getHeight(this.targetIndex)) && !this.game.stage.slamHit) {
                        this.game.effects.spawn(this.game.party.getX(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex) / 2, (short) 212, (byte) 0, (byte) 0, false, "", (byte) 2, (byte) 0, (byte) 0, (short) -1);
                        this.game.stage.slamHit = true;
                    }

                    this.game.stage.slamTimer = 0;
                    // On animation frame 12 the slot is removed and stage.slamActive is cleared,
                    // which ends the slam rules.
                    if (this.getFrame(index) == 12) {
                        this.remove(index, true);
                        this.game.stage.slamActive = false;
                    }
                }
                break;
            case 20:
                this.unitIndex = index;
                if (this.getCode(index) == 1) {
                    // Tag and direction times 16 give the centre of a 50 px square, and the slot's
                    // own point must fall inside it. Example: tag 5 and direction 3 make the box
                    // 55..105 by 23..73. A hit switches to state 3 after starting effect 1 with
                    // effectType 5.
                    if (Collision.overlaps(this.getX(index), this.getY(index), 1, 1, this.getTag(index) * 16 - 25, this.getDirection(index) * 16 - 25, 50, 50)) {
                        this.game.effectType = 5;
                        this.game.startEffect(1);
                        this.setAction(index, 3, 0);
                    }
                }

                if (this.getCode(index) == 3) {
                    // State 3 does not remove the slot here, so damage repeats on every update on
                    // which the boxes overlap.
                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.party.getX(this.targetIndex) + this.game.party.getLeftOffset(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), this.game.party.getWidth(this.targetIndex), this.game.party.getHeight(this.targetIndex))) {
                        this.game.party.life -= this.game.stage.contactDamage;
                        // The damage number appears at party slot 0, even though the overlap used
                        // targetIndex.
                        this.game.stage.showDamage(this.game.stage.contactDamage, this.game.party.getX(0), this.game.party.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.effects.spawn(this.game.party.getX(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                    }
                }
                break;
            case 111:
                // While stage.dropActive, the entity falls with velocity (0, 10) until it lands.
                if (this.game.stage.dropActive) {
                    this.setVelocity(index, (byte) 0, (byte) 10);
                    // Landing means y minus half the height is below the hero's y plus top offset.
                    // Example: y 200 and height 40 give 180. With the hero at y 190 and top offset
                    // -30, the limit is 160, so the drop lands.
                    if (!(this.getY(index) - this.getHeight(index) / 2 > this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex))) {
                        break;
                    }

                    // dropActive is cleared before the spawn, so a single landing creates only one
                    // new type-111 entity at the same spot.
                    this.game.stage.dropActive = false;
                    this.setPosition(index, this.getX(index), this.getY(index));
                    this.spawn(this.getX(index), this.getY(index), (short) 111, (byte) 0, (byte) 0, false, "", (byte) 3, (byte) 0, (byte) 6, (short) -1);
                }
                break;
            case 112:
                if (this.getCode(index) == 10) {
                    // Removed only once it is 70 px past the lower view edge. The overlap test
                    // below still runs in that same tick, because remove does not end it.
                    if (this.getY(index) - 70 > Camera.getOffsetY() + GameCanvas.screenHeight) {
                        this.remove(index, true);
                    } else {
                        this.setVelocity(index, (byte) 0, (byte) 10);
                    }

                    // A hit charges contactDamage, removes the slot and spawns effect 210 at the
                    // hero.
                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.party.getX(this.targetIndex) + this.game.party.getLeftOffset(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), this.game.party.getWidth(this.targetIndex), this.game.party.getHeight(this.targetIndex))) {
                        this.game.stage.showDamage(this.game.stage.contactDamage, this.game.party.getX(0), this.game.party.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.party.life -= this.game.stage.contactDamage;
                        this.remove(index, true);
                        this.game.effects.spawn(this.game.party.getX(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                    }
                } else if (this.getCode(index) == 9) {
                    // Step toward the first hero along the longer axis.
                    if (Math.abs(this.getX(index) - this.game.party.getX(0)) > Math.abs(this.getY(index) - this.game.party.getY(0))) {
                        if (this.getX(index) > this.game.party.getX(0)) {
                            this.setVelocity(index, (byte) -10, (byte) 0);
                        } else if (this.getX(index) < this.game.party.getX(0)) {
                            this.setVelocity(index, (byte) 10, (byte) 0);
                        }
                    } else if (this.getY(index) > this.game.party.getY(0)) {
                        this.setVelocity(index, (byte) 0, (byte) -10);
                    } else if (this.getY(index) < this.game.party.getY(0)) {
                        this.setVelocity(index, (byte) 0, (byte) 10);
                    }

                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.party.getX(this.targetIndex) + this.game.party.getLeftOffset(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), this.game.party.getWidth(this.targetIndex), this.game.party.getHeight(this.targetIndex))) {
                        // A chasing slot charges chaseDamage rather than contactDamage, and is
                        // removed on the hit.
                        this.game.stage.showDamage(this.game.stage.chaseDamage, this.game.party.getX(0), this.game.party.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.party.life -= this.game.stage.chaseDamage;
                        this.remove(index, true);
                        this.game.effects.spawn(this.game.party.getX(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                    }
                } else if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.party.getX(this.targetIndex) + this.game.party.getLeftOffset(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), this.game.party.getWidth(this.targetIndex), this.game.party.getHeight(this.targetIndex))) {
                    // The other states of type 112 charge contactDamage here.
                    this.game.stage.showDamage(this.game.stage.contactDamage, this.game.party.getX(0), this.game.party.getY(0), Math.abs(this.random.nextInt() % 2));
                    this.game.party.life -= this.game.stage.contactDamage;
                    this.remove(index, true);
                    this.game.effects.spawn(this.game.party.getX(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                }
                break;
            case 113:
                // Aims at the hero's x and at half the top offset above y. Example: y 200 with top
                // offset -40 aims at 180.
                int targetX = this.game.party.getX(this.targetIndex);
                int targetY = this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex) / 2;
                int distX = Math.abs(this.getX(index) - targetX);
                int distY = Math.abs(this.getY(index) - targetY);
                if (this.getCode(index) == 9) {
                    // Steps 6 px along the longer axis. When distX equals distY neither branch
                    // sets a velocity, so the projectile keeps its last one that tick.
                    if (distX > distY) {
                        // Example: distX 20 and distY 5 pick the x axis, giving velocity -6 if the
                        // slot is right of the target.
                        if (this.getX(index) > targetX) {
                            this.setVelocity(index, (byte) -6, (byte) 0);
                        } else if (this.getX(index) < targetX) {
                            this.setVelocity(index, (byte) 6, (byte) 0);
                        }
                    } else if (distX < distY) {
                        if (this.getY(index) > targetY) {
                            this.setVelocity(index, (byte) 0, (byte) -6);
                        } else if (this.getY(index) < targetY) {
                            this.setVelocity(index, (byte) 0, (byte) 6);
                        }
                    }

                    // No break follows this hit, so the attack-box and effect tests below still
                    // run in the same update.
                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.party.getX(this.targetIndex) + this.game.party.getLeftOffset(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), this.game.party.getWidth(this.targetIndex), this.game.party.getHeight(this.targetIndex))) {
                        this.game.party.life -= this.game.stage.chaseDamage;
                        this.game.stage.showDamage(this.game.stage.chaseDamage, this.game.party.getX(0), this.game.party.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.effects.spawn(this.game.party.getX(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                        this.remove(index, true);
                    }

                    // The hero's attack box destroys the projectile.
                    if (Collision.overlaps(this.game.party.getX(this.targetIndex) + this.game.party.getHitX(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getHitY(this.targetIndex), this.game.party.getHitWidth(this.targetIndex), this.game.party.getHitHeight(this.targetIndex), this.getX(index) + this.getLeftOffset(index), this.getY(index) + this.getTopOffset(index), this.getWidth(index), this.getHeight(index))) {
                        // The break skips the effect-box test, so only one destruction effect
                        // spawns.
                        this.remove(index, true);
                        this.game.effects.spawn(this.getX(index), this.getY(index) + this.getTopOffset(index) + this.getHeight(index) / 2, (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 2, (byte) 0, (short) -1);
                        break;
                    }

                    // Uses the box of game.effects.currentEffect, so an active effect also
                    // destroys the projectile, this time with effect 212.
                    if (Collision.overlaps(this.game.effects.getX(this.game.effects.currentEffect) + this.game.effects.getHitX(this.game.effects.currentEffect), this.game.effects.getY(this.game.effects.currentEffect) + this.game.effects.getHitY(this.game.effects.currentEffect), this.game.effects.getHitWidth(this.game.effects.currentEffect), this.game.effects.getHitHeight(this.game.effects.currentEffect), this.getX(index) + this.getLeftOffset(index), this.getY(index) + this.getTopOffset(index), this.getWidth(index), this.getHeight(index))) {
                        this.remove(index, true);
                        this.game.effects.spawn(this.getX(index), this.getY(index) + this.getTopOffset(index) + this.getHeight(index) / 2, (short) 212, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 2, (byte) 0, (short) -1);
                    }
                } else if (this.getCode(index) == 8) {
                    // When stage.clearProjectiles is set, the slot is removed. The overlap below
                    // still runs in that update.
                    if (this.game.stage.clearProjectiles) {
                        this.remove(index, true);
                    }

                    // State 8 charges trapDamage on each overlapping update without being removed.
                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.party.getX(this.targetIndex) + this.game.party.getLeftOffset(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), this.game.party.getWidth(this.targetIndex), this.game.party.getHeight(this.targetIndex))) {
                        this.game.stage.showDamage(this.game.stage.trapDamage, this.game.party.getX(0), this.game.party.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.party.life -= this.game.stage.trapDamage;
                        this.game.effects.spawn(this.game.party.getX(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                    }
                }
                break;
            case 230:
                // Only overlap is checked here. onFrame() removes type 230 on its first call.
                if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.party.getX(this.targetIndex) + this.game.party.getLeftOffset(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), this.game.party.getWidth(this.targetIndex), this.game.party.getHeight(this.targetIndex))) {
                    // Type 230 charges trapDamage rather than contactDamage.
                    this.game.stage.showDamage(this.game.stage.trapDamage, this.game.party.getX(0), this.game.party.getY(0), Math.abs(this.random.nextInt() % 2));
                    this.game.party.life -= this.game.stage.trapDamage;
                    this.game.effects.spawn(this.game.party.getX(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                }
                break;
            case 231:
                // State 5 falls with velocity (0, 20).
                if (this.getCode(index) == 5) {
                    this.setVelocity(index, (byte) 0, (byte) 20);
                }

                // Only the falling state lands, once, below dropY.
                if (this.getCode(index) == 5 && this.getY(index) > this.game.stage.dropY) {
                    // Starts effect 1 with effectType 2 and switches to state 6.
                    this.game.effectType = 2;
                    this.game.startEffect(1);
                    this.setAction(index, 6, 0);
                }

                if (this.getCode(index) == 6) {
                    // In state 6 the object is removed once impactTimer is positive. onFrame() also
                    // removes it in state 6, after setting attackReady.
                    if (this.game.stage.impactTimer > 0) {
                        this.remove(index, true);
                    }

                    // A landed object charges contactDamage on each overlapping update and is not
                    // removed by the hit.
                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.party.getX(this.targetIndex) + this.game.party.getLeftOffset(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), this.game.party.getWidth(this.targetIndex), this.game.party.getHeight(this.targetIndex))) {
                        this.game.stage.showDamage(this.game.stage.contactDamage, this.game.party.getX(0), this.game.party.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.party.life -= this.game.stage.contactDamage;
                        this.game.effects.spawn(this.game.party.getX(this.targetIndex), this.game.party.getY(this.targetIndex) + this.game.party.getTopOffset(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                    }
                }
                break;
            default:
                break;
            }
        }

        // Runs for every type and even when updatesEnabled is false.
        this.animate(index);
    }

    /**
     * Removes the index when its tag differs from stage.getCode(0), the first enemy's action, and
     * otherwise leaves it unchanged.
     */
    public void endIfNotEnemy(int index) {
        // When the tags match, nothing happens. In onFrame's hold-mode path, the unitData entry
        // zeroed beforehand therefore stays zero while the slot keeps running.
        if (this.getTag(index) != this.game.stage.getCode(0)) {
            this.remove(index, true);
        }

    }
}
