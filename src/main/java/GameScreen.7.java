/*
 * Runs the in-game shop and bag screen, the quest sub-menu, the quest dialogue and list screen,
 * and an on-screen countdown, all drawn into the shared static offscreen context gOffscreen with
 * sprite frames anchored at the canvas center. Each view pairs an input handler with a draw
 * method: handlers read keys through consumeRequest and update instance fields, and draw methods
 * only read those fields. Static fields such as player, map, taskStates and chapter are shared
 * game state that these methods read and change directly. Handlers close their own view by
 * clearing bagState, isSelected or taskMenuVisible.
 */
import com.game.engine.gfx.BaseCanvas;
import com.game.engine.gfx.GameFont;
import com.game.engine.gfx.GraphicsContext;
import java.util.Vector;

/**
 * Most state is static, so player, map, the font and the offscreen context are shared with code
 * outside this class, while per-view cursor and dialog state lives in instance fields.
 */
public final class GameScreen extends BaseCanvas implements Runnable
{
    /** 离屏画笔 */
    public static GraphicsContext gOffscreen;
    /** 字体 */
    public static GameFont font;
    /** 画布区域宽度 */
    public static int areaW;
    /** 画布区域高度 */
    public static int areaH;
    /** 字符宽度 */
    public static int charWidth;
    /** 行高 */
    public static int lineHeight;

    /** 角色玩家 */
    public static Player player;
    /** Inventory仓库 */
    public static Inventory map;
    /** 任务界面图片 */
    public static SpriteSheet taskImgs;
    /** 光标图片 */
    public static SpriteSheet cursorImgs;
    /** 光标计时，移动光标时清零 */
    public static int cursorTimer;

    /**
     * Key codes are copied once from keyCodeTable when the class initializes. In the bag handler
     * KEY_DOWN steps the cursor by a single cell, while KEY_DOWN2 steps a whole row.
     */
    public static final byte KEY_LEFTSOFT  = GameScreen.keyCodeTable[8];   // 左软键
    public static final byte KEY_CANCEL2   = GameScreen.keyCodeTable[9];   // 右软键
    public static final byte KEY_UP        = GameScreen.keyCodeTable[11];  // 方向键上     UP
    public static final byte KEY_DOWN2     = GameScreen.keyCodeTable[12];  // 方向键下     DOWN
    public static final byte KEY_LEFT      = GameScreen.keyCodeTable[13];  // 方向键左     LEFT
    public static final byte KEY_DOWN      = GameScreen.keyCodeTable[14];  // 方向键右     RIGHT
    public static final byte KEY_FIRE      = GameScreen.keyCodeTable[15];  // 中间键       MIDDLE

    /** 当前屏幕状态 */
    public static byte screenState = 0;

    /** 动画帧,用于绘制动画 */
    public static int animFrame = 0;

    /** 格子数量 */
    private static byte maxSlotCount = 3;
    /** 格子中物品数量 */
    public static byte[] slotAmounts = new byte[GameScreen.maxSlotCount];
    /** 当前章节 */
    public static byte chapter = 0;
    /** 是否可以打BOSS */
    public static boolean bossAvailable = false;
    /**
     * Passed as the second argument to setOverlay when a quest is confirmed in the sub-menu.
     */
    public static byte interactFrame = 3;
    /** 当前选中的任务ID */
    private static int currentStage = 0;
    /** 当前对话行 */
    private static byte bagSize = 0;
    /** 倒计时：分 */
    private static byte gameSpeedSec2 = 2;
    /** 倒计时：秒 */
    private static byte autoSaveT = 60;
    /** 倒计时：每秒内的帧计数 */
    private static byte saveSec = 15;
    /** 任务状态 */
    public static byte[] taskStates = new byte[QuestData.transitionCount];

