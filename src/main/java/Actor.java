/*
 * Base class for game actors: it moves them through the tile map, detects contact with tiles,
 * platform enemies and other actors, and keeps their sprite-derived collision boxes current. The
 * movement methods change worldX/worldY and then recompute screenX/screenY from the shared
 * GameScreen.world scroll, because every tile test compares boxes in screen space. The tile tests
 * scan the collisionMap cells under the hit box and test each cell with the rectangle helpers.
 * updateFrame must run before those tests so that the hit and solid boxes match the current frame.
 * The class shares static state through GameScreen.world, effects, enemies and player.
 */
import java.util.Enumeration;

/**
 * 游戏中所有活动实体的基类，封装了坐标系统、移动、跳跃、碰撞检测的通用逻辑，并提供动画与状态管理的框架。
 */
public abstract class Actor
{
    /**
     * Read in checkTileHit, where a value below 5 lets tile 7 hurt the player, and on enemies in
     * checkPlatforms, where types 1 and 6 act as platforms.
     */
    public byte type;
    /**
     * Selects the tile push-out rules in resolveTileCollision: kinds 44, 79, 45, 78, 38 and 39 are
     * pushed the opposite way, and kinds 55 and 17 test the tile 2 px further left when facing
     * right.
     */
    public byte kind;
    /**
     * Index into animSet.tileMap[animIndex]; updateFrame wraps it to 0 at the end of the row.
     */
    public byte frameIndex;
    public byte frameCount;
    public short worldX;
    public short worldY;
    public short screenX;
    public short screenY;
    public byte carrySpeed;
    /**
     * Raised by setTimer, reset by tickTimer once it passes a limit, and cleared by updateRecover
     * after recoverTimer runs out.
     */
    public int stateTimer;
    public boolean facingRight;
    /**
     * Also serves as the sprite transform: updateFrame passes it to fillTransformedCoords, so the
     * boxes depend on facing. setFacing stores 0 for right and 2 for left.
     */
    public byte state;
    public short attackDamage;
    public short defense;
    public short strength;
    public short stamina;
    public short hitRate;
    public short critFloor;
    public short dodgeRate;
    public byte initialJump;
    /**
     * Jump velocity in pixels per tick. moveVertical rises while it stays positive, jumpDown falls
     * by its absolute value, and accel is added to it every tick.
     */
    public byte verticalSpeed;
    public byte accel;
    public Sprite animSet;
    public byte animIndex;
    public byte speed;
    /**
     * Hit box offsets from screenX/screenY, filled from sprite layer 1 by updateFrame. The tile
     * scans and most overlap tests use these.
     */
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    public int hitWidth;
    public int hitHeight;
    /**
     * The divisor fields maxHp and maxMp must be non-zero before scaleX or scaleY is called.
     */
    public short hp = 10;
    public int gold = 0;
    public byte stepSize = 4;
    public boolean frameCountSet;
    public boolean atLastFrame;
    public boolean endFrameReached;
    public boolean exclaimMarked = false;
    public boolean questionMarked = false;
    public byte stepCounter;
    public byte stepLimit;
    public int recoverTimer = 0;
    public byte moveStep = 4;
    /**
     * Landing height in screen pixels, written by findGroundTile; rows * th + 100 there means no
     * ground was found.
     */
    public int landingY = -200;
    public boolean stopped = false;
    public boolean climbing;
    /**
     * Index in GameScreen.enemies of the platform this actor rides, stored as a byte, so the list
     * must stay below 128 entries for it to round-trip.
     */
    public byte targetIndex;
    public byte parkedState = 0;
    /**
     * Set by checkTileHit to 5 or 6 when the player stands at the matching side of such a tile, or
     * to -1 otherwise.
     */
    public byte contactTile = 0;
    public byte contactFrames = 0;
    /**
     * 1 or -1 copied from a type 6 platform's facing, 0 on a type 1 platform; carrySpeed holds the
     * platform's speed.
     */
    public byte pushDirection;
    public short mp;
    public short maxHp;
    public short maxMp;
    public int experience;
    public int nextLevelExperience;
    public short maxHpBonus;
    public short maxMpBonus;
    /**
     * Solid box from sprite layer 2, used only as this actor's side in overlaps.
     */
    public int solidLeft;
    public int solidTop;
    public int solidWidth;
    public int solidHeight;
    public int solidRight;
    public int solidBottom;
    /**
     * Scroll position cached by each tile scan, so scan results and these fields agree even if the
     * scroll changes later.
     */
    public short mapOffsetX;
    public short mapOffsetY;

