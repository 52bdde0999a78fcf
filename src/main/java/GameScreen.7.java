/*
 * Runs the in-game shop and bag screen, the quest sub-menu, the quest dialogue and list screen,
 * and an on-screen countdown, all drawn into the shared static offscreen context graphics with
 * sprite frames anchored at the canvas center. Each view pairs an input handler with a draw
 * method: handlers read keys through consumeRequest and update instance fields, and draw methods
 * only read those fields. Static fields such as player, map, taskStates and activeTrigger are shared
 * game state that these methods read and change directly. Handlers close their own view by
 * clearing shopOpen, subMenuOpen or taskMenuOpen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import java.util.Vector;

/**
 * Most state is static, so player, map, the font and the offscreen context are shared with code
 * outside this class, while per-view cursor and dialog state lives in instance fields.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Handles one key press on the shop and bag screen. shopCursor 0–11 addresses the shop slots in
     * shopItems, and 12–38 addresses the bag, where shopCursor - 12 indexes map.items and
     * map.slotOpen. The grid is three cells wide, so a row step is ±3. bagScroll is the first
     * visible bag row and three rows are visible; for example, bagScroll 1 shows bag positions 3
     * to 11.
     */
    private void handleBagInput()
    {
        // While the confirm dialog is open, keys only drive it; up and down both flip shopChoice
        // between 0 (confirm) and 1 (cancel).
        if (shopConfirmOpen)
        {
            // 确认对话框打开状态
            if (consumeRequest(KEY_UP))
            {
                if (shopChoice == 0)
                {
                    shopChoice = 1;
                }
                else
                {
                    shopChoice = 0;
                }
            }
            else if (consumeRequest(KEY_DOWN))
            {
                if (shopChoice == 0)
                {
                    shopChoice = 1;
                }
                else
                {
                    shopChoice = 0;
                }
            }
            else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT))
            {
                // Confirm commits the trade: shop slots buy and bag slots sell. Gold drops by
                // itemStats[kind][1] only when map.addItem accepts the item, so a failed add
                // leaves gold unchanged. Selling credits itemStats[kind][0], with the kind read
                // before consumeAt is called.
                if (shopChoice == 0)
                {
                    // 购买
                    if (shopCursor < 12)
                    {
                        // 购物
                        if (map.addItem(shopItems[shopCursor], 1))
                        {
                            // 扣钱
                            player.gold -= map.itemStats[shopItems[shopCursor]][1];
                            // 交易成功
                            showOverlay((byte) (0), (byte) (20), new StringBuffer("购买:").append(map.itemNames[shopItems[shopCursor]]).toString());
                        }
                    }
                    // 背包中出售
                    else
                    {
                        byte tmpType = ((Slot) map.items.elementAt(shopCursor - 12)).kind;
                        map.consumeAt((byte) (shopCursor - 12));
                        // 获得金币
                        player.gold += map.itemStats[tmpType][0];
                        // 交易成功
                        showOverlay((byte) (0), (byte) (20), new StringBuffer("获得金币:").append(map.itemStats[tmpType][0]).toString());
                    }
                }
                // Whether or not the trade went through, the dialog closes and the choice resets
                // to confirm for the next time it opens.
                shopConfirmOpen = false;
                shopChoice = 0;
            }
            else if (consumeRequest(keyRightSoft))
            {
                // 关闭确认对话框
                shopConfirmOpen = false;
                shopChoice = 0;
            }
        }
        else
        {
            // Left steps back one cell and stops at 0; leaving the bag into the shop area never
            // scrolls.
            if (consumeRequest(KEY_LEFT))
            {
                // 移动光标
                if (shopCursor > 0)
                {
                    shopCursor--;
                }
                // The window scrolls up when the cursor lands on the last cell of the row just
                // above it. For example, with bagScroll 1, shopCursor 15 -> 14 gives bag position 2,
                // which equals 1*3-1, so bagScroll becomes 0.
                if (shopCursor >= 12)
                {
                    // 向上滚动
                    if ((shopCursor - 12) == (bagScroll * 3 - 1))
                    {
                        bagScroll--;
                    }
                }
                cursorTimer = 0;
            }
            else if (consumeRequest(KEY_RIGHT))
            {
                // Single-cell forward step. In the shop area it always moves, including from 11
                // into the bag. Inside the bag it only moves when map.slotOpen marks the next
                // position as open, so the cursor cannot enter closed slots. shopCursor stops at 38.
                if (!(shopCursor >= 12 && shopCursor - 12 < 38) || map.slotOpen[shopCursor - 12 + 1])
                {
                    // 移动光标
                    if (shopCursor < 38)
                        shopCursor++;
                    // Scrolls down when the cursor reaches the first cell of the row just below
                    // the window. For example, with bagScroll 0, reaching bag position 9 (shopCursor
                    // 21) sets bagScroll to 1.
                    if (shopCursor >= 12)
                    {
                        // 向下滚动
                        if ((shopCursor - 12) == (bagScroll + 3) * 3)
                        {
                            bagScroll++;
                        }
                    }
                    cursorTimer = 0;
                }
            }
            else if (consumeRequest(KEY_UP))
            {
                // 移动光标
                if (shopCursor >= 3)
                    shopCursor -= 3;
                // Row up only moves from shopCursor 3 or more, so the top shop row stays put.
                // bagScroll drops by one when the new bag position lies between bagScroll - 1 and
                // bagScroll*3 - 1. For example, bagScroll 1 and shopCursor 15 -> 12 gives position
                // 0, inside 0..2, so bagScroll becomes 0.
                if (shopCursor >= 12)
                {
                    // 向上滚动
                    if ((shopCursor - 12) >= bagScroll - 1 && (shopCursor - 12) <= bagScroll * 3 - 1)
                    {
                        bagScroll--;
                    }
                }
                cursorTimer = 0;
            }
            else if (consumeRequest(KEY_DOWN))
            {
                // Row down: inside the bag, the cell three ahead must be open in map.slotOpen when
                // it is below position 39, while the shop area moves freely. shopCursor only grows
                // while below 36, so it never passes 38.
                if (!(shopCursor >= 12 && shopCursor - 12 + 3 < 39) || map.slotOpen[shopCursor - 12 + 3])
                {
                    // 移动光标
                    if (shopCursor < 36)
                        shopCursor += 3;
                    // Scrolls when the new position falls in row bagScroll + 3, the first row
                    // below the window. For example, with bagScroll 0, moving from bag position 6
                    // to 9 lands in 9..11 and sets bagScroll to 1.
                    if (shopCursor >= 12)
                    {
                        // 向下滚动
                        if ((shopCursor - 12) >= (bagScroll + 3) * 3 && (shopCursor - 12) <= (bagScroll + 3 + 1) * 3 - 1)
                        {
                            bagScroll++;
                        }
                    }
                    cursorTimer = 0;
                }
            }
            else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT))
            {
                // 商店格子
                if (shopCursor < 12)
                {
                    // Buying first needs a free bag slot: when the bag already holds maxSlots
                    // items, only a notice is shown and no dialog opens.
                    if (map.items.size() >= map.maxSlots)
                    {
                        // 弹出对话框
                        showOverlay((byte) (0), (byte) (1), null);
                    }
                    else
                    {
                        // 检查金钱是否充足
                        if (player.gold >= map.itemStats[shopItems[shopCursor]][1])
                        { //防止重复购买任务道具
                            // Set when any carried item has kind 15. That kind may be bought only
                            // while none is carried, so a second purchase is refused before the
                            // dialog opens.
                            boolean isEmptyBagSlot = false;
                            for (int i = 0; i < map.items.size(); i++)
                            {
                                if (((Slot) map.items.elementAt(i)).kind == 15)
                                {
                                    isEmptyBagSlot = true;
                                }
                            }
                            if (shopItems[shopCursor] == 15 && isEmptyBagSlot)
                            {
                                showOverlay((byte) (0), (byte) (20), new StringBuffer("只能购买一个").append(map.itemNames[shopItems[shopCursor]]).toString());
                                return;
                            }
                            // 购买确认窗
                            shopConfirmOpen = true;
                            shopChoice = 0;
                        }
                        else
                        {
                            // 弹出提示
                            showOverlay((byte) (0), (byte) (20), "金钱不足");
                        }
                    }
                }
                // 背包格子
                else if (shopCursor - 12 < map.items.size())
                {
                    // 检查物品类型
                    byte tmpType = ((Slot) map.items.elementAt(shopCursor - 12)).kind;
                    // Kinds 6 to 11 and 20 and above cannot be sold. Empty bag cells past
                    // map.items.size() ignore the key entirely.
                    if ((tmpType >= 6 && tmpType <= 11) || tmpType >= 20)
                    {
                        // 弹出提示
                        showOverlay((byte) (0), (byte) (20), "无法出售");
                    }
                    else
                    {
                        // 出售确认窗
                        shopConfirmOpen = true;
                        shopChoice = 0;
                    }
                }
            }
            else if (consumeRequest(keyRightSoft))
            {
                // 关闭背包
                shopOpen = false;
                // Closing the bag also resets the cursor to the first shop slot.
                shopCursor = 0;
            }
        }
    }

    /**
     * 绘制背包界面
     */
    private void drawBagItems()
    {
        // Draws frame 9, the page frame saveSlot + 39 and frame 42, all at the canvas center, so
        // their placement comes from the frames themselves.
        panelSprite.drawFrame(screenWidth >> 1, screenHeight >> 1, 9, 0, 0, graphics);
        panelSprite.drawFrame(screenWidth >> 1, screenHeight >> 1, saveSlot + 39, 0, 0, graphics);
        panelSprite.drawFrame(screenWidth >> 1, screenHeight >> 1, 42, 0, 0, graphics);
        // Each enabled slot shows its slotAmounts count as white text, one slot every 48 pixels
        // down, followed by its frame i + 10. The clip is set before the text so the text area
        // starts at the count column.
        for (byte i = 0; i < GameScreen.maxSlotCount; i++)
        {
            if (slotHasSave[i])
            {
                // 设定绘制区域
                graphics.setClip((screenWidth >> 1) + 25, (screenHeight >> 1) - 48, screenWidth >> 1, screenHeight >> 1);
                graphics.setColor(0xFFFFFF);
                graphics.drawString(new StringBuffer().append(slotAmounts[i]).toString(), (screenWidth >> 1) + 25, ((screenHeight >> 1) - 48) + i * 48, 0);
                panelSprite.drawFrame(screenWidth >> 1, screenHeight >> 1, i + 10, 0, 0, graphics);
            }
        }
        if (saveConfirmOpen)
        {
            // The confirm-popup frame is offset by three per slot; for example, saveSlot 1 and
            // saveConfirmChoice 2 draw frame 18.
            panelSprite.drawFrame(screenWidth >> 1, screenHeight >> 1, (saveConfirmChoice + 13) + saveSlot * 3, 0, 0, graphics);
        }
    }

    /**
     * 二级菜单
     */
    private void openSubMenu()
    {
        // Opens the quest sub-menu with the first row highlighted and the pending yes/no choice
        // set to yes.
        subMenuOpen = true;
        subMenuRow = 0;
        subConfirmChoice = 0;
    }

    /**
     * 绘制任务菜单
     */
    private void drawSubMenu()
    {
        // Frame 22 is the menu body and subMenuRow*3 + 23 is the highlight for the selected row.
        // Each row owns three consecutive frames: the plain highlight and the yes and no variants
        // drawn further down.
        panelSprite.drawFrame(screenWidth >> 1, screenHeight >> 1, 22, 0, 0, graphics);

        panelSprite.drawFrame(screenWidth >> 1, screenHeight >> 1, subMenuRow * 3 + 23, 0, 0, graphics);

        drawBackButton(195, 264);

        // 选取要显示的三项
        int i = 0;
        // Which three quests are listed depends on player.posY: above 500 shows quests 0–2,
        // otherwise 3–5. Only quests that checkQuest reports get their frame j + 32.
        if (player.posY > 500)
        {
            i = 0;
        }
        else
        {
            i = 3;
        }
        for (byte j = (byte) i; j < i + 3; j++)
        {
            if (checkQuest(j))
            {
                panelSprite.drawFrame(screenWidth >> 1, screenHeight >> 1, j + 32, 0, 0, graphics);
            }
        }
        if (subConfirmOpen)
        {
            if (subConfirmChoice == 0)
            {
                panelSprite.drawFrame(screenWidth >> 1, screenHeight >> 1, subMenuRow * 3 + 24, 0, 0, graphics);
            }
            else if (subConfirmChoice == 1)
            {
                panelSprite.drawFrame(screenWidth >> 1, screenHeight >> 1, subMenuRow * 3 + 25, 0, 0, graphics);
            }
        }
    }

    /**
     * Handles keys for the quest sub-menu. Without the dialog, up and down keep subMenuRow within
     * 0..2. Fire opens the yes/no dialog for the selected row, using the same posY > 500 rule as
     * drawSubMenu to map the row to quest subMenuRow or subMenuRow + 3.
     */
    private void handleSubMenuInput()
    {
        if (subConfirmOpen)
        {
            if (consumeRequest(KEY_UP))
            {
                if (subConfirmChoice == 0)
                {
                    subConfirmChoice = 1;
                }
                else
                {
                    subConfirmChoice = 0;
                }
            }
            else if (consumeRequest(KEY_DOWN))
            {
                if (subConfirmChoice == 0)
                {
                    subConfirmChoice = 1;
                }
                else
                {
                    subConfirmChoice = 0;
                }
            }
            else if (consumeRequest(KEY_FIRE))
            {
                if (subConfirmChoice == 0)
                {
                    // Confirming yes: when bossReady is set, it requests screen 17 and clears
                    // the flag. Otherwise the player receives item 9, and only if addItem succeeds
                    // are both menus closed and the overlay started.
                    if (bossReady)
                    {
                        requestScreen((byte) 17, (byte) 17);
                        bossReady = false;
                    }
                    else if (map.addItem(9, 1))
                    {
                        // Here the overlay index is subMenuRow when posY is above 200 and subMenuRow +
                        // 3 otherwise; for example, row 1 at posY 150 passes 4.
                        if (player.posY > 200)
                        {
                            subConfirmOpen = false;
                            subMenuOpen = false;
                            setOverlay(subMenuRow, LOAD_NEXT_STAGE);
                        }
                        else
                        {
                            subConfirmOpen = false;
                            subMenuOpen = false;
                            setOverlay((byte) (subMenuRow + 3), LOAD_NEXT_STAGE);
                        }
                    }
                    else
                    {
                        // 背包满了,无法自动获得回城卷
                        showOverlay((byte) (1), (byte) (20), "背包已满,无法自动获得回城卷");
                    }
                }
                else if (subConfirmChoice == 1)
                {
                    // Choosing no just closes the dialog and puts the choice back on yes.
                    subConfirmChoice = 0;
                    subConfirmOpen = false;
                }
            }
            else if (consumeRequest(keyRightSoft))
            {
                subConfirmOpen = false;
            }
        }
        else
        {
            if (consumeRequest(KEY_UP))
            {
                if (subMenuRow > 0)
                {
                    subMenuRow--;
                }
            }
            else if (consumeRequest(KEY_DOWN))
            {
                if (subMenuRow < 2)
                {
                    subMenuRow++;
                }
            }
            else if (consumeRequest(KEY_FIRE))
            {
                if (player.posY > 500)
                {
                    if (checkQuest(subMenuRow))
                    {
                        subConfirmOpen = true;
                        subConfirmChoice = 0;
                    }
                    else
                    {
                        // 弹出提示
                        showOverlay((byte) (0), (byte) (20), "尚未接到此任务");
                    }
                }
                else
                {
                    if (checkQuest((byte) (subMenuRow + 3)))
                    {
                        subConfirmOpen = true;
                        subConfirmChoice = 0;
                    }
                    else
                    {
                        // 弹出提示
                        showOverlay((byte) (0), (byte) (20), "尚未接到此任务");
                    }
                }
            }
            // 关闭菜单
            else if (consumeRequest(keyRightSoft))
            {
                subMenuOpen = false;
            }
        }
    }

    /**
     * Opens the quest screen in list mode (taskMenuMode 1) with the dialogue pointers reset and
     * the cursor on the first quest.
     */
    private void startTaskMenu()
    {
        taskMenuMode = 1;
        taskMenuOpen = true;
        questDialogLine = 0;
        textOffset = 0;
        taskConfirmOpen = false;
        taskRow = 0;
        // lastKey is the number of selectable rows: the queued quest count, capped at 7. For
        // example, 10 queued quests still allow only rows 0–6.
        lastKey = (byte) eventQueue.size();
        if (lastKey > 7)
        {
            lastKey = 7;
        }
    }

    /**
     * 绘制任务界面：对话 或 任务列表
     */
    private void drawTaskMenu()
    {
        // Renders whichever task view taskMenuMode selects. Any exception, such as elementAt
        // failing on an empty eventQueue, is caught and logged with the current state instead of
        // leaving this method.
        try
        {
            switch (taskMenuMode)
            {
                case 0://NPC 对话
                    // Dialogue mode draws the current line menuTexts[questDialogLine]; questDialogLine serves as
                    // the line index.
                    drawDialogText(menuTexts[questDialogLine]);
                    break;
                case 1:
                    // List mode draws a translucent backdrop, the panel, a four-frame flag
                    // animation driven by animFrame, and the map for the touched NPC as frame
                    // activeTrigger + 77.
                    GameHelper.drawBevelBox(0xCEA57B, 0xCEA57B, 0, 0, screenWidth, screenHeight, graphics);
                    uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 52, 0, 0, graphics); //任务提示框
                    uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) - 5, 57, animFrame % 4, 0, graphics);//绘制旗子
                    uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, activeTrigger + 77, 0, 0, graphics);//绘制关卡地图
                    // Quest rows are 19 pixels apart. eventQueue holds quest IDs as strings, and
                    // they are parsed again on every draw.
                    int _questId = 0;//任务在questTable中的ID
                    int startX = screenWidth / 2 + 10;
                    int startF = screenWidth / 2 - 10;
                    int indexY2 = (screenHeight >> 1) + 40;//说明框y坐标
                    int j2 = screenWidth - 20;//说明框宽度
                    for (int j = 0; j < eventQueue.size(); j++)
                    {
                        // 获得任务ID
                        _questId = Integer.parseInt(((String) eventQueue.elementAt(j)));
                        graphics.setClip(startX, 5, startF, 152);
                        // Titles skip their first three characters, the (主) or (支) tag, which the
                        // check below turns into a main or side marker frame.
                        GameHelper.drawWrappedText(0, QuestData.questTable[_questId][0].substring(3), (short) (startF + 100), (short) startX, (short) (j * 19 + 5), (short) (0), graphics, font);

                        //检查是主线还是支线
                        if (QuestData.questTable[_questId][0].startsWith("(主)"))
                        {
                            uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + j * 19, 53, 0, 0, graphics); //绘制主线
                        }
                        else if (QuestData.questTable[_questId][0].startsWith("(支)"))
                        {
                            uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + j * 19, 54, 0, 0, graphics); //绘制支线
                        }
                        // taskStates values used here: 2 draws the accepted mark and 3 the
                        // ready-to-submit mark. State 1 is the one offered for acceptance below.
                        if (taskStates[_questId] == 2)
                        {
                            // 已接受任务标记
                            uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + j * 19, 85, 0, 0, graphics);
                        }
                        else if (taskStates[_questId] == 3)
                        {
                            // 可提交任务标记
                            uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + j * 19, 86, 0, 0, graphics);
                        }
                    }

                    //绘制选中任务的说明
                    _questId = Integer.parseInt(((String) eventQueue.elementAt(taskRow)));
                    // 文本宽度不超过说明框的一半时缩进
                    int y2 = (new StringBuffer(String.valueOf(QuestData.questTypeLabel)).append(QuestData.questTable[_questId][1]).toString().length() * charWidth <=
                            j2 / 2
                                    ? screenWidth >> 2
                                    : 0);
                    // The description is the label plus the quest text. When its width (length ×
                    // charWidth) is at most half the box width j2, it is indented by screenWidth / 4.
                    // For example, with screenWidth 240 and charWidth 12, j2 is 220, so a 9-character
                    // text (108 ≤ 110) starts 60 pixels in.
                    graphics.setClip(10, indexY2, j2, 100);
                    GameHelper.drawWrappedText(0, new StringBuffer(String.valueOf(QuestData.questTypeLabel)).append(QuestData.questTable[_questId][1]).toString(), (short) j2, (short) 10, (short) (indexY2 + 25), (short) (y2), graphics, font);

                    // 接受或提交
                    if (taskStates[_questId] == 1)
                    {
                        // 绘制接受任务
                        GameHelper.drawConfirmDialog((screenWidth - charWidth * 7) / 2, screenHeight - lineHeight - 4, charWidth * 7, lineHeight + 4, 0, "按5键接受任务", graphics, font);
                    }
                    else if (taskStates[_questId] == 3)
                    {
                        // 绘制提交任务
                        GameHelper.drawConfirmDialog((screenWidth - charWidth * 7) / 2, screenHeight - lineHeight - 4, charWidth * 7, lineHeight + 4, 0, "按5键提交任务", graphics, font);
                    }
                    // 绘制返回功能
                    GameHelper.drawConfirmDialog(screenWidth - charWidth * 2 - 4, screenHeight - lineHeight - 4, charWidth * 2 + 4, lineHeight + 4, 0, "返回", graphics, font);

                    // The cursor and the yes/no popups follow taskRow. taskAccepting
                    // selects accept popup frames 55/56 or submit popup frames 83/84.
                    uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + taskRow * 19, 58, 0, 0, graphics); //绘制选择光标
                    if (taskConfirmOpen)
                    {
                        if (taskAccepting)
                        {
                            if (taskConfirmChoice == 0)
                            {
                                uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + taskRow * 19, 55, 0, 0, graphics);
                            }
                            else if (taskConfirmChoice == 1)
                            {
                                uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + taskRow * 19, 56, 0, 0, graphics);
                            }
                        }
                        else
                        {
                            if (taskConfirmChoice == 0)
                            {
                                uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + taskRow * 19, 83, 0, 0, graphics);
                            }
                            else if (taskConfirmChoice == 1)
                            {
                                uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + taskRow * 19, 84, 0, 0, graphics);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

        }
        catch (Exception e)
        {
            GameHelper.logMessage(new StringBuffer("任务状态ID:").append(taskMenuMode).toString());
            e.printStackTrace();
        }

    }

    /**
     * 任务界面按键处理：对话翻页、任务列表选择、接受或提交任务
     */
    private void updateTaskMenu()
    {
        // Handles keys for both task views; exceptions are logged with the state, as in
        // drawTaskMenu.
        try
        {
            switch (taskMenuMode)
            {
                case 0://对话文本

                    // Dialogue mode advances on fire or the left soft key: first through the pages
                    // of a long line, then through the lines. After the last line it applies the
                    // outcome.
                    if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT))
                    {
                        String tmpStr = menuTexts[questDialogLine].substring(textOffset);
                        // availWidth is how many characters one page shows, two lines' worth of
                        // the text area plus one. For screenWidth 240, margin 10 and charWidth 12:
                        // 220 * 2 / 12 + 1 = 37, so a 50-character remainder advances textOffset
                        // by 37.
                        int availWidth = (screenWidth - margin * 2) * 2 / charWidth + 1;
                        if (tmpStr.length() > availWidth)
                        {
                            // 文本过长，显示下一段
                            textOffset += availWidth;
                        }
                        else if (questDialogLine < menuTexts.length - 1)
                        {
                            // 重置指针
                            textOffset = 0;
                            // 跳入下一句
                            questDialogLine++;
                        }
                        else
                        {     //一段文本全部读完
                            // taskAccepting tells which flow started the dialogue. Accepting sets
                            // the quest to state 2 and refreshes the list, with a notice only for
                            // quest IDs below 30; submitting hands off to completeTask.
                            if (taskAccepting)
                            {   // 接受任务
                                taskStates[selectedQuest] = 2;
                                if (selectedQuest < 30)
                                    showOverlay((byte) (1), (byte) (20), "接受任务");
                                //更新任务菜单列表信息
                                refreshLevelList(false);
                            }
                            else
                            {
                                // 提交任务
                                completeTask();
                            }
                            // Both outcomes close the task view and reset the pointers, so the
                            // next dialogue starts at its first line.
                            taskMenuOpen = false;
                            questDialogLine = 0;
                            textOffset = 0;
                        }
                    }
                    break;

                // 任务界面
                case 1:
                    // The highlighted quest ID is parsed up front because both the popup branch
                    // and the list branch need it.
                    int _questId = Integer.parseInt(((String) eventQueue.elementAt(taskRow)));
                    if (taskConfirmOpen)
                    {
                        if (consumeRequest(KEY_UP))
                        {
                            // 切换选项
                            if (taskConfirmChoice == 0)
                            {
                                taskConfirmChoice = 1;
                            }
                            else
                            {
                                taskConfirmChoice = 0;
                            }
                        }
                        else if (consumeRequest(KEY_DOWN))
                        {
                            if (taskConfirmChoice == 0)
                            {
                                taskConfirmChoice = 1;
                            }
                            else
                            {
                                taskConfirmChoice = 0;
                            }
                        }
                        else if (consumeRequest(KEY_FIRE))
                        {
                            if (taskConfirmChoice == 0) //确认
                            {
                                taskConfirmOpen = false;
                                // Yes in the popup stores the quest in selectedQuest and switches
                                // to dialogue mode. The dialogue lines for NPC activeTrigger are copied
                                // from QuestData: column 2 of questTriggers picks the accept
                                // dialogue and column 4 the submit dialogue.
                                selectedQuest = _questId;
                                taskMenuMode = 0;

                                if (taskStates[_questId] == 1)
                                {
                                    // 接受任务的对话
                                    int contentCount = QuestData.dialogueLines[activeTrigger][QuestData.questTriggers[selectedQuest][2]].length;
                                    // An empty dialogue leaves menuTexts null instead of a
                                    // zero-length array.
                                    if (contentCount == 0)
                                    {
                                        menuTexts = null;
                                    }
                                    else
                                    {
                                        menuTexts = new String[contentCount];
                                        System.arraycopy(QuestData.dialogueLines[activeTrigger][QuestData.questTriggers[selectedQuest][2]], 0, menuTexts, 0,
                                                QuestData.dialogueLines[activeTrigger][QuestData.questTriggers[selectedQuest][2]].length);
                                    }
                                }
                                else if (taskStates[_questId] == 3)
                                {
                                    // 提交任务的对话
                                    int contentCount = QuestData.submitDialogueLines[activeTrigger][QuestData.questTriggers[selectedQuest][4]].length;
                                    if (contentCount == 0)
                                    {
                                        menuTexts = null;
                                    }
                                    else
                                    {
                                        menuTexts = new String[contentCount];
                                        System.arraycopy(QuestData.submitDialogueLines[activeTrigger][QuestData.questTriggers[selectedQuest][4]], 0, menuTexts, 0,
                                                QuestData.submitDialogueLines[activeTrigger][QuestData.questTriggers[selectedQuest][4]].length);
                                    }
                                }
                                // 没有提交对话时直接提交
                                if (taskStates[_questId] == 3 && menuTexts == null)
                                {
                                    // A submit with no dialogue completes at once and closes the
                                    // view, without stepping through any dialogue lines.
                                    taskMenuOpen = false;
                                    completeTask();
                                }
                            }
                            else if (taskConfirmChoice == 1)
                            {
                                // 退出
                                taskConfirmOpen = false;
                            }
                        }
                        else if (consumeRequest(keyRightSoft))
                        {
                            taskConfirmOpen = false;
                        }
                    }
                    else
                    {
                        if (consumeRequest(KEY_UP))
                        {
                            if (taskRow > 0)
                            {
                                taskRow--;
                            }
                        }
                        else if (consumeRequest(KEY_DOWN))
                        {
                            // The cursor is limited to rows 0..lastKey-1.
                            if (taskRow < lastKey - 1)
                            {
                                taskRow++;
                            }
                        }
                        else if (consumeRequest(KEY_FIRE))
                        {
                            // Fire opens the popup only for state 1 (accept) and state 3 (submit);
                            // a quest in state 2 ignores the key.
                            if (taskStates[_questId] == 1)
                            {
                                // 弹出接受任务菜单
                                taskAccepting = true;
                                taskConfirmOpen = true;
                                taskConfirmChoice = 0;
                            }
                            else if (taskStates[_questId] == 3)
                            {
                                // 弹出提交任务菜单
                                taskAccepting = false;
                                taskConfirmOpen = true;
                                taskConfirmChoice = 0;
                            }
                        }
                        else if (consumeRequest(keyRightSoft))
                        {
                            // 关闭任务界面
                            taskMenuOpen = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            GameHelper.logMessage(new StringBuffer("TaskState_err=").append(taskMenuMode).toString());
            e.printStackTrace();
        }

    }

    /** 倒计时 */
    private static void drawCountdown()
    {
        // The timer is drawn whenever minutes or seconds remain but only ticks while screenState
        // is 30. Once both reach 0, it is neither updated nor drawn.
        if (timerMinutes > 0 || timerSeconds > 0)
        {
            // 仅在该屏幕状态下计时
            if (screenState == 30)
            {
                // timerTicks runs from 15 down to -1 before a second is taken, so each second lasts
                // 17 calls. Likewise, seconds run down to -1 before a minute is taken, and then
                // reload to 60.
                if (timerSeconds >= 0)
                {
                    if (timerTicks >= 0)
                    {
                        timerTicks--;
                    }
                    else
                    {
                        timerSeconds--;
                        timerTicks = 15;
                    }
                }
                else
                {
                    timerMinutes--;
                    timerSeconds = 60;
                }
            }
            // 绘制倒计时数字
            int xmove = (screenWidth >> 1) - 16;
            // Minutes are drawn first, then a white colon, then the seconds 36 pixels to the
            // right.
            GameHelper.drawNumber(xmove, 50, 16, timerMinutes, 0, PlayerEffects.uiBank, 0, false, graphics);
            graphics.setClip(xmove - 5, 50 - 12, 100, 50);
            graphics.setColor(0xFFFFFF);
            graphics.drawString(":", xmove + 9, 50, 33);
            // 补零
            if (timerSeconds < 10)
            {
                // Seconds below 10 get a leading 0 drawn 14 pixels left of the seconds, so 7 shows
                // as 07.
                GameHelper.drawNumber(xmove + 36 - 14, 50, 16, 0, 0, PlayerEffects.uiBank, 0, true, graphics);
            }
            xmove += 36;
            GameHelper.drawNumber(xmove, 50, 16, timerSeconds, 0, PlayerEffects.uiBank, 0, true, graphics);
        }
    }

}