    /** 标识任务菜单是否打开 */
    private boolean isSelected = false;
    /** 任务菜单当前选中项 */
    private byte maxIndex = 0;
    /** 标识确认对话框是否弹出 */
    private boolean isConfirmDialogVisible = false;
    /** 确认对话框中的选项 */
    private byte taskIndex = 0;
    /** 背包界面页 */
    private byte bagPage = 0;
    /** 标识格子是否显示 */
    private boolean[] slotEnabled = new boolean[GameScreen.maxSlotCount];
    /** 标识是否绘制物品动画 */
    private boolean isItemMoved = false;
    /** 物品动画帧 */
    private byte itemNum = 0;
    /** 标识背包打开 */
    private boolean bagState = false;
    /** 背包光标位置 */
    private byte bagIndex = 0;
    /** 商店出售的道具 */
    public byte[] refreshItems;
    /** 背包滚动行 */
    private byte scrollRow;
    /** 标识确认对话框是否弹出 */
    private boolean isConfirming;
    /** 选项是确认 还是 取消 */
    private byte dialogChoice;
    /** 文本左右边距 */
    public int textMargin;
    /** 标识任务界面是否显示 */
    private boolean taskMenuVisible;
    /** 当前对话行已显示的字符位置 */
    private int textOffset;
    /** 对话文本 */
    private String[] menuTexts;
    /** 任务界面状态：0 对话，1 任务列表 */
    private byte afterTask_State;
    /** 任务列表光标位置 */
    private byte currentOrderIndex;
    /** 任务列表可选项数量 */
    private byte lastKey;
    /** 标识任务确认菜单是否弹出 */
    private boolean kks;
    /** true 为接受任务，false 为提交任务 */
    private boolean onaccessible;
    /** 任务确认菜单中的选项 */
    private byte confirmChoice;
    /** 任务ID列表 */
    public Vector eventQueue;

