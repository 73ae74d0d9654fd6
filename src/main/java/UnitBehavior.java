import java.util.Random;

import javax.microedition.lcdui.Graphics;

import engine.core.Body;
import engine.core.Camera;

/**
 * Rules for the entity types this object drives, chosen per index by getType(index). Counters such
 * as waitTicks and idleTicks are fields of this object, not per index, so every index of the same
 * type advances the same value.
 */
public class UnitBehavior extends Body {
    GameCanvas game;
    Random random;
    public int targetIndex;
    public int spareCounter;
    public int moveX;
    public int moveY;
    boolean active;
    boolean hasTarget;
    int idleTicks;
    public int speed;
    boolean pendingJump;
    int phase;
    byte stance;
    public int lastEvent;
    boolean locked;
    public boolean visible;
    boolean attackReady;
    byte facing;
    int cooldown;
    int waitTicks;
    int damage;
    int distance;
    int unitIndex;
    boolean updatesEnabled;
    public int score;
    boolean dead;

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

    public void paintShadow(Graphics graphics, int index) {
        switch(this.getType(index)) {
        case 231:
            // Shadow marking the spot where the falling object lands.
            graphics.setClip(0, 0, GameCanvas.hitCount, GameCanvas.screenWidthTiles);
            graphics.setColor(41, 39, 48);
            // The ellipse is 20x16, centred on dropX/dropY and shifted into screen space by the
            // camera. With dropX 100 and camera x 40, its left edge is at 50 and it spans to 70.
            graphics.fillArc(this.game.world.dropX - 10 - Camera.getX(), this.game.world.dropY - 8 - Camera.getY(), 20, 16, 0, 360);
        default:
        }
    }

    public void update(int index) {
        // The base update runs first, so the type rules below see the state it leaves.
        super.update(index);
        switch(this.getType(index)) {
        case 20:
            // State 0 moves to armed state 1 only while traps are enabled. States 2 and 3 remove
            // the trap on this same call.
            if (this.game.world.trapsEnabled && this.getState(index) == 0) {
                this.setState(index, 1, 0);
            }

            if (this.getState(index) == 3) {
                this.setRemoved(index, true);
            }

            if (this.getState(index) == 2) {
                this.setRemoved(index, true);
            }
            break;
        case 30:
            if (this.game.world.idleMode) {
                ;
            }
            break;
        case 111:
            if (this.getState(index) == 6) {
                this.resetState(index);
            }
            break;
        case 112:
            // The && short-circuits, so waitTicks only advances while state is 8. The
            // post-increment compares the old value: starting from 0, the test first passes on the
            // 62nd such call, when the old value is 61.
            if (this.getState(index) == 8 && this.waitTicks++ > 60) {
                this.game.world.chaseCount = 0;
                this.game.world.chaseTimer = 0;
                this.setRemoved(index, true);
            }

            if (this.game.world.holdMode) {
                if (this.getState(index) == 8) {
                    ++this.idleTicks;
                    // Passes on the 41st counted tick, since the test is strictly greater than 40.
                    // It is not reset here, so later state-8 ticks pass at once.
                    if (this.idleTicks > 40) {
                        // The slot is cleared before resetState, which may remove the index.
                        this.game.world.unitData[index][8] = 0;
                        this.resetState(index);
                    }
                }
            } else if (this.game.world.chaseMode) {
                if (this.getState(index) == 9) {
                    ;
                }
            } else if (this.game.world.fallMode && this.getState(index) == 10 && this.getY(index) > Camera.getY() + GameCanvas.screenWidthTiles) {
                this.resetState(index);
            }
            break;
        case 113:
            // States 8 and 6 leave update() at once.
            if (this.getState(index) == 8 || this.getState(index) == 6) {
                return;
            }

            if (this.getState(index) == 9 && this.hasTarget) {
                this.moveY = 0;
                this.game.world.homingTimer = 0;
            }
            break;
        case 230:
            // Either way, the entity lasts a single update. A pending jump request moves into
            // pendingJump and is cleared, so it is consumed once.
            if (this.game.world.jumpRequested) {
                this.game.world.jumpRequested = false;
                this.pendingJump = true;
            } else {
                this.setRemoved(index, true);
            }

            this.setRemoved(index, true);
            break;
        case 231:
            if (this.getState(index) == 6) {
                this.attackReady = true;
                this.setRemoved(index, true);
            }
            break;
        default:
        }

    }