    /**
     * Scales base down by strength and up by offset, then adds up to about ±9% random jitter. The
     * % of any int gives -9..9. Example base 100, strength 10, offset 0: inner = 100 - 6000/160 =
     * 63, scaled = 10*6300/1000 = 63; jitter 5 gives 315/100 = 3, so 66, and jitter -9 gives 58.
     */
    public static short jitterScale(short base, short strength, int offset)
    {
        int jitter = GameHelper.random.nextInt() % 10;
        int inner = 100 - strength * 6 * 100 / (strength * 6 + 100);
        short scaled = (short)((offset + 10) * (inner * base) / 1000);
        return (short)(jitter * scaled / 100 + scaled);
    }

    public static void spawnEffect(int x, int y, byte mirror, byte state)
    {
        // The effect is only queued; GameScreen.effects owns its later updates.
        GameScreen.effects.addElement(new PlayerEffects(x, y, mirror, state));
    }

    /**
     * The effect is placed 15 px right of x and spawnY below y. mode doubles as the effect's state
     * and, with dir, as its attribute. Mode 9 also raises the global arenaEntered flag before
     * spawning.
     */
    public static void spawnBullet(short dir, int x, int y, int spawnY, byte state, byte mode)
    {
        if (mode == 9)
        {
            GameScreen.arenaEntered = true;
        }
        PlayerEffects effect = new PlayerEffects(x + 15, y + spawnY, state, mode);
        effect.setAttribute(mode, dir);
        GameScreen.effects.addElement(effect);
    }

    public final void setFacing(boolean faceRight)
    {
        facingRight = faceRight;
        if (facingRight)
        {
            state = 0;
        }
        else
        {
            state = 2;
        }
    }

    /**
     * Stores its argument in facingRight but uses the reverse state mapping of setFacing: true
     * gives state 2 and false gives state 0.
     */
    public final void setFacingLeft(boolean faceLeft)
    {
        facingRight = faceLeft;
        if (facingRight)
        {
            state = 2;
        }
        else
        {
            state = 0;
        }
    }

    /**
     * Bumps stateTimer by one and starts the countdown that updateRecover later runs down.
     */
    public final void setTimer(int recoveryTime)
    {
        stateTimer = ++stateTimer;
        recoverTimer = recoveryTime;
    }

    /**
     * screenX is refreshed before resolveTileCollision because the tile tests read screen
     * coordinates. That call may push worldX out of a wall. The step is then taken back, by
     * subtracting speed from whatever worldX holds, when the actor is within 4 px of a map edge or
     * inside the locked-camera border.
     */
    public void moveForward()
    {
        if (facingRight)
        {
            worldX += speed;
            screenX = (short)(worldX - GameScreen.world.scrollX);
            resolveTileCollision();
            if (atMapEdge() || isOutsideScreen())
            {
                worldX -= speed;
            }
        }
        else
        {
            worldX -= speed;
            screenX = (short)(worldX - GameScreen.world.scrollX);
            resolveTileCollision();
            if (atMapEdge() || isOutsideScreen())
            {
                worldX += speed;
            }
        }
    }

    public abstract void knockDown();

    public abstract boolean isDead();

    /**
     * The test uses strict inequalities, so boxes that only touch do not overlap: a box ending at
     * x 10 and one starting at 10 return false. The a and b rectangles can be swapped.
     */
    public static boolean rectOverlaps(int aLeft, int aTop, int aRight, int aBottom, int bLeft, int bTop, int bRight, int bBottom)
    {
        return bLeft < aRight && bTop < aBottom && bRight > aLeft && bBottom > aTop;
    }

    public final boolean overlaps(Actor other)
    {
        // Compares this actor's solid box with the other actor's hit box, both in screen space.
        return rectOverlaps(screenX + solidLeft, screenY + solidTop, screenX + solidRight, screenY + solidBottom, other.screenX + other.hitLeft, other.screenY + other.hitTop, other.screenX + other.hitRight, other.screenY + other.hitBottom);
    }

    public final boolean overlapsWithMargin(Actor other)
    {
        // Uses both hit boxes, with the other actor's box moved 16 px down.
        return rectOverlaps(screenX + hitLeft, screenY + hitTop, screenX + hitRight, screenY + hitBottom, other.screenX + other.hitLeft, other.screenY + other.hitTop + 16, other.screenX + other.hitRight, other.screenY + other.hitBottom + 16);
    }

    /**
     * Treats the single row just above the anchor, screenY - 1 across hitLeft..hitRight, as a
     * zero-height box. It overlaps a tile only when the tile's top is above that row and its
     * bottom is below it.
     */
    private boolean hitsGround(short x, short y, byte w, byte h)
    {
        return rectOverlaps(screenX + hitLeft, screenY - 1, screenX + hitRight, screenY - 1, x, y, x + w, y + h);
    }

