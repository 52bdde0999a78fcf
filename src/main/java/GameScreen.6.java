/*
 * Drives the bag, task-list, weapon-crafting and shop menus of a game canvas. Input handlers read
 * one queued key per call through consumeRequest and only change cursor and open-menu fields, and
 * the draw methods read those same fields each frame to place the grid cursor, item icons, dialogs
 * and confirm overlays. handleInput3 sends a key to the bag grid, its use submenu or the task
 * list, depending on the open-menu flags. The craft and shop screens share one cursor, shopCursor,
 * whose values from 12 up address bag slot shopCursor-12. Rendering goes through static fields that
 * every instance shares, and these must be set before any draw or input call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Font;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * The bag grid is checked first, so while it is open a set questListOpen has no effect. Inside the
     * bag, the use submenu takes keys before the grid does. When neither the bag nor the task list
     * is open, keys go to handleInputMain.
     */
    private void handleInput3() {
        if (this.bagActive) {
            if (this.itemMenuOpen) {
                handleUseInput();
            } else {
                handleMoveInput();
            }
        } else if (this.questListOpen) {
            handleMenuInput2();
        } else {
            handleInputMain();
        }
    }

    /**
     * Reads the kind of the slot at panelBagSlot without a range check. It relies on
     * handleMoveInput opening this submenu only for an occupied slot.
     */
    private void handleUseInput() {
        if (consumeRequest(KEY_UP)) {
            if (this.itemMenuIndex > 0) {
                this.itemMenuIndex--;
            }
        } else if (consumeRequest(KEY_DOWN)) {
            if (this.itemMenuIndex < this.itemMenuMax) {
                this.itemMenuIndex++;
            }
        } else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT)) {
            // Kinds below 6 offer equip (option 0) and use (option 1), while kinds 9, 12, 13, 14
            // and 16 offer only use. Option 2, reachable when itemMenuMax is 2, matches no case,
            // so it only closes the submenu.
            byte get = ((Slot) map.items.elementAt((int) this.panelBagSlot)).kind;
            if (get < 6) {
                switch (this.itemMenuIndex) {
                    case 0:
                        // The item is recorded before it leaves the bag, while the slot at
                        // panelBagSlot still holds it.
                        GameHelper.logThreeInts(this.panelBagSlot, ((Slot) map.items.elementAt((int) this.panelBagSlot)).kind, ((Slot) map.items.elementAt((int) this.panelBagSlot)).count);
                        // -1 means nothing is equipped, so the slot moves straight into the
                        // equipped fields.
                        if (player.equippedKind == -1) {
                            player.equippedKind = ((Slot) map.items.elementAt((int) this.panelBagSlot)).kind;
                            player.equippedCount = ((Slot) map.items.elementAt((int) this.panelBagSlot)).count;
                            map.removeAt(this.panelBagSlot);
                        } else {
                            // The old equipped pair is saved before it is overwritten so it can be
                            // stacked or returned to the bag.
                            byte prevKind = player.equippedKind;
                            byte prevCount = player.equippedCount;
                            player.equippedKind = ((Slot) map.items.elementAt((int) this.panelBagSlot)).kind;
                            player.equippedCount = ((Slot) map.items.elementAt((int) this.panelBagSlot)).count;
                            if (player.equippedKind == prevKind) {
                                // same kind: stack onto the equipped one
                                map.removeAt(this.panelBagSlot);
                                player.equippedCount = (byte) (player.equippedCount + prevCount);
                            } else {
                                // different kind: put the previously equipped one back into the bag
                                map.removeAt(this.panelBagSlot);
                                map.addItem(prevKind, prevCount);
                            }
                        }
                        // Removal shortens the list, so the cursor steps back one slot and stops
                        // at 0. For example, removing the last of three items at index 2 leaves
                        // the cursor on index 1, which is the new last item.
                        if (this.panelBagSlot > 0) {
                            this.panelBagSlot--;
                        }
                        // The pending flag is cleared right after the hint is shown, so the equip
                        // hint appears at most once while hints are not skipped.
                        if (!busy && dialogShown) {
                            showOverlay((byte) 1, (byte) 16, null);
                            dialogShown = false;
                            break;
                        }
                        break;
                    case 1:
                        // The cursor steps back only when useItem returns true.
                        if (map.useItem(this.panelBagSlot, player) && this.panelBagSlot > 0) {
                            this.panelBagSlot--;
                        }
                        break;
                    default:
                        break;
                }
            } else if (get == 9 || get == 12 || get == 13 || get == 14 || get == 16) {
                switch (this.itemMenuIndex) {
                    case 0:
                        if (map.useItem(this.panelBagSlot, player) && this.panelBagSlot > 0) {
                            this.panelBagSlot--;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Both the action and the right-soft cancel close the submenu and reset its cursor to
            // 0.
            this.itemMenuOpen = false;
            this.itemMenuIndex = 0;
        } else if (consumeRequest(keyRightSoft)) {
            this.itemMenuOpen = false;
            this.itemMenuIndex = 0;
        }
    }

    /**
     * Moves the slot cursor over a grid of five columns and five rows (slots 0 to 24). Left and
     * right step by 1, and up and down step by 5. Moves right or down only land on slots marked
     * open in slotOpen. Each move may shift panelBagRow one page when the cursor crosses a
     * gridColumns boundary.
     */
    private void handleMoveInput() {
        if (consumeRequest(KEY_LEFT)) {
            if (this.panelBagSlot > 0) {
                this.panelBagSlot--;
            }
            // Moving back across a page start lowers the page. With gridColumns 5, stepping left
            // onto slot 4 while on page 1 returns to page 0, and stepping onto slot 9 while on
            // page 2 returns to page 1.
            if (this.panelBagSlot == this.gridColumns - 1 && this.panelBagRow == 1) {
                this.panelBagRow = 0;
            } else if (this.panelBagSlot == (this.gridColumns * 2) - 1 && this.panelBagRow == 2) {
                this.panelBagRow = 1;
            }
        } else if (consumeRequest(KEY_RIGHT)) {
            // The || short-circuits, so slotOpen is not read when the next index would be 25 or
            // more; the cursor itself stops at 24.
            if (this.panelBagSlot + 1 >= 25 || map.slotOpen[this.panelBagSlot + 1]) {
                if (this.panelBagSlot < 24) {
                    this.panelBagSlot++;
                }
                // With gridColumns 5, stepping right onto slot 15 on page 0 moves to page 1, and
                // stepping onto slot 20 on page 1 moves to page 2.
                if (this.panelBagSlot == this.gridColumns * 3 && this.panelBagRow == 0) {
                    this.panelBagRow = 1;
                } else if (this.panelBagSlot == this.gridColumns * 4 && this.panelBagRow == 1) {
                    this.panelBagRow = 2;
                }
            }
        } else if (consumeRequest(KEY_UP)) {
            // A slot in the top row (0 to 4) stays put; any other slot moves up one row, so 12
            // becomes 7.
            if (this.panelBagSlot >= 5) {
                this.panelBagSlot = (byte) (this.panelBagSlot - 5);
            }
            if (this.panelBagSlot >= 0 && this.panelBagSlot <= this.gridColumns - 1 && this.panelBagRow == 1) {
                this.panelBagRow = 0;
            } else if (this.panelBagSlot >= this.gridColumns && this.panelBagSlot <= (this.gridColumns * 2) - 1 && this.panelBagRow == 2) {
                this.panelBagRow = 1;
            }
        } else if (consumeRequest(KEY_DOWN)) {
            // Down needs the slot five ahead to be open; from the bottom row (20 to 24) the cursor
            // does not move.
            if (this.panelBagSlot + 5 >= 25 || map.slotOpen[this.panelBagSlot + 5]) {
                if (this.panelBagSlot < 20) {
                    this.panelBagSlot = (byte) (this.panelBagSlot + 5);
                }
                if (this.panelBagSlot >= this.gridColumns * 3 && this.panelBagSlot <= (this.gridColumns * 4) - 1 && this.panelBagRow == 0) {
                    this.panelBagRow = 1;
                } else if (this.panelBagSlot >= this.gridColumns * 4 && this.panelBagSlot <= (this.gridColumns * 5) - 1 && this.panelBagRow == 1) {
                    this.panelBagRow = 2;
                }
            }
        } else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT)) {
            // Empty slots past the item list ignore the key. The item kind sets how many submenu
            // options exist: itemMenuMax 2 for kinds below 6 and 1 for kinds 9, 12, 13, 14 and 16.
            // Any other kind only shows a "cannot use" overlay.
            if (this.panelBagSlot < map.items.size()) {
                byte get = ((Slot) map.items.elementAt((int) this.panelBagSlot)).kind;
                if (get < 6) {
                    this.itemMenuMax = 2;
                    this.itemMenuOpen = true;
                    this.itemMenuIndex = 0;
                } else if (get == 9 || get == 12 || get == 13 || get == 14 || get == 16) {
                    this.itemMenuMax = 1;
                    this.itemMenuOpen = true;
                    this.itemMenuIndex = 0;
                } else {
                    showOverlay((byte) 0, (byte) 20, "无法使用");
                }
            }
        } else if (consumeRequest(keyRightSoft)) {
            // Closing the bag also resets the page, so the bag reopens on page 0.
            this.bagActive = false;
            this.panelBagRow = 0;
        }
    }

    /**
     * Handles the task list and its delete confirmation. While the confirmation is open it takes
     * every key, so the list cursor cannot move until it closes.
     */
    private void handleMenuInput2() {
        if (this.questDeleteOpen) {
            // Up and down both toggle between the two choices, so either key moves the cursor.
            if (consumeRequest(KEY_UP)) {
                if (this.questDeleteChoice == 0) {
                    this.questDeleteChoice = 1;
                } else if (this.questDeleteChoice == 1) {
                    this.questDeleteChoice = 0;
                }
            } else if (consumeRequest(KEY_DOWN)) {
                if (this.questDeleteChoice == 0) {
                    this.questDeleteChoice = 1;
                } else if (this.questDeleteChoice == 1) {
                    this.questDeleteChoice = 0;
                }
            } else if (consumeRequest(KEY_FIRE)) {
                if (this.questDeleteChoice == 0) {
                    // The id is parsed before the entry is removed, because removal shifts later
                    // entries down. A non-numeric entry makes Integer.parseInt throw
                    // NumberFormatException. For example, questRow 4 removes entry 1 and sets
                    // taskStates at its id to 1 before refreshLevelList(false) runs.
                    int parseInt = Integer.parseInt((String) this.sideQuestIds.elementAt(this.questRow - 3));
                    this.sideQuestIds.removeElementAt(this.questRow - 3);
                    taskStates[parseInt] = 1;
                    refreshLevelList(false);
                }
                this.questDeleteOpen = false;
            } else if (consumeRequest(keyRightSoft)) {
                this.questDeleteOpen = false;
            }
        } else if (consumeRequest(KEY_UP)) {
            // The list cursor runs from 0 to 5 without wrapping.
            if (this.questRow > 0) {
                this.questRow = (byte) (this.questRow - 1);
            }
        } else if (consumeRequest(KEY_DOWN)) {
            if (this.questRow < 5) {
                this.questRow = (byte) (this.questRow + 1);
            }
        } else if (consumeRequest(KEY_FIRE)) {
            // Only rows 3 to 5 that map to an existing entry can be deleted; with two ids, row 5
            // (entry 2) is ignored.
            if (this.questRow >= 3 && this.questRow - 3 < this.sideQuestIds.size()) {
                this.questDeleteOpen = true;
                this.questDeleteChoice = 0;
            }
        } else if (consumeRequest(KEY_LEFTSOFT)) {
        } else if (consumeRequest(keyRightSoft)) {
            // Right soft closes the task list. The delete confirmation is handled first, so it is
            // never open when this branch runs.
            this.questListOpen = false;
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
                        backTiles.drawFrame(25, screenHeight / 2, 0, frame, 2, graphics);
                        return;
                    case 2:
                        backTiles.drawFrame(screenWidth - 25, screenHeight / 2, 0, frame, 0, graphics);
                        return;
                    case 4:
                        backTiles.drawFrame(screenWidth / 2, screenHeight - 35, 0, frame, 4, graphics);
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Draws entry 8 of backTiles 12 px below (x, y) and entry 16 at four points 24 px above,
     * below, left and right of it, all on the same animation frame. The frame count is the length
     * of tileMap[16], so animFrame wraps within it; with four frames, animFrame 10 gives frame 2.
     */
    private static void drawTileFrame(int x, int y) {
        int length = backTiles.tileMap[16].length;
        backTiles.drawFrame(x, y + 12, 8, animFrame % length, 0, graphics);
        backTiles.drawFrame(x, y - 24, 16, animFrame % length, 3, graphics);
        backTiles.drawFrame(x, y + 24, 16, animFrame % length, 0, graphics);
        backTiles.drawFrame(x - 24, y, 16, animFrame % length, 5, graphics);
        backTiles.drawFrame(x + 24, y, 16, animFrame % length, 6, graphics);
    }

    /**
     * Opens the craft screen on slot 0 with no action pending and the bag cursor on the first bag
     * slot (shopCursor 12 means bag index 0). craftMode keeps its current value.
     */
    private void openCraftMenu() {
        this.craftOpen = true;
        this.craftSlot = 0;
        this.craftActionOpen = false;
        this.craftChoice = 0;
        this.shopCursor = 12;
    }

    /**
     * Draws the whole craft screen each frame from craftSlot, craftMode, shopCursor, bagScroll and
     * craftActionOpen. Bag index i sits at gridX + (i%3)*44 and gridY + 22 + (i/3)*36 - bagScroll*36.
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
        int cursorIndex = this.shopCursor - 12;
        switch (this.craftMode) {
            case 0:
                if (this.craftSlot == 0) {
                    GameHelper.drawConfirmDialog((screenWidth - (charWidth * 9)) / 2, screenHeight - lineHeight - 4, charWidth * 9, lineHeight + 4, 0, "按5键进入选择武器", graphics, font);
                    drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "当前武器状态", (byte) 0);
                    break;
                } else {
                    GameHelper.drawConfirmDialog((screenWidth - (charWidth * 9)) / 2, screenHeight - lineHeight - 4, charWidth * 9, lineHeight + 4, 0, "按5键选择镶嵌物品", graphics, font);
                    // Sockets are stored three per weapon at weaponIndex*3 + craftSlot;
                    // weaponIndex 1 with craftSlot 2 reads entry 5. A value of 0 means the socket
                    // is empty.
                    int socketItem = player.socketItems[(player.weaponIndex * 3) + this.craftSlot];
                    if (socketItem != 0) {
                        String[] statNames = {"力量", "体力", "防御力"};
                        // socket items 17..19 map to the three stat names
                        drawDialog(7, (screenHeight >> 1) + 7, 100, 55, new StringBuffer().append(map.itemNames[socketItem]).append("^武器").append(statNames[socketItem - 17]).append("增加：").append(player.socketBonus[(player.weaponIndex * 3) + this.craftSlot]).append("%").toString(), (byte) 0);
                        break;
                    } else {
                        drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "空槽", (byte) 0);
                        break;
                    }
                }
            case 1:
                // animFrame % 4 shifts the side frames outward by 0 to 3 px in a repeating cycle.
                offset = animFrame % 4;
                GameHelper.drawConfirmDialog((screenWidth - (charWidth * 7)) / 2, screenHeight - lineHeight - 4, charWidth * 7, lineHeight + 4, 0, "按5键修复武器", graphics, font);
                drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "修复武器耐久只需花费1000金币", (byte) 0);
                break;
            case 2:
                // The description is shown only when the cursor is on an occupied slot.
                if (this.shopCursor - 12 < map.items.size()) {
                    drawDialog(7, (screenHeight >> 1) + 7, 100, 55, new StringBuffer().append(map.itemNames[((Slot) map.items.elementAt(this.shopCursor - 12)).kind]).append("^").append(map.itemDescriptions[((Slot) map.items.elementAt(this.shopCursor - 12)).kind]).toString(), (byte) 0);
                }
                if (this.shopCursor >= 12) {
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
        for (int index = 0; index < map.items.size(); index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9) {
                Inventory.drawItem(graphics, (short) (((index % 3) * 44) + gridX), (short) (((gridY + 22) + ((index / 3) * 36)) - (this.bagScroll * 36)), (Slot) map.items.elementAt(index));
            }
        }
        // Closed slots among the 27 bag positions get an overlay frame on the same grid, nudged 10
        // px up and left.
        for (int index = 0; index < 27; index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9 && !map.slotOpen[index]) {
                uiSprites.drawFrame((((index % 3) * 44) + gridX) - 10, (((gridY + 22) + ((index / 3) * 36)) - (this.bagScroll * 36)) - 10, 15, 0, 0, graphics);
            }
        }
        // The scroll marker moves down 12 px per scrolled row.
        uiSprites.drawFrame(screenWidth - 12, gridY + 9 + (this.bagScroll * 12), 14, 0, 0, graphics);
        // While an action is pending, its choice frame, offset by craftChoice, is drawn at the
        // screen centre for repair and over the selected bag cell for socketing.
        if (this.craftActionOpen) {
            if (this.craftMode == 1) {
                uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, this.craftChoice + 60, 0, 0, graphics);
            } else if (this.craftMode == 2) {
                uiSprites.drawFrame(((cursorIndex % 3) * 44) + gridX, ((gridY + 22) + ((cursorIndex / 3) * 36)) - (this.bagScroll * 36), this.craftChoice + 69, 0, 0, graphics);
            }
        }
        drawPlayerMarker(0, -5);
        GameHelper.drawConfirmDialog((screenWidth - (charWidth * 2)) - 4, screenHeight - lineHeight - 4, (charWidth * 2) + 4, lineHeight + 4, 0, "返回", graphics, font);
    }

    /**
     * While craftActionOpen is set, keys go to the yes/no choice. Otherwise craftMode picks the
     * handler: 0 moves between slot 0 and slots 1 to 3, 1 picks a weapon and opens repair, and 2
     * moves the bag cursor and opens socketing. drawCraftScreen shows the resulting mode on the
     * next frame.
     */
    private void handleCraftInput() {
        if (this.craftActionOpen) {
            // Up and down both toggle the choice between 0 and 1.
            if (consumeRequest(KEY_UP)) {
                if (this.craftChoice == 0) {
                    this.craftChoice = (byte) 1;
                } else {
                    this.craftChoice = (byte) 0;
                }
            } else if (consumeRequest(KEY_DOWN)) {
                if (this.craftChoice == 0) {
                    this.craftChoice = (byte) 1;
                } else {
                    this.craftChoice = (byte) 0;
                }
            } else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT)) {
                // Choice 0 carries out the action; choice 1 only closes the choice, the same as
                // right soft.
                if (this.craftChoice == 0) {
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
                        // shopCursor-12 is within the item list, because mode 2 sets craftActionOpen
                        // only on an occupied slot. The socket takes the item kind and a bonus
                        // from GameHelper.randomInRange(1, 11), the item is consumed, and the
                        // screen returns to mode 0.
                        byte kind = ((Slot) map.items.elementAt(this.shopCursor - 12)).kind;
                        player.socketItems[(player.weaponIndex * 3) + this.craftSlot] = kind;
                        player.socketBonus[(player.weaponIndex * 3) + this.craftSlot] = (byte) GameHelper.randomInRange(1, 11);
                        map.consumeAt((byte) (this.shopCursor - 12));
                        showOverlay((byte) 0, (byte) 20, new StringBuffer("镶嵌:").append(map.itemNames[kind]).toString());
                        this.craftMode = 0;
                    }
                }
                this.craftActionOpen = false;
                this.craftChoice = (byte) 0;
            } else if (consumeRequest(keyRightSoft)) {
                this.craftActionOpen = false;
                this.craftChoice = (byte) 0;
            }
        } else {
            switch (this.craftMode) {
                case 0:
                    // Slot 0 and slots 1 to 3 form two levels. Left and right move among slots 1
                    // to 3 without going below 1, up jumps to slot 0, and down from slot 0 lands
                    // on slot 1.
                    if (consumeRequest(KEY_LEFT)) {
                        if (this.craftSlot > 1) {
                            this.craftSlot--;
                        }
                    } else if (consumeRequest(KEY_RIGHT)) {
                        if (this.craftSlot < 3) {
                            this.craftSlot++;
                        }
                    } else if (consumeRequest(KEY_UP)) {
                        if (this.craftSlot > 0) {
                            this.craftSlot = 0;
                        }
                    } else if (consumeRequest(KEY_DOWN)) {
                        if (this.craftSlot == 0) {
                            this.craftSlot = 1;
                        }
                    } else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT)) {
                        // Entering socket mode moves shopCursor into the bag range if it still
                        // points at a shop cell.
                        if (this.craftSlot == 0) {
                            this.craftMode = 1;
                        } else {
                            this.craftMode = 2;
                            if (this.shopCursor < 12) {
                                this.shopCursor = 12;
                            }
                        }
                    } else if (consumeRequest(keyRightSoft)) {
                        // recalcStats runs only here, on leaving, so player stats are recomputed
                        // once after any socketing done in this menu.
                        this.craftOpen = false;
                        this.craftSlot = 0;
                        player.recalcStats();
                    }
                    break;
                case 1:
                    if (consumeRequest(KEY_LEFT)) {
                        if (player.weaponIndex > 0) {
                            player.weaponIndex--;
                        }
                    } else if (consumeRequest(KEY_RIGHT)) {
                        // Right only advances to an owned weapon. Index 2 needs both extra weapons
                        // and index 1 needs the second; with no extra weapon the index stays 0.
                        if (player.hasSecondWeapon && player.hasThirdWeapon) {
                            if (player.weaponIndex < 2) {
                                player.weaponIndex++;
                            }
                        } else if (player.hasSecondWeapon && player.weaponIndex < 1) {
                            player.weaponIndex++;
                        }
                    } else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT)) {
                        this.craftActionOpen = true;
                        this.craftChoice = 0;
                    } else if (consumeRequest(keyRightSoft)) {
                        // Leaving repair mode also calls setState, with 1 outside town and 0
                        // inside it.
                        this.craftMode = 0;
                        if (!player.inTown) {
                            player.setState((byte) 1);
                        } else {
                            player.setState((byte) 0);
                        }
                    }
                    break;
                case 2:
                    if (consumeRequest(KEY_LEFT)) {
                        // The cursor never goes below 12, the first bag slot. Moving onto the cell
                        // just before the visible window scrolls up one row: with bagScroll 2 the
                        // window starts at index 6, so stepping left onto index 5 sets bagScroll
                        // to 1.
                        if (this.shopCursor > 12) {
                            if (this.shopCursor > 0) {
                                this.shopCursor--;
                            }
                            if (this.shopCursor >= 12 && this.shopCursor - 12 == (this.bagScroll * 3) - 1) {
                                this.bagScroll--;
                            }
                            cursorTimer = 0;
                        }
                    } else if (consumeRequest(KEY_RIGHT)) {
                        // Right needs the next slot to be open and stops at shopCursor 38 (bag
                        // index 26). Landing on the first cell below the window, index
                        // (bagScroll+3)*3, scrolls down one row; with bagScroll 0 that is index 9.
                        if (this.shopCursor < 12 || this.shopCursor - 12 >= 38 || map.slotOpen[this.shopCursor - 12 + 1]) {
                            if (this.shopCursor < 38) {
                                this.shopCursor++;
                            }
                            if (this.shopCursor >= 12 && this.shopCursor - 12 == (this.bagScroll + 3) * 3) {
                                this.bagScroll++;
                            }
                            cursorTimer = 0;
                        }
                    } else if (consumeRequest(KEY_UP)) {
                        // Up works only outside the top bag row (shopCursor 12 to 14) and moves
                        // three cells back.
                        if (this.shopCursor >= 15) {
                            if (this.shopCursor >= 3) {
                                this.shopCursor -= 3;
                            }
                            if (this.shopCursor >= 12 && this.shopCursor - 12 >= this.bagScroll - 1 && this.shopCursor - 12 <= (this.bagScroll * 3) - 1) {
                                this.bagScroll--;
                            }
                            cursorTimer = 0;
                        }
                    } else if (consumeRequest(KEY_DOWN)) {
                        // Down needs the slot three ahead to be open and only moves from shopCursor
                        // below 36. It scrolls when the cursor lands in the row just below the
                        // window; with bagScroll 0 that is indices 9 to 11.
                        if (this.shopCursor < 12 || this.shopCursor - 12 + 3 >= 39 || map.slotOpen[this.shopCursor - 12 + 3]) {
                            if (this.shopCursor < 36) {
                                this.shopCursor += 3;
                            }
                            if (this.shopCursor >= 12 && this.shopCursor - 12 >= (this.bagScroll + 3) * 3 && this.shopCursor - 12 <= ((this.bagScroll + 3) + 1) * 3 - 1) {
                                this.bagScroll++;
                            }
                            cursorTimer = 0;
                        }
                    } else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT)) {
                        // Only an occupied slot reacts to the key; kinds outside 17 to 19 get a
                        // "not a socket item" overlay.
                        if (this.shopCursor - 12 < map.items.size()) {
                            byte kind = ((Slot) map.items.elementAt(this.shopCursor - 12)).kind;
                            // only items 17..19 can be socketed
                            if (kind >= 17 && kind <= 19) {
                                this.craftActionOpen = true;
                                this.craftChoice = 0;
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
        this.shopCursor = 0;
        cursorTimer = 0;
        map.setCapacity(map.maxSlots);
    }

    /**
     * Draws twelve shop cells (four rows of three) at the top and the scrolled bag window below,
     * sharing one cursor. shopCursor 0 to 11 selects shopItems[shopCursor] and shows its buy price,
     * itemStats[kind][1]. Values from 12 up select bag slot shopCursor-12 and show its sell price,
     * itemStats[kind][0]. shopItems needs at least 12 entries, because all twelve are drawn every
     * frame.
     */
    private void drawShopScreen() {
        GameHelper.drawBevelBox(13542779, 13542779, 0, 0, screenWidth, screenHeight, graphics);
        uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 59, 0, 0, graphics);
        if (this.shopCursor < 12) {
            drawDialog(7, 20, 100, 55, new StringBuffer().append(map.itemNames[this.shopItems[this.shopCursor]]).append("^").append("售价:").append(map.itemStats[this.shopItems[this.shopCursor]][1]).append("^").append(map.itemDescriptions[this.shopItems[this.shopCursor]]).toString(), (byte) 0);
            drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "", (byte) 0);
        } else {
            drawDialog(7, 20, 100, 55, "", (byte) 0);
            if (this.shopCursor - 12 < map.items.size()) {
                drawDialog(7, (screenHeight >> 1) + 7, 100, 55, new StringBuffer().append(map.itemNames[((Slot) map.items.elementAt(this.shopCursor - 12)).kind]).append("^").append("卖价:").append(map.itemStats[((Slot) map.items.elementAt(this.shopCursor - 12)).kind][0]).append("^").append(map.itemDescriptions[((Slot) map.items.elementAt(this.shopCursor - 12)).kind]).toString(), (byte) 0);
            } else {
                drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "", (byte) 0);
            }
        }
        int gridX = (screenWidth >> 1) + 2;
        if (this.shopCursor < 12) {
            // Shop cells do not scroll: cell i sits at gridX + (i%3)*44 and 22 + (i/3)*36, so cell
            // 7 is at column 1, row 2.
            uiSprites.drawFrame((((this.shopCursor % 3) * 44) + gridX) - 11, ((this.shopCursor / 3) * 36) + 22 - 11, 12, 0, 0, graphics);
        }
        for (int index = 0; index < 12; index++) {
            // Each shop icon is frame shopItems[index] + 15 of battleIcons.
            battleIcons.drawFrame(gridX + ((index % 3) * 44), ((index / 3) * 36) + 22, this.shopItems[index] + 15, 0, 0, graphics);
        }
        int gridY = (screenHeight >> 1) + 18;
        int cursorIndex = this.shopCursor - 12;
        if (this.shopCursor >= 12) {
            uiSprites.drawFrame((((cursorIndex % 3) * 44) + gridX) - 11, (((gridY + 22) + ((cursorIndex / 3) * 36)) - 11) - (this.bagScroll * 36), 12, 0, 0, graphics);
        }
        for (int index = 0; index < map.items.size(); index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9) {
                Inventory.drawItem(graphics, (short) (((index % 3) * 44) + gridX), (short) (((gridY + 22) + ((index / 3) * 36)) - (this.bagScroll * 36)), (Slot) map.items.elementAt(index));
            }
        }
        for (int index = 0; index < 27; index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9 && !map.slotOpen[index]) {
                uiSprites.drawFrame((((index % 3) * 44) + gridX) - 10, (((gridY + 22) + ((index / 3) * 36)) - (this.bagScroll * 36)) - 10, 15, 0, 0, graphics);
            }
        }
        uiSprites.drawFrame(screenWidth - 12, gridY + 9 + (this.bagScroll * 12), 14, 0, 0, graphics);
        GameHelper.drawConfirmDialog((screenWidth - (charWidth * 2)) - 4, screenHeight - lineHeight - 4, (charWidth * 2) + 4, lineHeight + 4, 0, "返回", graphics, font);
        drawPlayerMarker(0, -5);
        // The confirmation frame, offset by shopChoice, is drawn last so it sits over the selected
        // shop or bag cell.
        if (this.shopConfirmOpen) {
            if (this.shopCursor < 12) {
                uiSprites.drawFrame(gridX + ((this.shopCursor % 3) * 44), ((this.shopCursor / 3) * 36) + 22, this.shopChoice + 65, 0, 0, graphics);
            } else {
                uiSprites.drawFrame(gridX + ((cursorIndex % 3) * 44), ((gridY + 22) + ((cursorIndex / 3) * 36)) - (this.bagScroll * 36), this.shopChoice + 67, 0, 0, graphics);
            }
        }
    }
}