    public void updateUnit(int index) {
        int heroX = this.game.heroes.getX(this.targetIndex);
        int heroY = this.game.heroes.getY(this.targetIndex);
        int offsetX = (this.getX(index) - heroX) / 10;
        int offsetY = (this.getY(index) - heroY) / 10;
        // When updatesEnabled is false, type behaviour is skipped but animate() below still runs.
        if (this.updatesEnabled) {
            switch(this.getType(index)) {
            case 10:
                if (this.game.world.slamActive) {
                    // slamHit limits damage to one hit per slam. slamTimer is zeroed on every
                    // active tick, and the slam ends on frame 12.
                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.heroes.getX(this.targetIndex) + this.game.heroes.getBodyX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), this.game.heroes.getBodyWidth(this.targetIndex), this.game.heroes.getBodyHeight(this.targetIndex)) && !this.game.world.slamHit) {
                        this.game.effects.spawn(this.game.heroes.getX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex) / 2, (short) 212, (byte) 0, (byte) 0, false, "", (byte) 2, (byte) 0, (byte) 0, (short) -1);
                        this.game.world.slamHit = true;
                    }

                    this.game.world.slamTimer = 0;
                    if (this.getFrame(index) == 12) {
                        this.setRemoved(index, true);
                        this.game.world.slamActive = false;
                    }
                }
                break;
            case 20:
                this.unitIndex = index;
                if (this.getState(index) == 1) {
                    // Trigger test: a 1x1 point at the entity against a 50x50 square centred on
                    // its tile origin (16 px tiles). For tile (3, 2) the square spans x 23..73 and
                    // y 7..57. Moving to state 3 makes this fire only once.
                    if (Collision.overlaps(this.getX(index), this.getY(index), 1, 1, this.getTileX(index) * 16 - 25, this.getTileY(index) * 16 - 25, 50, 50)) {
                        this.game.effectType = 5;
                        this.game.startEffect(1);
                        this.setState(index, 3, 0);
                    }
                }

                // No hit flag here: every tick of overlap in state 3 subtracts contactDamage
                // again.
                if (this.getState(index) == 3) {
                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.heroes.getX(this.targetIndex) + this.game.heroes.getBodyX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), this.game.heroes.getBodyWidth(this.targetIndex), this.game.heroes.getBodyHeight(this.targetIndex))) {
                        this.game.heroes.goldReserve -= this.game.world.contactDamage;
                        // nextInt() % 2 can be -1, 0 or 1; Math.abs folds that to 0 or 1 for
                        // showDamage's last argument.
                        this.game.world.showDamage(this.game.world.contactDamage, this.game.heroes.getX(0), this.game.heroes.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.effects.spawn(this.game.heroes.getX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                    }
                }
                break;
            case 111:
                if (this.game.world.dropActive) {
                    this.move(index, (byte) 0, (byte) 10);
                    // Keep falling 10 px per tick until the top of the body (y minus half its
                    // height) passes below the hero's y + bodyY.
                    if (!(this.getY(index) - this.getBodyHeight(index) / 2 > this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex))) {
                        break;
                    }

                    // Clearing dropActive first stops the spawned object from taking this branch
                    // again.
                    this.game.world.dropActive = false;
                    this.setPosition(index, this.getX(index), this.getY(index));
                    this.spawn(this.getX(index), this.getY(index), (short) 111, (byte) 0, (byte) 0, false, "", (byte) 3, (byte) 0, (byte) 6, (short) -1);
                }
                break;
            case 112:
                if (this.getState(index) == 10) {
                    // Removed only once it is 70 px past the lower view edge. The overlap test
                    // below still runs in that same tick, because setRemoved does not end it.
                    if (this.getY(index) - 70 > Camera.getY() + GameCanvas.screenWidthTiles) {
                        this.setRemoved(index, true);
                    } else {
                        this.move(index, (byte) 0, (byte) 10);
                    }

                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.heroes.getX(this.targetIndex) + this.game.heroes.getBodyX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), this.game.heroes.getBodyWidth(this.targetIndex), this.game.heroes.getBodyHeight(this.targetIndex))) {
                        this.game.world.showDamage(this.game.world.contactDamage, this.game.heroes.getX(0), this.game.heroes.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.heroes.goldReserve -= this.game.world.contactDamage;
                        this.setRemoved(index, true);
                        this.game.effects.spawn(this.game.heroes.getX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                    }
                } else if (this.getState(index) == 9) {
                    // Step toward the first hero along the longer axis.
                    if (Math.abs(this.getX(index) - this.game.heroes.getX(0)) > Math.abs(this.getY(index) - this.game.heroes.getY(0))) {
                        if (this.getX(index) > this.game.heroes.getX(0)) {
                            this.move(index, (byte) -10, (byte) 0);
                        } else if (this.getX(index) < this.game.heroes.getX(0)) {
                            this.move(index, (byte) 10, (byte) 0);
                        }
                    } else if (this.getY(index) > this.game.heroes.getY(0)) {
                        this.move(index, (byte) 0, (byte) -10);
                    } else if (this.getY(index) < this.game.heroes.getY(0)) {
                        this.move(index, (byte) 0, (byte) 10);
                    }

                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.heroes.getX(this.targetIndex) + this.game.heroes.getBodyX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), this.game.heroes.getBodyWidth(this.targetIndex), this.game.heroes.getBodyHeight(this.targetIndex))) {
                        this.game.world.showDamage(this.game.world.chaseDamage, this.game.heroes.getX(0), this.game.heroes.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.heroes.goldReserve -= this.game.world.chaseDamage;
                        this.setRemoved(index, true);
                        this.game.effects.spawn(this.game.heroes.getX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                    }
                }

                // This check runs in every state of type 112 and uses contactDamage.
                if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.heroes.getX(this.targetIndex) + this.game.heroes.getBodyX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), this.game.heroes.getBodyWidth(this.targetIndex), this.game.heroes.getBodyHeight(this.targetIndex))) {
                    this.game.world.showDamage(this.game.world.contactDamage, this.game.heroes.getX(0), this.game.heroes.getY(0), Math.abs(this.random.nextInt() % 2));
                    this.game.heroes.goldReserve -= this.game.world.contactDamage;
                    this.setRemoved(index, true);
                    this.game.effects.spawn(this.game.heroes.getX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                }
                break;
            case 113:
                int targetX = this.game.heroes.getX(this.targetIndex);
                // Aims at the middle of the hero's body height rather than its base.
                int targetY = this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex) / 2;
                int distX = Math.abs(this.getX(index) - targetX);
                int distY = Math.abs(this.getY(index) - targetY);
                if (this.getState(index) == 9) {
                    // Steps 6 px along the longer axis. When distX equals distY neither branch
                    // moves, so the projectile holds still that tick.
                    if (distX > distY) {
                        if (this.getX(index) > targetX) {
                            this.move(index, (byte) -6, (byte) 0);
                        } else if (this.getX(index) < targetX) {
                            this.move(index, (byte) 6, (byte) 0);
                        }
                    } else if (distX < distY) {
                        if (this.getY(index) > targetY) {
                            this.move(index, (byte) 0, (byte) -6);
                        } else if (this.getY(index) < targetY) {
                            this.move(index, (byte) 0, (byte) 6);
                        }
                    }

                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.heroes.getX(this.targetIndex) + this.game.heroes.getBodyX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), this.game.heroes.getBodyWidth(this.targetIndex), this.game.heroes.getBodyHeight(this.targetIndex))) {
                        this.game.heroes.goldReserve -= this.game.world.chaseDamage;
                        this.game.world.showDamage(this.game.world.chaseDamage, this.game.heroes.getX(0), this.game.heroes.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.effects.spawn(this.game.heroes.getX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                        this.setRemoved(index, true);
                    }

                    // The hero's attack box destroys the projectile.
                    if (Collision.overlaps(this.game.heroes.getX(this.targetIndex) + this.game.heroes.getHitX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getHitY(this.targetIndex), this.game.heroes.getHitWidth(this.targetIndex), this.game.heroes.getHitHeight(this.targetIndex), this.getX(index) + this.getBodyX(index), this.getY(index) + this.getBodyY(index), this.getBodyWidth(index), this.getBodyHeight(index))) {
                        this.setRemoved(index, true);
                        this.game.effects.spawn(this.getX(index), this.getY(index) + this.getBodyY(index) + this.getBodyHeight(index) / 2, (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 2, (byte) 0, (short) -1);
                        // The break skips the effect-box test below once the hero's attack has
                        // destroyed the projectile.
                        break;
                    }

                    // The current effect's hit box also destroys the projectile, with effect 212
                    // instead of 210.
                    if (Collision.overlaps(this.game.effects.getX(this.game.effects.currentEvent) + this.game.effects.getHitX(this.game.effects.currentEvent), this.game.effects.getY(this.game.effects.currentEvent) + this.game.effects.getHitY(this.game.effects.currentEvent), this.game.effects.getHitWidth(this.game.effects.currentEvent), this.game.effects.getHitHeight(this.game.effects.currentEvent), this.getX(index) + this.getBodyX(index), this.getY(index) + this.getBodyY(index), this.getBodyWidth(index), this.getBodyHeight(index))) {
                        this.setRemoved(index, true);
                        this.game.effects.spawn(this.getX(index), this.getY(index) + this.getBodyY(index) + this.getBodyHeight(index) / 2, (short) 212, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) 2, (byte) 0, (short) -1);
                    }
                } else if (this.getState(index) == 8) {
                    // State 8 does not move here. It stays until clearProjectiles is set, and each
                    // tick of overlap costs trapDamage.
                    if (this.game.world.clearProjectiles) {
                        this.setRemoved(index, true);
                    }

                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.heroes.getX(this.targetIndex) + this.game.heroes.getBodyX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), this.game.heroes.getBodyWidth(this.targetIndex), this.game.heroes.getBodyHeight(this.targetIndex))) {
                        this.game.world.showDamage(this.game.world.trapDamage, this.game.heroes.getX(0), this.game.heroes.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.heroes.goldReserve -= this.game.world.trapDamage;
                        this.game.effects.spawn(this.game.heroes.getX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                    }
                }
                break;
            case 230:
                // Only overlap is checked here. update() removes type 230 on its first call.
                if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.heroes.getX(this.targetIndex) + this.game.heroes.getBodyX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), this.game.heroes.getBodyWidth(this.targetIndex), this.game.heroes.getBodyHeight(this.targetIndex))) {
                    this.game.world.showDamage(this.game.world.trapDamage, this.game.heroes.getX(0), this.game.heroes.getY(0), Math.abs(this.random.nextInt() % 2));
                    this.game.heroes.goldReserve -= this.game.world.trapDamage;
                    this.game.effects.spawn(this.game.heroes.getX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                }
                break;
            case 231:
                if (this.getState(index) == 5) {
                    this.move(index, (byte) 0, (byte) 20);
                }

                // This is not gated on state, so it runs on every tick the object is below dropY.
                if (this.getY(index) > this.game.world.dropY) {
                    this.game.effectType = 2;
                    this.game.startEffect(1);
                    this.setState(index, 6, 0);
                }

                if (this.getState(index) == 6) {
                    // In state 6 the object is removed once impactTimer is positive. update() also
                    // removes it in state 6, after setting attackReady.
                    if (this.game.world.impactTimer > 0) {
                        this.setRemoved(index, true);
                    }

                    if (Collision.overlaps(this.getX(index) + this.getHitX(index), this.getY(index) + this.getHitY(index), this.getHitWidth(index), this.getHitHeight(index), this.game.heroes.getX(this.targetIndex) + this.game.heroes.getBodyX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), this.game.heroes.getBodyWidth(this.targetIndex), this.game.heroes.getBodyHeight(this.targetIndex))) {
                        this.game.world.showDamage(this.game.world.contactDamage, this.game.heroes.getX(0), this.game.heroes.getY(0), Math.abs(this.random.nextInt() % 2));
                        this.game.heroes.goldReserve -= this.game.world.contactDamage;
                        this.game.effects.spawn(this.game.heroes.getX(this.targetIndex), this.game.heroes.getY(this.targetIndex) + this.game.heroes.getBodyY(this.targetIndex), (short) 210, (byte) 0, (byte) 0, false, "", (byte) 0, (byte) index, (byte) 0, (short) -1);
                    }
                }
                break;
            default:
                break;
            }
        }

        this.animate(index);
    }

    /**
     * Only removes: the index is removed when its tile column differs from world column 0, and is
     * otherwise left unchanged.
     */
    public void resetState(int index) {
        if (this.getTileX(index) != this.game.world.getColumn(0)) {
            this.setRemoved(index, true);
        }

    }
}
