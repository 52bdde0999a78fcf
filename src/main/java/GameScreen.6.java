/*
 * Drives the bag, task-list, weapon-crafting and shop menus of a game canvas. Input handlers read
 * one queued key per call through consumeRequest and only change cursor and open-menu fields, and
 * the draw methods read those same fields each frame to place the grid cursor, item icons, dialogs
 * and confirm overlays. handleInput3 sends a key to the bag grid, its use submenu or the task
 * list, depending on the open-menu flags. The craft and shop screens share one cursor, bagCursor,
 * whose values from 12 up address bag slot bagCursor-12. Rendering goes through static fields that
 * every instance shares, and these must be set before any draw or input call.
 */
import java.util.Vector;

import com.app.core.ui.BaseCanvas;
import com.app.core.ui.Painter;
import com.app.core.ui.TextFont;

public final class GameScreen extends BaseCanvas implements Runnable {

    /**
     * Shared by all instances and by the static drawTileFrame. They are read without null checks,
     * so they must be set before the first frame is drawn.
     */
    public static Painter graphics;
    public static TextFont font;
    public static int screenWidth;
    public static int screenHeight;
    public static int charWidth;
    public static int fontHeight;
    public static Player player;
    public static Inventory things;
    public static SpriteSheet effectSprites;
    public static SpriteSheet uiSprites;
    public static SpriteSheet itemSprites;
    /**
     * Reset to 0 when the shop opens and on every successful bag-cursor move in craft mode 2.
     */
    public static int itemCount0;

    /**
     * BaseCanvas is initialised before this class, so these constants keep whatever keyCodeTable
     * entries 8, 9 and 11 to 15 hold at that moment for the rest of the run.
     */
    public static final byte keyLeftSoft = GameScreen.keyCodeTable[8];
    public static final byte keyRightSoft = GameScreen.keyCodeTable[9];
    public static final byte keyUp = GameScreen.keyCodeTable[11];
    public static final byte keyDown = GameScreen.keyCodeTable[12];
    public static final byte keyLeft = GameScreen.keyCodeTable[13];
    public static final byte keyRight = GameScreen.keyCodeTable[14];
    public static final byte keyFire = GameScreen.keyCodeTable[15];

    public static int animFrame = 0;
    public static boolean skipHints = false;
    private static boolean arrowsVisible = false;
    /**
     * Cleared by handleUseInput right after it shows the equip hint overlay, so the hint appears
     * once each time this flag is set.
     */
    public static boolean equipHintPending = false;
    /**
     * One byte per task; handleMenuInput2 writes 1 at a task id when that id is removed from
     * completedTaskIds.
     */
    public static byte[] taskFlags = new byte[Config.TASK_COUNT];

    public int arrowTick;
    /**
     * Holds task ids as decimal strings; rows 3 to 5 of the task list address its entries 0 to 2,
     * and Integer.parseInt turns the chosen one back into a taskFlags index.
     */
    public Vector completedTaskIds;
    private boolean shopOpen = false;
    /**
     * Shared by the shop and craft screens: 0 to 11 pick a shop cell, and 12 and above pick bag
     * slot bagCursor-12.
     */
    private byte bagCursor = 0;
    public byte[] shopItems;
    /**
     * First visible bag row; the bag shows three rows of three, so slots bagScroll*3 to
     * bagScroll*3+8 are drawn.
     */
    private byte bagScroll;
    private boolean shopConfirmOpen;
    private byte shopChoice;
    private boolean craftMenuOpen;
    private byte craftSlot;
    private boolean actionActive;
    private byte actionChoice;
    private byte craftMode;
    /**
     * True while the bag grid owns the input; handleInput3 checks it before the task list.
     */
    private boolean cancelled;
    /**
     * True while the use submenu for the selected bag item is open.
     */
    private boolean confirmed;
    /**
     * Option cursor inside the bag use submenu, kept between 0 and debuffLevel.
     */
    private byte blinkFrame;
    /**
     * Highest option index of the use submenu; handleMoveInput sets it to 2 or 1 depending on the
     * item kind.
     */
    private byte debuffLevel;
    /**
     * Page of the bag grid, 0 to 2, shifted by handleMoveInput when the slot cursor crosses
     * multiples of columnCount; reset to 0 when the bag closes.
     */
    private byte buffTimer;
    /**
     * Selected slot in the five-wide bag grid, 0 to 24; handleUseInput acts on the item at this
     * index.
     */
    private byte debuffTimer;
    private byte columnCount;
    private boolean blinkTask;
    private boolean deleteConfirmOpen;
    /**
     * Yes/no choice of the task delete confirmation: 0 deletes and 1 declines.
     */
    private byte cursorY;
    /**
     * Row cursor of the task list, 0 to 5; rows 3 to 5 address completedTaskIds entries 0 to 2.
     */
    private byte comboTimer;

