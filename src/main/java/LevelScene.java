/*
 * Runs one stage's scrolling playfield. loadStage loads the stage's tile sprite, collision grid
 * and layer animation row, and loadObjects places the stage's objects from a built-in table.
 * updateCamera moves scrollX/scrollY toward a target, and render and renderForeground draw
 * parallax layers back to front from those values. collisionMap sets the level's pixel size, which
 * clamps the camera and effect positions, so loadStage must run before any camera, drawing or size
 * call. The static shake offsets are updated at the end of render and shift every layer that uses
 * them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelScene {
    /**
     * Added to every layer position passed to drawLayerTile, so layer frames are drawn 1048 px
     * right and 1048 px down of the scroll-relative point.
     */
    private static int originX = 1048;
    private static int originY = 1048;
    /**
     * Static screen shake offsets set by updateShake; besides this class's layers, any other code
     * reading them shifts with the shake.
     */
    public static int shakeX;
    public static int shakeY;
    public static boolean spawnPending = false;
    /**
     * The spawnMode of the enemy that spawnSprite sets up; Enemy.initSpawn reads it and puts it back to -1.
     */
    public static byte spawnFlag = -1;
    /**
     * While true, updateCamera leaves scrollX alone. checkCameraBounds sets and clears it, and it
     * is static, so it carries over between stages.
     */
    public static boolean cameraLocked = false;
    /**
     * Top-left of the view in level pixels, kept within 0 to level size minus screen size by
     * updateCamera.
     */
    public short scrollX;
    public short scrollY;
    /**
     * Goes from 0 down to -spacing and wraps back by spacing, so clouds drift left 1 px per
     * drawClouds call with no visible jump.
     */
    private int cloudOffset;
    private int effectCounter;
    private int layer0Tick;
    private int layer1Tick;
    private int layer2Tick;
    public Sprite tileMap;
    private Image bgImage;
    public Sprite cloudLayer;
    /**
     * Copy of layerTable[stage] made by loadStage; drawLayerTile reads it as triples starting at
     * cursors 0, 3, 6, 9 and 12.
     */
    private int[] layerIndices;
    /**
     * Indexed [row][column], one cell per 16 px tile; its size alone gives the level size through
     * getPixelWidth and getPixelHeight.
     */
    public byte[][] collisionMap;
    public byte stage;
    public boolean shaking;
    public int shakeStep;
    /**
     * Distance from the screen edge where updateCamera holds the target; for a 240 px screen it is
     * (240-40)/2 = 100.
     */
    private final int viewCenterOffset;
    private short[] entityData;
    private short[][] levelTable;
    private int[][] layerTable;

    public LevelScene() {
        shaking = false;
        shakeStep = 0;
        viewCenterOffset = (GameScreen.screenWidth - 40) / 2;
        // Per stage: groups of five values (column, row, layer, type, unused) for each placed object.
        levelTable = new short[][]{{12, 6, 1, 3, 0, 36, 14, 1, 0, 0}, {9, 14, 5, 10, 0, 22, 6, 1, 3, 0},
                {8, 17, 1, 1, 0, 14, 17, 1, 1, 0, 20, 16, 1, 1, 0}, {20, 16, 1, 1, 0, 25, 12, 5, 10, 0},
                {8, 18, 5, 10, 0, 12, 18, 5, 10, 0, -50, -50, 5, 11, 0, -50, -50, 5, 2, 0},
                {11, 13, 1, 4, 0, 35, 12, 1, 4, 0, 55, 13, 1, 4, 0, 10, 18, 5, 10, 0, 15, 18, 5, 11, 0},
                {-50, -50, 5, 30, 0, -50, -50, 5, 12, 0, -50, -50, 5, 13, 0, -50, -50, 5, 14, 0, 10, 18, 5, 10, 0,
                        15, 18, 5, 11, 0, 22, 18, 5, 10, 0},
                {28, 5, 5, 31, 0, 14, 19, 5, 32, 0, 22, 19, 5, 33, 0, 29, 19, 5, 34, 0, 35, 19, 5, 35, 0, 42, 19, 5,
                        36, 0, 4, 17, 5, 37, 0, 51, 17, 5, 37, 0, 52, 15, 5, 6, 0, 52, 10, 5, 6, 0},
                {18, 15, 1, 15, 0, 25, 15, 1, 16, 0}, {8, 15, 2, 15, 0, 15, 15, 2, 15, 0, 22, 15, 2, 16, 0, 29, 15, 2,
                        16, 0, 35, 15, 2, 15, 0, 40, 15, 2, 16, 0, 40, 15, 2, 15, 0, 48, 15, 2, 16, 0, 60, 15, 2, 16,
                        0, 64, 15, 2, 16, 0, 66, 15, 2, 15, 0, 72, 15, 2, 16, 0, 75, 15, 2, 15, 0, 80, 15, 2, 15, 0,
                        85, 15, 2, 15, 0, 88, 15, 2, 16, 0, 92, 15, 2, 15, 0, 92, 15, 1, 7, 0},
                {10, 15, 3, 15, 0, 8, 15, 3, 16, 0, 18, 15, 3, 16, 0, 35, 15, 3, 16, 0, 22, 15, 3, 15, 0, 26, 15, 3,
                        15, 0, 31, 15, 3, 15, 0, 60, 15, 4, 16, 0, 68, 15, 3, 16, 0, 76, 15, 4, 16, 0, 80, 15, 4, 15,
                        0, 85, 15, 4, 15, 0, 95, 15, 3, 15, 0, 100, 15, 5, 18, 0},
                {-50, -50, 5, 10, 0, -50, -50, 5, 11, 0, -50, -50, 5, 15, 0, -50, -50, 5, 16, 0, -50, -50, 5, 17, 0},
                {17, 15, 5, 17, 0, 22, 15, 5, 17, 0, 20, 15, 5, 11, 0, 32, 15, 5, 17, 0, 36, 15, 6, 11, 0, 40, 15, 6,
                        17, 0, 47, 15, 5, 17, 0, 65, 15, 6, 17, 0, 71, 15, 7, 17, 0, 75, 15, 7, 11, 0, 77, 15, 6, 17,
                        0, 96, 15, 6, 17, 0, 98, 15, 7, 11, 0, 105, 15, 6, 17, 0},
                {5, 15, 6, 17, 0, 9, 15, 6, 17, 0, 20, 15, 6, 11, 0, 30, 15, 7, 17, 0, 38, 15, 7, 17, 0, 48, 15, 7, 17,
                        0, 51, 15, 7, 11, 0, 60, 15, 7, 17, 0, 64, 15, 8, 15, 0, 68, 15, 8, 17, 0, 78, 15, 7, 17, 0,
                        80, 15, 6, 11, 0, 90, 15, 7, 17, 0, 94, 15, 8, 11, 0, 97, 15, 8, 15, 0, 105, 15, 8, 17, 0},
                {-50, -50, 7, 19, 0, 7, 15, 7, 17, 0, 18, 15, 7, 17, 0, 23, 15, 8, 11, 0, 26, 15, 8, 17, 0, 28, 15, 8,
                        17, 0, 60, 15, 8, 17, 0, 61, 15, 9, 17, 0, 64, 15, 9, 17, 0, 66, 15, 9, 11, 0, 78, 15, 9, 15,
                        0, 90, 15, 9, 15, 0, 95, 15, 10, 17, 0, 98, 15, 10, 11, 0, 102, 15, 10, 17, 0},};

        entityData = new short[0];
        stage = 0;
        // Per stage: triples of (frame index or -1 for none, frame count, ticks per frame) for each layer.
        layerTable = new int[][]{{0, 1, 1, 1, 1, 1, 2, 6, 4, 3, 4, 1},
                {4, 1, 1, 5, 1, 1, 6, 4, 4, 7, 4, 1}, {8, 1, 1, 9, 1, 1, 10, 4, 2, 11, 1, 1},
                {12, 1, 1, 13, 1, 1, 14, 4, 2, 15, 1, 1, 16, 1, 1}, {0, 1, 1, 1, 1, 1, 2, 1, 1, 3, 3, 1},
                {-1, 1, 1, -1, 1, 1, 0, 1, 1, -1, 1, 1}, {-1, 1, 1, -1, 1, 1, 1, 1, 1, -1, 1, 1},
                {-1, 1, 1, -1, 1, 1, 0, 4, 1, -1, 1, 1}, {0, 1, 1, 1, 8, 1, 2, 1, 1, 3, 1, 1},
                {4, 1, 1, 5, 8, 1, 6, 8, 1, 7, 1, 1}, {8, 1, 1, 9, 8, 1, 10, 8, 1, 11, 1, 1},
                {-1, 1, 1, -1, 1, 1, 0, 4, 4, -1, 1, 1}, {0, 1, 1, 1, 1, 1, 2, 1, 1, -1, 1, 1},
                {3, 1, 1, 1, 1, 1, 4, 1, 1, -1, 1, 1}, {0, 1, 1, 1, 1, 1, 5, 1, 1, -1, 1, 1},};
        collisionMap = new byte[0][];
    }

    public static byte getTileWidth() {
        return 16;
    }

    public static byte getTileHeight() {
        return 16;
    }

    /**
     * spawnMode 0 or 10 takes the coordinates as pixels; any other mode takes grid cells.
     * spawnFlag is set before initSpawn runs, which puts it back to -1.
     */
    public final void spawnSprite(int gridCol, int gridRow, int type, int layer, byte spawnMode) {
        // Stages 5 and 6 put type 11 on layer 3 whatever layer the caller asked for.
        if (stage > 4 && stage < 7 && type == 11) {
            layer = 3;
        }
        PngReader reader = new PngReader();
        Enemy enemy = new Enemy();
        if (spawnMode == 0 || spawnMode == 10) {
            enemy.worldX = (short) gridCol;
            enemy.worldY = (short) gridRow;
        } else {
            // Cell to pixel: the x is the cell's horizontal centre and the y its bottom edge, so
            // cell (12, 6) gives (200, 112).
            enemy.worldX = (short) (gridCol * 16 + 8);
            enemy.worldY = (short) (gridRow * 16 + 16);
        }
        enemy.setType((byte) type);
        enemy.loadNpc(enemy.getType(), reader);
        enemy.layer = (byte) layer;
        // Must come before initSpawn, which reads the mode from this static.
        spawnFlag = spawnMode;
        enemy.initSpawn();
        GameScreen.enemies.addElement(enemy);
    }

    private void drawBackdrop(Graphics g, int sy, int color) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // The strips cover screenHeight/16*16 px from sy; a 208 px screen takes 13 strips.
        int numStrips = GameScreen.screenHeight / 16;
        int baseY = sy;

        for (int strip = 0; strip < numStrips; strip++) {
            if (strip != 0 && strip != 4) {
                g.setColor(color);
            } else {
                g.setColor(color);
            }

            g.fillRect(0 + LevelScene.shakeX, baseY + LevelScene.shakeY, GameScreen.screenWidth, 16);
            baseY += 16;
        }

        // One more pass than strips; the first argument to drawFrameTiles goes up by 15 on each
        // call.
        numStrips = GameScreen.screenHeight / 16 + 1;

        for (int s = 0; s < numStrips; ++s) {
            cloudLayer.drawFrameTiles(sy, 0, 0, 0, g);
            sy += 15;
        }

    }

    private void drawClouds(Graphics g, int cloudFrame, int spacing, int baseY, int mode) {
        drawBackdrop(g, 0, 13499129);
        // The cloud layer scrolls at 1/8 of the camera speed.
        int cameraX = this.scrollX / 8;
        int totalColumns = ((this.getPixelWidth() / spacing) + 1);
        int visibleColumns = ((GameScreen.screenWidth / spacing) + 1);
        int startIndex = cameraX / spacing;
        if (startIndex <= 0) {
            startIndex = 0;
        }

        // Clamps the column window to the level; near the right end firstColumn is pulled back so
        // the window still spans visibleColumns. With spacing 150, a 240 px screen and a 1600 px
        // level: visible 2, total 11, and scrollX 800 gives cameraX 100, columns 0 to 2 and cloudX
        // = -100 + cloudOffset.
        int endIndex = startIndex + visibleColumns < totalColumns ? startIndex + visibleColumns : totalColumns;
        int firstColumn = endIndex - (visibleColumns > endIndex ? endIndex : visibleColumns);
        int cloudX = spacing * firstColumn - cameraX + this.cloudOffset;

        // The bound is endIndex inclusive, so one column more than the window is drawn; it covers
        // the gap opened by the negative cloudOffset.
        for (int i = firstColumn; i < endIndex + 1 && i < totalColumns + 1; ++i) {
            this.cloudLayer.drawFrameTiles(cloudX, baseY, cloudFrame + 1, mode, g);
            // Each column draws two frames: cloudFrame+1 at baseY, and cloudFrame 30 px left and
            // 50 px lower.
            this.cloudLayer.drawFrameTiles(cloudX - 30, baseY + 50, cloudFrame, mode, g);
            cloudX += spacing;
        }

        if (--this.cloudOffset < -spacing) {
            this.cloudOffset += spacing;
        }

    }

    public final void updateCamera(int targetX, int targetY, boolean isPlayerFacingRight) {
        if (!cameraLocked) {
            if (!isPlayerFacingRight) {
                // When facing left, the target is held viewCenterOffset px from the right edge.
                // More than 10 px off, the camera moves 12 px toward the facing side or 8 px back;
                // within 10 px it snaps exactly.
                if ((this.scrollX + GameScreen.screenWidth) - viewCenterOffset - targetX > 10) {
                    scrollX -= 12;
                } else if ((scrollX + GameScreen.screenWidth) - viewCenterOffset - targetX < -10) {
                    scrollX += 8;
                } else {
                    this.scrollX = (short) (targetX - (GameScreen.screenWidth) + viewCenterOffset);
                }
            } else if ((scrollX) + viewCenterOffset - targetX > 10) {
                scrollX -= 8;
            } else if ((scrollX) + viewCenterOffset - targetX < -10) {
                scrollX += 12;
            } else {
                this.scrollX = (short) (targetX - viewCenterOffset);
            }
        }

        // Vertical follow keeps the target at mid-screen in 16 px steps and ignores cameraLocked.
        if (this.scrollY + (GameScreen.screenHeight >>> 1) + 0 - targetY > 10) {
            this.scrollY -= 16;
        } else if (this.scrollY + (GameScreen.screenHeight >>> 1) + 0 - targetY < -10) {
            this.scrollY += 16;
        } else {
            this.scrollY = (short) (targetY - (GameScreen.screenHeight >>> 1) + 0);
        }

        // Clamps to 0 first and then to level size minus screen size. If the level is narrower
        // than the screen the second clamp wins, e.g. a 160 px level on a 240 px screen gives -80.
        this.scrollX = (short) Math.max(0, this.scrollX);
        this.scrollX = (short) (Math.min(this.getPixelWidth(), this.scrollX + GameScreen.screenWidth) - GameScreen.screenWidth);
        this.scrollY = (short) Math.max(0, this.scrollY);
        this.scrollY = (short) (Math.min(this.getPixelHeight(), this.scrollY + GameScreen.screenHeight) - GameScreen.screenHeight);
    }

    private void drawLayers(Graphics g, int x, int y) {
        switch (stage) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                drawClouds(g, 3, 150, 6, 0);
                break;
            case 7:
                drawBackgroundImage(g);
                break;
        }

        // Layer 0 always draws after the stage backdrop; stages other than 0 to 4 and 7 get no
        // backdrop.
        drawLayerTile(g, x, y, ++layer0Tick, 0);
    }

    private void drawLayerTile(Graphics g, int x, int y, int counter, int cursor) {
        // Triple at cursor: frame value (-1 skips), frame count, ticks per frame. With a count
        // above 1 the step is counter / ticks % count; stage 0's triple (2, 6, 4) at counter 10
        // gives 10/4 % 6 = 2.
        if (this.layerIndices[cursor + 1] > 1) {
            if (this.layerIndices[cursor + 0] != -1) {
                this.tileMap.drawFrame(x, y, this.layerIndices[cursor + 0], counter / this.layerIndices[cursor + 2] % this.layerIndices[cursor + 1], 0, g);
            }
        } else if (this.layerIndices[cursor + 0] != -1) {
            // Single-frame layers always pass step 0, whatever the counter is.
            this.tileMap.drawFrame(x, y, this.layerIndices[cursor + 0], 0, 0, g);
        }
    }

    private void drawBackgroundImage(Graphics g) {
        if (this.bgImage != null) {
            // Tiles the image left to right at y 0 with no scrolling. For a 100 px image on a 240
            // px screen that is 240/100+1 = 3 copies covering 300 px.
            for (int counter = 0; counter < GameScreen.screenWidth / this.bgImage.getWidth() + 1; ++counter) {
                g.drawImage(bgImage, this.bgImage.getWidth() * counter, 0, 0);
            }
        }

    }

    private void drawLayer1(Graphics g, int x, int y) {
        drawLayerTile(g, x, y, ++layer1Tick, 3);
    }

    private void loadCollision(PngReader reader) {
        // The row count of the byte table gives the level height and its first row's length gives
        // the width.
        collisionMap = null;
        reader.open("/crashData");
        collisionMap = reader.getByteTable(stage);
        reader.close();
    }

    private void drawTiles(Graphics g) {
        int tileSize = 16;
        int cols = this.collisionMap[0].length;
        int rows = this.collisionMap.length;
        int visibleCols = GameScreen.screenWidth / tileSize + 1;
        int visibleRows = GameScreen.screenHeight / tileSize + 1;

        // Same window clamping as drawClouds. A 100-column level with scrollX 1360 on a 240 px
        // screen: visibleCols 16, startCol 85, endCol 100, then startCol is pulled back to 84, so
        // px starts at 84*16-1360 = -16.
        int startCol = this.scrollX / tileSize;
        if (startCol <= 0) {
            startCol = 0;
        }

        int endCol = startCol + visibleCols < cols ? startCol + visibleCols : cols;
        startCol = (byte) (endCol - (visibleCols > endCol ? endCol : visibleCols));

        byte startRow = (byte) (this.scrollY / tileSize);
        if (startRow <= 0) {
            startRow = 0;
        }

        byte endRow = (byte) (startRow + visibleRows < rows ? startRow + visibleRows : rows);
        startRow = (byte) (endRow - (visibleRows > endRow ? endRow : visibleRows));

        int py = startRow * tileSize - this.scrollY;

        for (int row = startRow; row < endRow && row < rows; row++) {
            int px = startCol * tileSize - this.scrollX;
            for (int col = startCol; col < endCol && col < cols; col++) {
                // The clip is reset to the shaken screen before each clipRect, because clipRect
                // only narrows the current clip.
                g.setClip(0 + shakeX, 0 + shakeY, GameScreen.screenWidth, GameScreen.screenHeight);
                g.clipRect(shakeX + px, shakeY + py, 0x10, 0x10);
                px += tileSize;
            }
            py += tileSize;
        }
    }

    private void drawLayer2(Graphics g, int x, int y) {
        drawLayerTile(g, x, y, ++layer2Tick, 6);
    }

    private void drawLayer3(Graphics g, int x, int y) {
        drawLayerTile(g, x, y, ++effectCounter, 9);
    }

    /**
     * Shares effectCounter with drawLayer3. On stage 3 both layers draw, so that counter
     * advances twice per frame. Cursor 12 exists only in rows of 15 values, as in stage 3's row.
     */
    private void drawLayer4(Graphics g, int x, int y) {
        drawLayerTile(g, x, y, ++effectCounter, 12);
    }

    private void updateShake() {
        // Five-step cycle started by startShake: (-4,2), (0,-2), (-2,2), (0,-2), and then step 4
        // zeroes the offsets and ends the shake.
        if (this.shakeStep % 5 == 0) {
            shakeX = -4;
            shakeY = 2;
        } else if (this.shakeStep % 5 == 1) {
            shakeX = 0;
            shakeY = -2;
        } else if (this.shakeStep % 5 == 2) {
            shakeX = -2;
            shakeY = 2;
        } else if (this.shakeStep % 5 == 3) {
            shakeX = 0;
            shakeY = -2;
        } else {
            this.shaking = false;
            shakeX = 0;
            shakeY = 0;
        }

        ++this.shakeStep;
    }

    /**
     * Draws back to front. Layers 0 and 1 scroll at 1/3 and 1/2 of scrollX, ignore shake and sit 2
     * px lower. On stages 8 to 10, effects are spawned and drawn between layers 1 and 2. Layer 3 goes
     * behind the tiles here only for stages up to 3.
     */
    public final void render(Graphics g) {
        // The full-screen box goes under every layer.
        GameHelper.drawBevelBox(0, 0, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight, g);
        // With scrollX 300, layer 0 is drawn at x = -100+1048 = 948 and layer 1 at -150+1048 =
        // 898, while layer 2 follows the camera 1:1 at 748 plus shakeX.
        drawLayers(g, 0 + 0 + -this.scrollX / 3 + originX, 0 + 0 + -this.scrollY + originY + 2);
        drawLayer1(g, 0 + 0 + -this.scrollX / 2 + originX, -this.scrollY + originY + 2);
        if (stage == 8 || stage == 9 || stage == 10) {
            // Called once per render with interval 100, so effects come on frames where animFrame
            // is a multiple of 100.
            this.spawnEffects(100);
            GameScreen.renderEffects(g, (byte) 1);
        }

        drawLayer2(g, -this.scrollX + shakeX + originX, -this.scrollY + shakeY + originY);
        if (stage <= 3) {
            drawLayer3(g, -this.scrollX + shakeX + originX, -this.scrollY + shakeY + originY);
        }

        this.drawTiles(g);
        // The shake advances after this frame's drawing, so the new offsets apply to any later
        // drawing, such as the next render.
        if (this.shaking) {
            this.updateShake();
        }

    }

    private void spawnEffects(int interval) {
        int randomX;
        int randomY;
        int spawnX;
        // Spawn y is always drawn from 175 to 195, and every x is kept at least 40 px inside the
        // level's horizontal edges.
        if (GameScreen.animFrame % interval == 0) {
            // A draw below 90 adds one effect anywhere within half a screen of the player.
            // Otherwise two are added, one left of the player (up to 10 px short) and one right
            // (from 10 px past), so that side gets effects on both sides of the player.
            if (GameHelper.randomInRange(0, 100) < 90) {
                randomX = GameHelper.randomInRange(GameScreen.player.worldX - GameScreen.screenWidth / 2, GameScreen.player.worldX + GameScreen.screenWidth / 2);
                randomY = GameHelper.randomInRange(175, 195);
                if (randomX < 40) {
                    randomX = 40;
                } else if (randomX > this.getPixelWidth() - 40) {
                    randomX = this.getPixelWidth() - 40;
                }

                Actor.spawnEffect(randomX, randomY, (byte) 0, (byte) 10);
            } else {
                randomX = GameHelper.randomInRange(GameScreen.player.worldX - GameScreen.screenWidth / 2, GameScreen.player.worldX - 10);
                randomY = GameHelper.randomInRange(175, 195);
                if (randomX < 40) {
                    randomX = 40;
                } else if (randomX > this.getPixelWidth() - 40) {
                    randomX = this.getPixelWidth() - 40;
                }

                Actor.spawnEffect(randomX, randomY, (byte) 0, (byte) 10);
                spawnX = GameHelper.randomInRange(GameScreen.player.worldX + 10, GameScreen.player.worldX + GameScreen.screenWidth / 2);
                int spawnY = GameHelper.randomInRange(175, 195);
                if (spawnX < 40) {
                    spawnX = 40;
                } else if (spawnX > this.getPixelWidth() - 40) {
                    spawnX = this.getPixelWidth() - 40;
                }

                Actor.spawnEffect(spawnX, spawnY, (byte) 0, (byte) 10);
            }
        }

    }

    public final void loadStage(PngReader reader) {
        try {
            // Clouds load once and stay until reset; tile art and bgImage likewise load only while
            // null, so releaseImages or reset must come before changing to a stage that uses
            // another map.
            if (cloudLayer == null) {
                reader.open("/clouds");
                cloudLayer = new Sprite(reader, 0);
                cloudLayer.setImage(reader.getImage(6));
                reader.close();
            }

            switch (stage) {
                case 0:
                case 1:
                case 2:
                case 3:
                    reader.open("/map0");
                    if (this.tileMap == null) {
                        this.tileMap = new Sprite(reader, 0);
                        this.tileMap.setImage(reader.getImage(6));
                    }

                    reader.close();
                // Cases 0 to 3 have no break and go on to open /map1. By then tileMap is already
                // set from /map0, so /map1 is only opened and closed.
                case 4:
                    reader.open("/map1");
                    if (this.tileMap == null) {
                        this.tileMap = new Sprite(reader, 0);
                        this.tileMap.setImage(reader.getImage(6));
                    }

                    reader.close();
                    break;
                case 5:
                case 6:
                    reader.open("/map2");
                    if (this.tileMap == null) {
                        this.tileMap = new Sprite(reader, 0);
                        this.tileMap.setImage(reader.getImage(6));
                    }

                    reader.close();
                    break;
                case 7:
                    reader.open("/map3");
                    if (this.tileMap == null) {
                        this.tileMap = new Sprite(reader, 0);
                        this.tileMap.setImage(reader.getImage(6));
                    }

                    if (bgImage == null) {
                        bgImage = reader.getImage(7);
                    }

                    reader.close();
                    break;
                case 8:
                case 9:
                case 10:
                    reader.open("/map4");
                    if (this.tileMap == null) {
                        this.tileMap = new Sprite(reader, 0);
                        this.tileMap.setImage(reader.getImage(6));
                    }

                    reader.close();
                    break;
                case 11:
                    reader.open("/map5");
                    if (this.tileMap == null) {
                        this.tileMap = new Sprite(reader, 0);
                        this.tileMap.setImage(reader.getImage(6));
                    }

                    reader.close();
                    break;
                case 12:
                case 13:
                case 14:
                    reader.open("/map6");
                    if (this.tileMap == null) {
                        this.tileMap = new Sprite(reader, 0);
                        this.tileMap.setImage(reader.getImage(6));
                    }

                    reader.close();
            }

            // Runs for every stage, including stages with no map case, so the collision grid and
            // layer row always follow the current stage when no exception occurs.
            this.loadCollision(reader);
            this.layerIndices = new int[layerTable[this.stage].length];
            System.arraycopy(layerTable[this.stage], 0, this.layerIndices, 0, layerTable[this.stage].length);
        } catch (Exception e) {
            GameHelper.logMessage("导入地图图片时出错关卡：" + this.stage);
            e.printStackTrace();
        }
    }

    public final void renderForeground(Graphics g) {
        // The other half of render's stage <= 3 test: from stage 4 on, layer 3 draws here, over
        // whatever was drawn after render.
        if (stage > 3) {
            drawLayer3(g, -scrollX + shakeX + originX, -scrollY + shakeY + originY);
        }

        GameScreen.tryActivateTask(9);
        GameScreen.tryActivateTask(23);
        // On stage 3 both layer 3 and layer 4 draw, layer 3 behind the tiles and layer 4 here.
        if (stage == 3) {
            drawLayer4(g, -scrollX + shakeX + originX, -scrollY + shakeY + originY);
        } else if (stage == 11) {
            int centerX = GameScreen.screenWidth >> 1;
            // Stage 11 shows dialogStep as a number at the screen's horizontal centre, 50 px from
            // the top, until the arena is entered.
            if (!GameScreen.arenaEntered && GameScreen.dialogStep > 0) {
                GameHelper.drawNumber(centerX, 50, 16, GameScreen.dialogStep, 0, PlayerEffects.uiBank, 0, false, g);
            }
        }
    }

    public final void loadObjects(PngReader reader) {
        // Clears every enemy, including those from spawnSprite, before placing the new stage's
        // set.
        GameScreen.enemies.removeAllElements();
        spawnPending = false;
        entityData = new short[levelTable[stage].length];
        System.arraycopy(levelTable[stage], 0, entityData, 0, levelTable[stage].length);

        int i = 0;
        int length = entityData.length;

        while (i < length) {
            short gridCol = entityData[i++];
            short gridRow = entityData[i++];
            short layer = entityData[i++];
            short typeId = entityData[i++];
            // fifth value of each entry is unused
            i++;
            Enemy enemy = new Enemy();
            // Same cell-to-pixel rule as spawnSprite. Entries at (-50, -50) land at (-792, -784),
            // outside the level.
            enemy.worldX = (short) (gridCol * 16 + 8);
            enemy.worldY = (short) (gridRow * 16 + 16);
            enemy.setType((byte) typeId);
            enemy.loadNpc(enemy.getType(), reader);
            enemy.layer = (byte) layer;
            // spawnFlag is not set here, so initSpawn sees its current value, which is -1 unless
            // something set it and no initSpawn has run since.
            enemy.initSpawn();
            // Every entry is built and initialised, but two are added only once their task state
            // is 2: stage 9's type 7 needs taskStates[9], and stage 10's type 18 needs
            // taskStates[17].
            if ((stage != 9 || typeId != 7 || GameScreen.taskStates[9] == 2) &&
                    (stage != 10 || typeId != 18 || GameScreen.taskStates[17] == 2)) {
                GameScreen.enemies.addElement(enemy);
            }
        }
    }

    public final void startShake() {
        // A call during a running shake does nothing, so repeated hits do not make it longer.
        if (!this.shaking) {
            this.shaking = true;
            this.shakeStep = 0;
        }

    }

    public final short getPixelWidth() {
        // Needs a loaded grid with at least one row; the constructor's empty array and reset's
        // null both make this throw. A 100-column grid gives 1600.
        return (short) (collisionMap[0].length * 16);
    }

    public final short getPixelHeight() {
        return (short) (this.collisionMap.length * 16);
    }

    public final void checkCameraBounds(int left, int right) {
        // Locks horizontal scrolling once scrollX reaches either bound. It unlocks when the
        // player's x is between left+20 and right-20, each plus half a screen. The unlock test
        // runs second, so it wins when both hold; with a 240 px screen, left 0 and right 800 that
        // range is 140 to 900.
        if (this.scrollX >= right || this.scrollX <= left) {
            cameraLocked = true;
        }

        if (GameScreen.player.worldX <= right - 20 + GameScreen.screenWidth / 2 && GameScreen.player.worldX >= left + 20 + GameScreen.screenWidth / 2) {
            cameraLocked = false;
        }

    }

    public final void releaseImages() {
        // Drops only the images that loadStage loads while null, so the next loadStage reloads
        // them for the current stage.
        this.tileMap = null;
        this.bgImage = null;
    }

    public final void reset() {
        // Also drops clouds, the layer row and the collision grid; drawing and size calls fail
        // until loadStage runs again.
        this.tileMap = null;
        this.bgImage = null;
        this.cloudLayer = null;
        this.layerIndices = null;
        this.collisionMap = null;
    }
}
