/*
 * Models a projectile that moves in fixed-point steps along a direction vector from
 * ProjectileManager.directions and then tests its solid box against a target. update picks the
 * test by kind3: kind 1 hits the first touching enemy in GameScreen.enemies, kind 3 holds still
 * until hitCount reaches 3 and then flies along altDirection, and every other kind moves and hits
 * the player. draw renders by kind3 and advances hitCount, which drives both the animation frames
 * and kind 3's movement phase. For kinds 2 to 5, draw also reloads the solid box from the current
 * frame, so update's next collision test uses the box set by the last draw.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class Bullet extends Actor {
    /**
     * When true, movement and hit tests are skipped and draw plays the end frames instead of the
     * flight frames.
     */
    public boolean done;
    /**
     * Frame counter advanced by draw; it picks animation frames and, for kind 3, when movement
     * starts.
     */
    public int hitCount;
    /**
     * Speed: multiplied into the direction vector on every update, in 1/1024 pixel units.
     */
    public int step;
    public int direction;
    /**
     * Damage amount passed to the player's takeDamage.
     */
    public int hitRange;
    /**
     * Direction index chosen by computeDirection from the spawn x; kind 3 flies along it once
     * hitCount reaches 3.
     */
    public int altDirection;
    public int kind3;
    /**
     * Position scaled by 1024; shifting right by 10 gives whole pixels for drawing and collision.
     */
    public int fixedX;
    public int fixedY;
    
    /**
     * Works like moveAndHitPlayer but takes the direction and speed from the caller, so kind 3 can
     * pass speed 0 or altDirection.
     */
    private boolean tryMove(ProjectileManager manager, int moveDirection, int speed) {
        if (!this.done) {
            this.fixedX += manager.directions[moveDirection][0] * speed;
            this.fixedY += manager.directions[moveDirection][1] * speed;
            // A player whose four hit-box edges are all zero cannot be hit; the non-short-circuit
            // & still runs overlapsPlayer, but takeDamage runs only when both tests pass.
            boolean hasHitbox = GameScreen.player.hitRight != 0 | GameScreen.player.hitBottom != 0 | GameScreen.player.hitLeft != 0
                    | GameScreen.player.hitTop != 0;
            if (hasHitbox & this.overlapsPlayer(GameScreen.player) &&
                    GameScreen.player.takeDamage((short) this.hitRange)) {
                // A bullet with state 0 sets the player's facing with true, any other state with
                // false, before the knockdown starts.
                if (this.state == 0) {
                    GameScreen.player.setFacing(true);
                } else {
                	GameScreen.player.setFacing(false);
                }

                GameScreen.player.startKnockdown();
                return true;
            }
        }

        return false;
    }
    
    /**
     * offsetY is added to y, and offsetX is mirrored by facing: facing 0 adds it, any other value
     * subtracts it. For example x 100, offsetX 8, facing 1 gives pixel x 92 and fixedX 92 << 10 =
     * 94208.
     */
    public Bullet(int x, int y, int step, int kind, int direction, int offsetX, int offsetY, int damage, int facing, int animIndex) {
        y += offsetY;
        short sign;
        if (facing == 0) {
            sign = 1;
        } else {
            sign = -1;
        }

        // positions are kept in fixed point with 10 fractional bits
        this.fixedX = (x + sign * offsetX) << 10;
        this.fixedY = y << 10;
        this.step = step;
        this.kind3 = kind;
        this.direction = direction;
        this.hitRange = damage;
        this.state = (byte) facing;
        this.animIndex = (byte) animIndex;
        // Uses the spawn x before offsetX is applied.
        this.altDirection = Bullet.computeDirection(x);

        // Only kind 1 gets its solid box here, from the player's mainAnim; the other kinds get
        // theirs on each draw.
        switch (kind) {
            case 1:
                this.loadBounds(GameScreen.player.mainAnim, true, animIndex, 0);
        }
    }

    /**
     * Maps the horizontal distance to the player to a direction index: 11 to 17 when the player is
     * level or to the right (nearer is higher, more than 130 away stays 10), 19 to 26 when the
     * player is to the left. For example, a player 45 pixels to the right gives 15, and one 40
     * pixels to the left gives 20.
     */
    private static int computeDirection(int x) {
        byte result = 10;
        short playerX = GameScreen.player.worldX;
        if (playerX >= x) {
            if (playerX - x <= 10) {
                result = 17;
            } else if (playerX - x <= 30) {
                result = 16;
            } else if (playerX - x <= 50) {
                result = 15;
            } else if (playerX - x <= 70) {
                result = 14;
            } else if (playerX - x <= 90) {
                result = 13;
            } else if (playerX - x <= 110) {
                result = 12;
            } else if (playerX - x <= 130) {
                result = 11;
            }
        } else if (x - playerX <= 10) {
            result = 19;
        } else if (x - playerX <= 50) {
            result = 20;
        } else if (x - playerX <= 70) {
            result = 21;
        } else if (x - playerX <= 90) {
            result = 22;
        } else if (x - playerX <= 110) {
            result = 23;
        } else if (x - playerX <= 130) {
            result = 24;
        } else if (x - playerX <= 150) {
            result = 25;
        } else {
            result = 26;
        }
        return result;
    }

    /**
     * Copies coordinate set 2 of the tile, transformed by the facing in state, into the solid box.
     * When copy is false the box is left unchanged.
     */
    private void loadBounds(Sprite sprite, boolean copy, int anim, int frame) {
        int[] bounds = new int[4];
        int tile = sprite.getTileIndex(anim, frame);
        if (copy) {
            sprite.fillTransformedCoords(bounds, tile, 2, this.state);
            this.solidLeft = bounds[0];
            this.solidTop = bounds[1];
            this.solidRight = bounds[2];
            this.solidBottom = bounds[3];
            // Width and height are derived from the copied edges so they match the new box.
            this.solidWidth = this.solidRight - this.solidLeft;
            this.solidHeight = this.solidBottom - this.solidTop;
        }
    }

    /**
     * Does nothing; a bullet has no knock-down reaction.
     */
    @Override
    public final void knockDown() {}

    @Override
    public final boolean isDead() {
        return false;
    }

    /**
     * Compares the bullet's solid box, converted to whole pixels, with the enemy's hit box in
     * world coordinates; both are passed as left, top, right, bottom.
     */
    private boolean overlapsEnemy(Element enemy) {
        return Actor.rectOverlaps((this.fixedX >> 10) + this.solidLeft, (this.fixedY >> 10) + this.solidTop,
                (this.fixedX >> 10) + this.solidRight, (this.fixedY >> 10) + this.solidBottom,
                enemy.worldX + enemy.hitLeft, enemy.worldY + enemy.hitTop,

                enemy.worldX + enemy.hitRight, enemy.worldY + enemy.hitBottom);
    }

    private boolean overlapsPlayer(Player2 player) {
        return Actor.rectOverlaps((this.fixedX >> 10) + this.solidLeft, (this.fixedY >> 10) + this.solidTop,
                (this.fixedX >> 10) + this.solidRight, (this.fixedY >> 10) + this.solidBottom,
                player.worldX + player.hitLeft, player.worldY + player.hitTop,

                player.worldX + player.hitRight, player.worldY + player.hitBottom);
    }

    /**
     * Used by every kind except 1 and 3. It advances one step along direction, then hits the
     * player only if the player has a hit box, overlaps and accepts the damage. It returns true
     * only on such a hit.
     */
    private boolean moveAndHitPlayer(ProjectileManager manager) {
        if (!this.done) {
            this.fixedX += manager.directions[this.direction][0] * this.step;
            this.fixedY += manager.directions[this.direction][1] * this.step;
            boolean hasHitbox = GameScreen.player.hitRight != 0 | GameScreen.player.hitBottom != 0 | GameScreen.player.hitLeft != 0
                    | GameScreen.player.hitTop != 0;
            if (hasHitbox & this.overlapsPlayer(GameScreen.player) &&
                    GameScreen.player.takeDamage((short) this.hitRange)) {
                if (this.state == 0) {
                    GameScreen.player.setFacing(true);
                } else {
                	GameScreen.player.setFacing(false);
                }

                GameScreen.player.startKnockdown();
                return true;
            }
        }

        return false;
    }

    /**
     * Only the first enemy with a non-zero hit box that overlaps is hit. Types 10-20 lose
     * hp by at least 1 per hit; other types count as hit with no damage. Any hit returns
     * true.
     */
    private boolean moveAndHitEnemy(ProjectileManager manager) {
        if (!this.done) {
            this.fixedX += manager.directions[this.direction][0] * this.step;
            this.fixedY += manager.directions[this.direction][1] * this.step;
            // Enemies are scanned in list order after the move, so list order decides which of
            // several touching enemies is hit.
            Enumeration enemies = GameScreen.enemies.elements();

            Element enemy;
            boolean hasHitbox;
            // find the first enemy with a hitbox that the bullet touches
            do {
                if (!enemies.hasMoreElements()) {
                    return false;
                }

                enemy = (Element) enemies.nextElement();
                GameHelper.logFourInts(this.solidLeft, this.solidTop, this.solidWidth, this.solidHeight);
                // An enemy has a hit box when any of its four edges is non-zero; hitTop is folded
                // into the loop condition.
                hasHitbox = enemy.hitRight != 0 | enemy.hitBottom != 0 | enemy.hitLeft != 0;
            } while (!((enemy.hitTop != 0 | hasHitbox) & this.overlapsEnemy(enemy)));

            // Every hit enemy gets tryEnterHurtState, whatever its type.
            enemy.tryEnterHurtState();

            switch (enemy.type) {
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20: {
                    // Damage comes from twice the player's attackDamage and the enemy's defense
                    // through jitterScale, and is then raised to at least 1.
                    short damage = Actor.jitterScale((short) (GameScreen.player.attackDamage * 2), enemy.defense, 0);

                    if (damage < 1) {
                        damage = 1;
                    }

                    enemy.dead = true;
                    enemy.hp = (short) (enemy.hp - damage);

                    if (enemy.hp <= 0) {
                        // On a kill, enemy.spawnX is added to experience and enemy.gold to gold.
                        // checkLevelUp runs before the enemy's knockDown.
                        GameScreen.player.experience += enemy.spawnX;
                        GameScreen.player.gold += enemy.gold;
                        GameScreen.player.checkLevelUp();
                        enemy.knockDown();
                    }
                    return true;
                }
                default:
                    return true;
            }
        }

        return false;
    }

    public final void draw(Graphics g) {

        // Screen position is the whole-pixel world position minus the world scroll.
        int drawX = (this.fixedX >> 10) - GameScreen.world.scrollX;
        int drawY = (this.fixedY >> 10) - GameScreen.world.scrollY;

        if (this.kind3 == 1) {

            // Kind 1 draws from the player's mainAnim: frame 0 of row animIndex in flight, then
            // frames 0 to 2 of row animIndex + 1 after done.
            if (!this.done) {
                GameScreen.player.mainAnim.drawFrame(drawX, drawY, this.animIndex, 0, this.state, g);

            } else if (this.hitCount < 3) {

                GameScreen.player.mainAnim.drawFrame(drawX, drawY, this.animIndex + 1, this.hitCount++, this.state, g);
            }

        } else {

            // Kinds other than 1 draw from each enemy's animSet, and their case runs once per
            // enemy in the list. hitCount therefore advances once per enemy on each draw, and with
            // no enemies nothing is drawn or advanced.
            Enumeration enemies = GameScreen.enemies.elements();

            // The outer loop returns after one pass over the enemies.
            while (true) {

                while (enemies.hasMoreElements()) {

                    Element enemy = (Element) enemies.nextElement();

                    switch (this.kind3) {

                        case 1:
                        case 6:
                        case 7:
                        default:
                            break;

                        case 2:
                            // In flight, pre-incrementing hitCount cycles frames 1, 2, 0; after
                            // done, row animIndex + 1 is drawn only while hitCount is under 3.
                            this.loadBounds(enemy.animSet, true, this.animIndex, 0);
                            if (!this.done) {
                                enemy.animSet.drawFrame(drawX,
                                        drawY, this.animIndex, ++this.hitCount % 3, this.state, g);
                            } else if (this.hitCount < 3) {
                                enemy.animSet.drawFrame(drawX, drawY, this.animIndex + 1, this.hitCount++, this.state, g);
                            }
                            break;

                        case 3:
                            // The box follows frame hitCount of row animIndex + 1. Before done,
                            // the first three draws show row animIndex (the still phase in
                            // update), and later draws alternate frames 0 and 1 of row animIndex +
                            // 1 while the bullet flies.
                            this.loadBounds(enemy.animSet, true, this.animIndex + 1, this.hitCount);
                            if (!this.done) {
                                if (this.hitCount < 3) {

                                    enemy.animSet.drawFrame(drawX, drawY, this.animIndex, this.hitCount, this.state, g);

                                } else {

                                    enemy.animSet.drawFrame(drawX, drawY, this.animIndex + 1, this.hitCount % 2, this.state, g);
                                }

                            } else if (this.hitCount < 3) {

                                enemy.animSet.drawFrame(drawX, drawY, this.animIndex + 2, this.hitCount, this.state, g);
                            }

                            // Counted on every draw, done or not, which is what moves update's
                            // kind 3 from holding to flying.
                            ++this.hitCount;
                            break;

                        case 4:
                            // Plays six frames of row animIndex and then marks itself done; after
                            // that nothing is drawn but hitCount keeps rising.
                            this.loadBounds(enemy.animSet, true, this.animIndex, this.hitCount);

                            if (!this.done) {
                                enemy.animSet.drawFrame(drawX, drawY, this.animIndex, this.hitCount % 6, this.state, g);
                            }

                            ++this.hitCount;
                            if (this.hitCount >= 6) {
                                this.done = true;
                            }
                            break;

                        case 5:
                            // Incremented before use, so frames run 1, 2, 0 and the solid box
                            // tracks the shown frame.
                            ++this.hitCount;
                            this.loadBounds(enemy.animSet, true, this.animIndex, this.hitCount % 3);

                            if (!this.done) {
                                enemy.animSet.drawFrame(drawX, drawY, this.animIndex, this.hitCount % 3, this.state, g);
                            } else if (this.hitCount < 2) {
                                // Adding the scroll back turns the screen position into a world
                                // position; the effect spawns only if hitCount is still under 2
                                // when done is seen.
                                Actor.spawnEffect(GameScreen.world.scrollX + drawX, GameScreen.world.scrollY + drawY, this.state, (byte) 0);
                            }
                    }
                }

                return;
            }
        }
    }

    /**
     * Returns true when this tick's move hit its target.
     */
    public final boolean update(ProjectileManager manager) {
        boolean hit;

        switch (this.kind3) {

            case 1:
                hit = this.moveAndHitEnemy(manager);
                break;

            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            default:
                hit = this.moveAndHitPlayer(manager);
                break;

            // Kind 3 does not move for its first three draws (speed 0, though the player can still
            // be hit), then flies along altDirection at step. Once done, tryMove does nothing and
            // returns false.
            case 3:
                int moveDirection = this.direction;
                int speed = this.step;
                if (!this.done) {
                    if (this.hitCount >= 3) {
                        moveDirection = this.altDirection;
                    } else {
                        speed = 0;
                    }
                }
                hit = this.tryMove(manager, moveDirection, speed);
        }

        return hit;
    }
}