    /**
     * True when the anchor is at or above the tile top and the anchor row, inset 1 px on each
     * side, does not overlap the tile.
     */
    private boolean landsOn(short x, short y, byte w, byte h)
    {
        return screenY <= y
            && !rectOverlaps(screenX + hitLeft + 1, screenY, screenX + hitRight - 1, screenY, x, y, x + w, y + h);
    }

    public static int experienceForLevel(int value)
    {
        // Linear cost: level 3 needs 267.
        return value * 89;
    }

    private boolean hitsCeiling(short x, short y, byte w, byte h)
    {
        // Tests a 16 px wide band centred on screenX, reaching from the hit box top down to just
        // above the anchor.
        return rectOverlaps(screenX - 8, screenY + hitTop, screenX + 8, screenY - 1, x, y, x + w, y + h);
    }

    /**
     * One-shot check: with maxTicks 3, a stateTimer of 4 returns true and resets the timer to 0,
     * while 3 returns false and keeps it.
     */
    public final boolean tickTimer(int maxTicks)
    {
        boolean expired = false;
        if (stateTimer > maxTicks)
        {
            stateTimer = 0;
            expired = true;
        }
        return expired;
    }

    /**
     * Integer division, so maxHp must be non-zero. With hp 10, maxHp 20 and
     * dimension 30, the result is 15.
     */
    public final int scaleX(int animDimension) { return hp * animDimension / maxHp; }

    /**
     * Same scaling for mp. Example: mp 5, maxMp 20 and dimension 40 give 10.
     */
    public final int scaleY(int animDimension) { return mp * animDimension / maxMp; }

    /**
     * Margin of 4 px at both ends of the map's pixel width.
     */
    private boolean atMapEdge() { return worldX <= 4 || worldX >= GameScreen.world.getPixelWidth() - 4; }

    public final boolean nearEdge(byte margin) { return worldX <= margin || worldX >= GameScreen.world.getPixelWidth() - margin; }

    public final boolean nearRightEdge(byte margin) { return worldX >= GameScreen.world.getPixelWidth() - margin; }

    /**
     * Both boxes are read from the frame shown before the advance, so collision matches what is
     * drawn. The rect array is reused for the second layer.
     */
    public final void updateFrame()
    {
        int tile = animSet.getTileIndex(animIndex, frameIndex);
        int[] rect = new int[4];
        animSet.fillTransformedCoords(rect, tile, 1, state);
        hitLeft = rect[0];
        hitTop = rect[1];
        hitRight = rect[2];
        hitBottom = rect[3];
        hitWidth = hitRight - hitLeft;
        hitHeight = hitBottom - hitTop;

        tile = animSet.getTileIndex(animIndex, frameIndex);
        animSet.fillTransformedCoords(rect, tile, 2, state);
        solidLeft = rect[0];
        solidTop = rect[1];
        solidRight = rect[2];
        solidBottom = rect[3];
        solidWidth = solidRight - solidLeft;
        solidHeight = solidBottom - solidTop;

        // In screen state 80 the frame is frozen and only pulled back into range. Otherwise it
        // advances and wraps: with 3 frames, index 2 becomes 0.
        if (GameScreen.screenState == 80)
        {
            if (frameIndex >= animSet.tileMap[animIndex].length)
            {
                frameIndex = 0;
            }
        }
        else
        {
            frameIndex = (byte)(frameIndex + 1);
            if (frameIndex >= animSet.tileMap[animIndex].length)
            {
                frameIndex = 0;
            }
        }
    }

    /**
     * Countdown with a delayed clear: starting at 2, calls give 1, then 0, and the third call
     * zeroes stateTimer as well.
     */
    public final void updateRecover()
    {
        if (recoverTimer > 0)
        {
            recoverTimer = recoverTimer - 1;
        }
        else
        {
            stateTimer = recoverTimer = 0;
        }
    }

    /**
     * Moves one pixel per pass, up to speed passes. A pass moves only when checkTileHit reports
     * nothing at the current position; each such call rescans the map and may set contactTile or
     * fire tile 7. screenX is refreshed even when the step is refused at an edge.
     */
    public final void walkLeft()
    {
        if (worldX >= 0 && worldX <= GameScreen.world.getPixelWidth())
        {
            for (int i = 0; i < speed; i++)
            {
                if (checkTileHit() != 1 && checkTileHit() != 2 && checkTileHit() != 3)
                {
                    if (!isOutsideScreen() && !atMapEdge()) worldX = (short)(worldX - 1);
                    screenX = (short)(worldX - GameScreen.world.scrollX);
                }
            }
        }
        // Runs once after the loop and pushes the actor out of any solid tile it walked into.
        resolveTileCollision();
    }