    /**
     * Handles one key press on the shop and bag screen. bagIndex 0–11 addresses the shop slots in
     * refreshItems, and 12–38 addresses the bag, where bagIndex - 12 indexes map.items and
     * map.slotOpen. The grid is three cells wide, so a row step is ±3. scrollRow is the first
     * visible bag row and three rows are visible; for example, scrollRow 1 shows bag positions 3
     * to 11.
     */
    private void handleBagInput()
    {
        // While the confirm dialog is open, keys only drive it; up and down both flip dialogChoice
        // between 0 (confirm) and 1 (cancel).
        if (isConfirming)
        {
            // 确认对话框打开状态
            if (consumeRequest(KEY_UP))
            {
                if (dialogChoice == 0)
                {
                    dialogChoice = 1;
                }
                else
                {
                    dialogChoice = 0;
                }
            }
            else if (consumeRequest(KEY_DOWN2))
            {
                if (dialogChoice == 0)
                {
                    dialogChoice = 1;
                }
                else
                {
                    dialogChoice = 0;
                }
            }
            else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT))
            {
                // Confirm commits the trade: shop slots buy and bag slots sell. Gold drops by
                // itemStats[kind][1] only when map.addItem accepts the item, so a failed add
                // leaves gold unchanged. Selling credits itemStats[kind][0], with the kind read
                // before consumeAt is called.
                if (dialogChoice == 0)
                {
                    // 购买
                    if (bagIndex < 12)
                    {
                        // 购物
                        if (map.addItem(refreshItems[bagIndex], 1))
                        {
                            // 扣钱
                            player.gold -= map.itemStats[refreshItems[bagIndex]][1];
                            // 交易成功
                            showOverlay((byte) (0), (byte) (20), new StringBuffer("购买:").append(map.itemNames[refreshItems[bagIndex]]).toString());
                        }
                    }
                    // 背包中出售
                    else
                    {
                        byte tmpType = ((Item) map.items.elementAt(bagIndex - 12)).kind;
                        map.consumeAt((byte) (bagIndex - 12));
                        // 获得金币
                        player.gold += map.itemStats[tmpType][0];
                        // 交易成功
                        showOverlay((byte) (0), (byte) (20), new StringBuffer("获得金币:").append(map.itemStats[tmpType][0]).toString());
                    }
                }
                // Whether or not the trade went through, the dialog closes and the choice resets
                // to confirm for the next time it opens.
                isConfirming = false;
                dialogChoice = 0;
            }
            else if (consumeRequest(KEY_CANCEL2))
            {
                // 关闭确认对话框
                isConfirming = false;
                dialogChoice = 0;
            }
        }
        else
        {
            // Left steps back one cell and stops at 0; leaving the bag into the shop area never
            // scrolls.
            if (consumeRequest(KEY_LEFT))
            {
                // 移动光标
                if (bagIndex > 0)
                {
                    bagIndex--;
                }
                // The window scrolls up when the cursor lands on the last cell of the row just
                // above it. For example, with scrollRow 1, bagIndex 15 -> 14 gives bag position 2,
                // which equals 1*3-1, so scrollRow becomes 0.
                if (bagIndex >= 12)
                {
                    // 向上滚动
                    if ((bagIndex - 12) == (scrollRow * 3 - 1))
                    {
                        scrollRow--;
                    }
                }
                cursorTimer = 0;
            }
            else if (consumeRequest(KEY_DOWN))
            {
                // Single-cell forward step. In the shop area it always moves, including from 11
                // into the bag. Inside the bag it only moves when map.slotOpen marks the next
                // position as open, so the cursor cannot enter closed slots. bagIndex stops at 38.
                if (!(bagIndex >= 12 && bagIndex - 12 < 38) || map.slotOpen[bagIndex - 12 + 1])
                {
                    // 移动光标
                    if (bagIndex < 38)
                        bagIndex++;
                    // Scrolls down when the cursor reaches the first cell of the row just below
                    // the window. For example, with scrollRow 0, reaching bag position 9 (bagIndex
                    // 21) sets scrollRow to 1.
                    if (bagIndex >= 12)
                    {
                        // 向下滚动
                        if ((bagIndex - 12) == (scrollRow + 3) * 3)
                        {
                            scrollRow++;
                        }
                    }
                    cursorTimer = 0;
                }
            }
            else if (consumeRequest(KEY_UP))
            {
                // 移动光标
                if (bagIndex >= 3)
                    bagIndex -= 3;
                // Row up only moves from bagIndex 3 or more, so the top shop row stays put.
                // scrollRow drops by one when the new bag position lies between scrollRow - 1 and
                // scrollRow*3 - 1. For example, scrollRow 1 and bagIndex 15 -> 12 gives position
                // 0, inside 0..2, so scrollRow becomes 0.
                if (bagIndex >= 12)
                {
                    // 向上滚动
                    if ((bagIndex - 12) >= scrollRow - 1 && (bagIndex - 12) <= scrollRow * 3 - 1)
                    {
                        scrollRow--;
                    }
                }
                cursorTimer = 0;
            }
            else if (consumeRequest(KEY_DOWN2))
            {
                // Row down: inside the bag, the cell three ahead must be open in map.slotOpen when
                // it is below position 39, while the shop area moves freely. bagIndex only grows
                // while below 36, so it never passes 38.
                if (!(bagIndex >= 12 && bagIndex - 12 + 3 < 39) || map.slotOpen[bagIndex - 12 + 3])
                {
                    // 移动光标
                    if (bagIndex < 36)
                        bagIndex += 3;
                    // Scrolls when the new position falls in row scrollRow + 3, the first row
                    // below the window. For example, with scrollRow 0, moving from bag position 6
                    // to 9 lands in 9..11 and sets scrollRow to 1.
                    if (bagIndex >= 12)
                    {
                        // 向下滚动
                        if ((bagIndex - 12) >= (scrollRow + 3) * 3 && (bagIndex - 12) <= (scrollRow + 3 + 1) * 3 - 1)
                        {
                            scrollRow++;
                        }
                    }
                    cursorTimer = 0;
                }
            }
            else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT))
            {
                // 商店格子
                if (bagIndex < 12)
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
                        if (player.gold >= map.itemStats[refreshItems[bagIndex]][1])
                        { //防止重复购买任务道具
                            // Set when any carried item has kind 15. That kind may be bought only
                            // while none is carried, so a second purchase is refused before the
                            // dialog opens.
                            boolean isEmptyBagSlot = false;
                            for (int i = 0; i < map.items.size(); i++)
                            {
                                if (((Item) map.items.elementAt(i)).kind == 15)
                                {
                                    isEmptyBagSlot = true;
                                }
                            }
                            if (refreshItems[bagIndex] == 15 && isEmptyBagSlot)
                            {
                                showOverlay((byte) (0), (byte) (20), new StringBuffer("只能购买一个").append(map.itemNames[refreshItems[bagIndex]]).toString());
                                return;
                            }
                            // 购买确认窗
                            isConfirming = true;
                            dialogChoice = 0;
                        }
                        else
                        {
                            // 弹出提示
                            showOverlay((byte) (0), (byte) (20), "金钱不足");
                        }
                    }
                }
                // 背包格子
                else if (bagIndex - 12 < map.items.size())
                {
                    // 检查物品类型
                    byte tmpType = ((Item) map.items.elementAt(bagIndex - 12)).kind;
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
                        isConfirming = true;
                        dialogChoice = 0;
                    }
                }
            }
            else if (consumeRequest(KEY_CANCEL2))
            {
                // 关闭背包
                bagState = false;
                // Closing the bag also resets the cursor to the first shop slot.
                bagIndex = 0;
            }
        }
    }

    /**
     * 绘制背包界面
     */
    private void drawBagItems()
    {
        // Draws frame 9, the page frame bagPage + 39 and frame 42, all at the canvas center, so
        // their placement comes from the frames themselves.
        cursorImgs.drawFrame(areaW >> 1, areaH >> 1, 9, 0, 0, gOffscreen);
        cursorImgs.drawFrame(areaW >> 1, areaH >> 1, bagPage + 39, 0, 0, gOffscreen);
        cursorImgs.drawFrame(areaW >> 1, areaH >> 1, 42, 0, 0, gOffscreen);
        // Each enabled slot shows its slotAmounts count as white text, one slot every 48 pixels
        // down, followed by its frame i + 10. The clip is set before the text so the text area
        // starts at the count column.
        for (byte i = 0; i < GameScreen.maxSlotCount; i++)
        {
            if (slotEnabled[i])
            {
                // 设定绘制区域
                gOffscreen.setClip((areaW >> 1) + 25, (areaH >> 1) - 48, areaW >> 1, areaH >> 1);
                gOffscreen.setColor(0xFFFFFF);
                gOffscreen.drawText(new StringBuffer().append(slotAmounts[i]).toString(), (areaW >> 1) + 25, ((areaH >> 1) - 48) + i * 48, 0);
                cursorImgs.drawFrame(areaW >> 1, areaH >> 1, i + 10, 0, 0, gOffscreen);
            }
        }
        if (isItemMoved)
        {
            // The moving-item frame is offset by three per page; for example, bagPage 1 and
            // itemNum 2 draw frame 18.
            cursorImgs.drawFrame(areaW >> 1, areaH >> 1, (itemNum + 13) + bagPage * 3, 0, 0, gOffscreen);
        }
    }

    /**
     * 二级菜单
     */
    private void openSubMenu()
    {
        // Opens the quest sub-menu with the first row highlighted and the pending yes/no choice
        // set to yes.
        isSelected = true;
        maxIndex = 0;
        taskIndex = 0;
    }

    /**
     * 绘制任务菜单
     */
    private void drawSubMenu()
    {
        // Frame 22 is the menu body and maxIndex*3 + 23 is the highlight for the selected row.
        // Each row owns three consecutive frames: the plain highlight and the yes and no variants
        // drawn further down.
        cursorImgs.drawFrame(areaW >> 1, areaH >> 1, 22, 0, 0, gOffscreen);

        cursorImgs.drawFrame(areaW >> 1, areaH >> 1, maxIndex * 3 + 23, 0, 0, gOffscreen);

        drawHint(195, 264);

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
                cursorImgs.drawFrame(areaW >> 1, areaH >> 1, j + 32, 0, 0, gOffscreen);
            }
        }
        if (isConfirmDialogVisible)
        {
            if (taskIndex == 0)
            {
                cursorImgs.drawFrame(areaW >> 1, areaH >> 1, maxIndex * 3 + 24, 0, 0, gOffscreen);
            }
            else if (taskIndex == 1)
            {
                cursorImgs.drawFrame(areaW >> 1, areaH >> 1, maxIndex * 3 + 25, 0, 0, gOffscreen);
            }
        }
    }

    /**
     * Handles keys for the quest sub-menu. Without the dialog, up and down keep maxIndex within
     * 0..2. Fire opens the yes/no dialog for the selected row, using the same posY > 500 rule as
     * drawSubMenu to map the row to quest maxIndex or maxIndex + 3.
     */
    private void handleSubMenuInput()
    {
        if (isConfirmDialogVisible)
        {
            if (consumeRequest(KEY_UP))
            {
                if (taskIndex == 0)
                {
                    taskIndex = 1;
                }
                else
                {
                    taskIndex = 0;
                }
            }
            else if (consumeRequest(KEY_DOWN2))
            {
                if (taskIndex == 0)
                {
                    taskIndex = 1;
                }
                else
                {
                    taskIndex = 0;
                }
            }
            else if (consumeRequest(KEY_FIRE))
            {
                if (taskIndex == 0)
                {
                    // Confirming yes: when bossAvailable is set, it requests screen 17 and clears
                    // the flag. Otherwise the player receives item 9, and only if addItem succeeds
                    // are both menus closed and the overlay started.
                    if (bossAvailable)
                    {
                        requestScreen((byte) 17, (byte) 17);
                        bossAvailable = false;
                    }
                    else if (map.addItem(9, 1))
                    {
                        // Here the overlay index is maxIndex when posY is above 200 and maxIndex +
                        // 3 otherwise; for example, row 1 at posY 150 passes 4.
                        if (player.posY > 200)
                        {
                            isConfirmDialogVisible = false;
                            isSelected = false;
                            setOverlay(maxIndex, interactFrame);
                        }
                        else
                        {
                            isConfirmDialogVisible = false;
                            isSelected = false;
                            setOverlay((byte) (maxIndex + 3), interactFrame);
                        }
                    }
                    else
                    {
                        // 背包满了,无法自动获得回城卷
                        showOverlay((byte) (1), (byte) (20), "背包已满,无法自动获得回城卷");
                    }
                }
                else if (taskIndex == 1)
                {
                    // Choosing no just closes the dialog and puts the choice back on yes.
                    taskIndex = 0;
                    isConfirmDialogVisible = false;
                }
            }
            else if (consumeRequest(KEY_CANCEL2))
            {
                isConfirmDialogVisible = false;
            }
        }
        else
        {
            if (consumeRequest(KEY_UP))
            {
                if (maxIndex > 0)
                {
                    maxIndex--;
                }
            }
            else if (consumeRequest(KEY_DOWN2))
            {
                if (maxIndex < 2)
                {
                    maxIndex++;
                }
            }
            else if (consumeRequest(KEY_FIRE))
            {
                if (player.posY > 500)
                {
                    if (checkQuest(maxIndex))
                    {
                        isConfirmDialogVisible = true;
                        taskIndex = 0;
                    }
                    else
                    {
                        // 弹出提示
                        showOverlay((byte) (0), (byte) (20), "尚未接到此任务");
                    }
                }
                else
                {
                    if (checkQuest((byte) (maxIndex + 3)))
                    {
                        isConfirmDialogVisible = true;
                        taskIndex = 0;
                    }
                    else
                    {
                        // 弹出提示
                        showOverlay((byte) (0), (byte) (20), "尚未接到此任务");
                    }
                }
            }
            // 关闭菜单
            else if (consumeRequest(KEY_CANCEL2))
            {
                isSelected = false;
            }
        }
    }

    /**
     * Opens the quest screen in list mode (afterTask_State 1) with the dialogue pointers reset and
     * the cursor on the first quest.
     */
    private void startTaskMenu()
    {
        afterTask_State = 1;
        taskMenuVisible = true;
        bagSize = 0;
        textOffset = 0;
        kks = false;
        currentOrderIndex = 0;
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
        // Renders whichever task view afterTask_State selects. Any exception, such as elementAt
        // failing on an empty eventQueue, is caught and logged with the current state instead of
        // leaving this method.
        try
        {
            switch (afterTask_State)
            {
                case 0://NPC 对话
                    // Dialogue mode draws the current line menuTexts[bagSize]; bagSize serves as
                    // the line index.
                    drawText(menuTexts[bagSize]);
                    break;
                case 1:
                    // List mode draws a translucent backdrop, the panel, a four-frame flag
                    // animation driven by animFrame, and the map for the current chapter as frame
                    // chapter + 77.
                    GameHelper.fillRectAlpha(0xCEA57B, 0xCEA57B, 0, 0, areaW, areaH, gOffscreen);
                    taskImgs.drawFrame(areaW >> 1, areaH >> 1, 52, 0, 0, gOffscreen); //任务提示框
                    taskImgs.drawFrame(areaW >> 1, (areaH >> 1) - 5, 57, animFrame % 4, 0, gOffscreen);//绘制旗子
                    taskImgs.drawFrame(areaW >> 1, areaH >> 1, chapter + 77, 0, 0, gOffscreen);//绘制关卡地图
                    // Quest rows are 19 pixels apart. eventQueue holds quest IDs as strings, and
                    // they are parsed again on every draw.
                    int _questId = 0;//任务在questTable中的ID
                    int startX = areaW / 2 + 10;
                    int startF = areaW / 2 - 10;
                    int indexY2 = (areaH >> 1) + 40;//说明框y坐标
                    int j2 = areaW - 20;//说明框宽度
                    for (int j = 0; j < eventQueue.size(); j++)
                    {
                        // 获得任务ID
                        _questId = Integer.parseInt(((String) eventQueue.elementAt(j)));
                        gOffscreen.setClip(startX, 5, startF, 152);
                        // Titles skip their first three characters, the (主) or (支) tag, which the
                        // check below turns into a main or side marker frame.
                        GameHelper.drawWrappedText(0, QuestData.questTable[_questId][0].substring(3), (short) (startF + 100), (short) startX, (short) (j * 19 + 5), (short) (0), gOffscreen, font);

                        //检查是主线还是支线
                        if (QuestData.questTable[_questId][0].startsWith("(主)"))
                        {
                            taskImgs.drawFrame(areaW >> 1, (areaH >> 1) + j * 19, 53, 0, 0, gOffscreen); //绘制主线
                        }
                        else if (QuestData.questTable[_questId][0].startsWith("(支)"))
                        {
                            taskImgs.drawFrame(areaW >> 1, (areaH >> 1) + j * 19, 54, 0, 0, gOffscreen); //绘制支线
                        }
                        // taskStates values used here: 2 draws the accepted mark and 3 the
                        // ready-to-submit mark. State 1 is the one offered for acceptance below.
                        if (taskStates[_questId] == 2)
                        {
                            // 已接受任务标记
                            taskImgs.drawFrame(areaW >> 1, (areaH >> 1) + j * 19, 85, 0, 0, gOffscreen);
                        }
                        else if (taskStates[_questId] == 3)
                        {
                            // 可提交任务标记
                            taskImgs.drawFrame(areaW >> 1, (areaH >> 1) + j * 19, 86, 0, 0, gOffscreen);
                        }
                    }

                    //绘制选中任务的说明
                    _questId = Integer.parseInt(((String) eventQueue.elementAt(currentOrderIndex)));
                    // 文本宽度不超过说明框的一半时缩进
                    int y2 = (new StringBuffer(String.valueOf(QuestData.questTypeLabel)).append(QuestData.questTable[_questId][1]).toString().length() * charWidth <=
                            j2 / 2
                                    ? areaW >> 2
                                    : 0);
                    // The description is the label plus the quest text. When its width (length ×
                    // charWidth) is at most half the box width j2, it is indented by areaW / 4.
                    // For example, with areaW 240 and charWidth 12, j2 is 220, so a 9-character
                    // text (108 ≤ 110) starts 60 pixels in.
                    gOffscreen.setClip(10, indexY2, j2, 100);
                    GameHelper.drawWrappedText(0, new StringBuffer(String.valueOf(QuestData.questTypeLabel)).append(QuestData.questTable[_questId][1]).toString(), (short) j2, (short) 10, (short) (indexY2 + 25), (short) (y2), gOffscreen, font);

                    // 接受或提交
                    if (taskStates[_questId] == 1)
                    {
                        // 绘制接受任务
                        GameHelper.drawYesOrNoMenu((areaW - charWidth * 7) / 2, areaH - lineHeight - 4, charWidth * 7, lineHeight + 4, 0, "按5键接受任务", gOffscreen, font);
                    }
                    else if (taskStates[_questId] == 3)
                    {
                        // 绘制提交任务
                        GameHelper.drawYesOrNoMenu((areaW - charWidth * 7) / 2, areaH - lineHeight - 4, charWidth * 7, lineHeight + 4, 0, "按5键提交任务", gOffscreen, font);
                    }
                    // 绘制返回功能
                    GameHelper.drawYesOrNoMenu(areaW - charWidth * 2 - 4, areaH - lineHeight - 4, charWidth * 2 + 4, lineHeight + 4, 0, "返回", gOffscreen, font);

                    // The cursor and the yes/no popups follow currentOrderIndex. onaccessible
                    // selects accept popup frames 55/56 or submit popup frames 83/84.
                    taskImgs.drawFrame(areaW >> 1, (areaH >> 1) + currentOrderIndex * 19, 58, 0, 0, gOffscreen); //绘制选择光标
                    if (kks)
                    {
                        if (onaccessible)
                        {
                            if (confirmChoice == 0)
                            {
                                taskImgs.drawFrame(areaW >> 1, (areaH >> 1) + currentOrderIndex * 19, 55, 0, 0, gOffscreen);
                            }
                            else if (confirmChoice == 1)
                            {
                                taskImgs.drawFrame(areaW >> 1, (areaH >> 1) + currentOrderIndex * 19, 56, 0, 0, gOffscreen);
                            }
                        }
                        else
                        {
                            if (confirmChoice == 0)
                            {
                                taskImgs.drawFrame(areaW >> 1, (areaH >> 1) + currentOrderIndex * 19, 83, 0, 0, gOffscreen);
                            }
                            else if (confirmChoice == 1)
                            {
                                taskImgs.drawFrame(areaW >> 1, (areaH >> 1) + currentOrderIndex * 19, 84, 0, 0, gOffscreen);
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
            GameHelper.logMessage(new StringBuffer("任务状态ID:").append(afterTask_State).toString());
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
            switch (afterTask_State)
            {
                case 0://对话文本

                    // Dialogue mode advances on fire or the left soft key: first through the pages
                    // of a long line, then through the lines. After the last line it applies the
                    // outcome.
                    if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT))
                    {
                        String tmpStr = menuTexts[bagSize].substring(textOffset);
                        // availWidth is how many characters one page shows, two lines' worth of
                        // the text area plus one. For areaW 240, textMargin 10 and charWidth 12:
                        // 220 * 2 / 12 + 1 = 37, so a 50-character remainder advances textOffset
                        // by 37.
                        int availWidth = (areaW - textMargin * 2) * 2 / charWidth + 1;
                        if (tmpStr.length() > availWidth)
                        {
                            // 文本过长，显示下一段
                            textOffset += availWidth;
                        }
                        else if (bagSize < menuTexts.length - 1)
                        {
                            // 重置指针
                            textOffset = 0;
                            // 跳入下一句
                            bagSize++;
                        }
                        else
                        {     //一段文本全部读完
                            // onaccessible tells which flow started the dialogue. Accepting sets
                            // the quest to state 2 and refreshes the list, with a notice only for
                            // quest IDs below 30; submitting hands off to completeTask.
                            if (onaccessible)
                            {   // 接受任务
                                taskStates[currentStage] = 2;
                                if (currentStage < 30)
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
                            taskMenuVisible = false;
                            bagSize = 0;
                            textOffset = 0;
                        }
                    }
                    break;

                // 任务界面
                case 1:
                    // The highlighted quest ID is parsed up front because both the popup branch
                    // and the list branch need it.
                    int _questId = Integer.parseInt(((String) eventQueue.elementAt(currentOrderIndex)));
                    if (kks)
                    {
                        if (consumeRequest(KEY_UP))
                        {
                            // 切换选项
                            if (confirmChoice == 0)
                            {
                                confirmChoice = 1;
                            }
                            else
                            {
                                confirmChoice = 0;
                            }
                        }
                        else if (consumeRequest(KEY_DOWN2))
                        {
                            if (confirmChoice == 0)
                            {
                                confirmChoice = 1;
                            }
                            else
                            {
                                confirmChoice = 0;
                            }
                        }
                        else if (consumeRequest(KEY_FIRE))
                        {
                            if (confirmChoice == 0) //确认
                            {
                                kks = false;
                                // Yes in the popup stores the quest in currentStage and switches
                                // to dialogue mode. The dialogue lines for the chapter are copied
                                // from QuestData: column 2 of stateTransitions picks the accept
                                // dialogue and column 4 the submit dialogue.
                                currentStage = _questId;
                                afterTask_State = 0;

                                if (taskStates[_questId] == 1)
                                {
                                    // 接受任务的对话
                                    int contentCount = QuestData.dialogueLines[chapter][QuestData.stateTransitions[currentStage][2]].length;
                                    // An empty dialogue leaves menuTexts null instead of a
                                    // zero-length array.
                                    if (contentCount == 0)
                                    {
                                        menuTexts = null;
                                    }
                                    else
                                    {
                                        menuTexts = new String[contentCount];
                                        System.arraycopy(QuestData.dialogueLines[chapter][QuestData.stateTransitions[currentStage][2]], 0, menuTexts, 0,
                                                QuestData.dialogueLines[chapter][QuestData.stateTransitions[currentStage][2]].length);
                                    }
                                }
                                else if (taskStates[_questId] == 3)
                                {
                                    // 提交任务的对话
                                    int contentCount = QuestData.submitDialogueLines[chapter][QuestData.stateTransitions[currentStage][4]].length;
                                    if (contentCount == 0)
                                    {
                                        menuTexts = null;
                                    }
                                    else
                                    {
                                        menuTexts = new String[contentCount];
                                        System.arraycopy(QuestData.submitDialogueLines[chapter][QuestData.stateTransitions[currentStage][4]], 0, menuTexts, 0,
                                                QuestData.submitDialogueLines[chapter][QuestData.stateTransitions[currentStage][4]].length);
                                    }
                                }
                                // 没有提交对话时直接提交
                                if (taskStates[_questId] == 3 && menuTexts == null)
                                {
                                    // A submit with no dialogue completes at once and closes the
                                    // view, without stepping through any dialogue lines.
                                    taskMenuVisible = false;
                                    completeTask();
                                }
                            }
                            else if (confirmChoice == 1)
                            {
                                // 退出
                                kks = false;
                            }
                        }
                        else if (consumeRequest(KEY_CANCEL2))
                        {
                            kks = false;
                        }
                    }
                    else
                    {
                        if (consumeRequest(KEY_UP))
                        {
                            if (currentOrderIndex > 0)
                            {
                                currentOrderIndex--;
                            }
                        }
                        else if (consumeRequest(KEY_DOWN2))
                        {
                            // The cursor is limited to rows 0..lastKey-1.
                            if (currentOrderIndex < lastKey - 1)
                            {
                                currentOrderIndex++;
                            }
                        }
                        else if (consumeRequest(KEY_FIRE))
                        {
                            // Fire opens the popup only for state 1 (accept) and state 3 (submit);
                            // a quest in state 2 ignores the key.
                            if (taskStates[_questId] == 1)
                            {
                                // 弹出接受任务菜单
                                onaccessible = true;
                                kks = true;
                                confirmChoice = 0;
                            }
                            else if (taskStates[_questId] == 3)
                            {
                                // 弹出提交任务菜单
                                onaccessible = false;
                                kks = true;
                                confirmChoice = 0;
                            }
                        }
                        else if (consumeRequest(KEY_CANCEL2))
                        {
                            // 关闭任务界面
                            taskMenuVisible = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            GameHelper.logMessage(new StringBuffer("TaskState_err=").append(afterTask_State).toString());
            e.printStackTrace();
        }

    }

    /** 倒计时 */
    private static void drawCountdown()
    {
        // The timer is drawn whenever minutes or seconds remain but only ticks while screenState
        // is 30. Once both reach 0, it is neither updated nor drawn.
        if (gameSpeedSec2 > 0 || autoSaveT > 0)
        {
            // 仅在该屏幕状态下计时
            if (screenState == 30)
            {
                // saveSec runs from 15 down to -1 before a second is taken, so each second lasts
                // 17 calls. Likewise, seconds run down to -1 before a minute is taken, and then
                // reload to 60.
                if (autoSaveT >= 0)
                {
                    if (saveSec >= 0)
                    {
                        saveSec--;
                    }
                    else
                    {
                        autoSaveT--;
                        saveSec = 15;
                    }
                }
                else
                {
                    gameSpeedSec2--;
                    autoSaveT = 60;
                }
            }
            // 绘制倒计时数字
            int xmove = (areaW >> 1) - 16;
            // Minutes are drawn first, then a white colon, then the seconds 36 pixels to the
            // right.
            GameHelper.drawNumber(xmove, 50, 16, gameSpeedSec2, 0, UiResources.activemask_ui, 0, false, gOffscreen);
            gOffscreen.setClip(xmove - 5, 50 - 12, 100, 50);
            gOffscreen.setColor(0xFFFFFF);
            gOffscreen.drawText(":", xmove + 9, 50, 33);
            // 补零
            if (autoSaveT < 10)
            {
                // Seconds below 10 get a leading 0 drawn 14 pixels left of the seconds, so 7 shows
                // as 07.
                GameHelper.drawNumber(xmove + 36 - 14, 50, 16, 0, 0, UiResources.activemask_ui, 0, true, gOffscreen);
            }
            xmove += 36;
            GameHelper.drawNumber(xmove, 50, 16, autoSaveT, 0, UiResources.activemask_ui, 0, true, gOffscreen);
        }
    }

}
