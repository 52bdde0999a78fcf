/*
 * Keeps the player's bag as a Vector of Slot entries, alongside per-id tables of stats, names and
 * descriptions. addItem places each new item by id range: potions 0-5 sorted at the front and
 * stacked, weapons 6-8 sorted, ids 9-27 appended with 10 and 11 stacking, and later ids appended.
 * Once the slot count reaches maxSlots, addItem takes only items that can merge into an existing
 * slot. useItem spends one unit and applies its effect to a Player2 or to GameScreen.player, and
 * it and consumeAt remove a slot whose count reaches zero. loadItems rebuilds the bag from saved
 * id/count rows, and drawIcon and drawItem draw an item's frame from GameScreen.battleIcons, with
 * a stack number for stackable kinds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Inventory {
    // Opened slot flags
    public boolean[] slotOpen = new boolean[27];
    /**
     * addItem refuses a new slot once items.size() reaches this value; setCapacity assigns it.
     */
    public byte maxSlots = 10;              // bag capacity
    /**
     * With these defaults categoryOf maps ids 28-36 to 4, 37-41 to 5, 42-44 to the default 6, and
     * 45 and up to 0.
     */
    public byte categoryCapA = 37;          // boundary #1
    public byte categoryCapB = 42;          // boundary #2
    public byte categoryCapC = 45;          // boundary #3
    /**
     * One row per item id. useItem and useQuickItem read column 3 as the HP gain and column 4 as
     * the MP gain, so potion 4 gives 400 MP.
     */
    public final short[/*itemId*/][/*attr*/] itemStats;
    public final String[] itemNames;
    /**
     * Indexed by item id; useItem shows the entry for kinds 12 and 13 as overlay text.
     */
    public final String[] itemDescriptions;
    public final byte[][] startingItems;
    // HealthPotion : 0,1,2
    // MagicPotion : 3,4,5
    // weapon : 6,7,8
    // other items : 9~27
    public Vector items;

    /**
     * Fills the fixed tables, opens the first 10 slots and starts with an empty bag.
     */
    public Inventory() {
        itemStats = new short[][]{
            {40, 100, 0, 150, 0}, {160, 400, 0, 400, 0}, {600, 800, 0, 1000, 0},
            {40, 100, 0, 0, 150}, {160, 400, 0, 0, 400}, {600, 800, 0, 0, 1000},
            {1, 0, 0, 9, 0}, {1, 0, 0, 9, 0}, {1, 0, 0, 9, 0}, {1, 500, 0, 0, 0},
            {1, 0, 0, 9, 0}, {1, 0, 0, 9, 0}, {300, 600, 0, 2, 0}, {300, 600, 0, 2, 0},
            {120, 300, 0, 2, 0}, {2000, 5000, 0, 100, 0}, {800, 2000, 0, 2, 0},
            {200, 500, 0, 2, 0}, {200, 500, 0, 2, 0}, {200, 500, 0, 2, 0},
            {1, 0, 0, 2, 0}, {1, 0, 0, 2, 0}, {1, 0, 0, 2, 0}, {1, 0, 0, 2, 0},
            {1, 0, 0, 2, 0}, {1, 0, 0, 2, 0}, {1, 0, 0, 2, 0}, {1, 0, 0, 2, 0},
            {1, 0, 0, 2, 0},};
        itemNames = new String[]{
            "小生命药剂", "中生命药剂", "大生命药剂",
            "小魔法药剂", "中魔法药剂", "大魔法药剂",
            "光剑", "巨剑", "匕首",
            "回城卷", "熔岩花", "火焰碎片",
            "血精", "寒冰之魂", "炼刀石",
            "凤凰的尾羽", "秘药", "锻钢",
            "黑曜石", "精铁石", "琼玉",
            "狼牙", "风羽", "护身符",
            "泰妮丝的守候", "熔岩洞穴钥匙",
            "活塔的微记", "", "",
            "", "", "",
            "", "", "",
            "", "", "",
            "", "", "",};

        itemDescriptions = new String[]{
            "可以恢复少量生命值", "可以恢复适量生命值", "可以恢复大量生命值",
            "可以恢复少量魔法值", "可以恢复适量魔法值", "可以恢复大量魔法值",
            "光剑说明：上古种族用来通信用的工具", "巨剑说明：魂魄闪烁着不可侵犯的透澈蓝色光芒", "匕首说明如：魂魄闪烁着不可侵犯的透澈蓝色光芒",
            "从关卡中把人物传送回天界前线。",
            "任务道具", "任务道具", "恢复10%HP", "恢复15%HP",
            "恢复一把武器50点耐久",
            "当角色死亡时，该物品自动使用，角色复活并恢复25%的HP，并且当前屏幕的怪被击退硬直。该物品拥有数量为1的携带上限",
            "恢复当前装备武器100%耐久，HP上限30%的血量",
            "锻造物品:提升力量1%～10%",
            "锻造物品:提升体力1%～10%",
            "锻造物品:提升防御力1%～11%",
            "任务道具", "任务道具", "任务道具",
            "任务道具", "任务道具", "任务道具", "任务道具", "任务道具", "任务道具", "任务道具", "任务道具", "任务道具",
            "特殊物品", "特殊物品", "特殊物品", "特殊物品", "特殊物品", "特殊物品", "特殊物品", "特殊物品"
        };

        startingItems = new byte[][]{
            new byte[]{0, 2}, {4, 5},
            new byte[]{6, 1, 1, 0, 1},
            new byte[]{7, 1, 0, 0, 1},
            new byte[]{8, 1, 0, 0, 1}
        };
        // setCapacity touches only slotOpen and maxSlots, so it can run before items is created.
        setCapacity((byte) 10);  // default bag size
        // Slot order here is the order used by the slot indices passed to useItem, removeAt and
        // consumeAt.
        items = new Vector();
    }

    /**
     * Icon frames start at 15 in battleIcons. For potions, count is drawn in the place where
     * drawItem draws the stack count.
     */
    public static void drawIcon(Graphics g, short x, short y, byte itemId, byte count) {
        GameScreen.battleIcons.drawFrame(x, y, itemId + 15, 0, 0, g);
        // HP (0-2) and MP (3-5) potions have stacks
        if (itemId < 6) {
            GameHelper.drawNumberCompact(x + 4, y + 2, 5, count, GameScreen.uiSprites, 48, true, g);
        }
    }

    /**
     * Same drawing as drawIcon, but kind and count come from the slot, and counts also show for
     * kinds 10 and 11, the non-potion kinds that addItem stacks.
     */
    public static void drawItem(Graphics g, short x, short y, Slot itemSlot) {
        // Draw the item icon
        GameScreen.battleIcons.drawFrame(x, y, itemSlot.kind + 15, 0, 0, g);

        // potions and items 10 and 11 show a stack count
        if (itemSlot.kind < 6 || 10 == itemSlot.kind || 11 == itemSlot.kind) {
            GameHelper.drawNumberCompact(
                    x + 4, y + 2, 5, itemSlot.count,
                    GameScreen.uiSprites, 48, true, g
            );
        }
    }

    // Maps an item id to its category: potions 1, weapons 2, other items 3
    private int categoryOf(int itemId) {
        // Ids that match no branch keep 6, for example 43 with the default bounds. Negative ids
        // pass the first test and count as 1.
        int category = 6;
        if (itemId < 6) {
            category = 1;
        } else if (itemId < 9) {
            category = 2;
        } else if (itemId < 28) {
            category = 3;
        } else if (itemId < categoryCapA) {
            category = 4;
        } else if (itemId < categoryCapB) {
            category = 5;
        } else if (itemId >= categoryCapC) {
            category = 0;
        }
        return category;
    }

    /**
     * Returns false only when the bag is full and no slot can take the item, leaving the bag
     * unchanged. Every other path adds a slot or merges and returns true. The (byte) casts keep
     * only the low 8 bits of itemId and amount.
     */
    public final boolean addItem(int itemId, int amount) {
        boolean unstackable;
        boolean hasStack = false;
        if (items.size() >= maxSlots) {
            // Only potions (below 6) and kinds 10 and 11 can merge into an existing slot, so only
            // they can get into a full bag.
            unstackable = (itemId != 11 && itemId != 10 && itemId >= 6);    //不可叠加的物品
            if (!unstackable) {
                for (int i = 0; i < items.size(); ++i) {
                    Slot chkItem = (Slot) items.elementAt(i);
                    // A full bag accepts the item only if a slot of the same stackable kind
                    // exists; the merge itself happens further down.
                    if (chkItem.kind == itemId && itemId == 11 || chkItem.kind == itemId && itemId == 10 || chkItem.kind == itemId && itemId < 6) {
                        hasStack = true;
                        break;
                    }
                }
            }
            if (!hasStack) {
                // The overlay reports the full bag, and nothing is added.
                GameScreen.showOverlay((byte) 0x00, (byte) 0x01, null);
                return false;
            }
        }

        Slot targetItem;
        // An empty bag takes any id as its first slot, with no sorting needed.
        if (items.size() == 0) {
            targetItem = new Slot(this,
                    (byte) itemId,
                    (byte) amount);

            items.addElement(targetItem);
        } else {                      //invent有物品,并且没有超出持有上限

            if (itemId < 6) { //药水
                for (int i = 0; i < items.size(); ++i) {
                    Slot pickedItem = (Slot) items.elementAt(i);
                    // Potions go before the first slot with a larger kind, which keeps kinds 0-5
                    // in ascending order at the front. An equal kind adds to that slot's count
                    // instead; a kind larger than every slot's gets a new slot at the end.
                    if (itemId < pickedItem.kind) {//实现单独分类
                        // Example: for bag kinds [0, 3, 7], adding kind 2 passes 0 and stops at 3,
                        // giving [0, 2, 3, 7].
                        targetItem = new Slot(this,
                                (byte) itemId,
                                (byte) amount);
                        items.insertElementAt(targetItem, i);
                        return true;
                    }
                    if (itemId == pickedItem.kind) {
                        pickedItem.count += amount;
                        return true;
                    }
                }
                targetItem = new Slot(this, (byte) itemId, (byte) amount);
                // Reached when every slot's kind is smaller. The method then falls through to the
                // final return true.
                items.addElement(targetItem);
            } else if (itemId < 9) { //武器
                for (int i = 0; i < items.size(); ++i) {
                    Slot pickedItem = (Slot) items.elementAt(i);//invent里第i个项
                    // The test uses <=, so a second weapon of a held kind gets its own slot,
                    // placed before the existing one. Weapons never stack: with kinds [0, 6, 9],
                    // adding 6 gives [0, 6, 6, 9].
                    if (itemId <= pickedItem.kind) {
                        targetItem = new Slot(this,
                                (byte) itemId,
                                (byte) amount);
                        items.insertElementAt(targetItem, i);
                        return true;
                    }
                }
                targetItem = new Slot(this, (byte) itemId, (byte) amount);
                items.addElement(targetItem);
                return true;
            } else if (itemId < 28) {
                for (int i = 0; i < items.size(); ++i) {
                    Slot pickedItem = (Slot) items.elementAt(i);
                    // Kind 9 already in the bag is accepted without adding a slot or changing the
                    // count.
                    if (itemId == 9 && itemId == pickedItem.kind) {
                        return true;
                    }
                    if (itemId == 10 && itemId == pickedItem.kind || itemId == 11 && itemId == pickedItem.kind) {
                        pickedItem.count += amount;
                        return true;
                    }
                }
                // The first 10 or 11, a new 9, and kinds 12-27 always go to the end, even if
                // duplicates exist.
                targetItem = new Slot(this,
                        (byte) itemId,
                        (byte) amount);
                items.addElement(targetItem);
                return true;
            } else {

                targetItem = new Slot(this, (byte) itemId, (byte) amount);
                // Inserting at size() is the same as appending, so these ids always follow
                // everything else.
                items.insertElementAt(targetItem, items.size());//特殊物品,直接在末尾插入
                return true;
            }

        }
        // Reached by the empty-bag path and the potion-append path.
        return true;
    }

    // Load from save data
    public final void loadItems(byte[][] saved) {
        // Each saved row is read as {id, count} and appended in saved order to whatever items
        // already holds. This skips the merging, sorting and capacity check of addItem.
        int id = 0;
        try {
            for (int j = 0, len = saved.length; j < len; j++) {
                id = saved[j][0];
                int count = saved[j][1];
                Slot targetItem;
                // Only categories 1-3 (ids below 28, including negatives) are added, so rows with
                // other ids are skipped silently.
                switch (categoryOf(id)) {
                    case 1:
                        targetItem = new Slot(this,
                                (byte) id, (byte) count);
                        items.addElement(targetItem);
                        break;
                    case 2:
                        targetItem = new Slot(this, (byte) id, (byte) count);
                        items.addElement(targetItem);
                        break;
                    case 3:
                        targetItem = new Slot(this,
                                (byte) id, (byte) count);
                        items.addElement(targetItem);
                        break;
                }
            }
        } catch (Exception e) {
            // A malformed row, such as one shorter than two entries, stops loading. Rows already
            // appended stay, and the log shows the category of the last id read.
            GameHelper.logMessage("载入背包出错：" + categoryOf(id));
            e.printStackTrace();
        }
    }

    // items
    public final boolean useItem(byte slotIdx, Player2 actor) {
        // Returns true only when the used slot was removed, which shifts every later slot down by
        // one. Weapons and ids 28 and up return false, and their count is kept. An index outside
        // the Vector throws from elementAt.
        Slot targetItem = (Slot) items.elementAt(slotIdx);
        if (targetItem.kind < 6) {    //HP药剂0-2,MP药剂3-5
            if (targetItem.kind < 3) {
                // Column 3 of itemStats is the HP gain and column 4 the MP gain. For example, kind
                // 1 adds 400, capped at maxHp.
                actor.hp += itemStats[targetItem.kind][3];
                if (actor.hp > actor.maxHp) {
                    actor.hp = actor.maxHp;
                }
                GameScreen.showOverlay((byte) 0x00, (byte) 0x14, "增加:" + itemStats[targetItem.kind][3] + "生命");
            } else if (targetItem.kind < 6) {
                actor.mp += itemStats[targetItem.kind][4];
                if (actor.mp > actor.maxMp) {
                    actor.mp = actor.maxMp;
                }
                GameScreen.showOverlay((byte) 0x00, (byte) 0x14, "增加:" + itemStats[targetItem.kind][4] + "魔法");
            }
            targetItem.count--;
            if (targetItem.count == 0) {
                this.items.removeElementAt(slotIdx);
                return true;
            }
        } else if (targetItem.kind < 9) {  //武器
            // Using a weapon only sets its collected flag; the count is not changed.
            if (!targetItem.collected) {
                targetItem.collected = true;
            }
        } else if (targetItem.kind < 28) {  //其他
            // The count drops for every kind 9-27 before the branches. Kinds without a branch (10,
            // 11, 15, 17-27) just lose one unit with no effect.
            targetItem.count--;
            if (targetItem.kind == 9) {
                // Kind 9 queues the next-stage load and clears all live bullets.
                GameScreen.setOverlay((byte) 0x00, GameScreen.LOAD_NEXT_STAGE);
                if (ProjectileManager.bullets.size() != 0) {
                    ProjectileManager.bullets.removeAllElements();
                }
            } else if (targetItem.kind == 12) {
                // One tenth in integer division: maxHp 1000 adds 100.
                actor.hp += actor.maxHp / 10;
                if (actor.hp > actor.maxHp) {
                    actor.hp = actor.maxHp;
                }
                GameScreen.showOverlay((byte) 0x01, (byte) 0x14, itemDescriptions[targetItem.kind]);
            } else if (targetItem.kind == 13) {
                // 3/20 is 15%: maxHp 1000 adds 150. Multiplying first keeps small values, so maxHp
                // 30 gives 4, where 3/20 first would give 0.
                actor.hp += actor.maxHp * 3 / 20;
                if (actor.hp > actor.maxHp) {
                    actor.hp = actor.maxHp;
                }
                GameScreen.showOverlay((byte) 0x01, (byte) 0x14, itemDescriptions[targetItem.kind]);
            } else if (targetItem.kind == 14) {
                // Kind 14 acts on GameScreen.player rather than actor, adding 50 to the energy
                // field chosen by type 0, 2 or 3 and capping it at maxEnergy. Any other type gets
                // only the overlay.
                if (GameScreen.player.type == 0) {
                    GameScreen.player.roleEnergy0 += 50;
                    if (GameScreen.player.roleEnergy0 > GameScreen.player.maxEnergy) {
                        GameScreen.player.roleEnergy0 = GameScreen.player.maxEnergy;
                    }
                } else if (GameScreen.player.type == 2) {
                    GameScreen.player.roleEnergy1 += 50;
                    if (GameScreen.player.roleEnergy1 > GameScreen.player.maxEnergy) {
                        GameScreen.player.roleEnergy1 = GameScreen.player.maxEnergy;
                    }
                } else if (GameScreen.player.type == 3) {
                    GameScreen.player.roleEnergy2 += 50;
                    if (GameScreen.player.roleEnergy2 > GameScreen.player.maxEnergy) {
                        GameScreen.player.roleEnergy2 = GameScreen.player.maxEnergy;
                    }
                }
                GameScreen.showOverlay((byte) 0x01, (byte) 0x14, "恢复当前武器50点耐久");
            } else if (targetItem.kind == 16) {
                // Kind 16 fills that same type-selected energy field to maxEnergy.
                if (GameScreen.player.type == 0) {
                    GameScreen.player.roleEnergy0 = GameScreen.player.maxEnergy;
                    if (GameScreen.player.roleEnergy0 > GameScreen.player.maxEnergy) {
                        GameScreen.player.roleEnergy0 = GameScreen.player.maxEnergy;
                    }
                } else if (GameScreen.player.type == 2) {
                    GameScreen.player.roleEnergy1 = GameScreen.player.maxEnergy;
                    if (GameScreen.player.roleEnergy1 > GameScreen.player.maxEnergy) {
                        GameScreen.player.roleEnergy1 = GameScreen.player.maxEnergy;
                    }
                } else if (GameScreen.player.type == 3) {
                    GameScreen.player.roleEnergy2 = GameScreen.player.maxEnergy;
                    if (GameScreen.player.roleEnergy2 > GameScreen.player.maxEnergy) {
                        GameScreen.player.roleEnergy2 = GameScreen.player.maxEnergy;
                    }
                }
                // The raise is kept in maxHpBonus. For example, maxHp 900 gives 300 and a new
                // maxHp of 1200. hp is not changed.
                actor.maxHpBonus = (short) (actor.maxHp / 3);
                actor.maxHp += actor.maxHpBonus;
                GameScreen.showOverlay((byte) 0x01, (byte) 0x14, "完全恢复当前武器耐久并增加30%HP上限");
            }
            // When the last unit is spent, the slot is removed and true tells the caller that
            // indices have shifted.
            if (targetItem.count == 0) {
                this.items.removeElementAt(slotIdx);
                return true;
            }
        }
        return false;
    }

    /**
     * Applies the potion effect for itemId without touching the bag. It counts down
     * player.quickItemCount and returns true when that reaches 0. Ids 6 and up do nothing and return
     * false.
     */
    public final boolean useQuickItem(byte itemId, Player2 actor) {
        if (itemId < 6) {
            if (itemId < 3) {
                actor.hp += itemStats[itemId][3];
                if (actor.hp > actor.maxHp) {
                    actor.hp = actor.maxHp;
                }
                GameScreen.showOverlay((byte) 0x00, (byte) 0x14, "增加:" + itemStats[itemId][3] + "生命");
            } else if (itemId < 6) {
                actor.mp += itemStats[itemId][4];
                if (actor.mp > actor.maxMp) {
                    actor.mp = actor.maxMp;
                }
                GameScreen.showOverlay((byte) 0x00, (byte) 0x14, "增加:" + itemStats[itemId][4] + "魔法");
            }
            // The counter lives on GameScreen.player whatever actor is passed. A starting value of
            // 1 reaches 0 here and returns true.
            GameScreen.player.quickItemCount--;
            if (GameScreen.player.quickItemCount == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first slot of the given kind, whatever its count, and reports whether one
     * was found. The break stops the loop before it can run on shifted indices.
     */
    public final boolean removeItemType(byte kindId) {
        boolean found = false;
        for (int i = 0; i < this.items.size(); ++i) {
            if (((Slot) this.items.elementAt(i)).kind == kindId) {
                this.items.removeElementAt(i);
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Sets the limit and opens every slot below it. A lower value leaves earlier flags true and
     * drops no items. A value above slotOpen's 27 entries throws after maxSlots has already
     * changed.
     */
    public final void setCapacity(byte requested) {
        maxSlots   = requested;
        for (int j = 0; j < requested; ++j) {
            slotOpen[j] = true;
        }
    }

    /**
     * Drops the whole slot regardless of its count, with no item effect.
     */
    public final void removeAt(byte slotIdx) {
        items.removeElementAt(slotIdx);
    }

    /**
     * Spends one unit without applying any effect. Returns true when the slot was removed, which
     * moves later slots down by one.
     */
    public final boolean consumeAt(byte slotIdx) {
        Slot slotRef = (Slot) items.elementAt(slotIdx);

        slotRef.count--;
        boolean removedEntirely = false;
        if (slotRef.count == 0) {
            items.removeElementAt(slotIdx);
            removedEntirely = true;
        }
        return removedEntirely;
    }

}