    /**
     * Mirror of walkLeft with the same per-pixel checks.
     */
    public final void walkRight()
    {
        if (worldX >= 0 && worldX <= GameScreen.world.getPixelWidth())
        {
            for (int i = 0; i < speed; i++)
            {
                if (checkTileHit() != 1 && checkTileHit() != 2 && checkTileHit() != 3)
                {
                    if (!isOutsideScreen() && !atMapEdge()) worldX = (short)(worldX + 1);
                    screenX = (short)(worldX - GameScreen.world.scrollX);
                }
            }
        }
        resolveTileCollision();
    }

    public final void stepForward()
    {
        // This always moves right by moveStep, regardless of facing. screenX is refreshed first, as
        // in moveForward, because resolveTileCollision and isOutsideScreen read it.
        worldX += moveStep;
        screenX = (short)(worldX - GameScreen.world.scrollX);
        resolveTileCollision();
        if (atMapEdge() || isOutsideScreen()) worldX -= moveStep;
    }

    /**
     * Always moves left by moveStep, whatever the facing.
     */
    public final void stepBackward()
    {
        worldX -= moveStep;
        screenX = (short)(worldX - GameScreen.world.scrollX);
        resolveTileCollision();
        if (atMapEdge() || isOutsideScreen()) worldX += moveStep;
    }

    /**
     * Must run before a new rise: moveVertical counts stepCounter up from 0 toward stepLimit.
     */
    public final void resetJump()
    {
        stepCounter = 0;
        verticalSpeed = initialJump;
        stepLimit = 0;
    }

    public final boolean nearLeftEdge(byte margin) { return worldX <= margin; }

    /**
     * Applies only while the camera is locked; then anything within 12 px of either screen side
     * counts as outside.
     */
    public final boolean isOutsideScreen() { return LevelScene.cameraLocked && (screenX >= GameScreen.screenWidth - 12 || screenX <= 12); }

    /**
     * Gravity is applied after this tick's target is taken. Example: stepCounter 0, verticalSpeed
     * 12, accel -2, stepSize 4 give stepLimit 12 and new speed 10, so the actor rises three steps
     * of 4 px and false is returned. The sum is a byte, so it must stay at or below 127.
     */
    public final boolean moveVertical()
    {
        boolean blocked;
        stepLimit = (byte)(stepCounter + verticalSpeed);
        verticalSpeed = (byte)(verticalSpeed + accel);
        // Apex reached: the remaining distance is only counted, with ceiling checks and no
        // movement, and the return is true so the caller can switch to falling.
        if (verticalSpeed <= 0)
        {
            byte i = stepCounter;
            while (i < stepLimit)
            {
                // A ceiling tile stops the rise at once with true, keeping worldY at the last free
                // position.
                if (hitsWall())
                {
                    return true;
                }
                stepCounter += stepSize;
                i += stepSize;
            }
            stepCounter -= 4;
            blocked = true;
        }
        else
        {
            byte i = stepCounter;
            while (i < stepLimit)
            {
                if (hitsWall())
                {
                    return true;
                }
                stepCounter += stepSize;
                worldY -= stepSize;
                screenY = (short)(worldY - GameScreen.world.scrollY);
                i += stepSize;
            }
            blocked = false;
        }
        return blocked;
    }

    /**
     * Upward speed is dropped to 0 first, so the fall distance is the magnitude of speed after
     * accel. Example: speed 0 and accel -2 give a distance of 2, and one 4 px step is taken, since
     * each step moves a whole stepSize.
     */
    public final boolean jumpDown()
    {
        if (verticalSpeed > 0)
        {
            verticalSpeed = 0;
        }
        stepLimit = (byte)(stepCounter + verticalSpeed - 10);
        verticalSpeed = (byte)(verticalSpeed + accel);
        int fallDistance = Math.abs(verticalSpeed);
        byte i = 0;
        while (i < fallDistance)
        {
            // Platform enemies are checked before the ground test. Riding one sets climbing, which
            // makes checkTileHit treat every covered cell as landable.
            checkPlatforms(true);
            byte tile = checkTileHit();
            // On landing, jump state is reset for the next rise and stopped is cleared, with
            // worldY left just above the ground hit.
            if (tile == 1 || tile == 2 || tile == 3)
            {
                resetJump();
                stopped = false;
                return true;
            }
            stepCounter -= stepSize;
            worldY += stepSize;
            screenY = (short)(worldY - GameScreen.world.scrollY);
            i = (byte)(i + stepSize);
        }
        return false;
    }