    /**
     * The bag grid is checked first, so while it is open a set blinkTask has no effect. Inside the
     * bag, the use submenu takes keys before the grid does. When neither the bag nor the task list
     * is open, keys go to handleInputMain.
     */
    private void handleInput3() {
        if (this.cancelled) {
            if (this.confirmed) {
                handleUseInput();
            } else {
                handleMoveInput();
            }
        } else if (this.blinkTask) {
            handleMenuInput2();
        } else {
            handleInputMain();
        }
    }

    /**
     * Reads the kind of the slot at debuffTimer without a range check. It relies on
     * handleMoveInput opening this submenu only for an occupied slot.
     */
    private void handleUseInput() {
        if (consumeRequest(keyUp)) {
            if (this.blinkFrame > 0) {
                this.blinkFrame--;
            }
        } else if (consumeRequest(keyDown)) {
            if (this.blinkFrame < this.debuffLevel) {
                this.blinkFrame++;
            }
        } else if (consumeRequest(keyFire) || consumeRequest(keyLeftSoft)) {
            // Kinds below 6 offer equip (option 0) and use (option 1), while kinds 9, 12, 13, 14
            // and 16 offer only use. Option 2, reachable when debuffLevel is 2, matches no case,
            // so it only closes the submenu.
            byte get = ((Slot) things.items.elementAt((int) this.debuffTimer)).kind;
            if (get < 6) {
                switch (this.blinkFrame) {
                    case 0:
                        // The item is recorded before it leaves the bag, while the slot at
                        // debuffTimer still holds it.
                        GameHelper.recordItem(this.debuffTimer, ((Slot) things.items.elementAt((int) this.debuffTimer)).kind, ((Slot) things.items.elementAt((int) this.debuffTimer)).count);
                        // -1 means nothing is equipped, so the slot moves straight into the
                        // equipped fields.
                        if (player.equippedKind == -1) {
                            player.equippedKind = ((Slot) things.items.elementAt((int) this.debuffTimer)).kind;
                            player.equippedCount = ((Slot) things.items.elementAt((int) this.debuffTimer)).count;
                            things.removeAt(this.debuffTimer);
                        } else {
                            // The old equipped pair is saved before it is overwritten so it can be
                            // stacked or returned to the bag.
                            byte prevKind = player.equippedKind;
                            byte prevCount = player.equippedCount;
                            player.equippedKind = ((Slot) things.items.elementAt((int) this.debuffTimer)).kind;
                            player.equippedCount = ((Slot) things.items.elementAt((int) this.debuffTimer)).count;
                            if (player.equippedKind == prevKind) {
                                // same kind: stack onto the equipped one
                                things.removeAt(this.debuffTimer);
                                player.equippedCount = (byte) (player.equippedCount + prevCount);
                            } else {
                                // different kind: put the previously equipped one back into the bag
                                things.removeAt(this.debuffTimer);
                                things.addItem(prevKind, prevCount);
                            }
                        }
                        // Removal shortens the list, so the cursor steps back one slot and stops
                        // at 0. For example, removing the last of three items at index 2 leaves
                        // the cursor on index 1, which is the new last item.
                        if (this.debuffTimer > 0) {
                            this.debuffTimer--;
                        }
                        // The pending flag is cleared right after the hint is shown, so the equip
                        // hint appears at most once while hints are not skipped.
                        if (!skipHints && equipHintPending) {
                            showOverlay((byte) 1, (byte) 16, null);
                            equipHintPending = false;
                            break;
                        }
                        break;
                    case 1:
                        // The cursor steps back only when useItem returns true.
                        if (things.useItem(this.debuffTimer, player) && this.debuffTimer > 0) {
                            this.debuffTimer--;
                        }
                        break;
                    default:
                        break;
                }
            } else if (get == 9 || get == 12 || get == 13 || get == 14 || get == 16) {
                switch (this.blinkFrame) {
                    case 0:
                        if (things.useItem(this.debuffTimer, player) && this.debuffTimer > 0) {
                            this.debuffTimer--;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Both the action and the right-soft cancel close the submenu and reset its cursor to
            // 0.
            this.confirmed = false;
            this.blinkFrame = 0;
        } else if (consumeRequest(keyRightSoft)) {
            this.confirmed = false;
            this.blinkFrame = 0;
        }
    }

    /**
     * Moves the slot cursor over a grid of five columns and five rows (slots 0 to 24). Left and
     * right step by 1, and up and down step by 5. Moves right or down only land on slots marked
     * open in slotOpen. Each move may shift buffTimer one page when the cursor crosses a
     * columnCount boundary.
     */
    private void handleMoveInput() {
        if (consumeRequest(keyLeft)) {
            if (this.debuffTimer > 0) {
                this.debuffTimer--;
            }
            // Moving back across a page start lowers the page. With columnCount 5, stepping left
            // onto slot 4 while on page 1 returns to page 0, and stepping onto slot 9 while on
            // page 2 returns to page 1.
            if (this.debuffTimer == this.columnCount - 1 && this.buffTimer == 1) {
                this.buffTimer = 0;
            } else if (this.debuffTimer == (this.columnCount * 2) - 1 && this.buffTimer == 2) {
                this.buffTimer = 1;
            }
        } else if (consumeRequest(keyRight)) {
            // The || short-circuits, so slotOpen is not read when the next index would be 25 or
            // more; the cursor itself stops at 24.
            if (this.debuffTimer + 1 >= 25 || things.slotOpen[this.debuffTimer + 1]) {
                if (this.debuffTimer < 24) {
                    this.debuffTimer++;
                }
                // With columnCount 5, stepping right onto slot 15 on page 0 moves to page 1, and
                // stepping onto slot 20 on page 1 moves to page 2.
                if (this.debuffTimer == this.columnCount * 3 && this.buffTimer == 0) {
                    this.buffTimer = 1;
                } else if (this.debuffTimer == this.columnCount * 4 && this.buffTimer == 1) {
                    this.buffTimer = 2;
                }
            }
        } else if (consumeRequest(keyUp)) {
            // A slot in the top row (0 to 4) stays put; any other slot moves up one row, so 12
            // becomes 7.
            if (this.debuffTimer >= 5) {
                this.debuffTimer = (byte) (this.debuffTimer - 5);
            }
            if (this.debuffTimer >= 0 && this.debuffTimer <= this.columnCount - 1 && this.buffTimer == 1) {
                this.buffTimer = 0;
            } else if (this.debuffTimer >= this.columnCount && this.debuffTimer <= (this.columnCount * 2) - 1 && this.buffTimer == 2) {
                this.buffTimer = 1;
            }
        } else if (consumeRequest(keyDown)) {
            // Down needs the slot five ahead to be open; from the bottom row (20 to 24) the cursor
            // does not move.
            if (this.debuffTimer + 5 >= 25 || things.slotOpen[this.debuffTimer + 5]) {
                if (this.debuffTimer < 20) {
                    this.debuffTimer = (byte) (this.debuffTimer + 5);
                }
                if (this.debuffTimer >= this.columnCount * 3 && this.debuffTimer <= (this.columnCount * 4) - 1 && this.buffTimer == 0) {
                    this.buffTimer = 1;
                } else if (this.debuffTimer >= this.columnCount * 4 && this.debuffTimer <= (this.columnCount * 5) - 1 && this.buffTimer == 1) {
                    this.buffTimer = 2;
                }
            }
        } else if (consumeRequest(keyFire) || consumeRequest(keyLeftSoft)) {
            // Empty slots past the item list ignore the key. The item kind sets how many submenu
            // options exist: debuffLevel 2 for kinds below 6 and 1 for kinds 9, 12, 13, 14 and 16.
            // Any other kind only shows a "cannot use" overlay.
            if (this.debuffTimer < things.items.size()) {
                byte get = ((Slot) things.items.elementAt((int) this.debuffTimer)).kind;
                if (get < 6) {
                    this.debuffLevel = 2;
                    this.confirmed = true;
                    this.blinkFrame = 0;
                } else if (get == 9 || get == 12 || get == 13 || get == 14 || get == 16) {
                    this.debuffLevel = 1;
                    this.confirmed = true;
                    this.blinkFrame = 0;
                } else {
                    showOverlay((byte) 0, (byte) 20, "无法使用");
                }
            }
        } else if (consumeRequest(keyRightSoft)) {
            // Closing the bag also resets the page, so the bag reopens on page 0.
            this.cancelled = false;
            this.buffTimer = 0;
        }
    }

    /**
     * Handles the task list and its delete confirmation. While the confirmation is open it takes
     * every key, so the list cursor cannot move until it closes.
     */
    private void handleMenuInput2() {
        if (this.deleteConfirmOpen) {
            // Up and down both toggle between the two choices, so either key moves the cursor.
            if (consumeRequest(keyUp)) {
                if (this.cursorY == 0) {
                    this.cursorY = 1;
                } else if (this.cursorY == 1) {
                    this.cursorY = 0;
                }
            } else if (consumeRequest(keyDown)) {
                if (this.cursorY == 0) {
                    this.cursorY = 1;
                } else if (this.cursorY == 1) {
                    this.cursorY = 0;
                }
            } else if (consumeRequest(keyFire)) {
                if (this.cursorY == 0) {
                    // The id is parsed before the entry is removed, because removal shifts later
                    // entries down. A non-numeric entry makes Integer.parseInt throw
                    // NumberFormatException. For example, comboTimer 4 removes entry 1 and sets
                    // taskFlags at its id to 1 before refreshTasks(false) runs.
                    int parseInt = Integer.parseInt((String) this.completedTaskIds.elementAt(this.comboTimer - 3));
                    this.completedTaskIds.removeElementAt(this.comboTimer - 3);
                    taskFlags[parseInt] = 1;
                    refreshTasks(false);
                }
                this.deleteConfirmOpen = false;
            } else if (consumeRequest(keyRightSoft)) {
                this.deleteConfirmOpen = false;
            }
        } else if (consumeRequest(keyUp)) {
            // The list cursor runs from 0 to 5 without wrapping.
            if (this.comboTimer > 0) {
                this.comboTimer = (byte) (this.comboTimer - 1);
            }
        } else if (consumeRequest(keyDown)) {
            if (this.comboTimer < 5) {
                this.comboTimer = (byte) (this.comboTimer + 1);
            }
        } else if (consumeRequest(keyFire)) {
            // Only rows 3 to 5 that map to an existing entry can be deleted; with two ids, row 5
            // (entry 2) is ignored.
            if (this.comboTimer >= 3 && this.comboTimer - 3 < this.completedTaskIds.size()) {
                this.deleteConfirmOpen = true;
                this.cursorY = 0;
            }
        } else if (consumeRequest(keyLeftSoft)) {
        } else if (consumeRequest(keyRightSoft)) {
            // Right soft closes the task list. The delete confirmation is handled first, so it is
            // never open when this branch runs.
            this.blinkTask = false;
        }
    }

    /**
     * Advances arrowTick on every call while arrowsVisible is set, even for directions it does not
     * draw, and wraps it into 26 animation frames; arrowTick 27 shows frame 1. Direction 1 draws
     * at the left edge, 2 at the right edge and 4 at the bottom centre, and any other value draws
     * nothing.
     */
    private void drawAnimatedCursor(byte direction) {
        if (arrowsVisible) {
            this.arrowTick++;
            int frame = this.arrowTick % 26;
            if (frame < 26) {
                switch (direction) {
                    case 1:
                        effectSprites.drawFrame(25, screenHeight / 2, 0, frame, 2, graphics);
                        return;
                    case 2:
                        effectSprites.drawFrame(screenWidth - 25, screenHeight / 2, 0, frame, 0, graphics);
                        return;
                    case 4:
                        effectSprites.drawFrame(screenWidth / 2, screenHeight - 35, 0, frame, 4, graphics);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Draws entry 8 of effectSprites 12 px below (x, y) and entry 16 at four points 24 px above,
     * below, left and right of it, all on the same animation frame. The frame count is the length
     * of tileMap[16], so animFrame wraps within it; with four frames, animFrame 10 gives frame 2.
     */
    private static void drawTileFrame(int x, int y) {
        int length = effectSprites.tileMap[16].length;
        effectSprites.drawFrame(x, y + 12, 8, animFrame % length, 0, graphics);
        effectSprites.drawFrame(x, y - 24, 16, animFrame % length, 3, graphics);
        effectSprites.drawFrame(x, y + 24, 16, animFrame % length, 0, graphics);
        effectSprites.drawFrame(x - 24, y, 16, animFrame % length, 5, graphics);
        effectSprites.drawFrame(x + 24, y, 16, animFrame % length, 6, graphics);
    }

    /**
     * Opens the craft screen on slot 0 with no action pending and the bag cursor on the first bag
     * slot (bagCursor 12 means bag index 0). craftMode keeps its current value.
     */
    private void openCraftMenu() {
        this.craftMenuOpen = true;
        this.craftSlot = 0;
        this.actionActive = false;
        this.actionChoice = 0;
        this.bagCursor = 12;
    }

    /**
     * Draws the whole craft screen each frame from craftSlot, craftMode, bagCursor, bagScroll and
     * actionActive. Bag index i sits at gridX + (i%3)*44 and gridY + 22 + (i/3)*36 - bagScroll*36.
     * For example, index 4 with bagScroll 0 lands one column right and one row down from the first
     * cell.
     */
    private void drawCraftScreen() {
        GameHelper.drawBevelBox(13542779, 13542779, 0, 0, screenWidth, screenHeight, graphics);
        uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 62, 0, 0, graphics);
        // offset stays 0 except in mode 1, where it makes the side frames step sideways.
        int offset = 0;
        uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, this.craftSlot + 87, 0, 0, graphics);
        // An empty info dialog is drawn first, so the mode-specific dialog below paints over it,
        // or the box stays blank when no text applies.
        drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "", (byte) 0);
        int gridX = (screenWidth >> 1) + 2;
        int gridY = (screenHeight >> 1) + 18;
        int cursorIndex = this.bagCursor - 12;
        switch (this.craftMode) {
            case 0:
                if (this.craftSlot == 0) {
                    GameHelper.drawConfirmDialog((screenWidth - (charWidth * 9)) / 2, screenHeight - fontHeight - 4, charWidth * 9, fontHeight + 4, 0, "按5键进入选择武器", graphics, font);
                    drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "当前武器状态", (byte) 0);
                    break;
                } else {
                    GameHelper.drawConfirmDialog((screenWidth - (charWidth * 9)) / 2, screenHeight - fontHeight - 4, charWidth * 9, fontHeight + 4, 0, "按5键选择镶嵌物品", graphics, font);
                    // Sockets are stored three per weapon at weaponIndex*3 + craftSlot;
                    // weaponIndex 1 with craftSlot 2 reads entry 5. A value of 0 means the socket
                    // is empty.
                    int socketItem = player.socketItems[(player.weaponIndex * 3) + this.craftSlot];
                    if (socketItem != 0) {
                        String[] statNames = {"力量", "体力", "防御力"};
                        // socket items 17..19 map to the three stat names
                        drawDialog(7, (screenHeight >> 1) + 7, 100, 55, new StringBuffer().append(things.itemNames[socketItem]).append("^武器").append(statNames[socketItem - 17]).append("增加：").append(player.socketBonus[(player.weaponIndex * 3) + this.craftSlot]).append("%").toString(), (byte) 0);
                        break;
                    } else {
                        drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "空槽", (byte) 0);
                        break;
                    }
                }
            case 1:
                // animFrame % 4 shifts the side frames outward by 0 to 3 px in a repeating cycle.
                offset = animFrame % 4;
                GameHelper.drawConfirmDialog((screenWidth - (charWidth * 7)) / 2, screenHeight - fontHeight - 4, charWidth * 7, fontHeight + 4, 0, "按5键修复武器", graphics, font);
                drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "修复武器耐久只需花费1000金币", (byte) 0);
                break;
            case 2:
                // The description is shown only when the cursor is on an occupied slot.
                if (this.bagCursor - 12 < things.items.size()) {
                    drawDialog(7, (screenHeight >> 1) + 7, 100, 55, new StringBuffer().append(things.itemNames[((Slot) things.items.elementAt(this.bagCursor - 12)).kind]).append("^").append(things.itemDescriptions[((Slot) things.items.elementAt(this.bagCursor - 12)).kind]).toString(), (byte) 0);
                }
                if (this.bagCursor >= 12) {
                    uiSprites.drawFrame((((cursorIndex % 3) * 44) + gridX) - 11, (((gridY + 22) + ((cursorIndex / 3) * 36)) - 11) - (this.bagScroll * 36), 12, 0, 0, graphics);
                }
                // falls through
            default:
                break;
        }
        // Frame 63 is drawn shifted left by offset when the weapon index is 1 or 2. Frame 64 is
        // drawn shifted right when the next weapon is owned.
        if (player.weaponIndex == 0) {
            if (player.hasSecondWeapon) {
                uiSprites.drawFrame((screenWidth >> 1) + offset, screenHeight >> 1, 64, 0, 0, graphics);
            }
        } else if (player.weaponIndex == 1) {
            uiSprites.drawFrame((screenWidth >> 1) - offset, screenHeight >> 1, 63, 0, 0, graphics);
            if (player.hasThirdWeapon) {
                uiSprites.drawFrame((screenWidth >> 1) + offset, screenHeight >> 1, 64, 0, 0, graphics);
            }
        } else if (player.weaponIndex == 2) {
            uiSprites.drawFrame((screenWidth >> 1) - offset, screenHeight >> 1, 63, 0, 0, graphics);
        }
        drawWeaponMenu(84, 55);
        drawStatus(179, 30);
        drawIcons(-65, 21, (byte) 0);
        drawSpriteRow(104, 109, (byte) 10);
        // Only a window of nine slots, rows bagScroll to bagScroll+2, is drawn; with bagScroll 2
        // that is indices 6 to 14.
        for (int index = 0; index < things.items.size(); index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9) {
                Inventory.drawSlot(graphics, (short) (((index % 3) * 44) + gridX), (short) (((gridY + 22) + ((index / 3) * 36)) - (this.bagScroll * 36)), (Slot) things.items.elementAt(index));
            }
        }
        // Closed slots among the 27 bag positions get an overlay frame on the same grid, nudged 10
        // px up and left.
        for (int index = 0; index < 27; index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9 && !things.slotOpen[index]) {
                uiSprites.drawFrame((((index % 3) * 44) + gridX) - 10, (((gridY + 22) + ((index / 3) * 36)) - (this.bagScroll * 36)) - 10, 15, 0, 0, graphics);
            }
        }
        // The scroll marker moves down 12 px per scrolled row.
        uiSprites.drawFrame(screenWidth - 12, gridY + 9 + (this.bagScroll * 12), 14, 0, 0, graphics);
        // While an action is pending, its choice frame, offset by actionChoice, is drawn at the
        // screen centre for repair and over the selected bag cell for socketing.
        if (this.actionActive) {
            if (this.craftMode == 1) {
                uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, this.actionChoice + 60, 0, 0, graphics);
            } else if (this.craftMode == 2) {
                uiSprites.drawFrame(((cursorIndex % 3) * 44) + gridX, ((gridY + 22) + ((cursorIndex / 3) * 36)) - (this.bagScroll * 36), this.actionChoice + 69, 0, 0, graphics);
            }
        }
        drawPlayerMarker(0, -5);
        GameHelper.drawConfirmDialog((screenWidth - (charWidth * 2)) - 4, screenHeight - fontHeight - 4, (charWidth * 2) + 4, fontHeight + 4, 0, "返回", graphics, font);
    }

    /**
     * While actionActive is set, keys go to the yes/no choice. Otherwise craftMode picks the
     * handler: 0 moves between slot 0 and slots 1 to 3, 1 picks a weapon and opens repair, and 2
     * moves the bag cursor and opens socketing. drawCraftScreen shows the resulting mode on the
     * next frame.
     */
    private void handleCraftInput() {
        if (this.actionActive) {
            // Up and down both toggle the choice between 0 and 1.
            if (consumeRequest(keyUp)) {
                if (this.actionChoice == 0) {
                    this.actionChoice = (byte) 1;
                } else {
                    this.actionChoice = (byte) 0;
                }
            } else if (consumeRequest(keyDown)) {
                if (this.actionChoice == 0) {
                    this.actionChoice = (byte) 1;
                } else {
                    this.actionChoice = (byte) 0;
                }
            } else if (consumeRequest(keyFire) || consumeRequest(keyLeftSoft)) {
                // Choice 0 carries out the action; choice 1 only closes the choice, the same as
                // right soft.
                if (this.actionChoice == 0) {
                    if (this.craftMode == 1) {
                        // repair costs 1000 gold
                        if (player.gold >= 1000) {
                            player.gold = player.gold - 1000;
                            // Repair copies player.energy into the energy field that matches the
                            // current weapon index.
                            if (player.weaponIndex == 0) {
                                player.roleEnergy0 = player.energy;
                            } else if (player.weaponIndex == 1) {
                                player.roleEnergy1 = player.energy;
                            } else if (player.weaponIndex == 2) {
                                player.roleEnergy2 = player.energy;
                            }
                            showOverlay((byte) 0, (byte) 0, "耐久恢复");
                        } else {
                            showOverlay((byte) 0, (byte) 0, "金钱不足");
                        }
                    } else if (this.craftMode == 2) {
                        // bagCursor-12 is within the item list, because mode 2 sets actionActive
                        // only on an occupied slot. The socket takes the item kind and a bonus
                        // from GameHelper.randomInRange(1, 11), the item is consumed, and the
                        // screen returns to mode 0.
                        byte kind = ((Slot) things.items.elementAt(this.bagCursor - 12)).kind;
                        player.socketItems[(player.weaponIndex * 3) + this.craftSlot] = kind;
                        player.socketBonus[(player.weaponIndex * 3) + this.craftSlot] = (byte) GameHelper.randomInRange(1, 11);
                        things.consumeAt((byte) (this.bagCursor - 12));
                        showOverlay((byte) 0, (byte) 20, new StringBuffer("镶嵌:").append(things.itemNames[kind]).toString());
                        this.craftMode = 0;
                    }
                }
                this.actionActive = false;
                this.actionChoice = (byte) 0;
            } else if (consumeRequest(keyRightSoft)) {
                this.actionActive = false;
                this.actionChoice = (byte) 0;
            }
        } else {
            switch (this.craftMode) {
                case 0:
                    // Slot 0 and slots 1 to 3 form two levels. Left and right move among slots 1
                    // to 3 without going below 1, up jumps to slot 0, and down from slot 0 lands
                    // on slot 1.
                    if (consumeRequest(keyLeft)) {
                        if (this.craftSlot > 1) {
                            this.craftSlot--;
                        }
                    } else if (consumeRequest(keyRight)) {
                        if (this.craftSlot < 3) {
                            this.craftSlot++;
                        }
                    } else if (consumeRequest(keyUp)) {
                        if (this.craftSlot > 0) {
                            this.craftSlot = 0;
                        }
                    } else if (consumeRequest(keyDown)) {
                        if (this.craftSlot == 0) {
                            this.craftSlot = 1;
                        }
                    } else if (consumeRequest(keyFire) || consumeRequest(keyLeftSoft)) {
                        // Entering socket mode moves bagCursor into the bag range if it still
                        // points at a shop cell.
                        if (this.craftSlot == 0) {
                            this.craftMode = 1;
                        } else {
                            this.craftMode = 2;
                            if (this.bagCursor < 12) {
                                this.bagCursor = 12;
                            }
                        }
                    } else if (consumeRequest(keyRightSoft)) {
                        // recalcStats runs only here, on leaving, so player stats are recomputed
                        // once after any socketing done in this menu.
                        this.craftMenuOpen = false;
                        this.craftSlot = 0;
                        player.recalcStats();
                    }
                    break;
                case 1:
                    if (consumeRequest(keyLeft)) {
                        if (player.weaponIndex > 0) {
                            player.weaponIndex--;
                        }
                    } else if (consumeRequest(keyRight)) {
                        // Right only advances to an owned weapon. Index 2 needs both extra weapons
                        // and index 1 needs the second; with no extra weapon the index stays 0.
                        if (player.hasSecondWeapon && player.hasThirdWeapon) {
                            if (player.weaponIndex < 2) {
                                player.weaponIndex++;
                            }
                        } else if (player.hasSecondWeapon && player.weaponIndex < 1) {
                            player.weaponIndex++;
                        }
                    } else if (consumeRequest(keyFire) || consumeRequest(keyLeftSoft)) {
                        this.actionActive = true;
                        this.actionChoice = 0;
                    } else if (consumeRequest(keyRightSoft)) {
                        // Leaving repair mode also calls changeState, with 1 outside town and 0
                        // inside it.
                        this.craftMode = 0;
                        if (!player.inTown) {
                            player.changeState((byte) 1);
                        } else {
                            player.changeState((byte) 0);
                        }
                    }
                    break;
                case 2:
                    if (consumeRequest(keyLeft)) {
                        // The cursor never goes below 12, the first bag slot. Moving onto the cell
                        // just before the visible window scrolls up one row: with bagScroll 2 the
                        // window starts at index 6, so stepping left onto index 5 sets bagScroll
                        // to 1.
                        if (this.bagCursor > 12) {
                            if (this.bagCursor > 0) {
                                this.bagCursor--;
                            }
                            if (this.bagCursor >= 12 && this.bagCursor - 12 == (this.bagScroll * 3) - 1) {
                                this.bagScroll--;
                            }
                            itemCount0 = 0;
                        }
                    } else if (consumeRequest(keyRight)) {
                        // Right needs the next slot to be open and stops at bagCursor 38 (bag
                        // index 26). Landing on the first cell below the window, index
                        // (bagScroll+3)*3, scrolls down one row; with bagScroll 0 that is index 9.
                        if (this.bagCursor < 12 || this.bagCursor - 12 >= 38 || things.slotOpen[this.bagCursor - 12 + 1]) {
                            if (this.bagCursor < 38) {
                                this.bagCursor++;
                            }
                            if (this.bagCursor >= 12 && this.bagCursor - 12 == (this.bagScroll + 3) * 3) {
                                this.bagScroll++;
                            }
                            itemCount0 = 0;
                        }
                    } else if (consumeRequest(keyUp)) {
                        // Up works only outside the top bag row (bagCursor 12 to 14) and moves
                        // three cells back.
                        if (this.bagCursor >= 15) {
                            if (this.bagCursor >= 3) {
                                this.bagCursor -= 3;
                            }
                            if (this.bagCursor >= 12 && this.bagCursor - 12 >= this.bagScroll - 1 && this.bagCursor - 12 <= (this.bagScroll * 3) - 1) {
                                this.bagScroll--;
                            }
                            itemCount0 = 0;
                        }
                    } else if (consumeRequest(keyDown)) {
                        // Down needs the slot three ahead to be open and only moves from bagCursor
                        // below 36. It scrolls when the cursor lands in the row just below the
                        // window; with bagScroll 0 that is indices 9 to 11.
                        if (this.bagCursor < 12 || this.bagCursor - 12 + 3 >= 39 || things.slotOpen[this.bagCursor - 12 + 3]) {
                            if (this.bagCursor < 36) {
                                this.bagCursor += 3;
                            }
                            if (this.bagCursor >= 12 && this.bagCursor - 12 >= (this.bagScroll + 3) * 3 && this.bagCursor - 12 <= ((this.bagScroll + 3) + 1) * 3 - 1) {
                                this.bagScroll++;
                            }
                            itemCount0 = 0;
                        }
                    } else if (consumeRequest(keyFire) || consumeRequest(keyLeftSoft)) {
                        // Only an occupied slot reacts to the key; kinds outside 17 to 19 get a
                        // "not a socket item" overlay.
                        if (this.bagCursor - 12 < things.items.size()) {
                            byte kind = ((Slot) things.items.elementAt(this.bagCursor - 12)).kind;
                            // only items 17..19 can be socketed
                            if (kind >= 17 && kind <= 19) {
                                this.actionActive = true;
                                this.actionChoice = 0;
                            } else {
                                showOverlay((byte) 0, (byte) 20, "不是镶嵌物品");
                            }
                        }
                    } else if (consumeRequest(keyRightSoft)) {
                        this.craftMode = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the shop with the cursor on the first shop cell and calls setCapacity with the
     * inventory's maxSlots.
     */
    private void openShop() {
        this.shopOpen = true;
        this.bagCursor = 0;
        itemCount0 = 0;
        things.setCapacity(things.maxSlots);
    }

    /**
     * Draws twelve shop cells (four rows of three) at the top and the scrolled bag window below,
     * sharing one cursor. bagCursor 0 to 11 selects shopItems[bagCursor] and shows its buy price,
     * itemPrices[kind][1]. Values from 12 up select bag slot bagCursor-12 and show its sell price,
     * itemPrices[kind][0]. shopItems needs at least 12 entries, because all twelve are drawn every
     * frame.
     */
    private void drawShopScreen() {
        GameHelper.drawBevelBox(13542779, 13542779, 0, 0, screenWidth, screenHeight, graphics);
        uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 59, 0, 0, graphics);
        if (this.bagCursor < 12) {
            drawDialog(7, 20, 100, 55, new StringBuffer().append(things.itemNames[this.shopItems[this.bagCursor]]).append("^").append("售价:").append(things.itemPrices[this.shopItems[this.bagCursor]][1]).append("^").append(things.itemDescriptions[this.shopItems[this.bagCursor]]).toString(), (byte) 0);
            drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "", (byte) 0);
        } else {
            drawDialog(7, 20, 100, 55, "", (byte) 0);
            if (this.bagCursor - 12 < things.items.size()) {
                drawDialog(7, (screenHeight >> 1) + 7, 100, 55, new StringBuffer().append(things.itemNames[((Slot) things.items.elementAt(this.bagCursor - 12)).kind]).append("^").append("卖价:").append(things.itemPrices[((Slot) things.items.elementAt(this.bagCursor - 12)).kind][0]).append("^").append(things.itemDescriptions[((Slot) things.items.elementAt(this.bagCursor - 12)).kind]).toString(), (byte) 0);
            } else {
                drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "", (byte) 0);
            }
        }
        int gridX = (screenWidth >> 1) + 2;
        if (this.bagCursor < 12) {
            // Shop cells do not scroll: cell i sits at gridX + (i%3)*44 and 22 + (i/3)*36, so cell
            // 7 is at column 1, row 2.
            uiSprites.drawFrame((((this.bagCursor % 3) * 44) + gridX) - 11, ((this.bagCursor / 3) * 36) + 22 - 11, 12, 0, 0, graphics);
        }
        for (int index = 0; index < 12; index++) {
            // Each shop icon is frame shopItems[index] + 15 of itemSprites.
            itemSprites.drawFrame(gridX + ((index % 3) * 44), ((index / 3) * 36) + 22, this.shopItems[index] + 15, 0, 0, graphics);
        }
        int gridY = (screenHeight >> 1) + 18;
        int cursorIndex = this.bagCursor - 12;
        if (this.bagCursor >= 12) {
            uiSprites.drawFrame((((cursorIndex % 3) * 44) + gridX) - 11, (((gridY + 22) + ((cursorIndex / 3) * 36)) - 11) - (this.bagScroll * 36), 12, 0, 0, graphics);
        }
        for (int index = 0; index < things.items.size(); index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9) {
                Inventory.drawSlot(graphics, (short) (((index % 3) * 44) + gridX), (short) (((gridY + 22) + ((index / 3) * 36)) - (this.bagScroll * 36)), (Slot) things.items.elementAt(index));
            }
        }
        for (int index = 0; index < 27; index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9 && !things.slotOpen[index]) {
                uiSprites.drawFrame((((index % 3) * 44) + gridX) - 10, (((gridY + 22) + ((index / 3) * 36)) - (this.bagScroll * 36)) - 10, 15, 0, 0, graphics);
            }
        }
        uiSprites.drawFrame(screenWidth - 12, gridY + 9 + (this.bagScroll * 12), 14, 0, 0, graphics);
        GameHelper.drawConfirmDialog((screenWidth - (charWidth * 2)) - 4, screenHeight - fontHeight - 4, (charWidth * 2) + 4, fontHeight + 4, 0, "返回", graphics, font);
        drawPlayerMarker(0, -5);
        // The confirmation frame, offset by shopChoice, is drawn last so it sits over the selected
        // shop or bag cell.
        if (this.shopConfirmOpen) {
            if (this.bagCursor < 12) {
                uiSprites.drawFrame(gridX + ((this.bagCursor % 3) * 44), ((this.bagCursor / 3) * 36) + 22, this.shopChoice + 65, 0, 0, graphics);
            } else {
                uiSprites.drawFrame(gridX + ((cursorIndex % 3) * 44), ((gridY + 22) + ((cursorIndex / 3) * 36)) - (this.bagScroll * 36), this.shopChoice + 67, 0, 0, graphics);
            }
        }
    }
}
