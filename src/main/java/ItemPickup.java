import javax.microedition.lcdui.Graphics;

public final class ItemPickup extends Actor {

    private short frameBase = 0x0f;   // atlas index base for item icons
    private short lifeLimit = 100;    // ticks until the pickup vanishes
    private short age = 0;            // ticks lived so far
    private short itemKind;           // item kind

    /** Places the drop 10 px above the given y. */
    public ItemPickup(short dropX, short groundY, short itemKind) {
        this.worldX = dropX;
        this.worldY = (short) (groundY - 10);
        this.itemKind = itemKind;
        this.age = 0;
    }

    /** Builds the hit rectangle from the atlas quad. */
    private void loadBounds() {
        int[] quad = new int[4];
        // Frame index is base plus kind, so kind 3 uses 0x0f + 3 = 18.
        int frame = GameScreen.battleIcons.getTileIndex(this.frameBase + itemKind, 0);
        GameScreen.battleIcons.fillTransformedCoords(quad, frame, 1, this.state);
        this.hitLeft = quad[0];
        this.hitTop = quad[1];
        this.hitRight = quad[2];
        this.hitBottom = quad[3];
        this.hitWidth = this.hitRight - this.hitLeft;
        this.hitHeight = this.hitBottom - this.hitTop;
    }

    /** Converts world position to screen space. */
    private void updateOffset() {
        // Example: worldX 300 with scrollX 120 gives screenX 180.
        this.screenX = (short) (this.worldX - GameScreen.world.scrollX);
        this.screenY = (short) (this.worldY - GameScreen.world.scrollY);
    }

    /** Box test against the player's own hit rectangle. */
    private boolean collidesWith(Player2 player) {
        return Actor.rectOverlaps(
                this.screenX + this.hitLeft,  this.screenY + this.hitTop,
                this.screenX + this.hitRight, this.screenY + this.hitBottom,
                player.screenX + player.hitLeft,  player.screenY + player.hitTop,
                player.screenX + player.hitRight, player.screenY + player.hitBottom);
    }

    /**
     * True when an inventory slot can take this pickup.
     *
     * Kinds below 6 match any slot of the same kind. Kind 10 needs a
     * slot of kind 10 holding fewer than 5, kind 11 a slot of kind 11
     * holding fewer than 10.
     */
    private boolean fitsSlot() {
        boolean fits = false;
        // Stops at the first fitting slot. Kinds 6 to 9 and above 11 never match, so they fit only
        // while the inventory is below capacity.
        for (int i = 0; i < GameScreen.inventory.items.size(); i++) {
            byte slotKind = ((Slot) GameScreen.inventory.items.elementAt(i)).kind;
            byte slotCount = ((Slot) GameScreen.inventory.items.elementAt(i)).count;
            if (this.itemKind < 6) {
                if (this.itemKind == slotKind) {
                    fits = true;
                    break;
                }
            } else if (this.itemKind == 10) {
                if (slotKind == 10 && slotCount < 5) {
                    fits = true;
                    break;
                }
            } else if (this.itemKind == 11) {
                if (slotCount < 10 && slotKind == 11) {
                    fits = true;
                    break;
                }
            }
        }
        return fits;
    }

    @Override
    public final boolean isDead() {
        // Never reports dead; the pickup leaves by removing itself from the pickups list.
        return false;
    }

    public final void render(Graphics g) {
        updateOffset();
        loadBounds();
        findGroundTile();

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

        g.setColor(0x000000);
        // ellipse under the item as a shadow on the found ground line
        g.fillArc(
                this.screenX + LevelScene.shakeX - 8,
                LevelScene.shakeY + this.landingY + 1,
                16,
                8,
                0,
                360);

        // With lifeLimit 100 it draws normally at ages 0 to 90, blinks at 91 to 100 and is removed
        // at 101.
        if (this.age > this.lifeLimit) {
            // lifetime expired - remove the pickup
            if (GameScreen.busy && GameScreen.dialogStep == 6) {
                LevelScene.cameraLocked = false;
                GameScreen.dialogStep = 8;
            }
            GameScreen.pickups.removeElement(this);
        } else if (this.age > this.lifeLimit - 10) {
            // blink out over the last ten ticks
            if (this.age % 2 == 0) {
                GameScreen.battleIcons.drawFrame(
                        this.screenX + LevelScene.shakeX,
                        this.screenY + LevelScene.shakeY,
                        itemKind + this.frameBase, 0, 0, g);
            }
        } else {
            GameScreen.battleIcons.drawFrame(
                    this.screenX + LevelScene.shakeX,
                    this.screenY + LevelScene.shakeY,
                    itemKind + this.frameBase, 0, 0, g);
        }

        // Falling and the pickup check run from render, so age counts rendered frames.
        moveForward();
        this.age = (short) (this.age + 1);
    }

    @Override
    public final void knockDown() {
    }

    /**
     * Drifts the item downward, resolves tile collision and checks the
     * player for pickup. Called once per frame from render().
     */
    @Override
    public final void moveForward() {
        this.worldY = (short) (this.worldY + 2);

        // landed on a solid tile: undo the step
        if (checkTileHit() == 1 || checkTileHit() == 2 || checkTileHit() == 3) {
            this.worldY = (short) (this.worldY - 2);
        }

        if (collidesWith(GameScreen.player)) {
            // Runs once per step 6, because the step is advanced to 7 below.
            if (GameScreen.busy && GameScreen.dialogStep == 6 &&
                    (GameScreen.player.kind == 0 || GameScreen.player.kind == 1 ||
                     GameScreen.player.kind == 3 || GameScreen.player.kind == 2)) {
                // clamp the player's x into 180..212
                if (GameScreen.player.worldX < 180) {
                    GameScreen.player.worldX = 180;
                } else if (GameScreen.player.worldX > 212) {
                    GameScreen.player.worldX = 212;
                }
                GameScreen.player.setState((byte) 0);
                GameScreen.showOverlay((byte) 1, (byte) 11, null);
                GameScreen.dialogStep++;
            }

            // Only player kinds 62 and 63 can collect.
            if (GameScreen.player.kind == 62 || GameScreen.player.kind == 63) {
                // The pickup is taken if a matching slot has room or the list is under capacity.
                // Otherwise it stays and overlay 1 appears unless noticeActive is set.
                if (fitsSlot() || GameScreen.inventory.items.size() < GameScreen.inventory.maxSlots) {
                    GameScreen.showOverlay((byte) 0, (byte) 20,
                            "\u83b7\u5f97:" + GameScreen.inventory.itemNames[this.itemKind]);
                    GameScreen.inventory.addItem(this.itemKind, 1);
                    GameScreen.pickups.removeElement(this);
                } else if (!GameScreen.noticeActive) {
                    GameScreen.showOverlay((byte) 0, (byte) 1, null);
                }
            }
        }
    }
}