    /**
     * Same fall as jumpDown without the platform check. checkTileHit can run up to three times per
     * step, each a full rescan.
     */
    public final boolean jumpDownSimple()
    {
        if (verticalSpeed > 0)
        {
            verticalSpeed = 0;
        }
        stepLimit = (byte)(stepCounter + verticalSpeed - 10);
        verticalSpeed = (byte)(verticalSpeed + accel);
        int fallDistance = Math.abs(verticalSpeed);
        byte i = 0;
        while (i < fallDistance)
        {
            if (checkTileHit() == 1 || checkTileHit() == 2 || checkTileHit() == 3)
            {
                resetJump();
                stopped = false;
                return true;
            }
            stepCounter -= stepSize;
            worldY += stepSize;
            screenY = (short)(worldY - GameScreen.world.scrollY);
            i = (byte)(i + stepSize);
        }
        return false;
    }

    /**
     * Raises the actor by speed / 2 pixels with no collision test; speed 5 lifts 2 px. It returns
     * false in every case.
     */
    public final boolean liftHalf()
    {
        if (worldX >= 0 && worldX <= GameScreen.world.getPixelWidth())
        {
            for (int i = 0; i < speed / 2; i++)
            {
                worldY = (short)(worldY - 1);
                screenY = (short)(worldY - GameScreen.world.scrollY);
            }
        }
        return false;
    }

    /**
     * Descends one pixel at a time for up to speed pixels and returns true as soon as ground is
     * reported, before that pixel's move.
     */
    public final boolean lowerChecked()
    {
        if (worldX >= 0 && worldX <= GameScreen.world.getPixelWidth())
        {
            for (int i = 0; i < speed; i++)
            {
                if (checkTileHit() == 1 || checkTileHit() == 2 || checkTileHit() == 3)
                {
                    return true;
                }
                worldY = (short)(worldY + 1);
                screenY = (short)(worldY - GameScreen.world.scrollY);
            }
        }
        return false;
    }

    /**
     * Descends the full speed in pixels with no ground test and returns false.
     */
    public final boolean lowerUnchecked()
    {
        if (worldX >= 0 && worldX <= GameScreen.world.getPixelWidth())
        {
            for (int i = 0; i < speed; i++)
            {
                worldY = (short)(worldY + 1);
                screenY = (short)(worldY - GameScreen.world.scrollY);
            }
        }
        return false;
    }

    /**
     * Like lowerChecked with twice the distance, for up to 2 * speed pixels.
     */
    public final boolean lowerDouble()
    {
        if (worldX >= 0 && worldX <= GameScreen.world.getPixelWidth())
        {
            for (int i = 0; i < speed * 2; i++)
            {
                if (checkTileHit() == 1 || checkTileHit() == 2 || checkTileHit() == 3)
                {
                    return true;
                }
                worldY = (short)(worldY + 1);
                screenY = (short)(worldY - GameScreen.world.scrollY);
            }
        }
        return false;
    }

    /**
     * The cell range covers the hit box in world pixels; the start is clamped to 0 and the end is
     * bounded in the loop. Example: tile width 16, worldX 40, hitLeft -8, hitRight 8 scan columns
     * 2 and 3. Cells are then tested in screen space.
     */
    public final byte touchesSolid()
    {
        byte tw = LevelScene.getTileWidth();
        byte th = LevelScene.getTileHeight();
        byte startCol = (byte)((worldX + hitLeft) / tw);
        if (startCol <= 0) startCol = 0;
        byte endCol = (byte)((worldX + hitRight) / tw);
        byte startRow = (byte)((worldY + hitTop) / th);
        if (startRow <= 0) startRow = 0;
        byte endRow = (byte)((worldY + hitBottom) / th);
        byte cols = (byte) GameScreen.world.collisionMap[0].length;
        byte rows = (byte) GameScreen.world.collisionMap.length;
        mapOffsetX = GameScreen.world.scrollX;
        mapOffsetY = GameScreen.world.scrollY;
        for (byte r = startRow; r <= endRow && r < rows; r++)
        {
            for (byte c = startCol; c <= endCol && c < cols; c++)
            {
                byte tile = GameScreen.world.collisionMap[r][c];
                if ((tile == 1 || tile == 5 || tile == 6) && hitsGround((short)(c * tw - mapOffsetX), (short)(r * th - mapOffsetY), tw, th))
                {
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Only tiles 1, 5 and 6 block sideways. The push clears the tile by the wider half of the hit
     * box plus 1. Example: tile at column 5 with tw 16 starts at world x 80; with hitLeft -6 and
     * hitRight 8 the offset is 9, giving 71 to the left or 105 to the right.
     */
    public final byte resolveTileCollision()
    {
        byte tw = LevelScene.getTileWidth();
        byte th = LevelScene.getTileHeight();
        byte startCol = (byte)((worldX + hitLeft) / tw);
        if (startCol <= 0) startCol = 0;
        byte endCol = (byte)((worldX + hitRight) / tw);
        byte startRow = (byte)((worldY + hitTop) / th);
        if (startRow <= 0) startRow = 0;
        byte endRow = (byte)((worldY + hitBottom) / th);
        byte cols = (byte) GameScreen.world.collisionMap[0].length;
        byte rows = (byte) GameScreen.world.collisionMap.length;
        mapOffsetX = GameScreen.world.scrollX;
        mapOffsetY = GameScreen.world.scrollY;
        for (byte r = startRow; r <= endRow && r < rows; r++)
        {
            for (byte c = startCol; c <= endCol && c < cols; c++)
            {
                byte tile = GameScreen.world.collisionMap[r][c];
                if (tile != 1 && tile != 5 && tile != 6)
                {
                    continue;
                }
                short tileX = (short)(c * tw - mapOffsetX);
                short tileY = (short)(r * th - mapOffsetY);
                int extra = 0;
                if (Math.abs(hitLeft) > Math.abs(hitRight))
                {
                    extra = Math.abs(hitLeft);
                }
                else
                {
                    extra = Math.abs(hitRight);
                }
                extra++;
                int offset = 0;
                if (facingRight && (kind == 55 || kind == 17))
                {
                    offset = 2;
                }
                if (hitsGround((short)(tileX - (short)offset), tileY, tw, th))
                {
                    // Normal kinds are put back on the side they came from: facing right puts them
                    // left of the tile. The listed kinds are placed on the far side instead.
                    if (facingRight)
                    {
                        if (kind == 44
                            || kind == 79
                            || kind == 45
                            || kind == 78
                            || kind == 38
                            || kind == 39)
                        {
                            worldX = (short)(mapOffsetX + tileX + tw + extra);
                        }
                        else
                        {
                            worldX = (short)(mapOffsetX + tileX - extra);
                        }
                    }
                    else
                    {
                        if (kind == 45
                            || kind == 78
                            || kind == 44
                            || kind == 79
                            || kind == 38
                            || kind == 39)
                        {
                            worldX = (short)(mapOffsetX + tileX - extra);
                        }
                        else
                        {
                            worldX = (short)(mapOffsetX + tileX + tw + extra);
                        }
                    }
                    // screenX follows the new worldX so later tests this tick see the pushed
                    // position. Only the first blocking cell found is resolved.
                    screenX = (short)(worldX - GameScreen.world.scrollX);
                    return 1;
                }
            }
        }
        return 0;
    }

    /**
     * Rows are scanned from the hit top to the map bottom with no lower bound. A non-empty cell at
     * least 8 px below-or-near the anchor and within two tile widths of screenX sets landingY and
     * returns 1.
     */
    public final byte findGroundTile()
    {
        byte tw = LevelScene.getTileWidth();
        byte th = LevelScene.getTileHeight();
        byte startCol = (byte)((worldX + hitLeft) / tw);
        if (startCol <= 0) startCol = 0;
        byte endCol = (byte)((worldX + hitRight) / tw);
        byte startRow = (byte)((worldY + hitTop) / th);
        if (startRow <= 0) startRow = 0;
        byte cols = (byte) GameScreen.world.collisionMap[0].length;
        byte rows = (byte) GameScreen.world.collisionMap.length;
        mapOffsetX = GameScreen.world.scrollX;
        mapOffsetY = GameScreen.world.scrollY;
        for (byte r = startRow; r < rows; r++)
        {
            for (byte c = startCol; c <= endCol && c < cols; c++)
            {
                byte tile = GameScreen.world.collisionMap[r][c];
                // While riding a platform every cell counts as solid, so the first cell scanned
                // passes the emptiness test.
                if (climbing)
                {
                    tile = 2;
                }
                if (tile != 0 && tile != -1)
                {
                    short tileX = (short)(c * tw - mapOffsetX);
                    short tileY = (short)(r * th - mapOffsetY);
                    if (tileY >= screenY - 8 && Math.abs(screenX - tileX) <= tw * 2)
                    {
                        if (tileY < landingY)
                        {
                            landingY = tileY;
                        }
                        return 1;
                    }
                }
                // Runs after every cell that does not return, so landingY is left at the below-map
                // value, for example 10 rows of 16 give 260, when nothing is found.
                landingY = rows * th + 100;
            }
        }
        return 0;
    }

    /**
     * Scans cells in row-major order, and the first match decides the result: 2 for tile 3 and 3
     * for tile 4, tested against the row above the anchor, 1 for any other non-empty tile the
     * actor lands on, and 0 for none. Cells of 0 or -1 are empty.
     */
    public final byte checkTileHit()
    {
        byte tw = LevelScene.getTileWidth();
        byte th = LevelScene.getTileHeight();
        byte startCol = (byte)((worldX + hitLeft) / tw);
        if (startCol <= 0) startCol = 0;
        byte endCol = (byte)((worldX + hitRight) / tw);
        byte startRow = (byte)((worldY + hitTop) / th);
        if (startRow <= 0) startRow = 0;
        byte endRow = (byte)((worldY + hitBottom) / th);
        byte cols = (byte) GameScreen.world.collisionMap[0].length;
        byte rows = (byte) GameScreen.world.collisionMap.length;
        mapOffsetX = GameScreen.world.scrollX;
        mapOffsetY = GameScreen.world.scrollY;
        for (byte r = startRow; r <= endRow && r < rows; r++)
        {
            for (byte c = startCol; c <= endCol && c < cols; c++)
            {
                byte tile = GameScreen.world.collisionMap[r][c];
                if (climbing)
                {
                    tile = 2;
                }
                if (tile == 3)
                {
                    if (hitsGround((short)(c * tw - mapOffsetX), (short)(r * th - mapOffsetY), tw, th))
                    {
                        return 2;
                    }
                    continue;
                }
                if (tile == 4)
                {
                    if (hitsGround((short)(c * tw - mapOffsetX), (short)(r * th - mapOffsetY), tw, th))
                    {
                        return 3;
                    }
                    continue;
                }
                if (tile != 0 && tile != -1)
                {
                    // Unlike the other cell tests, the tile position here is not shifted by the
                    // scroll.
                    short tileX = (short)(c * tw);
                    short tileY = (short)(r * th);
                    if (landsOn(tileX, tileY, tw, th))
                    {
                        // Only actors with type below 5 trigger tile 7. The hit goes to the player
                        // and depends on this actor's facing and hp, not the player's.
                        // ready is cleared so repeated checks in the same walk loop hit only
                        // once.
                        if (tile == 7 && type < 5 && GameScreen.player.ready)
                        {
                            if (facingRight)
                            {
                                GameScreen.player.setState((byte)21);
                            }
                            else
                            {
                                GameScreen.player.setState((byte)20);
                            }
                            GameScreen.player.hp = (short)(hp - 100);
                            if (GameScreen.player.hp <= 0)
                            {
                                GameScreen.player.hp = 0;
                            }
                            spawnEffect(worldX, worldY - 20, state, (byte)0);
                            GameScreen.player.ready = false;
                        }
                        // Tile 5 counts when the player is at or left of its left edge facing
                        // left, and tile 6 when the player is 16 px or more past its left edge
                        // facing right; any other landable tile sets -1.
                        if ((tile == 5 && GameScreen.player.worldX <= tileX && !GameScreen.player.facingRight)
                            || (tile == 6 && GameScreen.player.worldX >= tileX + 16 && GameScreen.player.facingRight))
                        {
                            contactTile = tile;
                        }
                        else
                        {
                            contactTile = -1;
                        }
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Reports 1 when any non-empty cell covers the row just above the anchor, whatever its type.
     */
    public final byte touchesTile()
    {
        byte tw = LevelScene.getTileWidth();
        byte th = LevelScene.getTileHeight();
        byte startCol = (byte)((worldX + hitLeft) / tw);
        if (startCol <= 0) startCol = 0;
        byte endCol = (byte)((worldX + hitRight) / tw);
        byte startRow = (byte)((worldY + hitTop) / th);
        if (startRow <= 0) startRow = 0;
        byte endRow = (byte)((worldY + hitBottom) / th);
        byte cols = (byte) GameScreen.world.collisionMap[0].length;
        byte rows = (byte) GameScreen.world.collisionMap.length;
        mapOffsetX = GameScreen.world.scrollX;
        mapOffsetY = GameScreen.world.scrollY;
        for (byte r = startRow; r <= endRow && r < rows; r++)
        {
            for (byte c = startCol; c <= endCol && c < cols; c++)
            {
                byte tile = GameScreen.world.collisionMap[r][c];
                if (tile != 0 && tile != -1)
                {
                    if (hitsGround((short)(c * tw - mapOffsetX), (short)(r * th - mapOffsetY), tw, th))
                    {
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * True when a tile of type 2, or any cell while riding a platform, is landed on.
     */
    public final boolean hitsSpecialTile()
    {
        byte tw = LevelScene.getTileWidth();
        byte th = LevelScene.getTileHeight();
        byte startCol = (byte)((worldX + hitLeft) / tw);
        if (startCol <= 0) startCol = 0;
        byte endCol = (byte)((worldX + hitRight) / tw);
        byte startRow = (byte)((worldY + hitTop) / th);
        if (startRow <= 0) startRow = 0;
        byte endRow = (byte)((worldY + hitBottom) / th);
        byte cols = (byte) GameScreen.world.collisionMap[0].length;
        byte rows = (byte) GameScreen.world.collisionMap.length;
        mapOffsetX = GameScreen.world.scrollX;
        mapOffsetY = GameScreen.world.scrollY;
        for (byte r = startRow; r <= endRow && r < rows; r++)
        {
            for (byte c = startCol; c <= endCol && c < cols; c++)
            {
                byte tile = GameScreen.world.collisionMap[r][c];
                if (tile == 2 || climbing)
                {
                    short tileX = (short)(c * tw);
                    short tileY = (short)(r * th);
                    if (landsOn(tileX, tileY, tw, th))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only tile 1 counts, tested with the narrow band from hitsCeiling, so moveVertical stops on
     * solid ceilings only.
     */
    public final boolean hitsWall()
    {
        byte tw = LevelScene.getTileWidth();
        byte th = LevelScene.getTileHeight();
        byte startCol = (byte)((worldX + hitLeft) / tw);
        if (startCol <= 0) startCol = 0;
        byte endCol = (byte)((worldX + hitRight) / tw);
        byte startRow = (byte)((worldY + hitTop) / th);
        if (startRow <= 0) startRow = 0;
        byte endRow = (byte)((worldY + hitBottom) / th);
        byte cols = (byte) GameScreen.world.collisionMap[0].length;
        byte rows = (byte) GameScreen.world.collisionMap.length;
        mapOffsetX = GameScreen.world.scrollX;
        mapOffsetY = GameScreen.world.scrollY;
        for (byte r = startRow; r <= endRow && r < rows; r++)
        {
            for (byte c = startCol; c <= endCol && c < cols; c++)
            {
                byte tile = GameScreen.world.collisionMap[r][c];
                if (tile != 1)
                {
                    continue;
                }
                if (hitsCeiling((short)(c * tw - mapOffsetX), (short)(r * th - mapOffsetY), tw, th))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An enemy acts as a platform when this actor is within half its hitWidth horizontally and its
     * worldY lies threshold to threshold + 15 px below. Example type 6: enemy at 200 and actor at
     * 165 differ by 35, inside 32..47.
     */
    public final void checkPlatforms(boolean fromGravity)
    {
        Enumeration e = GameScreen.enemies.elements();
        while (e.hasMoreElements())
        {
            // Every element of the enemies list must be an Element, or this cast throws.
            Element element = (Element)e.nextElement();
            if (element instanceof Enemy)
            {
                Enemy enemy = (Enemy)element;
                int threshold;
                if (enemy.type == 1)
                {
                    threshold = 126;
                }
                else if (enemy.type == 6)
                {
                    threshold = 32;
                }
                else
                {
                    continue;
                }
                if (Math.abs(enemy.worldX - worldX) <= enemy.hitWidth / 2 && enemy.worldY - worldY >= threshold && enemy.worldY - worldY < threshold + 16)
                {
                    if (enemy.type == 6)
                    {
                        if (enemy.facingRight)
                        {
                            pushDirection = 1;
                        }
                        else
                        {
                            pushDirection = -1;
                        }
                        carrySpeed = enemy.speed;
                    }
                    else
                    {
                        carrySpeed = 0;
                        pushDirection = 0;
                    }
                    // From gravity the first matching platform wins and the scan stops. Otherwise
                    // later matches can overwrite carrySpeed and pushDirection.
                    if (fromGravity)
                    {
                        targetIndex = (byte)GameScreen.enemies.indexOf(enemy);
                        climbing = true;
                        return;
                    }
                }
                else
                {
                    // A non-gravity call releases the ride only when the enemy now out of range is
                    // the one recorded in targetIndex.
                    byte idx = (byte)GameScreen.enemies.indexOf(enemy);
                    if (!fromGravity && targetIndex == idx)
                    {
                        climbing = false;
                        targetIndex = 0;
                    }
                }
            }
        }
    }

    /**
     * Reports whether the current frame is the last of frameCount. The atLastFrame field is false
     * again after every call.
     */
    public final boolean isAtLastFrame()
    {
        atLastFrame = (frameIndex == frameCount - 1);
        if (atLastFrame)
        {
            atLastFrame = false;
            return true;
        }
        return false;
    }
}
