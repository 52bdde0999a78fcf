/*
 * Holds the game's main canvas and its shared state. Static fields
 * keep the graphics and font handles, screen metrics, the player, entity lists, key codes,
 * progress counters and flags, and text tables, so any class can read or change them through
 * GameScreen without holding an instance. Instance fields keep per-object menu, cursor, animation
 * and dialog state that starts at Java defaults (zero, false or null) unless a value is given
 * here.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static fields below are shared by every GameScreen object, so a change made through one instance
 * shows up for all of them; only the non-static fields further down are per object.
 */
public final class GameScreen extends Canvas implements Runnable {

    // ---- 静态引用 ----
    public static Graphics graphics;
    public static Font font;
    /**
     * screenWidth and screenHeight are static and zero until a GameScreen is constructed, because
     * only the constructor assigns these two sizes.
     */
    public static int screenWidth, screenHeight, charWidth, lineHeight;
    public static Player2 player;
    public static Inventory inventory;
    public static ProjectileManager projectiles;

    /**
     * These three Vectors are not created here and stay null until assigned, so iterating them
     * before that throws a NullPointerException; questLog further down is the only static Vector
     * created at declaration.
     */
    public static Vector enemies;
    public static Vector effects;
    public static Vector pickups;
    public static Sprite backTiles, uiSprites, panelSprite, battleIcons;
    public static byte dialogStep, frameTimer;
    public static LevelScene world;

    public static Sprite borderSprites;
    public static byte backgroundIndex;
    public static Element currentEnemy;

    private static int stateTimer, exclaimCounter, questionCounter, savedValue;
    private static boolean exclaimAutoClear, questionAutoClear;
    public static int cursorTimer;

    // ---- 方向/动作键常量 ----
    private static final byte[] keyCodeTable = new byte[]{
            -1, -2, -3, -4, -5, 42, 35, -16, -6, -7, 99, 1, 6, 2, 5, 8
    };
    /**
     * Each constant copies one table slot, for example dirUp reads index 0 and gets -1, and fire
     * reads index 4 and gets -5; editing the table changes every constant that reads that slot.
     * The slots are read once at class initialization, so keyCodeTable must be filled in before
     * these constants.
     */
    public static final byte dirUp = keyCodeTable[0];
    public static final byte dirDown = keyCodeTable[1];
    public static final byte dirLeft = keyCodeTable[2];
    public static final byte dirRight = keyCodeTable[3];
    public static final byte fire = keyCodeTable[4];

    /**
     * KEY_SPECIAL reads index 5 and gets 42, and KEY_ITEM reads index 6 and gets 35;
     * KEY_LEFTSOFT and keyRightSoft read indexes 8 and 9 and get -6 and -7.
     */
    public static final byte KEY_SPECIAL = keyCodeTable[5];
    public static final byte KEY_ITEM = keyCodeTable[6];
    public static final byte KEY_LEFTSOFT = keyCodeTable[8];
    public static final byte keyRightSoft = keyCodeTable[9];
    /**
     * KEY_NONE reads index 10 and gets 99; the five constants after it read indexes 11 to 15 and
     * get 1, 6, 2, 5 and 8.
     */
    public static final byte KEY_NONE = keyCodeTable[10];
    public static final byte KEY_UP = keyCodeTable[11];
    public static final byte KEY_DOWN = keyCodeTable[12];
    public static final byte KEY_LEFT = keyCodeTable[13];
    public static final byte KEY_RIGHT = keyCodeTable[14];
    public static final byte KEY_FIRE = keyCodeTable[15];

    private static int clickX = 0;
    private static int clickY = 0;
    private static int frameDelay = 80;
    private static boolean running = true;

    /**
     * currentKey is initialized from KEY_NONE, so it starts at 99 before any key is recorded.
     */
    public static byte currentKey = KEY_NONE;
    private static boolean inputEnabled = true;
    private static boolean fontReady = false;
    public static byte previousState = -1;
    public static byte screenState = 0;
    public static int animFrame = 0;
    public static byte mode = 0;
    private static int loadCounter = 0;
    private static int menuTicks = 0;
    public static boolean busy = false;
    public static boolean awaitingConfirm = false;
    public static byte dialogueLine = 0;
    public static boolean paused = false;
    public static byte tipIndex = 0;
    private static boolean arrowsVisible = false;
    private static byte arrowDirection = 1;
    private static byte maxSlotCount = 3;
    /**
     * The length is fixed at 3 from maxSlotCount when the class initializes, so valid indexes are
     * 0 to 2, and a later change to maxSlotCount would not resize this array.
     */
    public static byte[] slotAmounts = new byte[maxSlotCount];

    /**
     * Ten boolean slots, all false at start, so valid indexes are 0 to 9.
     */
    public static boolean[] triggerFlags = new boolean[10];

    public static byte activeTrigger = 0;
    public static byte triggerCounter = 0;

    public static int triggerX = 0;
    public static int triggerY = 0;

    public static boolean levelReady = false;
    public static boolean nightMode = false;

    public static boolean dialogShown = false;
    public static boolean bossReady = false;
    public static byte loadState = 0;

    /**
     * The constructor copies this into loadState, so a value set before a GameScreen is built
     * becomes the starting loadState.
     */
    private static byte LOAD_MENU = 0;
    public static byte LOAD_NEW_GAME = 1;
    private static byte LOAD_SAVED = 2;
    public static byte LOAD_NEXT_STAGE = 3;
    private static byte LOAD_EXIT = 4;
    public static int triggerDelay = 0;
    /**
     * Twelve tip strings, so any index used to pick one must stay within 0 to 11.
     */
    public static String[] tipTexts = new String[]{
            "\u6b66\u5668\u8010\u4e45\u8fc7\u4f4e\u65f6\u53ef\u4ee5\u53bb\u94c1\u5320\u5e03\u9c81\u8bfa\u5904\u4fee\u7406",
            "\u836f\u54c1\u53ef\u4ee5\u88c5\u5907\u5230\u5feb\u6377\u62e6\u4e2d\u6309#\u53f7\u952e\u4f7f\u7528",
            "\u8fdb\u4e0d\u53bb\u5173\u5361\u65f6\uff0c\u4e0d\u59a8\u53bbNPC\u5904\u770b\u770b\u6709\u6ca1\u6709\u4efb\u52a1\u6ca1\u63a5",
            "\u5728\u4e3b\u57ce\u4e2d\u8e29\u7740\u4e91\u5f69\u53ef\u4ee5\u8df3\u5230\u4e8c\u5c42",
            "\u53f9\u53f7\u8868\u793a\u6b64\u5904\u53ef\u4ee5\u63a5\u5230\u4efb\u52a1\uff0c\u95ee\u53f7\u8868\u793a\u6b64\u5904\u53ef\u4ee5\u63d0\u4ea4\u4efb\u52a1",
            "\u53ef\u4ee5\u628a\u6ca1\u7528\u7684\u4e1c\u897f\u5356\u7ed9\u5546\u4eba\u970d\u59c6",
            "\u5982\u679c\u7a7a\u8840\u7a7a\u84dd\u53ef\u4ee5\u5728\u5927\u5929\u4f7f\u90a3\u91cc\u6062\u590d",
            "\u5982\u679c\u91d1\u94b1\u4e0d\u8db3\uff0c\u53ef\u4ee5\u5230\u4f4e\u7ea7\u5173\u5361\u6253\u94b1\u5e76\u8d5a\u94b1",
            "\u5982\u679c\u8840\u74f6\u5c11\u4e8e10\u74f6\u7684\u65f6\u5019\uff0c\u8bf7\u4e0d\u8981\u8f7b\u6613\u6311\u6218BOSS",
            "\u4f60\u53ef\u4ee5\u968f\u65f6\u5230\u9732\u838e\u516c\u4e3b\u90a3\u91cc\u4fdd\u5b58\u6e38\u620f\u3002",
            "\u4e3b\u89d2\u9635\u4ea1\u4f1a\u51cf\u5c11\u7ecf\u9a8c\uff0c\u6ca1\u8840\u6ca1\u836f\u7684\u65f6\u5019\u4e00\u5b9a\u8981\u8bb0\u4f4f\u56de\u7a0b\u8865\u8840\u3002",
            "\u5de8\u5251\u7684\u65cb\u98ce\u6280\u80fd\u975e\u5e38\u5f3a\u5927,\u53ef\u4ee5\u5de6\u53f3\u79fb\u52a8\u7684\u6740\u6389\u9644\u8fd1\u7684\u6240\u6709\u602a\u7269\u3002"};
    private static byte nextStage = 0;
    public static byte lastTextLine = 0;
    public static String messageText = null;
    public static byte tipFrames = 0;
    private static int tipBoxW = 150;
    private static int tipBoxH = 100;
    private static int selectedQuest = 0;
    private static byte questDialogLine = 0;
    public static byte hintCount = 0;
    private static byte timerMinutes = 2;
    private static byte timerSeconds = 60;
    private static byte timerTicks = 15;
    private static boolean fightingFlag = false;
    private static boolean raidFlag = false;
    private static boolean taskFlag14 = false;
    private static boolean mailFlag = false;
    private static boolean helpFlag = false;
    public static boolean pvpFlag = false;
    public static byte crushCount = 0;
    public static boolean guildFlag = false;
    private static boolean npcMenuOpen = false;
    public static int lineIndex = 0;
    public static boolean attackFlag = false;
    public static int rankingScore = 0;
    public static boolean arenaEntered = false;
    public static Vector questLog = new Vector<>();
    public static boolean friendFlag = false;
    public static int flashCounter = 0;
    public static int flashLimit = 0;
    public static boolean flashing = false;
    public static boolean noticeActive = false;
    public static int noticeFrames = 0;
    public static int noticeIndex = 0;
    /**
     * Seven name strings, so valid indexes are 0 to 6.
     */
    public static String[] chapterNames = {"\u7d22\u65af\u76d6", "\u970d\u59c6", "\u514b\u6d1b\u8bfa\u65af", "\u5e0c\u5a1c",
            "\u9732\u838e\u516c\u4e3b", "\u5e03\u9c81\u8bfa", "\u4f20\u9001"};
    /**
     * The length comes from QuestData.questCount when this class initializes, and every entry starts
     * at 0.
     */
    public static byte[] taskStates = new byte[QuestData.questCount];

    public Thread gameThread;
    public int arrowTick;
    public Image introImage;
    public Image verseImage;
    public Vector mainQuestIds;
    public Vector sideQuestIds;
    public boolean hidden;
    public Sprite titleSprite;
    public Sprite titleSprite2;

    private byte connectStep = 0;

    /**
     * One row of four zeros, so only gridCounts[0][0] to gridCounts[0][3] exist; any other first
     * index throws ArrayIndexOutOfBoundsException.
     */
    public int[][] gridCounts = {new int[4]};

    private boolean subMenuOpen = false;
    private byte subMenuRow = 0;

    private boolean subConfirmOpen = false;
    private byte subConfirmChoice = 0;
    private boolean saveMenuOpen = false;

    private byte saveSlot = 0;

    /**
     * The length comes from the static maxSlotCount when each object is built, so it matches
     * slotAmounts (3 entries) as long as maxSlotCount keeps its starting value.
     */
    private boolean[] slotHasSave = new boolean[maxSlotCount];
    private boolean saveConfirmOpen = false;
    private byte saveConfirmChoice = 0;

    private boolean saveMode = false;

    private boolean shopOpen = false;
    private byte shopCursor = 0;

    /**
     * Twelve entries; after index 5 the values are not in ascending order (14, 16, 15, 17). The
     * arrays and Vectors declared after it without an initializer are not allocated here and stay
     * null until assigned.
     */
    public byte[] shopItems = new byte[]{0, 1, 2, 3, 4, 5, 14, 16, 15, 17, 18, 19};
    private byte bagScroll = 0;

    private boolean shopConfirmOpen = false;
    private byte shopChoice = 0;

    private boolean craftOpen = false;
    private byte craftSlot = 0;

    private boolean craftActionOpen = false;

    private byte craftChoice = 0;
    private byte craftMode = 0;

    public PngReader reader = new PngReader();

    private byte titleIndex = 0;

    private byte helpPage = 0;

    private boolean blinkActive = false;
    private boolean flickerActive = false;
    private byte blinkFrame = 0;
    private byte flickerFrame = 0;

    private Image currentImage = null;

    public String[] helpPages = new String[]{"基本操作^点主角左上方:后跳^点主角上方:上跳^点主角右上方:前跳^点主角左方:向后走^点主角:攻击^点主角右方:前进", "基本操作^点主角下方:下蹲,双击下跳^点武器图标:副武器切换^技能图标1:技能1^技能图标2:技能2^技能图标3:技能3^主角上下左右中:方向和攻击^^", "基本属性^血是主人公的生命,减少到0后死亡;蓝是技能值,释放技能会消耗技能值.在升级之后主人公各项属性都会增加"};
    public int introScroll;
    public int introScrollLimit;
    public byte introPage;

    private byte panelTab = 0;
    private byte panelMaxTab = 2;
    private boolean bagActive = false;
    private boolean itemMenuOpen = false;
    private byte itemMenuIndex = 0;
    private byte itemMenuMax = 0;

    private byte panelBagRow = 0;
    private byte panelBagSlot = 0;
    private byte gridColumns = 5;
    private boolean questListOpen = false;
    private boolean questDeleteOpen = false;
    private byte questDeleteChoice = 0;

    private byte questRow = 0;
    public byte pauseMenuIndex = 0;
    /**
     * Differs from itemLabelsAlt only at index 1, the sound label, so switching between the two
     * lists changes just that line.
     */
    public String[] itemLabels = new String[]{"继续游戏", "声音:关", "游戏帮助", "关于游戏", "回主菜单"};
    public String[] itemLabelsAlt = new String[]{"继续游戏", "声音:开", "游戏帮助", "关于游戏", "回主菜单"};
    public boolean hasTargets = false;
    private boolean canScrollRight = false;

    public byte portraitFrame = -1;
    public int margin = 20;
    public int jumpHeight = 65;

    private boolean taskMenuOpen = false;
    private int textOffset = 0;
    private String[] menuTexts = null;
    private byte taskMenuMode = 0;
    private byte taskRow = 0;
    private byte taskRowCount = 0;
    private boolean taskConfirmOpen = false;
    private boolean taskAccepting = false;

    private byte taskConfirmChoice = 0;
    public Vector eventQueue = new Vector();
    public byte choiceIndex = 0;

    /**
     * Declared as an array of arrays, so each row can have its own length; code reading it must
     * check both lengths. Twelve option lists, each ending with the same final entry. Rows 6 to 11
     * repeat rows 0 to 5 with the second entry removed, so row 6 equals row 0 minus its second
     * entry.
     */
    public String[][] dialogOptions = new String[][]{{"对话", "任务", "恢复", "进入竞技场", "取消"}, {"对话", "任务", "交易", "取消"}, {"对话", "任务", "取消"}, {"对话", "任务", "取消"}, {"对话", "任务", "保存", "取消"}, {"对话", "任务", "强化", "取消"}, {"对话", "恢复", "进入竞技场", "取消"}, {"对话", "交易", "取消"}, {"对话", "取消"}, {"对话", "取消"}, {"对话", "保存", "取消"}, {"对话", "强化", "取消"}};
    private boolean specialAnimActive = false;
    private byte specialAnimId = 0;
    public byte gaugeLength = 70;
    /**
     * Fifty flags that start out all false.
     */
    private boolean[] stageScriptDone = new boolean[50];
    private byte columnOffset = 0;
    private String[] itemNames = new String[]{"拾取宝物", "背包已满", "未习得技能", "未获得新武器", "提示：武器耐久过低，请回程修理或更换武器。", "武器耐久过低，请回程修理或更换武器。"};
    private String[] questHints = new String[]{"点主角右方前进", "点主角左方后退", "点主角上方上跳", "点主角右上方前大跳", "点主角左上方后大跳", "点主角攻击", "点第3技能图标使用技能", "点第1技能图标使用技能", "点第2技能图标使用技能", "点屏幕右上角武器图标换武器", "点屏幕下方第4个格快捷键", "点主角下方拾取", "点一下主角然后点连续跳拾取树上的宝箱", "任务提示:到祈星礼拜堂探望爱人", "任务提示:击败阿卡斯", "任务完成", "提示：在快捷栏中第四小方格可以直接使用这些药品。", "保存完毕", "删除完毕"};
    /**
     * Index 7 holds the long list of shorter lines, indices 8 to 13 are empty arrays with length
     * zero, and index 14 holds a single line.
     */
    private String[][] stageDialogs = new String[][]{{"诺亚：战争结束了，世界和平了。终于可以去探望我的爱人了", "诺亚：咦~,这里有一个稻草人,正好我可以练习攻击和技能", "诺亚：再联系一下大刀的可怕力量,攻击,技能吧", "诺亚：再联系一下轻快小刀的速度,攻击,技能吧", "系统：背包药瓶可以直接装备到快捷栏上使用。", "诺亚：学会了所有技能。我们来尽情的享受下游戏的乐趣吧."}, {"诺亚：？？？", "小软：咕噜…咕噜", "诺亚：魔王已经被击败了，这小怪物是从哪来的？", "小软：咕噜…咕噜 咕噜…咕噜", "诺亚：连张嘴都没有，看来是只漏网之鱼。收拾掉它。"}, {"系统：落水后会减少一定的生命，不要以身试水"}, {"诺亚：怎么又出来这么多，看来魔王还有残余的力量。"}, {"阿卡斯：哈哈！诺亚，你以为就凭你的实力能能击败我吗？", "诺亚：连魔王我都能击败，你这小破铁壳还能挡住我吗？", "阿卡斯：你击败了魔王？真是笑话！ 哈哈！看招", "诺亚：你把话说清楚！"}, {"诺亚：西玛，我来了！"}, {"诺亚：西玛，战争结束了，我终于可以迎娶你了。", "西玛：。。。。。。", "诺亚：西玛，西玛，你怎么了？", "诺亚：辛！你没死？", "辛：诺亚，作为天族骑士团的团长，你也太天真了，你竟然愚蠢到与神来抗衡", "辛：如果你还想见到西玛，就必须服从我的指示。", "诺亚：魔王！你痴心妄想！我会保护我的人民包括我的妻子！看招吧！", "辛：你就这么不堪一击吗？那就让你看看更厉害的我！", "辛：哈哈！诺亚，你的实力是越来越弱了，我记得以前你能轻易的就击败我！哈哈", "诺亚：你……你是诈败？", "辛：你真聪明！不过你没机会了！", "辛：上次让你侥幸生存，竟然又来送死。", "诺亚：这次可不是以前的我啊，让你常常我的厉害吧。", "辛：看来你的实力有点长进,不得不让你见识先我的第二种形态了。", "辛：你好强大，让你看看我的终极变身。", "辛：我还会再回来的，世界终将会回到我的统治。", "诺亚：千辛万苦我们终于团聚了。", "西玛：是啊，诺亚我会永远爱你的。"}, {"天使：复活吧，我的勇士", "天使：希望再一次见到你", "商人霍姆：我所卖的可是最好的货物", "商人霍姆：时间就是金钱我的朋友", "商人霍姆：我这里可是货真价实、童叟无欺", "长老：欢迎回来！我的英雄。", "长老：天族依然能控制着魔塔的能量！", "长老：魔王的天族面前不值一提！", "长老：我将永远守护者魔塔的能量", "长老：没人生来就杰出。” ", "希娜：诺亚哥哥，有我姐姐的消息吗？", "希娜：看我的虎皮裙漂亮吗？", "露莎公主：魔王毁灭了我的国王，杀死了我的父亲，践踏了我的人民，", "露莎公主：可我却对这一切无能为力……", "露莎公主：生命本身毫无意义，只有死亡才能让你明白人性的真谛", "铁匠布鲁诺：伟大的猎手必须拥有强大的武器！", "铁匠布鲁诺：你的武器是怎么……搞的……？", "系统:每次传送会自动获得一个回城卷。回城卷可以在背包里使用。", "系统:叹号是接任务的标志，问号是交任务的标志。", "商人霍姆:如果你有足够的金钱我就会与你交易", "露莎公主:如果你能找到我的姐姐我会让你保存游戏。"}, new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], {"泰妮丝:我被囚禁了一万年，一切终于结束了，万物终将自由，回去告诉长老，我将永远守护者你们的人民"}};
    /**
     * stageData holds short values per row, so each entry is limited to -32768 to 32767. Rows
     * differ in length: the first has 20 entries, the second 10 and the eighth 46. No fixed row
     * width holds across this table.
     */
    private short[][] stageData = new short[][]{{1, 3, 13, 0, 20, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0}, {2, 3, 11, 0, 20, 0, -1, 15, -1, 20}, {3, 3, 12, 0, 20, 1, -1, 13, -1, 20}, {4, 3, 17, 0, 20, 2, -1, 11, -1, 20}, {5, 3, 17, 0, 20, 3, -1, 12, -1, 20}, {6, 3, 17, 0, 20, 4, -1, 11, -1, 20}, {7, 13, 17, 150, 20, 5, -1, 17, -1, 20}, {8, 3, 14, 0, 10, 9, 3, 14, 0, 10, 10, 3, 14, 0, 10, 12, 3, 10, 0, 10, 13, 3, 10, 0, 10, 14, 3, 10, 0, 10, 11, 10, 15, 0, 0, 5, 3, 17, 0, 20, 3, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 18, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}};

    /**
     * Each non-empty row is a sequence of four-value groups, and index 8 is empty. In every group
     * the first value plus the third stays within 240 and the second plus the fourth within 320.
     * For example, the group 180, 215, 60, 60 reaches 240 and 275. Changing the hard-coded screen
     * size would leave these numbers unchanged.
     */
    private int[][] touchZones = new int[][]{{0, 270, 50, 50, 190, 270, 50, 50}, {0, 260, 90, 60, 150, 260, 90, 60, 90, 260, 60, 60}, {30, 165, 60, 60, 150, 165, 60, 60}, {55, 108, 130, 47, 55, 155, 130, 47, 55, 202, 130, 47}, {60, 215, 60, 60, 120, 215, 60, 60, 180, 215, 60, 60}, {180, 215, 60, 60}, {0, 288, 32, 32, 208, 288, 32, 32}, {0, 288, 32, 32, 208, 288, 32, 32}, {}, {10, 10, 220, 300}, {15, 288, 32, 32, 193, 288, 32, 32, 190, 0, 50, 50, 148, 294, 26, 26, 70, 294, 26, 26, 96, 294, 26, 26, 122, 294, 26, 26}, {107, 268, 24, 24, 107, 240, 24, 25, 107, 294, 24, 25, 80, 268, 25, 24, 133, 268, 25, 24, 207, 302, 33, 18}, {70, 35, 100, 50, 70, 85, 100, 50, 70, 135, 100, 50, 70, 185, 100, 50, 70, 235, 100, 50}, {10, 250, 220, 50}, {30, 67, 180, 42}, {37, 74, 163, 55, 37, 137, 163, 55, 37, 200, 163, 55, 185, 254, 20, 20}, {168, 120, 24, 25, 168, 170, 24, 25, 140, 148, 25, 24, 196, 148, 25, 24, 168, 148, 24, 24, 208, 288, 32, 32}};
    /**
     * midlet stays null until the constructor sets it, so anything that calls through it must run
     * after that assignment.
     */
    public WMIDlet midlet;
    /**
     * Left null until filled, so drawing code must not index it before the images are stored. It
     * stays null if the constructor's image loading throws before the array is created.
     */
    private Image[] logoImages;

    /**
     * Fixes the screen at 240 by 320 and passes those bounds to Sprite. It then starts the thread,
     * draws the cursor and loads two logo images. Finally it copies LOAD_MENU into loadState and
     * calls changeScreen with 0, the logo splash, which chains to 10, 70 and 20. The coordinate
     * tables are written for that fixed size.
     */
    public GameScreen(WMIDlet midlet) {
        // Built but never used
        byte[] unusedOrder = new byte[]{6, 4, 2, 3, 1, 5, 0, 7, 9, 11, 10, 8};
        this.midlet = midlet;
        setFullScreenMode(true);
        // The size is fixed here rather than taken from the device, so every coordinate table
        // above matches 240 by 320.
        screenWidth = 240;
        screenHeight = 320;
        // Called after the sizes are set, so Sprite receives 240 and 320 rather than the zero
        // defaults.
        Sprite.pushClip(0, 0, screenWidth, screenHeight);
        startThread();
        loadSystemSprites();
        try {
            // The array is created before either load. If the first load throws, both slots stay
            // null. If only the second throws, slot 0 keeps its image.
            logoImages = new Image[2];
            logoImages[0] = Image.createImage("/logo0.png");
            logoImages[1] = Image.createImage("/logo1.png");
        } catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("导入LOGO图片失败");
        }
        // Must run before changeScreen so screen 70 sees the pending load job.
        loadState = LOAD_MENU;
        changeScreen((byte) 0);
    }

    /*
     * Holds the game's shared state in static fields: graphics, font, screen size, player, item list,
     * enemies, pickups, sprites and task progress. Task progress lives in taskStates: tryActivateTask
     * records in-game events and sets flags, and tryCompleteTask checks each task's condition and
     * moves it from state 2 to state 3. Input arrives as one pending key in currentKey, which
     * consumeRequest reads and resets to KEY_NONE. changeScreen sets screenState, can start a
     * transition, and picks music through playScreenMusic. The sprite loaders open "/System" only the
     * first time they run.
     */
   /**
    * Each case either returns because its condition is not met or breaks to the shared completion
    * step. The completion step at the end runs only for tasks currently in state 2.
    */
   private static void tryCompleteTask(int task) {
      // state 2: task in progress, state 3: task completed
      if (taskStates[task] == 2) {
         switch(task) {
         case 9:
            // Task 9 completes only on stage 9 with no enemies left and both timers non-negative.
            // On stage 9 with no enemies and a negative timer, it shows the failure overlay and
            // does not complete. On any other stage it sets difficulty 2 instead.
            if (world.stage == 9) {
               if (enemies.size() <= 0) {
                  if (timerMinutes >= 0 && timerSeconds >= 0) {
                     break;
                  }

                  showOverlay((byte)0, (byte)20, "任务失败！需要回到城堡后重新挑战。");
               }
            } else {
               resetTimer((byte)2);
            }

            return;
         case 12:
            if (!fightingFlag) {
               return;
            }
            break;
         case 13:
            if (!raidFlag) {
               return;
            }
            break;
         case 14:
            if (!taskFlag14) {
               return;
            }
            break;
         case 15:
            if (mailFlag) {
               setOverlay((byte)0, LOAD_NEXT_STAGE);
               break;
            }

            return;
         case 17:
            if (world.stage != 10 || !helpFlag) {
               return;
            }
            break;
         case 18:
            if (player.worldX >= screenWidth / 2) {
               return;
            }
            break;
         case 22:
         case 23:
         case 24:
            // Tasks 22 to 24 look for an item of kind task - 2, so task 22 needs kind 20 and task
            // 24 needs kind 22; a match also clears guildFlag.
            if (inventory.items.size() == 0) {
               return;
            }

            boolean found = false;

            for(int idx = 0; idx < inventory.items.size(); ++idx) {
               if (((Slot)inventory.items.elementAt(idx)).kind == task - 2) {
                  guildFlag = false;
                  found = true;
               }
            }

            if (!found) {
               return;
            }
            break;
         case 25:
            // Cases 25 and 26 reuse tryActivateTask's item checks: 25 needs kinds 20, 21 and 22
            // together, and 26 needs kind 23.
            if (!tryActivateTask(25)) {
               return;
            }
            break;
         case 26:
            if (!tryActivateTask(26)) {
               return;
            }
            break;
         case 27:
            if (world.stage != 13 || enemies.size() > 0) {
               return;
            }
            break;
         case 28:
            // Case 28 has no break, so once stage 14, dialogStep > 0 and three crushes all hold,
            // it falls into the group below and completes.
            if (world.stage != 14 || dialogStep <= 0 || crushCount < 3) {
               return;
            }
         case 0:
         case 1:
         case 2:
         case 3:
         case 10:
         case 11:
         case 16:
         case 19:
         case 20:
         case 21:
         case 29:
            break;
         // Task 30 only opens overlay 7 and returns, so this method never marks it completed.
         case 30:
            setOverlay((byte)7, LOAD_NEXT_STAGE);
            return;
         case 4:
            if (player.level < 5) {
               return;
            }
            break;
         case 5:
            if (hintCount < 20) {
               return;
            }
            break;
         case 6:
            if (inventory.items.size() == 0) {
               return;
            }

            boolean enough = false;

            for(int idx = 0; idx < inventory.items.size(); ++idx) {
               Slot slot = (Slot)inventory.items.elementAt(idx);
               // Task 6 needs at least one slot of kind 10 holding 5 or more; the loop keeps
               // scanning after a match, so the result does not depend on slot order.
               if (slot.kind == 10 && slot.count >= 5) {
                  enough = true;
               }
            }

            if (!enough) {
               return;
            }
            break;
         case 7:
         case 8:
            if (inventory.items.size() == 0) {
               return;
            }

            boolean enoughCount = false;
            if (taskStates[7] != 2 && taskStates[8] != 2) {
               enoughCount = false;
            } else {
               for(int idx = 0; idx < inventory.items.size(); ++idx) {
                  Slot slot = (Slot)inventory.items.elementAt(idx);
                  // For tasks 7 and 8, any single slot of kind 11 with a count of at least 10 is
                  // enough; counts split across several slots do not add up.
                  if (slot.kind == 11 && slot.count >= 10) {
                     enoughCount = true;
                  }
               }
            }

            if (!enoughCount) {
               return;
            }
            break;
         default:
            return;
         }

         // Tasks 0 to 3 and the listed silent tasks complete with no overlay; tasks 18 and 27 use
         // a different completion text from the rest.
         if (task > 3 && task != 10 && task != 11 && task != 16 && task != 19 && task != 20 && task != 21 && task != 29) {
            if (task != 18 && task != 27) {
               showOverlay((byte)1, (byte)20, "任务完成");
            } else {
               showOverlay((byte)1, (byte)20, "探索完毕");
            }
         }

         // Marking the task 3 stops further calls from acting on it, because every path starts
         // with the state-2 check; both level lists are then rebuilt.
         taskStates[task] = 3;
         refreshLevelList(true);
         refreshLevelList(false);
      }

   }

   /**
    * Records an event for a task in state 2 and returns true when the event counts. Tasks 12 to 17
    * only raise flags that tryCompleteTask tests later. Tasks in any other state always get false.
    */
   public static boolean tryActivateTask(int task) {
      boolean result = true;
      if (taskStates[task] == 2) {
         switch(task) {
         case 5:
            // hintCount stops at 20, the threshold tryCompleteTask uses for task 5; the case then
            // falls through and returns true.
            if (hintCount < 20) {
               ++hintCount;
            }
         case 6:
         case 7:
         case 8:
            return result;
         case 9:
            if (world.stage == 9) {
               drawCountdown();
            }

            return result;
         case 10:
         case 11:
         case 16:
         case 18:
         case 19:
         case 20:
         case 21:
         case 27:
         case 29:
         default:
            return false;
         case 12:
            fightingFlag = true;
            return result;
         case 13:
            raidFlag = true;
            return result;
         case 14:
            taskFlag14 = true;
            return result;
         case 15:
            mailFlag = true;
            return result;
         case 17:
            helpFlag = true;
            return result;
         case 22:
            // Task 22 succeeds directly while guildFlag is clear and fewer than 3 enemies remain;
            // otherwise it goes on to the stage-12 check after the switch. Task 23 always takes
            // that check.
            if (!guildFlag && enemies.size() < 3) {
               return result;
            }
            break;
         case 23:
            break;
         case 24:
            // If task 24's quick test fails, control falls into case 25's item scan, so the result
            // then depends on holding kinds 20, 21 and 22.
            if (!guildFlag && enemies.size() <= 1) {
               return result;
            }
         case 25:
            boolean hasKind20 = false;
            boolean hasKind21 = false;
            boolean hasKind22 = false;

            for(int idx = 0; idx < inventory.items.size(); ++idx) {
               if (((Slot)inventory.items.elementAt(idx)).kind == 20) {
                  hasKind20 = true;
               } else if (((Slot)inventory.items.elementAt(idx)).kind == 21) {
                  hasKind21 = true;
               } else if (((Slot)inventory.items.elementAt(idx)).kind == 22) {
                  hasKind22 = true;
               }
            }

            if (!hasKind20 || !hasKind21 || !hasKind22) {
               return false;
            }
            return result;
         case 26:
            boolean found = false;

            for(int idx = 0; idx < inventory.items.size(); ++idx) {
               if (((Slot)inventory.items.elementAt(idx)).kind == 23) {
                  found = true;
               }
            }

            if (!found) {
               return false;
            }
            return result;
         case 28:
            // Each call adds one crush until there are 3, and unlocks the camera each time. Worked
            // example: at crushCount 2 the increment gives 3, so showArrows is skipped,
            // dialogStep becomes 1 and requestScreen(0, 0) queues the dialogue. This case always
            // returns false.
            if (crushCount < 3) {
               ++crushCount;
               LevelScene.cameraLocked = false;
               if (crushCount < 3) {
                  showArrows((byte)2);
               }

               pvpFlag = false;
            }

            if (crushCount >= 3) {
               dialogStep = 1;
               requestScreen((byte)0, (byte)0);
            }

            return false;
         }

         // Reached only by tasks 22 and 23. On stage 12 the countdown is drawn, and the event
         // counts when guildFlag is clear, at most one enemy remains and both timers are still
         // non-negative. The failure overlay appears only when both timers have reached zero or
         // below.
         if (world.stage == 12) {
            drawCountdown();
            if (!guildFlag && enemies.size() <= 1 && timerMinutes >= 0 && timerSeconds >= 0) {
               return result;
            }

            if (timerMinutes <= 0 && timerSeconds <= 0) {
               showOverlay((byte)0, (byte)20, "任务失败！需要回到城堡后重新挑战。");
            }
         } else {
            resetTimer((byte)2);
         }
      }

      return false;
   }

   private static void addExperience(int amount) {
      // Adds the amount to experience and then lets the player check for a level-up against the new
      // total.
      player.experience += amount;
      player.checkLevelUp();
   }

   public static void startFlash(int limit) {
      // Restarts the flash effect: the counter goes back to 0 and will run up to the given limit.
      flashing = true;
      flashCounter = 0;
      flashLimit = limit;
   }

   private void moveCamera() {
      // With hasTargets set, the camera follows the first enemy; if that list is empty the camera
      // is not moved this frame.
      if (!hasTargets) {
         world.updateCamera(player.worldX, player.worldY, player.facingRight);
      } else if (enemies.size() > 0) {
         world.updateCamera(((Enemy)enemies.elementAt(0)).worldX, ((Enemy)enemies.elementAt(0)).worldY, ((Enemy)enemies.elementAt(0)).facingRight);
      }

      // Called after the camera moves, so the player's screen position is computed from the new
      // scroll values.
      refreshPlayerScreenPos();
   }

   private static void requestScreen(byte dialogue, byte textLine) {
      // Clearing currentKey keeps a key pressed before this call from confirming the new dialogue
      // at once.
      awaitingConfirm = true;
      dialogueLine = dialogue;
      lastTextLine = textLine;
      currentKey = KEY_NONE;
   }

   private static void markQuestGivers(int task) {
      // Every enemy whose type equals column 1 of the task's questTriggers row gets exclaimMarked set
      // and adds the task number to questLog, so several matches add several entries. currentEnemy
      // is left holding the last enemy visited.
      Enumeration elements = enemies.elements();

      while(elements.hasMoreElements()) {
         currentEnemy = (Element)elements.nextElement();
         if (currentEnemy.type == QuestData.questTriggers[task][1]) {
            questLog.addElement(Integer.toString(task));
            currentEnemy.exclaimMarked = true;
         }
      }

   }

   private static void drawIcons(int offsetX, int y, byte showSkills) {
      short energy = player.getEnergy();
      // Thresholds use integer division. Example with maxEnergy 200: energy 100 or more shows
      // frame 30, 20 to 99 shows frame 31, and below 20 shows frame 29. animFrame % 12 cycles the
      // animation.
      if (energy >= player.maxEnergy * 5 / 10) {
         uiSprites.drawFrame(screenWidth + offsetX, y, 30, animFrame % 12, 0, graphics);
      } else if (energy >= player.maxEnergy / 10) {
         uiSprites.drawFrame(screenWidth + offsetX, y, 31, animFrame % 12, 0, graphics);
      } else {
         uiSprites.drawFrame(screenWidth + offsetX, y, 29, animFrame % 12, 0, graphics);
      }

      int skill3Y;
      int skill3X;
      int skill2Y;
      int skill2X;
      int skill1Y;
      int skill1X;
      // A non-zero offsetX moves the three skill icons to fixed offsets; with offsetX 0 all skill
      // offsets are 0 and the icons stack at the same point.
      if (offsetX != 0) {
         skill3Y = -87;
         skill3X = 50;
         skill2Y = -40;
         skill2X = 106;
         skill1Y = -40;
         skill1X = 90;
      } else {
         skill1X = offsetX = 0;
         skill3Y = offsetX;
         skill3X = offsetX;
         skill2Y = offsetX;
         skill2X = offsetX;
         skill1Y = offsetX;
      }

      if (player.type == 0) {
         battleIcons.drawFrame(screenWidth + offsetX, y, 0, 0, 0, graphics);
         if (showSkills != 0) {
            if (player.skillUnlocked[0]) {
               // Addition binds tighter than >>, so x is (screenWidth + skill1X) / 2; example: 240
               // and 90 give 165.
               battleIcons.drawFrame(screenWidth + skill1X >> 1, screenHeight + skill1Y, 6, 0, 0, graphics);
            }

            if (player.skillUnlocked[1]) {
               battleIcons.drawFrame(screenWidth + skill2X >> 1, screenHeight + skill2Y, 7, 0, 0, graphics);
            }

            if (player.skillUnlocked[2]) {
               battleIcons.drawFrame(screenWidth + skill3X >> 1, screenHeight + skill3Y, 8, 0, 0, graphics);
            }
         }
      } else if (player.type == 1) {
         battleIcons.drawFrame(screenWidth + offsetX, y, 2, 0, 0, graphics);
         if (showSkills != 0) {
            // Each player type uses its own block of three skillUnlocked entries and sprite
            // frames: type 0 uses 0 to 2, type 1 uses 3 to 5, and type 2 uses 6 to 8.
            if (player.skillUnlocked[3]) {
               battleIcons.drawFrame(screenWidth + skill1X >> 1, screenHeight + skill1Y, 9, 0, 0, graphics);
            }

            if (player.skillUnlocked[4]) {
               battleIcons.drawFrame(screenWidth + skill2X >> 1, screenHeight + skill2Y, 10, 0, 0, graphics);
            }

            if (player.skillUnlocked[5]) {
               battleIcons.drawFrame(screenWidth + skill3X >> 1, screenHeight + skill3Y, 11, 0, 0, graphics);
            }
         }
      } else if (player.type == 2) {
         battleIcons.drawFrame(screenWidth + offsetX, y, 4, 0, 0, graphics);
         if (showSkills != 0) {
            if (player.skillUnlocked[6]) {
               battleIcons.drawFrame(screenWidth + skill1X >> 1, screenHeight + skill1Y, 12, 0, 0, graphics);
            }

            if (player.skillUnlocked[7]) {
               battleIcons.drawFrame(screenWidth + skill2X >> 1, screenHeight + skill2Y, 13, 0, 0, graphics);
            }

            if (player.skillUnlocked[8]) {
               battleIcons.drawFrame(screenWidth + skill3X >> 1, screenHeight + skill3Y, 14, 0, 0, graphics);
            }
         }
      }

   }

   private static void drawGrid(int x, int y, int length) {
      graphics.setColor(6044716);

      // Covers columns from scaleY(length) to length - 1. The first two and last two columns get
      // shorter spans than the y to y+3 used elsewhere, which rounds the ends. Columns 0 and 1 can
      // only be reached when scaleY returns 0 or less.
      for(int i = 0; i < length - player.scaleY(length); ++i) {
         if (player.scaleY(length) + i == length - 1) {
            graphics.drawLine(player.scaleY(length) + x + i, y + 2, player.scaleY(length) + x + i, y + 2 + 1);
         } else if (player.scaleY(length) + i == length - 2) {
            graphics.drawLine(player.scaleY(length) + x + i, y + 1, player.scaleY(length) + x + i, y + 1 + 2);
         } else if (player.scaleY(length) + i == 0) {
            graphics.drawLine(player.scaleY(length) + x + i, y, player.scaleY(length) + x + i, y + 1);
         } else if (player.scaleY(length) + i == 1) {
            graphics.drawLine(player.scaleY(length) + x + i, y, player.scaleY(length) + x + i, y + 2);
         } else {
            graphics.drawLine(player.scaleY(length) + x + i, y, player.scaleY(length) + x + i, y + 3);
         }
      }

   }

   private static void drawPickups(Graphics gfx) {
      // Draws the pickups list, not the enemies: each element is cast to ItemPickup and drawn with
      // the given graphics.
      Enumeration elements = pickups.elements();

      while(elements.hasMoreElements()) {
         ((ItemPickup)elements.nextElement()).render(gfx);
      }

   }

   private static void loadMainIcons(PngReader reader) {
      // Loads the sprite only once. The reader must be opened before the Sprite and image are read
      // from it, and it is closed afterwards.
      if (uiSprites == null) {
         reader.open("/System");
         uiSprites = new Sprite(reader, 7);
         uiSprites.setImage(reader.getImage(13));
         reader.close();
      }

   }

   private void drawPortrait(String name, int y) {
      // Chooses a portrait frame from the speaker's name prefix. The checks run in order, so the
      // single-character test only sees names that no earlier prefix matched. An unknown name
      // resets portraitFrame to -1 only when textOffset is 0; otherwise the previous portrait stays.
      if (name.startsWith("诺亚")) {
         portraitFrame = 38;
      } else if (name.startsWith("西玛")) {
         portraitFrame = 39;
      } else if (name.startsWith("辛")) {
         portraitFrame = 34;
      } else if (name.startsWith("希娜")) {
         portraitFrame = 40;
      } else if (name.startsWith("克洛诺斯") || name.startsWith("长老")) {
         portraitFrame = 35;
      } else if (name.startsWith("布鲁诺") || name.startsWith("铁匠布鲁诺")) {
         portraitFrame = 36;
      } else if (name.startsWith("霍拇") || name.startsWith("商人霍姆")) {
         portraitFrame = 32;
      } else if (name.startsWith("露莎公主") || name.startsWith("露莎")) {
         portraitFrame = 37;
      } else if (name.startsWith("索斯盖") || name.startsWith("天使")) {
         portraitFrame = 33;
      } else if (this.textOffset == 0) {
         portraitFrame = -1;
      }

      if (portraitFrame != -1) {
         // Frames 38 and 37 are drawn at x 0; all other portraits use x screenWidth.
         if (portraitFrame != 38 && portraitFrame != 37) {
            uiSprites.drawFrame(screenWidth, y, portraitFrame, 0, 0, graphics);
         } else {
            uiSprites.drawFrame(0, y, portraitFrame, 0, 0, graphics);
         }
      }

   }

   private static void loadBattleIcons(PngReader reader) {
      // Same one-time load as loadMainIcons, for the battle icon sheet.
      if (battleIcons == null) {
         reader.open("/System");
         battleIcons = new Sprite(reader, 14);
         battleIcons.setImage(reader.getImage(20));
         reader.close();
      }

   }

   private static boolean consumeRequest(byte key) {
      boolean matched;
      // Returns true at most once per key press, because a match resets currentKey to KEY_NONE.
      // Asking for KEY_NONE itself therefore always returns true.
      if (currentKey == key) {
         currentKey = KEY_NONE;
         matched = true;
      } else {
         matched = false;
      }

      return matched;
   }

   private static void refreshPlayerScreenPos() {
      // The casts to short truncate, so world positions more than 32767 away from the scroll point
      // wrap around.
      player.screenX = (short)(player.worldX - world.scrollX);
      player.screenY = (short)(player.worldY - world.scrollY);
      player.update(graphics);
   }

   private static void playScreenMusic(byte state) {
      // Picks music for a new screen state. State 80 leaves the current sound playing, and any
      // state with no case stops it.
      switch(state) {
      case 20:
         GameHelper.playSound((byte)0, true);
         return;
      case 30:
         // State 30 music goes by stage: 0 to 3 play sound 1, 4 plays 2, 5 and 6 play 3, 7 plays
         // 4, 8 to 10 play 5, 11 plays 6, 12 to 14 play 7. Any later stage plays nothing new and
         // does not stop the current sound.
         if (world.stage <= 3) {
            GameHelper.playSound((byte)1, true);
         } else if (world.stage == 4) {
            GameHelper.playSound((byte)2, true);
         } else if (world.stage != 5 && world.stage != 6) {
            if (world.stage == 7) {
               GameHelper.playSound((byte)4, true);
            } else if (world.stage != 8 && world.stage != 9 && world.stage != 10) {
               if (world.stage == 11) {
                  GameHelper.playSound((byte)6, true);
               } else if (world.stage == 12 || world.stage == 13 || world.stage == 14) {
                  GameHelper.playSound((byte)7, true);
               }
            } else {
               GameHelper.playSound((byte)5, true);
            }
         } else {
            GameHelper.playSound((byte)3, true);
         }
         break;
      case 80:
         return;
      case 100:
         GameHelper.playSound((byte)8, true);
         return;
      default:
         if (GameHelper.currentSound != -1) {
            GameHelper.stopSound(GameHelper.currentSound);
         }

         return;
      }

   }

   private static void loadPanelSprite(PngReader reader) {
      // One-time load of the accessory sheet, using the same open, read, close order.
      if (panelSprite == null) {
         reader.open("/System");
         panelSprite = new Sprite(reader, 35);
         panelSprite.setImage(reader.getImage(41));
         reader.close();
      }

   }

   private static void drawLoading() {
      GameHelper.drawBevelBox(0, 16777215, 0, 0, screenWidth, screenHeight, graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // The tip shown is tipTexts[backgroundIndex], which changeScreen chooses when it enters
      // state 70.
      GameHelper.drawWrappedText(16777215, tipTexts[backgroundIndex], (short)(screenWidth - 20), (short)10, (short)(screenHeight / 2), (short)10, graphics, font);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(16777215);
      graphics.drawString("载入中", screenWidth / 2 - 58, screenHeight - 32 + 11, 40);
      backTiles.drawFrame(screenWidth / 2, screenHeight, 18, 0, 2, graphics);
      // Maps loadCounter in steps of ten to 1 to 10 bars, so 35 gives 4 bars. Values of 100 or
      // more give 0 bars, and negative values give 1.
      byte barCount = (byte)(loadCounter < 10 ? 1 : (loadCounter < 20 ? 2 : (loadCounter < 30 ? 3 : (loadCounter < 40 ? 4 : (loadCounter < 50 ? 5 : (loadCounter < 60 ? 6 : (loadCounter < 70 ? 7 : (loadCounter < 80 ? 8 : (loadCounter < 90 ? 9 : (loadCounter < 100 ? 10 : 0))))))))));

      for(int i = 0; i < barCount; ++i) {
         // Bars are 11 pixels apart starting 44 left of centre; 4 bars sit at -44, -33, -22 and
         // -11.
         backTiles.drawFrame(screenWidth / 2 - 44 + i * 11, screenHeight, 19, 0, 2, graphics);
      }

   }

   private static void changeScreen(byte state) {
      switch(state) {
      case 70:
         // Entering state 70 starts a transition with a random type and resets the load counter,
         // but only while loadState differs from LOAD_MENU.
         if (loadState != LOAD_MENU) {
            loadCounter = 0;
            GameHelper.transitionActive = true;
            GameHelper.transitionStep = 0;
            GameHelper.transitionType = GameHelper.randomInRange(0, 7);
            GameHelper.direction = 1;
         }
         break;
      default:
         break;
      }

      if (fontReady) {
         loadFont();
      }

      // The pending key is dropped so a key from the old screen does not act on the new one.
      // playScreenMusic runs last so the music follows the state just stored.
      currentKey = KEY_NONE;
      screenState = state;
      if (screenState == 70) {
         backgroundIndex = (byte)GameHelper.randomInRange(0, tipTexts.length);
      }

      playScreenMusic(state);
   }

   private static void drawPlayerMarker(int offsetX, int offsetY) {
      uiSprites.drawFrame(screenWidth + offsetX + 12, screenHeight + offsetY, 10, 0, 0, graphics);
      // Draws player.gold as a number above and to the left of the marker frame.
      GameHelper.drawNumberCompact(screenWidth + offsetX - 10, screenHeight + offsetY - 20 - 8, 6, player.gold, uiSprites, 37, true, graphics);
   }

   private static void drawWeaponMenu(int x, int y) {
      String[] labels = new String[]{"光  剑", "巨  剑", "匕  首"};
      graphics.setClip(x - 50, y - 25, 100, 50);
      graphics.setColor(16777215);
      // player.type must be 0, 1 or 2; any other value makes this lookup throw.
      graphics.drawString(labels[player.type], x, y, 33);
   }

   private static boolean isRequested(byte key) {
      // Reads the pending key without using it up, unlike consumeRequest.
      return currentKey == key;
   }

   private static void showArrows(byte level) {
      // Records the level and raises arrowsVisible; tryActivateTask's case 28 calls it with 2.
      arrowDirection = level;
      arrowsVisible = true;
   }

   private static void drawStatus(int x, int y) {
      short energy = player.getEnergy();
      graphics.setClip(0, 0, screenWidth, screenHeight);
      GameHelper.drawNumberCompact(x, y, 5, energy, uiSprites, 48, true, graphics);
      // The two numbers sit 15 pixels apart; only the first call passes true as its last argument.
      GameHelper.drawNumberCompact(x + 15, y, 5, player.maxEnergy, uiSprites, 48, false, graphics);
   }

   private void handleInputMain() {
      // Only one key is handled per call because the branches form an else-if chain. panelTab
      // stays between 0 and panelMaxTab.
      if (consumeRequest(KEY_LEFT)) {
         if (panelTab > 0) {
            --panelTab;
         }
      } else if (consumeRequest(KEY_RIGHT)) {
         if (panelTab < panelMaxTab) {
            ++panelTab;
         }
      } else if (consumeRequest(KEY_FIRE)) {
         switch(panelTab) {
         case 0:
            break;
         case 1:
            // Choosing item 1 raises bagActive and zeroes both timers; choosing item 2 raises
            // questListOpen and zeroes questRow.
            bagActive = true;
            panelBagSlot = 0;
            panelBagRow = 0;
            break;
         case 2:
            questListOpen = true;
            questRow = 0;
            break;
         default:
            return;
         }
      } else if (!consumeRequest(KEY_LEFTSOFT) && consumeRequest(keyRightSoft)) {
         panelTab = 0;
         changeScreen((byte)30);
      }

   }

   private void paintGame() {
      // Drawing order sets the layering: world, then drawEntities(graphics), then the player, then the
      // foreground over the player, and finally renderScene.
      world.render(graphics);
      drawEntities(graphics);
      player.draw(graphics);
      world.renderForeground(graphics);
      renderScene();
   }

   private void paintMenu() {
      // The game frame is drawn first so the menu box appears over it.
      paintGame();
      GameHelper.drawBevelBox(1180794, 16777215, 0, 0, screenWidth, screenHeight, graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      // Box size comes from the labels. Example: with lineHeight 20, itemHeight is 55, and 5
      // labels give a height of 5 × 63 + 20 = 335. The width is font.stringWidth of the first label plus
      // 92, and the box is centred.
      int itemHeight = lineHeight + 35;
      int boxWidth = font.stringWidth(this.itemLabels[0]) + 12 + 80;
      int boxHeight = this.itemLabels.length * (itemHeight + 8) + 20;
      int boxX = (screenWidth - boxWidth) / 2;
      int boxY = (screenHeight - boxHeight) / 2;
      // The label set follows GameHelper.soundEnabled, so the sound entry can show the current
      // setting.
      if (GameHelper.soundEnabled) {
         GameHelper.drawHighlightedList(boxX, boxY, boxWidth, boxHeight, itemHeight, this.pauseMenuIndex, this.itemLabelsAlt, graphics, font);
      } else {
         GameHelper.drawHighlightedList(boxX, boxY, boxWidth, boxHeight, itemHeight, this.pauseMenuIndex, this.itemLabels, graphics, font);
      }

   }

   private void handlePauseMenuInput() {
      // pauseMenuIndex stays between 0 and itemLabels.length - 1.
      if (consumeRequest(KEY_UP)) {
         if (this.pauseMenuIndex > 0) {
            --this.pauseMenuIndex;
         }
      } else if (consumeRequest(KEY_DOWN)) {
         if (this.pauseMenuIndex < this.itemLabels.length - 1) {
            ++this.pauseMenuIndex;
         }
      } else if (consumeRequest(KEY_FIRE)) {
         switch(this.pauseMenuIndex) {
         case 0:
            changeScreen((byte)30);
            break;
         case 1:
            // Flips the sound setting, then calls playSound with the current sound id so the new
            // setting takes effect.
            GameHelper.soundEnabled = !GameHelper.soundEnabled;
            GameHelper.playSound(GameHelper.currentSound, true);
            break;
         case 2:
            this.helpPage = 0;
            // Items 2 and 3 both set previousState to 80 before switching to states 21 and 22; item
            // 2 also resets helpPage.
            previousState = 80;
            changeScreen((byte)21);
            break;
         case 3:
            previousState = 80;
            changeScreen((byte)22);
            break;
         case 4:
            setOverlay((byte)0, LOAD_EXIT);
         }
      } else if (consumeRequest(keyRightSoft)) {
         changeScreen((byte)30);
      }

   }

    /*
     * Runs the main game screen: routing key input by the player's animation state, paging dialog and
     * tip boxes, drawing the logo, title and sound prompt, and resolving a pending attack against
     * enemies. Nearly all state is in static fields: graphics, font, screen metrics, player, world,
     * enemies, questLog and flags. Every helper reads and writes these fields directly. handleWorldInput is
     * the central input path. It returns at once while any busy, pause or lock flag is set. Otherwise
     * it may fire a chapter event, then hands the frame to one per-state key handler chosen by
     * player.kind, then checks the soft keys through handleSoftKeys.
     */
    /**
     * Fills the screen, draws the closing text wrapped to 100 pixels in a box centred
     * horizontally, then the prompt on the bottom line.
     */
    private static void drawIntroScreen(){
        GameHelper.drawBevelBox(0, 0xFFFFFF, 0, 0, screenWidth, screenHeight, graphics);
        graphics.setClip( screenWidth / 2 - 50, screenHeight / 2 - 100, 100, 200);
        GameHelper.drawWrappedText(0xFFFFFF, "从此他们幸福的生活在兰特的世界中。^期待新的冒险。", (short) 100,
				(short) (screenWidth / 2 - 50), (short) (screenHeight / 2 - 100),
				(short) 0, graphics, font);
        graphics.setClip( 0, screenHeight - lineHeight - 1,
		screenWidth, lineHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("按任意键回主菜单",
				screenWidth / 2, screenHeight - 4, 33);
    }

    /**
     * Called each frame; it only reacts once currentKey no longer equals KEY_NONE.
     */
    private static void returnToMenu() {
        if (currentKey != KEY_NONE)
            setOverlay((byte) 0, LOAD_EXIT);
    }


    /**
     * The left soft key opens the task menu only while player.hp is positive. If the key is
     * pressed while hp is 0 or less, control falls through to the cancel-key check.
     */
    private void handleSoftKeys() {
        if (consumeRequest(KEY_LEFTSOFT) && player.hp > 0) {
			mainQuestIds = new Vector();
			sideQuestIds = new Vector();
			// Tasks in states other than 2 or 3, or without either title prefix, are left out.
			// Once a list holds three ids, further matches of that kind are dropped.
			for (int i = 0; i < questLog.size(); i++) {

				// For example the entry "12" reads taskStates[12] and QuestData.questTable[12][0].
				final int taskId = Integer.parseInt((String) questLog.elementAt(i));

				if (taskStates[taskId] == 2 || taskStates[taskId] == 3) {

					if (QuestData.questTable[taskId][0].startsWith("(主)")) {

						if (mainQuestIds.size() < 3)
							mainQuestIds.addElement(Integer.toString(taskId));

					} else if (QuestData.questTable[taskId][0].startsWith("(支)")) {

						if (sideQuestIds.size() < 3)
							sideQuestIds.addElement(Integer.toString(taskId));
					}
				}
			}

			bagActive = false;
			itemMenuOpen = false;
			questListOpen = false;
			panelTab = (byte) (0);
            // The inventory capacity is set before the screen changes, so screen 90 starts with
            // maxSlots.
            inventory.setCapacity(inventory.maxSlots);
			changeScreen((byte) 90);
			return;
		}
        if (consumeRequest(keyRightSoft)) {
            pauseMenuIndex = (byte) 0;
			changeScreen((byte) 80);
		}
	}

    private void handleWorldInput() {
        // During a conversation, input passes only when dialogStep is 5 to 8. A value of 4 or 9
        // blocks everything below, including the soft-key menus.
        if (!player.frozen && !paused && !subMenuOpen && !awaitingConfirm && !taskMenuOpen && !npcMenuOpen
                && (!busy || dialogStep >= 5 && dialogStep < 9)) {
            // The activeTrigger > -1 test guards the triggerFlags index; a negative activeTrigger
            // skips straight to movement handling.
            if (activeTrigger > -1 && triggerFlags[activeTrigger]) {
                if (activeTrigger == 6) {
                    if (consumeRequest(KEY_FIRE)) {
                        openSubMenu();
                        return;
                    }
                } else if (questLog.size() <= 0) {
                    switch (activeTrigger) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Pressing fire while the player is busy still returns, so the key
                            // press is spent and no movement is handled that frame.
                            if (consumeRequest(KEY_FIRE)) {
                                if (!player.isAirborneState()) {
                                    openNpcMenu(activeTrigger);
                                }
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    for (int i = 0; i < questLog.size(); i++) {
                        final int taskId = Integer.parseInt((String) questLog.elementAt(i));
                        // A trigger column minus 31 gives an activeTrigger value; for example
                        // questTriggers[id][1] = 33 matches activeTrigger 2 for a task in state 1 or 2.
                        // Column 3 is used the same way for tasks in state 3.
                        if (QuestData.questTriggers[taskId][1] - 31 == activeTrigger
                                && (taskStates[taskId] == 1 || taskStates[taskId] == 2)
                                || QuestData.questTriggers[taskId][3] - 31 == activeTrigger && taskStates[taskId] == 3) {
                            // After the dialog starts, the loop goes on to the remaining tasks;
                            // only a fire press ends it early.
                            if (levelReady) {
                                requestScreen((byte) 18, (byte) 18);
                                levelReady = false;
                            } else if (consumeRequest(KEY_FIRE)) {
                                if (!player.isAirborneState()) {
                                    openNpcMenu(activeTrigger);
                                }
                                return;
                            }
                        } else {
                            // A task that does not match still lets fire run the event for
                            // chapters 0 to 5. Matching only decides whether a pending levelReady
                            // dialog starts first.
                            switch (activeTrigger) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    if (consumeRequest(KEY_FIRE)) {
                                        if (!player.isAirborneState()) {
                                            openNpcMenu(activeTrigger);
                                        }
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            // Exactly one handler runs per frame, chosen by the animation state. In most pairs the
            // handlers pick the even code when facing left and the odd one when facing right;
            // states 0 and 1 are the other way round.
            switch (player.kind){
                case 0:
                case 1:
                case 70:
                case 71:
                    handleKeys();
                    break;
                case 2:
                case 3:
                    handleWalkKeys();
                    break;
                case 8:
                case 9:
                case 14:
                case 15:
                    handleCrouchKeys();
                    break;
                case 10:
                case 11:
                case 16:
                case 17:
                    handleSwimKeys();
                    break;
                case 18:
                case 19:
                    handleIdleKeys();
                    break;
                case 50:
                case 52:
                case 51:
                case 53:
                    handleHurtKeys();
                    break;
                case 54:
                case 56:
                case 55:
                case 57:
                    handleDeadKeys();
                    break;
                case 62:
                case 63:
                    handleClimbKeys();
                    break;
                case 72:
                case 73:
                case 74:
                case 75:
                    handleRunKeys();
                    break;
                case 76:
                case 77:
                    handleAirKeys();
                    break;
                default:
                    break;
            }
            // Runs after movement and still inside the input gate, so the soft-key menus stay
            // closed whenever movement input is blocked.
            handleSoftKeys();
        }
	}

    /**
     * Returns 0 when the right-edge exit or death applies, 1 for the left-edge exit, and -1
     * otherwise. For example, on a 640-pixel map a worldX of 624 or more is at the right edge.
     * Without an exit there, the player is pushed back by one speed step.
     */
    private byte updateScrollDirection() {
		int direction = -1 ;
		if (player.worldX >= world.getPixelWidth() - 16) {
			if(stageData[world.stage][0] == -1){
				player.worldX -= player.speed;
			}else{
                player.setState((byte) 0);
                direction = 0;
			}
		} else if (player.worldX <= 16) {
			if(canScrollRight && stageData[world.stage][5] != -1) {
                player.setState((byte) 1);
                direction = 1;
			}
		} else if (player.isDead()) {
            direction = 0 ;
		}
		return (byte) direction;
	}

    // 逐帧处理按键
	private static void handleWalkKeys() {
		if(isRequested(KEY_LEFT)){
            player.setFacing(false);
			player.moveForward();
			// setState is skipped when the player is already in state 2, so holding the key does
			// not set the state again.
			if( (player.kind!=2 ) ) {
                player.setState((byte) 2);
            }
		}else if (isRequested(KEY_RIGHT)){
            player.setFacing(true);
            player.moveForward();
            if ((player.kind!=3)){
                player.setState((byte) 3);
            }
        }else if (consumeRequest((byte) 49)){
            player.setFacing(false);
            player.setState((byte) 14);
        }else if (consumeRequest(KEY_UP)){
			if(!player.facingRight){
                player.setState((byte) 8);
            }else{
                player.setState((byte) 9);
            }
		}else if (consumeRequest((byte) 51)){
            player.setFacing(true);
            player.moveForward();
			player.setState((byte) 15);
		}else if (isRequested(KEY_FIRE)){
            if(!player.facingRight) {
                player.setState((byte) 76);
            }else{
                player.setState((byte) 77);
            }
		}else if (consumeRequest(KEY_DOWN)){
            if(!player.facingRight){
                player.setState((byte) 62);
            }else{
                player.setState((byte) 63);
            }
        }else if(isRequested(KEY_NONE)){
			if(!player.facingRight){
                player.setState((byte) 1);
            }else{
                player.setState((byte) 0);
            }
        }
	}

	/**
	 * Horizontal keys leave the climb. KEY_DOWN drops the player 16 pixels into state 10 or 11,
	 * fire switches to 76 or 77, and KEY_UP returns to idle.
	 */
	private static void handleClimbKeys() {
        if(isRequested(KEY_LEFT)){
            player.setFacing(false);
            player.moveForward();
            player.setState((byte) 2);
        }else if (isRequested(KEY_RIGHT)){
            player.setFacing(true);
        player.moveForward();
        player.setState((byte) 3);
        }else if (consumeRequest(KEY_DOWN)){
            // The drop needs hitsSpecialTile. On stage 7 it also needs worldY above 112, so at
            // worldY 100 on that stage nothing happens.
            if((world.stage != 7 || player.worldY > 112) && player.hitsSpecialTile()){
                player.worldY += 16;
                if (!player.facingRight) {
                    player.setState((byte) 10);
                } else {
                    player.setState((byte) 11);
                }
            }
        }else if (isRequested(KEY_FIRE)){
            if(!player.facingRight) {
                player.setState((byte) 76);
            }else{
                player.setState((byte) 77);
            }
        }else if (consumeRequest(KEY_UP)){
            if (!player.facingRight) {
                player.setState((byte) 1);
            } else {
                player.setState((byte) 0);
            }
        }
    }


	/**
	 * KEY_DOWN is tested first here, so it takes priority over movement while in this state.
	 */
	private static void handleAirKeys() {
        if(isRequested(KEY_DOWN)){
            if(!player.facingRight){
                player.setState((byte) 62);
            }else{
                player.setState((byte) 63);
            }
        }else if(isRequested(KEY_LEFT)){
            player.setFacing(false);
            player.moveForward();
            player.setState((byte) 2);
        }else if (isRequested(KEY_RIGHT)){
            player.setFacing(true);
            player.moveForward();
            player.setState((byte) 3);
        }else if (consumeRequest((byte) 49)){
            player.setFacing(false);
            player.setState((byte) 14);
        }else if (consumeRequest(KEY_UP)){
            if(!player.facingRight){
                player.setState((byte) 8);
            }else{
                player.setState((byte) 9);
            }
        }else if (consumeRequest((byte) 51)){
            player.setFacing(true);
            player.moveForward();
            player.setState((byte) 15);
        }else if (isRequested(KEY_FIRE)){
			player.waitFrames = 5;
        }else if (!isRequested(KEY_FIRE)){
			if( player.frameIndex == 0){
				if(!player.facingRight){
					player.setState((byte) 1);
				}else{
					player.setState((byte) 0);
				}

			}
        }
    }


	private static void handleCrouchKeys() {
        // These three keys are tested in order and short-circuit, so at most one of them is
        // consumed and nothing else happens that frame. Movement is checked only when none of them
        // was pressed.
        if (consumeRequest((byte) 49)
                ||  consumeRequest(KEY_UP)
                ||  consumeRequest((byte) 51)) {
        } else if (isRequested(KEY_LEFT)) {
            player.setFacing(false);
            player.moveForward();
            if((player.kind!=8) )
                player.setState((byte) 8);
        } else if (isRequested(KEY_RIGHT)) {
            player.setFacing(true);
            player.moveForward();
            if((player.kind!=9) )
                player.setState((byte) 9);
        }
        // Fire is checked on its own after movement, so on one frame a move and a switch to 22 or
        // 23 can both happen.
        if (isRequested(KEY_FIRE)) {
            if(!player.facingRight) {
                player.setState((byte) 22);
            }else{
                player.setState((byte) 23);
            }
        }
    }


    /**
     * Each of the three one-shot keys calls resetFrame before its new state, so the next animation
     * starts from its first frame.
     */
    private static void handleSwimKeys() {
        if (consumeRequest((byte) 49)) {
            player.setFacing(false);
            player.resetFrame();
            	player.setState((byte) 52);
        } else if (consumeRequest(KEY_UP)) {
            player.resetFrame();
            if(!player.facingRight) {
                player.setState((byte) 50);
            }else{
                player.setState((byte) 51);
            }
        } else if (consumeRequest((byte) 51)) {
            player.setFacing(true);
                player.resetFrame();
                player.setState((byte) 53);
        } else if (isRequested(KEY_LEFT)) {
            player.setFacing(false);
            player.moveForward();
            if((player.kind!=10)){
                player.setState((byte) 10);
            }
        }else if (isRequested(KEY_RIGHT)) {
            player.setFacing(true);
            player.moveForward();
            if((player.kind!=11)){
                player.setState((byte) 11);
            }
        }
        if (isRequested(KEY_FIRE)) {
            if(!player.facingRight) {
                player.setState((byte) 24);
            }else{
                player.setState((byte) 25);
            }
        }
    }

    /**
     * Movement keeps states 50 and 51; fire switches to 26 or 27 by facing.
     */
    private static void handleHurtKeys() {
        if (isRequested(KEY_LEFT)) {
            player.setFacing(false);
            player.moveForward();
            if (player.kind != 50) {
                player.setState((byte) 50);
            }
        } else if (isRequested(KEY_RIGHT)) {
            player.setFacing(true);
            player.moveForward();
            if (player.kind != 51) {
                player.setState((byte) 51);
            }
        } else if (isRequested(KEY_FIRE)) {
            if (!player.facingRight) {
                player.setState((byte) 26);
            } else {
                player.setState((byte) 27);
            }
        }
    }

    /**
     * Movement goes to states 56 and 57 whatever the current one of 54 to 57; fire switches to 28
     * or 29 by facing.
     */
    private static void handleDeadKeys() {
        if (isRequested(KEY_LEFT)) {
            player.setFacing(false);
            player.moveForward();
            if((player.kind!=56))
                 player.setState((byte) 56);
        } else if (isRequested(KEY_RIGHT)) {
            player.setFacing(true);
            player.moveForward();
            if((player.kind!=57))
                 player.setState((byte) 57);
        } else if (isRequested(KEY_FIRE)) {
        	if(!player.facingRight) {
                player.setState((byte) 28);
            }else{
                player.setState((byte) 29);
            }
        }
    }


    /**
     * Only moves and turns the player; the state is never changed here.
     */
    private static void handleIdleKeys() {
        if (isRequested(KEY_LEFT)) {
        	player.setFacing(false);
        		player.moveForward();
        } else if (isRequested(KEY_RIGHT)) {
        	player.setFacing(true);
        	player.moveForward();
        }
    }


    /**
     * Only type 1 in state 74 can move. A step happens when the player is not within 32 of an
     * edge, resolveTileCollision is not 1 and checkTileHit is 1. States 72, 73 and 75 ignore
     * input.
     */
    private static void handleRunKeys() {
		if( (player.type ==1) && (player.kind ==74)){
			if (isRequested(KEY_LEFT)) {
                if (!player.nearEdge((byte) 32)
                        && player.resolveTileCollision() != 1
                        && player.checkTileHit() == 1) {
                    player.setFacing(false);
				player.moveForward();
			}
			} else if (isRequested(KEY_RIGHT)) {
                if (!player.nearEdge((byte) 32)
                        && player.resolveTileCollision() != 1
                        && player.checkTileHit() == 1) {
                    player.setFacing(true);
				player.moveForward();
			}
		}
		}
	}



    private static void updateAttackSprites() {
		Enumeration elements = enemies.elements();

		while (elements.hasMoreElements()) {
			Element target = (Element) elements.nextElement();

			// respawn runs for every enemy on every call, whether or not an attack is pending.
			target.respawn();

            // Only Enemy instances within 50 pixels of the screen are hit; with a 240-pixel
            // screen, screenX must lie in -50 to 290.
            if ( attackFlag &&
					(target.screenX >= -50 && target.screenX <= screenWidth + 50)
					&& target instanceof Enemy) {

					Enemy enemy = (Enemy) target;

                if(target.facingRight){
                    enemy.changeState((byte) 21);
                }else{
					enemy.changeState((byte) 20);
				}

				target.dead = true;

				// The cast keeps the low 8 bits, so a stat of 200 becomes -56 and would add to
				// hp instead of reducing it.
				final byte damage = (byte) inventory.itemStats[15][3];
				target.hp -= damage;

				Actor.spawnEffect(target.worldX, target.worldY - (target.hitHeight / 2), (byte) 0, (byte) 0);
				Actor.spawnBullet(damage, target.worldX, target.worldY - 10, target.hitTop, (byte) 0,
						(byte) 4);

				// A defeated enemy gives its spawnX to experience and its gold to the
				// player's, before the level-up check and the enemy's knockDown.
				if (target.hp <= 0) {
					player.experience += target.spawnX;
					player.gold += target.gold;

					player.checkLevelUp();

					target.knockDown();
				}
			}
		}

		// The flag is cleared after the loop, so one activation hits every qualifying enemy once.
		if (attackFlag) {
			attackFlag = false;
		}
	}

	/**
	 * Does nothing unless a manager exists and the shared bullet list is not empty.
	 */
	private void updatePlayerOverlay() {
        final boolean hasBullets = projectiles != null && ProjectileManager.bullets.size() > 0;

        if (!hasBullets)
            return;

		gridCounts[0][0] = player.worldX;
        // The y value is the hitbox centre; for example worldY 100 with hitHeight 32 stores 84.
        gridCounts[0][1] = player.worldY - (player.hitHeight / 2);
		gridCounts[0][2] = player.hitWidth;
		gridCounts[0][3] = player.hitHeight;

		projectiles.updateBullets();
		projectiles.drawBullets(graphics);
	}


    private static void hideArrows() {
        arrowsVisible = false;
    }


    private static void drawPrimaryButton() {
        backTiles.drawFrame(screenWidth / 2, screenHeight - 20,
			    15, 0, 0, graphics);
    }

	private static void clearBuffer() {
		uiSprites.drawFrame(screenWidth / 2, screenHeight - 20,
                4, 0, 0, graphics);
	}


    /**
     * Page size is ((screenWidth - 2 * margin) * 2 / charWidth) + 1. With a width of 240, margin
     * 10 and charWidth 12 this is 440 / 12 = 36, plus 1, so 37 characters. Longer text advances by
     * 37; shorter text moves to the next line or ends paging.
     */
    private void scrollDialogText() {
        // Fire is consumed first; the soft key is checked only when fire was not pressed.
        if ((!busy || dialogStep <= 0) && (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT))) {
            String remaining = (stageDialogs[world.stage][dialogueLine]).substring(textOffset);
            int pageLength = ((screenWidth - margin * 2) * 2 / charWidth) + 1;
            if (remaining.length() > pageLength) {
                textOffset += pageLength;
            } else {
                if (dialogueLine == lastTextLine) {
                    textOffset = 0;
                    awaitingConfirm = false;
                    if (world.stage == 14)
                        dialogStep = 1;
                } else {
                    textOffset = 0;
                    dialogueLine++;
                }
            }
        }
	}
    private void handleDialogStep() {

		if (!busy) {

            if (tipIndex > 50) {
				// Confirmation prompts (tipIndex above 50): fire or the left soft key carries out
				// the option, and cancel only closes the prompt.
				if (!consumeRequest(KEY_FIRE) && !consumeRequest(KEY_LEFTSOFT)) {
                    if (consumeRequest(keyRightSoft)) {
                        paused = false;
                    }
                } else {

                    switch (tipIndex) {
                        case 51:
                            // Costs 1000 of gold and restores hp and mp to
                            // their base values. With less than 1000 only a message is shown, and
                            // nothing is spent.
                            if (player.gold >= 1000) {
                                player.gold = player.gold - 1000;
                                player.hp = player.maxHp;
                                player.mp = player.maxMp;
                                showOverlay((byte) 0, (byte) 20, "恢复所有体力和魔法");

                            } else {
                                showOverlay((byte) 0, (byte)20, "金钱不足");
                            }
                            break;
                        case 52:
                            midlet.exitGame();
                            break;
                        case 53:
                            resetCounters();
				setOverlay((byte) -1, LOAD_NEW_GAME);
                            break;
                        default:
				break;
		}
					// The prompt closes after any confirmed option, including the case where money
					// was short.
					paused = false;
                }
            } else if ((consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT))
                    && ((tipIndex >= questHints.length || !questHints[tipIndex].startsWith("任务完成"))
                        && (messageText == null || !messageText.startsWith("任务完成"))
                        || tipFrames >= 8)
                    && (tipIndex != 50 || tipFrames >= 5)) {
				paused = false;
            }

		}
	}

	/**
     * 绘制提示框
     */
    private void drawTipBox() {
    	try{
            boolean boxDrawn = false;
    	// Counts frames while the tip is shown; handleDialogStep reads it to delay dismissal.
    	tipFrames++;

    	if(tipIndex < 50){
			drawPrimaryButton();
    	}
		    // The box is x = screenWidth / 2 - 30 - pad, width pad + 80, top screenHeight - 66.
		    // With width 240 and pad 20 this is x 70 and width 100; a pad of 18 gives x 72 and
		    // width 98.
		    int pad = 20;
            if (tipIndex >= 12 || messageText != null)
			    pad = 18;
    	final int boxX = screenWidth / 2 - 30 - pad;
    	final int boxY = screenHeight - 50 - 16;
    	final int boxWidth = pad + 80;
    	final int boxHeight = (lineHeight + 1) * 2;
    	graphics.setClip(boxX, boxY, boxWidth, boxHeight);

			if (messageText != null) {

				if (tipIndex > 50) {

                    // A lineHeight below 15, or a font.stringWidth result below (150 - 8) * 3 = 426, keeps
                    // the 150 by 100 box. Otherwise it grows to 180 by 120, still centred.
                    if (lineHeight < 15 || font.stringWidth(messageText) < (tipBoxW - 8) * 3) {
                        drawDialog((screenWidth >> 1)
                                - (tipBoxW / 2), (screenHeight >> 1)
                                - (tipBoxH / 2), tipBoxW, tipBoxH, messageText, (byte) 3);
                    } else {
                        drawDialog((screenWidth >> 1)
								- ((tipBoxW + 30) / 2), (screenHeight >> 1)
								- ((tipBoxH + 20) / 2), tipBoxW + 30,
                                tipBoxH + 20, messageText, (byte) 3);
                    }
                    boxDrawn = true;

				} else if (tipIndex == 50) {

                    if (lineHeight < 15 || font.stringWidth(messageText) < (tipBoxW - 8) * 2) {
                        drawDialog((screenWidth >> 1)
                                - (tipBoxW / 2), (screenHeight >> 1)
                                - (tipBoxH / 2), tipBoxW, tipBoxH, messageText, (byte) 1);
                    } else {
                        drawDialog((screenWidth >> 1)
								- ((tipBoxW + 30) / 2), (screenHeight >> 1)
								- ((tipBoxH + 20) / 2), tipBoxW + 30,
                                tipBoxH + 20, messageText, (byte) 1);
                    }
                    boxDrawn = true;
                } else {

                    // A noticeActive countdown also runs while a message is shown, so the flag clears
                    // after 11 frames either way.
                    if (noticeActive && ++noticeFrames > 10) {
                        noticeActive = false;
                        noticeFrames = 0;
                    }

                    // With boxWidth of 100 and charWidth 12 the limit is 16 characters; shorter text
                    // is wrapped inside the box and marks it as drawn.
                    if (messageText.length() >= ((boxWidth * 2) / charWidth))
                        drawDialogText(messageText);
                    else {
                        GameHelper.drawWrappedText(0, messageText, (short) boxWidth, (short) (boxX), (short) (boxY), (short) 0,
                                graphics, font);
                        boxDrawn = true;
                    }
				}
            } else if (noticeActive) {
            	if(itemNames[noticeIndex].length() >= ((boxWidth * 2) / charWidth))
					drawDialogText(itemNames[noticeIndex]);
                else {
                    GameHelper.drawWrappedText(0, itemNames[noticeIndex], (short) boxWidth, (short) (boxX), (short) (boxY), (short) 0,
                            graphics, font);
                    boxDrawn = true;
                }

            	if(++noticeFrames > 10){
            	noticeActive = false;
            	noticeFrames = 0;
            	}
			} else {
            	if(questHints[tipIndex].length() >= ((boxWidth * 2) / charWidth))
					drawDialogText(questHints[tipIndex]);
                else{
                    GameHelper.drawWrappedText(0, questHints[tipIndex], (short) boxWidth, (short) (boxX), (short) (boxY), (short) 0,
                            graphics, font);
                    boxDrawn = true;
                }
            }
            // The highlight appears only for hints below 50 that were wrapped in the box, and
            // never while noticeActive is set.
            if (tipIndex < 50 && boxDrawn && !noticeActive) {
				drawGlow(screenWidth / 2 + 45, screenHeight - 22);
			}

        } catch (Exception ex) {
            // Any failure is logged with the message, noticeActive, noticeIndex and tipIndex, and the
            // frame goes on without a tip.
            GameHelper.logFourStrings("DrawTip=" + messageText, "::" + noticeActive, "::" + noticeIndex, "::" + tipIndex);
        	ex.printStackTrace();
        }
	}

	/**
     * 绘制开启声音请求
     */
    private static void drawSoundPrompt(){
		// Clears the whole screen to black, then draws the question centred and the yes and no
		// labels in the bottom corners.
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.drawString("是否开启声音？", screenWidth/2, screenHeight/2, 17);
		graphics.drawString("是", 2, screenHeight-2, 36);
        graphics.drawString("否", screenWidth - 2, screenHeight - 2, 40);
	}

	/**
     * 按钮处理声音请求
     */
    private static void applySoundChoice(){
		// Either answer leads to screen 70; only the sound setting differs. Pressing neither
		// leaves the prompt up.
		if (consumeRequest(KEY_LEFTSOFT)) {
            GameHelper.soundEnabled = true;
            changeScreen((byte) 70);
        } else if (consumeRequest(keyRightSoft)) {
            GameHelper.soundEnabled = false;
            changeScreen((byte) 70);
        }
    }

	 private void drawLogoScreen() {

        titleSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 0, menuTicks % (byte) titleSprite.tileMap[0].length, 0, graphics);

        Image titleImage = currentImage;
        if (titleImage != null) {
            int width = titleImage.getWidth();
            // The title image holds four equal strips stacked vertically; a height of 80 gives
            // 20-pixel strips, and animFrame 6 selects the strip at y 40.
            int frameHeight = titleImage.getHeight() >> 2;

            int index = Math.abs(animFrame % 4);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawRegion(titleImage, 0, (index * frameHeight),
            		width, frameHeight, 0, (screenWidth >> 1), (screenHeight >> 2),
                    33);
        } else {
            try {
                // On the frame the image loads, no title is drawn; it appears from the next frame.
                currentImage = Image.createImage("/gameName.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        titleSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 1, 0, 0, graphics);
        titleSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 2, 0, 0, graphics);

        // For example titleIndex 1 draws layer 6; titleIndex 2 draws layer 12 when sound is on and
        // layer 7 when it is off.
        if (titleIndex == 2 && GameHelper.soundEnabled)
            titleSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 12, 0, 0, graphics);
        else
            titleSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), titleIndex + 5, 0, 0, graphics);
    }

    /**
     * Draws the static logo, then plays either one-shot effect one frame per call. For example, if
     * layer 3 has 6 frames the blink shows frames 0 to 5, then its counter resets and the flag
     * clears.
     */
    private void drawLogoAnimated() {

        drawLogoScreen();

        if (blinkActive) {
            titleSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 3, blinkFrame, 0, graphics);

            blinkFrame++;

            if (blinkFrame >= titleSprite.tileMap[3].length) {
                blinkFrame = 0;
                blinkActive = false;
            }
        }

        if (flickerActive) {
            titleSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 4, flickerFrame, 0, graphics);

            flickerFrame++;

            if (flickerFrame >= titleSprite.tileMap[4].length) {
                flickerFrame = 0;
                flickerActive = false;
            }
        }

    }

    /**
     * 重置计数器。
     */
    private static void resetCounters() {
        // Sets the three counters back to 0 so the next game starts from mode 0.
        hintCount = 0;
        crushCount = 0;
        mode = 0;
	}

    /*
     * Runs the game's canvas screens: the title menu, paged help screens, a one-line splash panel, a
     * network prompt, a scrolling two-page intro, the in-world view, and a character panel with stats,
     * bag and quest tabs. Each screen has a draw method and an input or update method that moves to
     * other screens through changeScreen with byte state codes, where 20 is the title menu and 30 follows
     * the intro. The screens share static state: the graphics context, font, screen metrics, player,
     * inventory and world. Sub screens return through previousState. In the world view, boolean
     * overlay flags decide what is drawn, and only the highest-priority open overlay takes input.
     */
    /**
     * Left and down step through the seven entries with wrap-around, skipping entry 5, and fire
     * acts on the current entry.
     */
    private void updateMainMenu()
    {
        menuTicks++;
        if(consumeRequest(KEY_LEFT))
        {
            // Wraps from the first entry to the last; starting at 6, one press gives 5, and the
            // skip below turns that into 4.
            if(titleIndex <= 0)
            {
                titleIndex = 6;
            } else
            {
                titleIndex--;
            }
            // entry 5 is skipped while moving through the menu
            if(titleIndex == 5)
            {
                titleIndex = 4;
            }
            // Marks the direction and restarts its animation tick so the arrow replays on each
            // press.
            blinkActive = true;
            blinkFrame = 0;
        } else
        if(consumeRequest(KEY_RIGHT))
        {
            // Forward wrap from the last entry to the first; from 4, a press gives 5 and the skip
            // below turns it into 6.
            if(titleIndex >= 6)
            {
                titleIndex = 0;
            } else
            {
                titleIndex++;
            }
            if(titleIndex == 5)
            {
                titleIndex = 6;
            }
            flickerActive = true;
            flickerFrame = 0;
        } else
        if(consumeRequest(KEY_FIRE))
        {
            switch(titleIndex)
            {
              default:
                break;

              case 0:
                // Opens a confirmation prompt with ids 1 and 53; the choice is handled by whoever
                // handles that prompt id.
                showOverlay((byte)1, (byte)53, "\u662f\u5426\u786e\u5b9a\u5f00\u59cb\u65b0\u7684\u6e38\u620f\uff1f");
                break;

              case 1:
                openSaveMenu(false);
                break;

              case 2:
                // The sound flag is flipped first, so playSound sees the new setting when it
                // restarts the current sound.
                GameHelper.soundEnabled = !GameHelper.soundEnabled;
                GameHelper.playSound(GameHelper.currentSound, true);
                break;

              case 3:
                // The help pages always start at page 0, and setting previousState to 20 makes
                // cancel return here and makes the menu background draw behind them.
                helpPage = 0;
                previousState = 20;
                changeScreen((byte)21);
                break;

              case 4:
                previousState = 20;
                changeScreen((byte)22);
                break;

              case 5:
                // This state is entered without setting previousState, so a cancel from it goes to
                // whatever state was stored before.
                changeScreen((byte)23);
                break;

              case 6:
                // Exit confirmation, using prompt id 52.
                showOverlay((byte)1, (byte)52, "\u786E\u5B9A\u7ED3\u675F\u6E38\u620F\u5417\uFF1F");
                break;
            }
        }
    }

    /**
     * Draws a centred panel, a page number flanked by arrows, and the current page's text wrapped
     * into a clipped 160 by 220 box.
     */
    private void drawPagedDialog()
    {
        if(previousState == 20)
        {
            drawLogoScreen();
        }
        drawPanel(20, 20, screenWidth - 40, screenHeight - 80, (byte)2);
        graphics.setColor(0);
        String pageLabel = "<< " + (helpPage + 1) + " >>";
        // The arrow is dropped on the side with no page: on page 0 of three the label reads five
        // spaces, then 1 and a right arrow. With a single page, the first-page form wins, so the
        // right arrow still shows.
        if(helpPage == 0)
        {
            pageLabel = "     " + (helpPage + 1) + " >>";
        } else
        if(helpPage == helpPages.length - 1)
        {
            pageLabel = "<< " + (helpPage + 1) + "     ";
        }
        graphics.drawString(pageLabel, 20 + (screenWidth - 40) / 2, 20 + (screenHeight - 80) - 6, 33);
        // The clip box and the text origin share the same corner, half of 160 left and half of 220
        // above the screen centre, so text outside the box is cut off.
        graphics.setClip(-80 + screenWidth / 2, -110 + screenHeight / 2, 160, 220);
        GameHelper.drawWrappedText(0, helpPages[helpPage], (short)160, (short)(-80 + screenWidth / 2), (short)(-110 + screenHeight / 2), (short)(40 - charWidth), graphics, font);
    }

    /**
     * Paging stops at the first and last page instead of wrapping. Cancel resets to page 0 before
     * returning, so the next visit starts at the beginning.
     */
    private void handlePagedInput()
    {
        if(consumeRequest(KEY_LEFT))
        {
            if(helpPage > 0)
            {
                helpPage--;
            }
        } else
        if(consumeRequest(KEY_RIGHT))
        {
            if(helpPage < helpPages.length - 1)
            {
                helpPage++;
            }
        } else
        if(consumeRequest(keyRightSoft))
        {
            helpPage = 0;
            changeScreen(previousState);
        }
    }

    /**
     * Draws a panel over the optional menu background with one line of centred text.
     */
    private void drawPublisherSplash()
    {
        String lines[] = {
            "\u661f\u6cb3\u4e92\u52a8\u4ee3\u7406\u53d1\u884c"
        };
        if(previousState == 20)
        {
            drawLogoScreen();
        }
        drawPanel(20, 20, screenWidth - 40, screenHeight - 80, (byte)2);
        int insetWidth = screenWidth - 60;
        int insetHeight = screenHeight - 100;
        // The clip is twice the inset size and starts before the screen edge; at width 240, insetWidth is
        // 180, so the clip runs from x -60 across 360 pixels and covers the whole width.
        graphics.setClip(screenWidth / 2 - insetWidth, screenHeight / 2 - insetHeight, insetWidth * 2, insetHeight * 2);
        for(int k = 0; k < lines.length; k++)
        {
            // Each line sits 14 pixels below the previous one; at width 240 the text starts at x
            // 120 - 90 + 10 = 40.
            GameHelper.drawWrappedText(0, lines[k], (short)insetWidth, (short)(screenWidth / 2 - insetWidth / 2 + 10), (short)(screenHeight / 2 - insetHeight / 2 + -10 + k * 14), (short)0, graphics, font);
        }

    }

    private static void handleSplashInput()
    {
        // Returns only on cancel, and only when neither paging key is pressed in the same frame.
        if(!consumeRequest(KEY_LEFT) && !consumeRequest(KEY_RIGHT) && consumeRequest(keyRightSoft))
        {
            changeScreen(previousState);
        }
    }

    /**
     * Prompt on a black full screen: a centred title and the address in white, with soft-key
     * labels in the bottom-left and bottom-right corners.
     */
    private void drawConnectDialog()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        switch(connectStep)
        {
        case 0:
        case 1:
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.drawString("\u8fde\u63a5\u7f51\u7edc", screenWidth >> 1, screenHeight >> 1, 33);
            graphics.drawString("http://wapgame.example", screenWidth >> 1, (screenHeight >> 1) + 2, 17);
            graphics.drawString("\u662f", 10, screenHeight - 4, 36);
            graphics.drawString("\u5426", screenWidth - 4, screenHeight - 4, 40);
            break;
        }
    }

    private void handleConnectInput()
    {
        switch(connectStep)
        {
        case 0:
        case 1:
            // The left soft key asks the midlet to open the address. A ConnectionNotFoundException is
            // printed and the prompt stays up, so the player can retry or cancel back to the title
            // menu.
            if(consumeRequest(KEY_LEFTSOFT))
            {
                try
                {
                    midlet.platformRequest("http://wapgame.example");
                }
                catch(ConnectionNotFoundException e)
                {
                    e.printStackTrace();
                    System.out.println("\u8054\u7F51\u5931\u8D25");
                }
            } else
            if(consumeRequest(keyRightSoft))
            {
                changeScreen((byte)20);
            }
            break;
        }
    }

    /**
     * Both images must be fetched between open and close on the same reader.
     */
    private void loadMenuAssets()
    {
        reader.open("/Menu");
        introImage = reader.getImage(7);
        verseImage = reader.getImage(8);
        reader.close();
    }

    /**
     * Clears the intro so it can start again later: page 0, offset 0, images released and a screen
     * transition started. A later intro needs loadMenuAssets again before it is drawn.
     */
    private void resetIntroState()
    {
        GameHelper.transitionActive = true;
        GameHelper.transitionStep = 0;
        introImage = null;
        verseImage = null;
        introScroll = 0;
        introPage = 0;
    }

    /**
     * Scrolls one of two texts upward inside a clipped column until introScroll passes the page's
     * limit plus 100. It then moves to page 1, or from page 1 resets and enters state 30.
     */
    private void drawIntroStory()
    {
        GameHelper.drawBevelBox(0, 0xffffff, 0, 0, screenWidth, screenHeight, graphics);
        String storyTexts[] = {
            "\u6E38\u620F\u6545\u4E8B\u53D1\u751F\u5728\u4E00\u4E2A\u540D\u53EB\u201C\u5170\u7279\u201D\u7684\u9B54\u6CD5\u4E16\u754C\uFF0C\u5728\u8FD9\u4E2A\u6D69\u701A\u800C\u5E7F\u9614\u7684\u4E16\u754C\u91CC\u5929\u65CF\u8DDF\u9B54\u65CF\u6B63\u5728\u8FDB\u884C\u7740\u65F7\u65E5\u6301\u4E45\u7684\u6218\u4E89\u3002\u800C\u6218\u4E89\u7684\u76EE\u7684\u53EA\u6709\u4E00\u4E2A\uFF0C\u90A3\u5C31\u662F\u4E89\u593A\u56DB\u6563\u5728\u4E16\u754C\u5404\u5904\u7684\u201C\u9B54\u5854\u201D\u7684\u6240\u6709\u6743\u3002\u201C\u9B54\u5854\u201D\u9690\u85CF\u5728\u5170\u7279\u4E16\u754C\u7684\u6DF1\u5904\uFF0C\u6F5C\u85CF\u7740\u65E0\u9650\u7684\u5143\u7D20\u80FD\u91CF\uFF0C\u800C\u5143\u7D20\u7684\u80FD\u91CF\u6B63\u662F\u652F\u6491\u5170\u7279\u4E16\u754C\u9B54\u6CD5\u529B\u91CF\u7684\u6838\u5FC3\u3002\u73A9\u5BB6\u6240\u626E\u6F14\u6E38\u620F\u7537\u4E3B\u89D2\u201C\u8BFA\u4E9A\u201D\u662F\u5929\u65CF\u7684\u9A91\u58EB\u961F\u957F\uFF0C\u5728\u6700\u7EC8\u6218\u5F79\u7ED3\u675F\u540E\uFF0C\u8BFA\u4E9A\u524D\u5F80\u7948\u661F\u793C\u62DC\u5802\u63A2\u671B\u7231\u4EBA\u897F\u739B\uFF0C\u5374\u4E0D\u5E78\u88AB\u8BC8\u8D25\u7684\u9B54\u738B\u201C\u8F9B\u201D\u4F0F\u51FB\u3002\u6DF1\u53D7\u91CD\u4F24\u7684\u4E3B\u89D2\u88AB\u5E0C\u5A1C\uFF08\u897F\u739B\u4E4B\u59B9\uFF09\u6551\u56DE\u5929\u754C\u524D\u7EBF\u3002\u82CF\u9192\u8FC7\u6765\u7684\u4E3B\u89D2\uFF0C\u6697\u4E0B\u51B3\u5FC3\uFF0C\u4E00\u5B9A\u8981\u901A\u8FC7\u953B\u70BC\u6700\u7EC8\u6253\u8D25\u201C\u8F9B\u201D\uFF0C\u5C06\u5FC3\u7231\u7684\u4EBA\u6551\u56DE\u3002", "\u5F25\u6F2B\u5728\u7A7A\u6C14\u4E2D\u7684\u785D\u70DF\u7684\u5473\u9053,\u8DDF\u4F60\u90A3\u5212\u7834\u591C\u7A7A\u7684\u6676\u83B9\u7684\u6CEA\u6EF4.\u4ECE\u4E9B\u90FD\u4E0D\u4F1A\u518D\u6709.\u897F\u739B\u2026\u2026\u6211\u4EB2\u7231\u7684\u672A\u5A5A\u59BB,\u6211\u5DF2\u5C06\u548C\u5E73\u5E26\u7ED9\u8FD9\u7247\u5927\u9646,\u6218\u4E89\u5DF2\u7ECF\u7ED3\u675F\u4E86."
        };
        int clipWidth;
        int clipX;
        int clipY;
        int clipHeight;
        // Page 0 puts the image at the left, with the text column to its right; with width 240 and
        // a 60-pixel image, the column starts at x 80 and is 150 wide.
        if(introPage == 0)
        {
            introScrollLimit = 1000;
            graphics.drawImage(introImage, 10, 20, 0);
            clipX = 10 + introImage.getWidth() + 10;
            clipWidth = screenWidth - (introImage.getWidth() + 30);
            clipY = 20;
            // The column height leaves room for the one-line skip hint at the bottom.
            clipHeight = screenHeight - 20 - lineHeight - 2;
            // The text freezes at 1000 while the offset keeps growing, so the page holds for 100
            // more units, about 50 updates at the base speed of 2.
            if(introScroll >= introScrollLimit + 100)
            {
                introPage = 1;
                introScroll = 0;
            }
        } else
        if(introPage == 1)
        {
            // Page 1 centres the image at the top and uses a 200-wide text column below it, with a
            // shorter limit of 200.
            introScrollLimit = 200;
            graphics.drawImage(verseImage, screenWidth / 2, 10, 17);
            clipX = (screenWidth - 200) / 2;
            clipY = 10 + verseImage.getHeight() + 10;
            clipWidth = 200;
            clipHeight = screenHeight - (20 + verseImage.getHeight()) - lineHeight - 2;
            if(introScroll >= introScrollLimit + 100)
            {
                resetIntroState();
                changeScreen((byte)30);
                return;
            }
        } else
        {
            // Any other page gets a zero-sized clip, so nothing from the text draw is visible.
            clipWidth = 0;
            clipX = 0;
            clipY = 0;
            clipHeight = 0;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // The clamped copy stops the text at introScrollLimit while introScroll keeps counting toward
        // the page change.
        int textScroll = introScroll;
        if(introScroll >= introScrollLimit)
        {
            textScroll = introScrollLimit;
        }
        // The text's top edge starts near the bottom of the screen and moves up by the clamped
        // offset, so the story rises into view.
        GameHelper.drawWrappedText(0xffffff, storyTexts[introPage], (short)(clipWidth - 4), (short)(clipX + 2), (short)(screenHeight - 10 - textScroll), (short)(charWidth * 2), graphics, font);
        // The clip is narrowed to the bottom strip before the skip hint is drawn, so the hint
        // never mixes with the scrolling text.
        graphics.setClip(0, screenHeight - lineHeight - 1, screenWidth, lineHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u70B9\u51FB\u5C4F\u5E55\u8DF3\u8FC7", screenWidth / 2, screenHeight - 1, 33);
    }

    private void handleIntroInput()
    {
        // The base speed is 2 per update; holding up gives a net 1, and holding down gives 4.
        introScroll += 2;
        if(isRequested(KEY_UP))
        {
            introScroll--;
        } else
        if(isRequested(KEY_DOWN))
        {
            introScroll += 2;
        } else
        if(consumeRequest(KEY_FIRE) | consumeRequest(keyRightSoft) | consumeRequest(KEY_LEFTSOFT))
        {
            if(introPage == 0)
            {
                introPage = 1;
                introScroll = 0;
            } else
            if(introPage == 1)
            {
                resetIntroState();
                changeScreen((byte)30);
            }
        }
    }

    /**
     * Draws the world in layers: background, entities, optional portrait popup, player, foreground,
     * then the HUD. Open menus follow in a fixed order, so later ones cover earlier ones, and
     * dialog text is drawn above them all. The cursor and screen flash come last.
     */
    private void paintWorld()
    {
        world.render(graphics);
        drawEntities(graphics);
        // The activeTrigger > -1 test must come first; with activeTrigger at -1, the array would otherwise be
        // indexed out of range.
        if(activeTrigger > -1 && triggerFlags[activeTrigger])
        {
            drawPortraitPopup();
        }
        player.draw(graphics);
        world.renderForeground(graphics);
        // Story flow is advanced here, during painting, so it runs once per frame between the
        // world layers and the HUD.
        updateStoryFlow();
        drawPickups(graphics);
        renderScene();
        renderEffects(graphics, (byte)0);
        if(craftOpen)
        {
            drawCraftScreen();
        }
        if(shopOpen)
        {
            drawShopScreen();
        }
        if(saveMenuOpen)
        {
            drawBagItems();
        }
        if(subMenuOpen)
        {
            drawSubMenu();
        }
        if(npcMenuOpen)
        {
            drawDialogMenu();
        }
        if(taskMenuOpen)
        {
            drawTaskMenu();
        }
        if(noticeActive || paused)
        {
            drawTipBox();
        }
        if(awaitingConfirm)
        {
            // The dialog table is indexed by world.stage, not by the activeTrigger field used for the popup.
            drawDialogText(stageDialogs[world.stage][dialogueLine]);
        }
        // The tile frame goes behind any open menu, but the pause and dialog states alone do not
        // draw it.
        if(craftOpen || shopOpen || saveMenuOpen || npcMenuOpen || taskMenuOpen || noticeActive)
        {
            drawTileFrame(180, screenHeight >> 1);
        }
        drawAnimatedCursor(arrowDirection);
        flashScreen();
    }

    /**
     * Exactly one handler takes input each update, in priority order from dialog down to the plain
     * world controls. The camera, triggers and other world systems then update every frame, even
     * while a menu is open.
     */
    private void updateWorld()
    {
        if(awaitingConfirm)
        {
            scrollDialogText();
        } else
        if(paused)
        {
            handleDialogStep();
        } else
        if(taskMenuOpen)
        {
            updateTaskMenu();
        } else
        if(npcMenuOpen)
        {
            handleNpcMenuInput();
        } else
        if(subMenuOpen)
        {
            handleSubMenuInput();
        } else
        if(saveMenuOpen)
        {
            handleSaveMenuInput(saveMode);
        } else
        if(shopOpen)
        {
            handleShopInput();
        } else
        if(craftOpen)
        {
            handleCraftInput();
        } else
        {
            handleWorldInput();
        }
        tryAttack();
        moveCamera();
        updateAttackSprites();
        updatePlayerOverlay();
        updateStage();
        
        // From world stage 7, every entry is parsed with Integer.parseInt, which throws
        // NumberFormatException for a non-numeric string. This loop does not remove entries, so
        // each one is handled again on every update.
        if(world.stage >= 7)
        {
            int i = 0;
            while(i < questLog.size()) 
            {
                tryCompleteTask(Integer.parseInt((String)questLog.elementAt(i)));
                i++;
            }
        }
    }

    /**
     * Draws the character panel for the current tab on a flat background, then the shared footer:
     * player marker, back button and tile frame.
     */
    private void drawPanelView()
    {
        GameHelper.drawBevelBox(0xcea57b, 0xcea57b, 0, 0, screenWidth, screenHeight, graphics);
        switch(panelTab)
        {
        case 0:
            uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 6, 0, 0, graphics);
            GameHelper.drawNumberCompact(64, 57, 5, player.hp, uiSprites, 37, true, graphics);
            GameHelper.drawNumberCompact(80, 57, 5, player.maxHp, uiSprites, 37, false, graphics);
            GameHelper.drawNumberCompact(200, 65, 5, player.experience, uiSprites, 37, true, graphics);
            GameHelper.drawNumberCompact(215, 65, 5, player.nextLevelExperience, uiSprites, 37, false, graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawTicks(40, 66, gaugeLength);
            drawLevelNumber(147, 65);
            GameHelper.drawNumberCompact(50, 118, 5, player.strength, uiSprites, 37, true, graphics);
            GameHelper.drawNumberCompact(50, 143, 5, player.stamina, uiSprites, 37, true, graphics);
            GameHelper.drawNumberCompact(50, 168, 5, player.defense, uiSprites, 37, true, graphics);
            // Damage is shown as a range of 4/5 to 6/5 of attackDamage using integer division; for
            // example, 50 shows 40 and 60, and 7 shows 5 and 8.
            GameHelper.drawNumberCompact(65, 204, 5, player.attackDamage * 4 / 5, uiSprites, 48, true, graphics);
            GameHelper.drawNumberCompact(80, 204, 5, (player.attackDamage * 6) / 5, uiSprites, 48, false, graphics);
            GameHelper.drawNumberCompact(65, 225, 5, player.hitRate, uiSprites, 47, true, graphics);
            GameHelper.drawNumberCompact(65, 248, 5, player.critFloor, uiSprites, 48, true, graphics);
            GameHelper.drawNumberCompact(65, 272, 5, player.dodgeRate, uiSprites, 48, true, graphics);
            drawWeaponMenu(172, 118);
            drawStatus(189, 148);
            drawIcons(-75, 211, (byte)1);
            drawSocketGems(215, 172, (byte)20);
            break;

        case 1:
            uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 11, 0, 0, graphics);
            if(bagActive)
            {
                // Highlights the selected slot. With 5 columns, slot 7 and one row scrolled, the
                // highlight sits at x 2*45+14 = 104 and y 62+45-1-45 = 61.
                uiSprites.drawFrame((panelBagSlot % gridColumns) * 45 + 15 - 1, 62 + (panelBagSlot / gridColumns) * 45 - 1 - panelBagRow * 45, 12, 0, 0, graphics);
                // The description appears only when the selected slot holds an item; an empty
                // selected slot shows none.
                if(panelBagSlot < inventory.items.size())
                {
                    int descY = screenHeight - 115;
                    int descWidth = screenWidth - 20;
                    int indent = 10;
                    // Descriptions short enough to fit in half the text width are indented by a
                    // quarter of the screen.
                    if(inventory.itemDescriptions[((Slot)inventory.items.elementAt(panelBagSlot)).kind].length() * charWidth <= descWidth / 2)
                    {
                        indent = screenWidth >> 2;
                    }
                    graphics.setClip(10, descY, descWidth, 90);
                    GameHelper.drawWrappedText(0, inventory.itemDescriptions[((Slot)inventory.items.elementAt(panelBagSlot)).kind], (short)descWidth, (short)10, (short)(descY + 25), (short)indent, graphics, font);
                    graphics.drawString(inventory.itemNames[((Slot)inventory.items.elementAt(panelBagSlot)).kind], screenWidth >> 1, descY, 17);
                }
                if(itemMenuOpen)
                {
                    byte kind = ((Slot)inventory.items.elementAt(panelBagSlot)).kind;
                    // Kinds below 6 get a three-option menu (frames 71 to 73, highlight 74 plus
                    // index). Kinds 9, 12, 13, 14 and 16 get a two-option menu drawn 16 pixels
                    // higher. Other kinds show no menu.
                    if(kind < 6)
                    {
                        uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 26, 0, 0, graphics);
                        for(int i = 0; i < 3; i++)
                        {
                            uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 71 + i, 0, 0, graphics);
                        }

                        uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 74 + itemMenuIndex, 0, 0, graphics);
                    } else
                    if(kind == 9 || kind == 12 || kind == 13 || kind == 14 || kind == 16)
                    {
                        uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 27, 0, 0, graphics);
                        for(int i = 0; i < 2; i++)
                        {
                            uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) - 16, 72 + i, 0, 0, graphics);
                        }

                        uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) - 16, 75 + itemMenuIndex, 0, 0, graphics);
                    }
                }
            } else
            {
                GameHelper.drawConfirmDialog((screenWidth - charWidth * 7) / 2, screenHeight - lineHeight - 4, charWidth * 7, lineHeight + 4, 0, "\u63095\u952e\u8FDB\u5165\u80CC\u5305", graphics, font);
            }
            // only the three visible rows of five slots are drawn
            for(int j = 0; j < inventory.items.size(); j++)
            {
                // The visible window starts at five slots per scrolled row; with panelBagRow 2,
                // slots 10 to 24 are drawn.
                if(j >= panelBagRow * 5 && j < panelBagRow * 5 + 15)
                {
                    Inventory.drawItem(graphics, (short)(25 + (j % gridColumns) * 45), (short)(72 + (j / gridColumns) * 45 - panelBagRow * 45), (Slot)inventory.items.elementAt(j));
                }
            }

            // All 25 bag slots are checked, and a locked slot inside the visible window gets the
            // lock frame 15.
            for(int k = 0; k < 25; k++)
            {
                if(k >= panelBagRow * 5 && k < panelBagRow * 5 + 15 && !inventory.slotOpen[k])
                {
                    uiSprites.drawFrame(15 + (k % gridColumns) * 45, 62 + (k / gridColumns) * 45 - panelBagRow * 45, 15, 0, 0, graphics);
                }
            }

            // The scroll marker moves 33 pixels down the right edge for each row scrolled.
            uiSprites.drawFrame(screenWidth - 14, 66 + panelBagRow * 33, 14, 0, 0, graphics);
            break;

        case 2:
            uiSprites.drawFrame(screenWidth >> 1, screenHeight >> 1, 18, 0, 0, graphics);
            int listWidth = screenWidth - 40;
            int descY = (screenHeight >> 1) + 40;
            int descWidth = screenWidth - 20;
            // Main quests start at y 54 and side quests at y 111, each row 19 pixels apart. Names
            // are drawn without their first three characters.
            for(int i = 0; i < mainQuestIds.size(); i++)
            {
                graphics.setClip(36, 54, listWidth, 114);
                int questId = Integer.parseInt((String)mainQuestIds.elementAt(i));
                GameHelper.drawWrappedText(0, QuestData.questTable[questId][0].substring(3), (short)listWidth, (short)36, (short)(54 + i * 19), (short)0, graphics, font);
                if(taskStates[questId] == 2)
                {
                    uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + i * 19, 21, 0, 0, graphics);
                } else
                if(taskStates[questId] == 3)
                {
                    uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + i * 19, 20, 0, 0, graphics);
                }
            }

            for(int i = 0; i < sideQuestIds.size(); i++)
            {
                graphics.setClip(36, 54, listWidth, 114);
                int questId = Integer.parseInt((String)sideQuestIds.elementAt(i));
                GameHelper.drawWrappedText(0, QuestData.questTable[questId][0].substring(3), (short)listWidth, (short)36, (short)(111 + i * 19), (short)0, graphics, font);
                if(taskStates[questId] == 2)
                {
                    uiSprites.drawFrame(screenWidth >> 1, 57 + (screenHeight >> 1) + i * 19, 21, 0, 0, graphics);
                } else
                if(taskStates[questId] == 3)
                {
                    uiSprites.drawFrame(screenWidth >> 1, 57 + (screenHeight >> 1) + i * 19, 20, 0, 0, graphics);
                }
            }

            if(questListOpen)
            {
                graphics.setClip(10, descY, descWidth, 100);
                // the first three cursor rows belong to the main quests, the rest to the side quests
                if(questRow < 3)
                {
                    // Main rows are bounds-checked against the list size, so a cursor on an empty
                    // main row shows no detail.
                    if(questRow < mainQuestIds.size())
                    {
                        int questId = Integer.parseInt((String)mainQuestIds.elementAt(questRow));
                        String description = QuestData.questTypeLabel + QuestData.questTable[questId][1];
                        int indent = 0;
                        if(description.length() * charWidth <= descWidth / 2)
                        {
                            indent = screenWidth >> 2;
                        }
                        GameHelper.drawWrappedText(0, QuestData.questTypeLabel + QuestData.questTable[questId][1], (short)descWidth, (short)10, (short)(descY + 25), (short)indent, graphics, font);
                        // Only these quest indexes (5 and 28 for main, 6, 7 and 8 for side) add a
                        // stat label under the description.
                        if(questId == 5 || questId == 28)
                        {
                            drawQuestProgress(questId, 10, descY, descWidth, indent);
                        }
                    }
                } else
                if(questRow - 3 < sideQuestIds.size())
                {
                    int questId = Integer.parseInt((String)sideQuestIds.elementAt(questRow - 3));
                    String description = QuestData.questTypeLabel + QuestData.questTable[questId][1];
                    int indent = 0;
                    if(description.length() * charWidth <= descWidth / 2)
                    {
                        indent = screenWidth >> 2;
                    }
                    GameHelper.drawWrappedText(0, QuestData.questTypeLabel + QuestData.questTable[questId][1], (short)descWidth, (short)10, (short)(descY + 25), (short)indent, graphics, font);
                    if(questId == 6 || questId == 7 || questId == 8)
                    {
                        drawQuestProgress(questId, 10, descY, descWidth, indent);
                    }
                }
                // Rows are 19 pixels apart and side quests start 57 pixels lower, so cursor row 3
                // lands exactly on the first side quest.
                uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + questRow * 19, 19, 0, 0, graphics);
                if(questDeleteOpen)
                {
                    uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + questRow * 19, questDeleteChoice + 22, 0, 0, graphics);
                }
                // Breaking here skips the view-quests hint, so the hint shows only while the
                // detail view is closed.
                break;
            }
            GameHelper.drawConfirmDialog((screenWidth - charWidth * 9) / 2, screenHeight - lineHeight - 4, charWidth * 9, lineHeight + 4, 0, "\u63095\u952e\u8FDB\u5165\u67E5\u770B\u4EFB\u52A1", graphics, font);
            break;
        }
        // Every tab ends with the same footer: player marker, back button in the bottom-right
        // corner and tile frame.
        drawPlayerMarker(0, -6);
        GameHelper.drawConfirmDialog(screenWidth - charWidth * 2 - 4, screenHeight - lineHeight - 4, charWidth * 2 + 4, lineHeight + 4, 0, "\u8FD4\u56DE", graphics, font);
        drawTileFrame(screenWidth >> 1, screenHeight - 40);
    }

    /*
     * Drives the bag, task-list, weapon-crafting and shop menus of a game canvas. Input handlers read
     * one queued key per call through consumeRequest and only change cursor and open-menu fields, and
     * the draw methods read those same fields each frame to place the grid cursor, item icons, dialogs
     * and confirm overlays. handlePanelInput sends a key to the bag grid, its use submenu or the task
     * list, depending on the open-menu flags. The craft and shop screens share one cursor, shopCursor,
     * whose values from 12 up address bag slot shopCursor-12. Rendering goes through static fields that
     * every instance shares, and these must be set before any draw or input call.
     */
    /**
     * The bag grid is checked first, so while it is open a set questListOpen has no effect. Inside the
     * bag, the use submenu takes keys before the grid does. When neither the bag nor the task list
     * is open, keys go to handleInputMain.
     */
    private void handlePanelInput() {
        if (this.bagActive) {
            if (this.itemMenuOpen) {
                handleUseInput();
            } else {
                handleMoveInput();
            }
        } else if (this.questListOpen) {
            handleQuestListInput();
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
            byte kind = ((Slot) inventory.items.elementAt(this.panelBagSlot)).kind;
            if (kind < 6) {
                switch (this.itemMenuIndex) {
                    case 0:
                        // The item is recorded before it leaves the bag, while the slot at
                        // panelBagSlot still holds it.
                        GameHelper.logThreeInts(this.panelBagSlot, ((Slot) inventory.items.elementAt(this.panelBagSlot)).kind, ((Slot) inventory.items.elementAt(this.panelBagSlot)).count);
                        // -1 means nothing is equipped, so the slot moves straight into the
                        // equipped fields.
                        if (player.quickItemKind == -1) {
                            player.quickItemKind = ((Slot) inventory.items.elementAt(this.panelBagSlot)).kind;
                            player.quickItemCount = ((Slot) inventory.items.elementAt(this.panelBagSlot)).count;
                            inventory.removeAt(this.panelBagSlot);
                        } else {
                            // The old equipped pair is saved before it is overwritten so it can be
                            // stacked or returned to the bag.
                            byte prevKind = player.quickItemKind;
                            byte prevCount = player.quickItemCount;
                            player.quickItemKind = ((Slot) inventory.items.elementAt(this.panelBagSlot)).kind;
                            player.quickItemCount = ((Slot) inventory.items.elementAt(this.panelBagSlot)).count;
                            if (player.quickItemKind == prevKind) {
                                // same kind: stack onto the equipped one
                                inventory.removeAt(this.panelBagSlot);
                                player.quickItemCount = (byte) (player.quickItemCount + prevCount);
                            } else {
                                // different kind: put the previously equipped one back into the bag
                                inventory.removeAt(this.panelBagSlot);
                                inventory.addItem(prevKind, prevCount);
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
                        if (inventory.useItem(this.panelBagSlot, player) && this.panelBagSlot > 0) {
                            this.panelBagSlot--;
                        }
                        break;
                    default:
                        break;
                }
            } else if (kind == 9 || kind == 12 || kind == 13 || kind == 14 || kind == 16) {
                switch (this.itemMenuIndex) {
                    case 0:
                        if (inventory.useItem(this.panelBagSlot, player) && this.panelBagSlot > 0) {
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
            if (this.panelBagSlot + 1 >= 25 || inventory.slotOpen[this.panelBagSlot + 1]) {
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
            if (this.panelBagSlot + 5 >= 25 || inventory.slotOpen[this.panelBagSlot + 5]) {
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
            if (this.panelBagSlot < inventory.items.size()) {
                byte kind = ((Slot) inventory.items.elementAt(this.panelBagSlot)).kind;
                if (kind < 6) {
                    this.itemMenuMax = 2;
                    this.itemMenuOpen = true;
                    this.itemMenuIndex = 0;
                } else if (kind == 9 || kind == 12 || kind == 13 || kind == 14 || kind == 16) {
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
    private void handleQuestListInput() {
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
                    int questId = Integer.parseInt((String) this.sideQuestIds.elementAt(this.questRow - 3));
                    this.sideQuestIds.removeElementAt(this.questRow - 3);
                    taskStates[questId] = 1;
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
        int frameCount = backTiles.tileMap[16].length;
        backTiles.drawFrame(x, y + 12, 8, animFrame % frameCount, 0, graphics);
        backTiles.drawFrame(x, y - 24, 16, animFrame % frameCount, 3, graphics);
        backTiles.drawFrame(x, y + 24, 16, animFrame % frameCount, 0, graphics);
        backTiles.drawFrame(x - 24, y, 16, animFrame % frameCount, 5, graphics);
        backTiles.drawFrame(x + 24, y, 16, animFrame % frameCount, 6, graphics);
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
                    // Sockets are stored three per weapon at type*3 + craftSlot;
                    // type 1 with craftSlot 2 reads entry 5. A value of 0 means the socket
                    // is empty.
                    int socketItem = player.skillTypes[(player.type * 3) + this.craftSlot];
                    if (socketItem != 0) {
                        String[] statNames = {"力量", "体力", "防御力"};
                        // socket items 17..19 map to the three stat names
                        drawDialog(7, (screenHeight >> 1) + 7, 100, 55, inventory.itemNames[socketItem] + "^武器" + statNames[socketItem - 17] + "增加：" + player.skillValues[(player.type * 3) + this.craftSlot] + "%", (byte) 0);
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
                if (this.shopCursor - 12 < inventory.items.size()) {
                    drawDialog(7, (screenHeight >> 1) + 7, 100, 55, inventory.itemNames[((Slot) inventory.items.elementAt(this.shopCursor - 12)).kind] + "^" + inventory.itemDescriptions[((Slot) inventory.items.elementAt(this.shopCursor - 12)).kind], (byte) 0);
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
        if (player.type == 0) {
            if (player.unlockedAll) {
                uiSprites.drawFrame((screenWidth >> 1) + offset, screenHeight >> 1, 64, 0, 0, graphics);
            }
        } else if (player.type == 1) {
            uiSprites.drawFrame((screenWidth >> 1) - offset, screenHeight >> 1, 63, 0, 0, graphics);
            if (player.unlimitedMana) {
                uiSprites.drawFrame((screenWidth >> 1) + offset, screenHeight >> 1, 64, 0, 0, graphics);
            }
        } else if (player.type == 2) {
            uiSprites.drawFrame((screenWidth >> 1) - offset, screenHeight >> 1, 63, 0, 0, graphics);
        }
        drawWeaponMenu(84, 55);
        drawStatus(179, 30);
        drawIcons(-65, 21, (byte) 0);
        drawSocketGems(104, 109, (byte) 10);
        // Only a window of nine slots, rows bagScroll to bagScroll+2, is drawn; with bagScroll 2
        // that is indices 6 to 14.
        for (int index = 0; index < inventory.items.size(); index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9) {
                Inventory.drawItem(graphics, (short) (((index % 3) * 44) + gridX), (short) (((gridY + 22) + ((index / 3) * 36)) - (this.bagScroll * 36)), (Slot) inventory.items.elementAt(index));
            }
        }
        // Closed slots among the 27 bag positions get an overlay frame on the same grid, nudged 10
        // px up and left.
        for (int index = 0; index < 27; index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9 && !inventory.slotOpen[index]) {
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
                            // Repair copies player.maxEnergy into the energy field that matches the
                            // current weapon index.
                            if (player.type == 0) {
                                player.roleEnergy0 = player.maxEnergy;
                            } else if (player.type == 1) {
                                player.roleEnergy1 = player.maxEnergy;
                            } else if (player.type == 2) {
                                player.roleEnergy2 = player.maxEnergy;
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
                        byte kind = ((Slot) inventory.items.elementAt(this.shopCursor - 12)).kind;
                        player.skillTypes[(player.type * 3) + this.craftSlot] = kind;
                        player.skillValues[(player.type * 3) + this.craftSlot] = (byte) GameHelper.randomInRange(1, 11);
                        inventory.consumeAt((byte) (this.shopCursor - 12));
                        showOverlay((byte) 0, (byte) 20, "镶嵌:" + inventory.itemNames[kind]);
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
                        if (player.type > 0) {
                            player.type--;
                        }
                    } else if (consumeRequest(KEY_RIGHT)) {
                        // Right only advances to an owned weapon. Index 2 needs both extra weapons
                        // and index 1 needs the second; with no extra weapon the index stays 0.
                        if (player.unlockedAll && player.unlimitedMana) {
                            if (player.type < 2) {
                                player.type++;
                            }
                        } else if (player.unlockedAll && player.type < 1) {
                            player.type++;
                        }
                    } else if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT)) {
                        this.craftActionOpen = true;
                        this.craftChoice = 0;
                    } else if (consumeRequest(keyRightSoft)) {
                        // Leaving repair mode also calls setState, with 1 facing left and 0
                        // facing right.
                        this.craftMode = 0;
                        if (!player.facingRight) {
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
                        if (this.shopCursor < 12 || this.shopCursor - 12 >= 38 || inventory.slotOpen[this.shopCursor - 12 + 1]) {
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
                        if (this.shopCursor < 12 || this.shopCursor - 12 + 3 >= 27 || inventory.slotOpen[this.shopCursor - 12 + 3]) {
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
                        if (this.shopCursor - 12 < inventory.items.size()) {
                            byte kind = ((Slot) inventory.items.elementAt(this.shopCursor - 12)).kind;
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
        inventory.setCapacity(inventory.maxSlots);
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
            drawDialog(7, 20, 100, 55, inventory.itemNames[this.shopItems[this.shopCursor]] + "^" + "售价:" + inventory.itemStats[this.shopItems[this.shopCursor]][1] + "^" + inventory.itemDescriptions[this.shopItems[this.shopCursor]], (byte) 0);
            drawDialog(7, (screenHeight >> 1) + 7, 100, 55, "", (byte) 0);
        } else {
            drawDialog(7, 20, 100, 55, "", (byte) 0);
            if (this.shopCursor - 12 < inventory.items.size()) {
                drawDialog(7, (screenHeight >> 1) + 7, 100, 55, inventory.itemNames[((Slot) inventory.items.elementAt(this.shopCursor - 12)).kind] + "^" + "卖价:" + inventory.itemStats[((Slot) inventory.items.elementAt(this.shopCursor - 12)).kind][0] + "^" + inventory.itemDescriptions[((Slot) inventory.items.elementAt(this.shopCursor - 12)).kind], (byte) 0);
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
        for (int index = 0; index < inventory.items.size(); index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9) {
                Inventory.drawItem(graphics, (short) (((index % 3) * 44) + gridX), (short) (((gridY + 22) + ((index / 3) * 36)) - (this.bagScroll * 36)), (Slot) inventory.items.elementAt(index));
            }
        }
        for (int index = 0; index < 27; index++) {
            if (index >= this.bagScroll * 3 && index < (this.bagScroll * 3) + 9 && !inventory.slotOpen[index]) {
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

    /*
     * Runs the in-game shop and bag screen, the quest sub-menu, the quest dialogue and list screen,
     * and an on-screen countdown, all drawn into the shared static offscreen context graphics with
     * sprite frames anchored at the canvas center. Each view pairs an input handler with a draw
     * method: handlers read keys through consumeRequest and update instance fields, and draw methods
     * only read those fields. Static fields such as player, inventory, taskStates and activeTrigger are shared
     * game state that these methods read and change directly. Handlers close their own view by
     * clearing shopOpen, subMenuOpen or taskMenuOpen.
     */
    /**
     * Handles one key press on the shop and bag screen. shopCursor 0–11 addresses the shop slots in
     * shopItems, and 12–38 addresses the bag, where shopCursor - 12 indexes inventory.items and
     * inventory.slotOpen. The grid is three cells wide, so a row step is ±3. bagScroll is the first
     * visible bag row and three rows are visible; for example, bagScroll 1 shows bag positions 3
     * to 11.
     */
    private void handleShopInput()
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
                // itemStats[kind][1] only when inventory.addItem accepts the item, so a failed add
                // leaves gold unchanged. Selling credits itemStats[kind][0], with the kind read
                // before consumeAt is called.
                if (shopChoice == 0)
                {
                    // 购买
                    if (shopCursor < 12)
                    {
                        // 购物
                        if (inventory.addItem(shopItems[shopCursor], 1))
                        {
                            // 扣钱
                            player.gold -= inventory.itemStats[shopItems[shopCursor]][1];
                            // 交易成功
                            showOverlay((byte) (0), (byte) (20), "购买:" + inventory.itemNames[shopItems[shopCursor]]);
                        }
                    }
                    // 背包中出售
                    else
                    {
                        byte kind = ((Slot) inventory.items.elementAt(shopCursor - 12)).kind;
                        inventory.consumeAt((byte) (shopCursor - 12));
                        // 获得金币
                        player.gold += inventory.itemStats[kind][0];
                        // 交易成功
                        showOverlay((byte) (0), (byte) (20), "获得金币:" + inventory.itemStats[kind][0]);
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
                // into the bag. Inside the bag it only moves when inventory.slotOpen marks the next
                // position as open, so the cursor cannot enter closed slots. shopCursor stops at 38.
                if (!(shopCursor >= 12 && shopCursor - 12 < 38) || inventory.slotOpen[shopCursor - 12 + 1])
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
                // Row down: inside the bag, the cell three ahead must be open in inventory.slotOpen when
                // it is below position 27, the length of slotOpen, while the shop area moves freely.
                // shopCursor only grows while below 36, so it never passes 38.
                if (!(shopCursor >= 12 && shopCursor - 12 + 3 < 27) || inventory.slotOpen[shopCursor - 12 + 3])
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
                    if (inventory.items.size() >= inventory.maxSlots)
                    {
                        // 弹出对话框
                        showOverlay((byte) (0), (byte) (1), null);
                    }
                    else
                    {
                        // 检查金钱是否充足
                        if (player.gold >= inventory.itemStats[shopItems[shopCursor]][1])
                        { //防止重复购买任务道具
                            // Set when any carried item has kind 15. That kind may be bought only
                            // while none is carried, so a second purchase is refused before the
                            // dialog opens.
                            boolean questItemCarried = false;
                            for (int i = 0; i < inventory.items.size(); i++)
                            {
                                if (((Slot) inventory.items.elementAt(i)).kind == 15)
                                {
                                    questItemCarried = true;
                                }
                            }
                            if (shopItems[shopCursor] == 15 && questItemCarried)
                            {
                                showOverlay((byte) (0), (byte) (20), "只能购买一个" + inventory.itemNames[shopItems[shopCursor]]);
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
                else if (shopCursor - 12 < inventory.items.size())
                {
                    // 检查物品类型
                    byte kind = ((Slot) inventory.items.elementAt(shopCursor - 12)).kind;
                    // Kinds 6 to 11 and 20 and above cannot be sold. Empty bag cells past
                    // inventory.items.size() ignore the key entirely.
                    if ((kind >= 6 && kind <= 11) || kind >= 20)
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
                graphics.drawString(String.valueOf(slotAmounts[i]), (screenWidth >> 1) + 25, ((screenHeight >> 1) - 48) + i * 48, 0);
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
        int firstQuest = 0;
        // Which three quests are listed depends on player.worldY: above 200 (the lower floor) shows
        // quests 0–2, otherwise 3–5. Only quests that checkQuest reports get their frame j + 32.
        if (player.worldY > 200)
        {
            firstQuest = 0;
        }
        else
        {
            firstQuest = 3;
        }
        for (byte j = (byte) firstQuest; j < firstQuest + 3; j++)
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
     * 0..2. Fire opens the yes/no dialog for the selected row, using the same worldY > 200 rule as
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
                    else if (inventory.addItem(9, 1))
                    {
                        // Here the overlay index is subMenuRow when worldY is above 200 and subMenuRow +
                        // 3 otherwise; for example, row 1 at worldY 150 passes 4.
                        if (player.worldY > 200)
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
                if (player.worldY > 200)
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
        // taskRowCount is the number of selectable rows: the queued quest count, capped at 7. For
        // example, 10 queued quests still allow only rows 0–6.
        taskRowCount = (byte) eventQueue.size();
        if (taskRowCount > 7)
        {
            taskRowCount = 7;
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
                    int questId = 0;//任务在questTable中的ID
                    int startX = screenWidth / 2 + 10;
                    int listWidth = screenWidth / 2 - 10;
                    int descY = (screenHeight >> 1) + 40;//说明框y坐标
                    int descWidth = screenWidth - 20;//说明框宽度
                    for (int j = 0; j < eventQueue.size(); j++)
                    {
                        // 获得任务ID
                        questId = Integer.parseInt(((String) eventQueue.elementAt(j)));
                        graphics.setClip(startX, 5, listWidth, 152);
                        // Titles skip their first three characters, the (主) or (支) tag, which the
                        // check below turns into a main or side marker frame.
                        GameHelper.drawWrappedText(0, QuestData.questTable[questId][0].substring(3), (short) (listWidth + 100), (short) startX, (short) (j * 19 + 5), (short) (0), graphics, font);

                        //检查是主线还是支线
                        if (QuestData.questTable[questId][0].startsWith("(主)"))
                        {
                            uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + j * 19, 53, 0, 0, graphics); //绘制主线
                        }
                        else if (QuestData.questTable[questId][0].startsWith("(支)"))
                        {
                            uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + j * 19, 54, 0, 0, graphics); //绘制支线
                        }
                        // taskStates values used here: 2 draws the accepted mark and 3 the
                        // ready-to-submit mark. State 1 is the one offered for acceptance below.
                        if (taskStates[questId] == 2)
                        {
                            // 已接受任务标记
                            uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + j * 19, 85, 0, 0, graphics);
                        }
                        else if (taskStates[questId] == 3)
                        {
                            // 可提交任务标记
                            uiSprites.drawFrame(screenWidth >> 1, (screenHeight >> 1) + j * 19, 86, 0, 0, graphics);
                        }
                    }

                    //绘制选中任务的说明
                    questId = Integer.parseInt(((String) eventQueue.elementAt(taskRow)));
                    // 文本宽度不超过说明框的一半时缩进
                    int indent = ((QuestData.questTypeLabel + QuestData.questTable[questId][1]).length() * charWidth <=
                            descWidth / 2
                                    ? screenWidth >> 2
                                    : 0);
                    // The description is the label plus the quest text. When its width (length ×
                    // charWidth) is at most half the box width descWidth, it is indented by screenWidth / 4.
                    // For example, with screenWidth 240 and charWidth 12, descWidth is 220, so a 9-character
                    // text (108 ≤ 110) starts 60 pixels in.
                    graphics.setClip(10, descY, descWidth, 100);
                    GameHelper.drawWrappedText(0, QuestData.questTypeLabel + QuestData.questTable[questId][1], (short) descWidth, (short) 10, (short) (descY + 25), (short) (indent), graphics, font);

                    // 接受或提交
                    if (taskStates[questId] == 1)
                    {
                        // 绘制接受任务
                        GameHelper.drawConfirmDialog((screenWidth - charWidth * 7) / 2, screenHeight - lineHeight - 4, charWidth * 7, lineHeight + 4, 0, "按5键接受任务", graphics, font);
                    }
                    else if (taskStates[questId] == 3)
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
            GameHelper.logMessage("任务状态ID:" + taskMenuMode);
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
                        String remainingText = menuTexts[questDialogLine].substring(textOffset);
                        // availWidth is how many characters one page shows, two lines' worth of
                        // the text area plus one. For screenWidth 240, margin 10 and charWidth 12:
                        // 220 * 2 / 12 + 1 = 37, so a 50-character remainder advances textOffset
                        // by 37.
                        int availWidth = (screenWidth - margin * 2) * 2 / charWidth + 1;
                        if (remainingText.length() > availWidth)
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
                    int questId = Integer.parseInt(((String) eventQueue.elementAt(taskRow)));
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
                                selectedQuest = questId;
                                taskMenuMode = 0;

                                if (taskStates[questId] == 1)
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
                                else if (taskStates[questId] == 3)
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
                                if (taskStates[questId] == 3 && menuTexts == null)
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
                            // The cursor is limited to rows 0..taskRowCount-1.
                            if (taskRow < taskRowCount - 1)
                            {
                                taskRow++;
                            }
                        }
                        else if (consumeRequest(KEY_FIRE))
                        {
                            // Fire opens the popup only for state 1 (accept) and state 3 (submit);
                            // a quest in state 2 ignores the key.
                            if (taskStates[questId] == 1)
                            {
                                // 弹出接受任务菜单
                                taskAccepting = true;
                                taskConfirmOpen = true;
                                taskConfirmChoice = 0;
                            }
                            else if (taskStates[questId] == 3)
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
            GameHelper.logMessage("TaskState_err=" + taskMenuMode);
            e.printStackTrace();
        }

    }

    /** 倒计时 */
    private static void drawCountdown()
    {
        // The timer is drawn whenever minutes or seconds remain but only ticks while screenState
        // is 30. Once the last minute's seconds run below 0, it is neither updated nor drawn.
        if (timerMinutes > 0 || timerSeconds >= 0)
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

    /**
     * Runs a scripted tutorial, the town dialog menu and the task rewards for the game screen, and
     * draws part of its HUD. updateStoryFlow is called once per tick and moves a static step counter
     * forward. Most steps wait while paused until a key request is consumed, then let the player
     * animate for a set number of ticks, pause again and bump tipIndex. handleNpcMenuInput and
     * drawDialogMenu share lineIndex and the option row chosen by choiceIndex plus activeTrigger.
     * completeTask grants the reward for selectedQuest and marks it in taskStates. Nearly all state is
     * static and shared with the player, inventory and world objects, so those must be set before any
     * method runs.
     */
   /**
    * Both conditions must hold; transitionActive being true with transitionStep at any value other
    * than 0xE (14) still returns false.
    */
   private static boolean isGameReady() {
      return GameHelper.transitionActive && GameHelper.transitionStep == 0xE;
   }

   private void updateStoryFlow() {
      // Checked on every call, so the script is started again, with dialogStep back at 0, whenever
      // the world is at stage 0 and loading has finished.
      if (world.stage == 0 && isGameReady()) {
         busy = true;
         showOverlay((byte)1, (byte)0, null);
         dialogStep = 0;
         requestScreen((byte)0, (byte)0);
      }

      if (!busy) {
         return;
      }

      // The usual step pattern: while paused, consume one specific key to start an action; then
      // count frameTimer up to a limit; then pause, advance dialogStep and tipIndex.
      switch(dialogStep) {
      case 0:
         if (awaitingConfirm) {
            break;
         }

         // Step 0 walks the player for 6 ticks. frameTimer runs 1 to 6, and on the sixth tick the
         // player is set to state 0 and the step ends.
         if (paused && consumeRequest(KEY_RIGHT)) {
            paused = false;
            frameTimer = 0;
            player.setFacing(true);
            player.setState((byte)3);
         }

         if (paused) {
            break;
         }

         ++frameTimer;
         player.moveForward();
         if (frameTimer < 6) {
            break;
         }

         frameTimer = 0;
         paused = true;
         player.setState((byte)0);
         ++dialogStep;
         ++tipIndex;
         break;
      case 1:
         if (paused && consumeRequest(KEY_LEFT)) {
            paused = false;
            player.setFacing(false);
            player.setState((byte)2);
         }

         if (paused) {
            break;
         }

         ++frameTimer;
         // In step 1 the player moves on ticks 1 to 5 and stands with direction true on ticks 6
         // and 7. The step ends when frameTimer reaches 8.
         if (frameTimer < 6) {
            player.moveForward();
         } else {
            player.setFacing(true);
            player.setState((byte)0);
         }

         if (frameTimer < 8) {
            break;
         }

         frameTimer = 0;
         paused = true;
         ++dialogStep;
         ++tipIndex;
         break;
      case 2:
         if (paused && consumeRequest(KEY_UP)) {
            paused = false;
            player.setState((byte)6);
            // The skill depends on facing: 9 when facingLeft is true, otherwise 8.
            if (player.facingLeft) {
               player.parkedState = 9;
            } else {
               player.parkedState = 8;
            }
         }

         if (paused) {
            break;
         }

         ++frameTimer;
         if (frameTimer < 12) {
            break;
         }

         frameTimer = 0;
         paused = true;
         ++dialogStep;
         ++tipIndex;
         break;
      case 3:
         // Steps 3 and 4 use the literal key codes 51 and 49 instead of keyCodeTable entries, and each
         // fixes the direction before setting parkedState.
         if (paused && consumeRequest((byte)51)) {
            paused = false;
            player.setFacing(true);
            player.setState((byte)6);
            player.parkedState = 15;
         }

         if (paused) {
            break;
         }

         ++frameTimer;
         if (frameTimer < 12) {
            break;
         }

         frameTimer = 0;
         paused = true;
         ++dialogStep;
         ++tipIndex;
         break;
      case 4:
         if (paused && consumeRequest((byte)49)) {
            paused = false;
            player.setFacing(false);
            player.setState((byte)6);
            player.parkedState = 14;
         }

         if (paused) {
            break;
         }

         ++frameTimer;
         if (frameTimer < 12) {
            break;
         }

         frameTimer = 0;
         paused = true;
         ++dialogStep;
         // Step 4 assigns tipIndex instead of incrementing it, and arms timer A for the
         // free-movement step that follows.
         tipIndex = 12;
         showExclaimMarker(true);
         break;
      case 5:
         if (paused) {
            if (consumeRequest(KEY_FIRE)) {
               paused = false;
            }
            break;
         }

         // Step 5 ends when the world has scrolled to x 40 or beyond, and it locks the camera for
         // the steps that follow.
         if (world.scrollX >= 40) {
            ++dialogStep;
            LevelScene.cameraLocked = true;
         }
         break;
      case 6:
      default:
         break;
      case 7:
         if (paused && consumeRequest(KEY_DOWN)) {
            paused = false;
            ++dialogStep;
            LevelScene.cameraLocked = false;
            // The state is chosen by facing: 63 when facingLeft is true, otherwise 62. Unlocking
            // the camera here undoes the lock set in step 5.
            if (player.facingLeft) {
               player.setState((byte)63);
            } else {
               player.setState((byte)62);
            }
         }
         break;
      case 8:
         if (awaitingConfirm) {
            if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT)) {
               awaitingConfirm = false;
               ++dialogStep;
            }
            break;
         }

         // Until the player reaches x 450, showArrows(2) is called on every tick. Once the
         // player is there, the screen request is repeated each tick, and the step moves on only
         // through the confirm branch above.
         if (player.worldX < 450) {
            showArrows((byte)2);
            break;
         }

         showQuestionMarker(true);
         requestScreen((byte)1, (byte)1);
         hideArrows();
         player.setFacing(true);
         player.setState((byte)0);
         break;
      case 9:
         // Walks the player right until worldX passes 530. State 3 is set again only when
         // kind differs from 3.
         if (player.worldX <= 530) {
            if (player.kind != 3) {
               player.setState((byte)3);
            }

            player.moveForward();
            break;
         }

         ++dialogStep;
         player.setState((byte)0);
         showOverlay((byte)1, (byte)5, null);
         break;
      // Steps 10 to 14, 15 to 19 and 20 to 24 are three rounds of the same code. Each round holds
      // four key-triggered actions, and each action lasts player.frameCount ticks.
      case 10:
      case 15:
      case 20:
         if (paused) {
            if (consumeRequest(KEY_FIRE)) {
               paused = false;
               player.setState((byte)77);
            }
            break;
         }

         ++frameTimer;
         // The length comes from player.frameCount, not a constant. If it is 1, the action ends
         // on the first counted tick.
         if (frameTimer < player.frameCount) {
            break;
         }

         player.setState((byte)0);
         frameTimer = 0;
         paused = true;
         ++dialogStep;
         ++tipIndex;
         break;
      case 11:
      case 16:
      case 21:
         if (paused) {
            if (consumeRequest((byte)48)) {
               paused = false;
               player.setState((byte)74);
            }
            break;
         }

         ++frameTimer;
         if (frameTimer < player.frameCount) {
            break;
         }

         frameTimer = 0;
         paused = true;
         ++dialogStep;
         ++tipIndex;
         break;
      case 12:
      case 17:
      case 22:
         if (paused) {
            if (consumeRequest((byte)55)) {
               paused = false;
               player.setState((byte)72);
            }
            break;
         }

         ++frameTimer;
         if (frameTimer < player.frameCount) {
            break;
         }

         frameTimer = 0;
         paused = true;
         ++dialogStep;
         ++tipIndex;
         break;
      case 13:
      case 18:
      case 23:
         if (paused) {
            if (consumeRequest((byte)57)) {
               paused = false;
               player.setState((byte)73);
            }
            break;
         }

         ++frameTimer;
         if (frameTimer < player.frameCount) {
            break;
         }

         frameTimer = 0;
         paused = true;
         ++dialogStep;
         ++tipIndex;
         break;
      case 14:
      case 19:
      case 24:
         // Step 24 ends the third round at once. It skips the guard phase, pauses and sets
         // tipIndex 10.
         if (dialogStep == 24) {
            ++dialogStep;
            paused = true;
            tipIndex = 10;
            break;
         }

         if (awaitingConfirm) {
            if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT)) {
               awaitingConfirm = false;
               paused = true;
               tipIndex = 5;
               ++dialogStep;
            }
            break;
         }

         // In steps 14 and 19 the key starts a guard. Every 10 ticks after that a screen is
         // requested (3 at step 19, 2 at step 14), and frameTimer restarts. The step advances only
         // when awaitingConfirm is confirmed.
         if (paused) {
            if (consumeRequest(KEY_SPECIAL)) {
               paused = false;
               startMove();
            }
            break;
         }

         ++frameTimer;
         if (frameTimer < 10) {
            break;
         }

         if (dialogStep == 19) {
            requestScreen((byte)3, (byte)3);
         } else {
            requestScreen((byte)2, (byte)2);
         }

         frameTimer = 0;
         break;
      case 25:
         if (awaitingConfirm) {
            if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT)) {
               awaitingConfirm = false;
               paused = true;
               tipIndex = 13;
               ++dialogStep;
               player.type = 1;
               // The state is chosen by facing: 0 when facingLeft is true, otherwise 1.
               // type is forced to 1 first.
               if (player.facingLeft) {
                  player.setState((byte)0);
               } else {
                  player.setState((byte)1);
               }
            }
            break;
         }

         if (paused && consumeRequest(KEY_ITEM)) {
            paused = false;
            requestScreen((byte)4, (byte)4);
         }
         break;
      case 26:
         // Confirming step 26 ends the script. busy is cleared, so later calls return early until
         // stage 0 starts it again.
         if (paused && (consumeRequest(KEY_FIRE) || consumeRequest(KEY_LEFTSOFT))) {
            paused = false;
            dialogStep = 0;
            showExclaimMarker(true);
            showArrows((byte)2);
            busy = false;
         }
      }

   }

   private void drawDialogMenu() {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      try {
         // The list is taken from row choiceIndex + activeTrigger. A bad index is caught here and logged
         // with both values, so the exception does not leave this method.
         GameHelper.drawCenteredDialog(lineIndex, this.dialogOptions[this.choiceIndex + activeTrigger], graphics, font);
      } catch (Exception e) {
         GameHelper.logTwoStrings("err=" + this.choiceIndex, "" + activeTrigger);
         e.printStackTrace();
      }
   }

   private void handleNpcMenuInput() {
      // The else-if chain handles only one key per call, in this priority: up, down, fire, cancel.
      // lineIndex stays between 0 and the row length minus one.
      if (consumeRequest(KEY_UP)) {
         if (lineIndex > 0) {
            --lineIndex;
         }
      } else if (consumeRequest(KEY_DOWN)) {
         if (lineIndex < this.dialogOptions[this.choiceIndex + activeTrigger].length - 1) {
            ++lineIndex;
         }
      } else if (consumeRequest(KEY_FIRE)) {
         // Options are told apart by the prefix of their label text, so renamed labels that lose
         // the prefix fall through and do nothing.
         String option = this.dialogOptions[this.choiceIndex + activeTrigger][lineIndex];
         npcMenuOpen = false;
         int roll;
         if (option.startsWith("对话")) {
            // The roll picks a screen pair for the touched NPC. For example, for NPC 1 a
            // roll of 5 fails the test for 4 and passes the test for 7, so screen 3 is requested.
            roll = GameHelper.randomInRange(0, 10);
            switch(activeTrigger) {
            case 0:
               if (roll < 5) {
                  requestScreen((byte)0, (byte)0);
               } else {
                  requestScreen((byte)1, (byte)1);
               }
               break;
            case 1:
               if (roll < 4) {
                  requestScreen((byte)2, (byte)2);
               } else if (roll < 7) {
                  requestScreen((byte)3, (byte)3);
               } else {
                  requestScreen((byte)4, (byte)4);
               }
               break;
            case 2:
               if (roll < 2) {
                  requestScreen((byte)5, (byte)5);
               } else if (roll < 4) {
                  requestScreen((byte)6, (byte)6);
               } else if (roll < 6) {
                  requestScreen((byte)7, (byte)7);
               } else if (roll < 8) {
                  requestScreen((byte)8, (byte)8);
               } else {
                  requestScreen((byte)9, (byte)9);
               }
               break;
            case 3:
               if (roll < 5) {
                  requestScreen((byte)10, (byte)10);
               } else {
                  requestScreen((byte)11, (byte)11);
               }
               break;
            case 4:
               if (roll < 5) {
                  // Unlike the other branches, this one passes two different values (12 and 13).
                  requestScreen((byte)12, (byte)13);
               } else {
                  requestScreen((byte)14, (byte)14);
               }
               break;
            case 5:
               if (roll < 5) {
                  requestScreen((byte)15, (byte)15);
               } else {
                  requestScreen((byte)16, (byte)16);
               }
            }
         } else if (option.startsWith("任务")) {
            this.startTaskMenu();
         } else if (!option.startsWith("取消")) {
            if (option.startsWith("恢复")) {
               showOverlay((byte)1, (byte)51, "恢复体力需要发费金币1000元钱，你确定要恢复您的体力吗？");
            } else if (option.startsWith("进入竞技场")) {
               // Entering the arena needs quest 6 and room for one item 9. arenaEntered is set
               // only when addItem succeeds, and each failure shows its own message.
               if (checkQuest((byte)6)) {
                  if (inventory.addItem(9, 1)) {
                     arenaEntered = true;
                     setOverlay((byte)6, LOAD_NEXT_STAGE);
                  } else {
                     showOverlay((byte)1, (byte)20, "背包已满,无法自动获得回城卷");
                  }
               } else {
                  showOverlay((byte)1, (byte)20, "尚未接到此任务");
               }
            } else if (option.startsWith("交易")) {
               this.openShop();
            } else if (option.startsWith("保存")) {
               this.openSaveMenu(true);
            } else if (option.startsWith("强化") || option.startsWith("修复")) {
               this.openCraftMenu();
            }
         }
      } else if (consumeRequest(keyRightSoft)) {
         npcMenuOpen = false;
      }

   }

   // Grants the reward of the current task once; returns early when an item cannot be handed out.
   private void completeTask() {
      // A value of 5 marks the task as rewarded, so repeated calls for the same stage do nothing.
      if (taskStates[selectedQuest] != 5) {
         // The default reward is player.level / 6, for example 5 at level 30. Stages 0, 1 and 11
         // instead give level / 2 + 10, which is 25 at level 30.
         int experience = player.level / 6;

         switch(selectedQuest) {
         case 0:
         case 1:
         case 11:
            experience = player.level / 2 + 10;
            break;
         case 2:
            if (!inventory.addItem(6, 1)) {
               return;
            }
            break;
         case 3:
            // Needs at least two free slots before it adds two items. With maxSlots 20 it goes on
            // only while 17 or fewer slots are used, and otherwise shows overlay 1 and leaves the
            // task unrewarded.
            if (inventory.items.size() >= inventory.maxSlots - 2) {
               showOverlay((byte)0, (byte)1, null);
               return;
            } else {
               inventory.addItem(0, 2);
               inventory.addItem(3, 2);
            }
            break;
         case 4:
            player.skillUnlocked[0] = true;
            break;
         case 5:
            player.gold += 1000;
            break;
         case 6:
            // Drops inventory slots whose kind is 10 before setting skillUnlocked entry 1.
            for (int index = 0; index < inventory.items.size(); ++index) {
               Slot slot = (Slot)inventory.items.elementAt(index);
               if (slot.kind == 10) {
                  inventory.items.removeElementAt(index);
               }
            }

            player.skillUnlocked[1] = true;
            break;
         case 7:
            for (int index = 0; index < inventory.items.size(); ++index) {
               Slot slot = (Slot)inventory.items.elementAt(index);
               if (slot.kind == 11) {
                  inventory.items.removeElementAt(index);
               }
            }

            inventory.addItem(0, 1);
            break;
         case 8:
            for (int index = 0; index < inventory.items.size(); ++index) {
               Slot slot = (Slot)inventory.items.elementAt(index);
               if (slot.kind == 11 && slot.count >= 10) {
                  inventory.items.removeElementAt(index);
               }
            }

            // Grows the bag by five slots. Both maxSlots and the inventory's own capacity are
            // updated.
            inventory.maxSlots += 5;
            inventory.setCapacity(inventory.maxSlots);
            break;
         case 9:
            player.skillUnlocked[2] = true;
            break;
         case 10:
            inventory.maxSlots += 5;
            inventory.setCapacity(inventory.maxSlots);
            break;
         case 12:
            if (!inventory.addItem(0, 1)) {
               return;
            }
            break;
         case 13:
            if (!inventory.addItem(1, 3)) {
               return;
            }
            break;
         case 14:
            if (!inventory.addItem(2, 5)) {
               return;
            }
            break;
         case 15:
            if (!inventory.addItem(25, 1)) {
               return;
            }
            break;
         case 16:
            // Takes item 25, which stage 15 handed out, before granting five more slots.
            inventory.removeItemType((byte)25);
            inventory.maxSlots += 5;
            inventory.setCapacity(inventory.maxSlots);
            break;
         case 17:
            if (inventory.items.size() >= inventory.maxSlots - 2) {
               showOverlay((byte)0, (byte)1, null);
               return;
            }

            inventory.addItem(26, 1);
            inventory.addItem(7, 1);
            player.unlockedAll = true;
            break;
         case 18:
            player.skillUnlocked[3] = true;
            break;
         case 19:
            player.skillUnlocked[4] = true;
            break;
         case 20:
            player.skillUnlocked[5] = true;
            break;
         case 21:
            if (!inventory.addItem(8, 1)) {
               return;
            }
            // Unlimited mana is granted only when item 8 fits. If it does not fit, the method
            // returns before any state changes.
            player.unlimitedMana = true;
            break;
         case 22:
            player.skillUnlocked[6] = true;
            break;
         case 23:
            player.skillUnlocked[7] = true;
            break;
         case 24:
            player.skillUnlocked[8] = true;
            break;
         case 25:
            // Items 20, 21, 22 and 26 are exchanged for item 23. Stage 26 then trades 23 for 24,
            // and stage 28 removes 24.
            inventory.removeItemType((byte)20);
            inventory.removeItemType((byte)21);
            inventory.removeItemType((byte)22);
            inventory.removeItemType((byte)26);
            inventory.addItem(23, 1);
            break;
         case 26:
            inventory.removeItemType((byte)23);
            inventory.addItem(24, 1);
            break;
         case 27:
            break;
         case 28:
            inventory.removeItemType((byte)24);
            break;
         case 29:
            startFlash(20);
            break;
         // Stages outside 0 to 29 return without giving experience or marking the task done.
         default:
            return;
         }

         // Stage 29 only starts event 20 and shows no reward message. Stage 5 lists the 1000 gold
         // it added.
         if (selectedQuest < 29) {
            if (selectedQuest == 5) {
               showOverlay((byte)1, (byte)50, "^获得经验值：" + experience + "^获得金币：" + 1000);
            } else if (QuestData.questTable[selectedQuest][2] != null && QuestData.questTable[selectedQuest][2] != "") {
               showOverlay((byte)1, (byte)50, "获得经验值：" + experience + "^" + QuestData.questTable[selectedQuest][2]);
            } else {
               showOverlay((byte)1, (byte)50, "获得经验值：" + experience);
            }
         }

         // The experience value is passed to addExperience. After that the stage is marked 5 and both
         // level lists are rebuilt.
         addExperience(experience);
         taskStates[selectedQuest] = 5;
         refreshLevelList(true);
         refreshLevelList(false);
      }

   }

   /**
    * Draws animation 17 of backTiles and moves one frame per call. With 5 frames, triggerCounter stops
    * at 4 and stays there.
    */
   private static void drawPortraitPopup() {
      int frameCount = backTiles.tileMap[17].length;
      int x = triggerX - world.scrollX;
      int y = triggerY - world.scrollY;
      backTiles.drawFrame(x, y, 17, triggerCounter, 0, graphics);
      ++triggerCounter;
      if (triggerCounter >= frameCount - 1) {
         triggerCounter = (byte)(frameCount - 1);
      }

      // The name label appears once the animation reaches its last frame.
      if (triggerCounter == frameCount - 1) {
         graphics.setClip(x - 50, y - 30, 100, 60);
         graphics.setColor(0);
         graphics.drawString(chapterNames[activeTrigger], x, y - 30, 17);
      }

   }

   /**
    * Draws the fixed uiSprites frames, the status bar and icons. After that, it plays a one-shot
    * animation while specialAnimActive is true.
    */
   private void renderScene() {
      uiSprites.drawFrame(0, 0, 0, 0, 0, graphics);
      this.markQuestGivers();
      uiSprites.drawFrame(screenWidth / 2, screenHeight, 1, 0, 0, graphics);
      uiSprites.drawFrame(screenWidth, 0, 2, 0, 0, graphics);
      drawIcons(0, 0, (byte)1);
      if (player.quickItemKind > -1) {
         // The icon x is (screenWidth + 79) >> 1, which is 159 for a width of 240. Nothing is
         // drawn while quickItemKind is -1.
         Inventory.drawIcon(graphics, (short)(screenWidth + 79 >> 1), (short)(screenHeight - 13), player.quickItemKind, player.quickItemCount);
      }

      // Animation 3 of uiSprites and animation specialAnimId of battleIcons share the frame counter
      // stateTimer, so both advance in lockstep.
      if (this.specialAnimActive) {
         int frameCount = uiSprites.tileMap[3].length;
         uiSprites.drawFrame(screenWidth, 0, 3, stateTimer, 0, graphics);
         battleIcons.drawFrame(screenWidth, 0, this.specialAnimId, stateTimer, 0, graphics);
         // Three frames before the end, player.type cycles. Without unlimitedMana it goes 0 to 1
         // to 0; with it, it goes 0 to 1 to 2 to 0. The player is then reset to state 1 or 0 by
         // facing.
         if (stateTimer == frameCount - 3) {
            if (!player.unlimitedMana && player.type == 1) {
               player.type = 0;
            } else if (player.type < 2) {
               ++player.type;
            } else {
               player.type = 0;
            }

            if (!player.facingLeft) {
               player.setState((byte)1);
            } else {
               player.setState((byte)0);
            }
         }

         ++stateTimer;
         // After the last frame the animation stops and the counter returns to 0, ready for the
         // next run.
         if (stateTimer >= frameCount) {
            this.specialAnimActive = false;
            setRenderEnabled(true);
            stateTimer = 0;
         }
      }

   }

   private void markQuestGivers() {
      // The four gauges are drawn in value and maximum pairs, hp first and mp second. The true or
      // false flag tells each value call from its maximum call.
      GameHelper.drawNumberCompact(48, 10, 5, player.hp, uiSprites, 37, true, graphics);
      GameHelper.drawNumberCompact(61, 10, 5, player.maxHp, uiSprites, 37, false, graphics);
      GameHelper.drawNumberCompact(74, 24, 5, player.mp, uiSprites, 48, true, graphics);
      GameHelper.drawNumberCompact(87, 24, 5, player.maxMp, uiSprites, 48, false, graphics);
      graphics.setClip(0, 0, screenWidth, 40);
      // gaugeLength is passed to both drawTicks and drawGrid.
      drawTicks(34, 5, this.gaugeLength);
      drawGrid(39, 18, this.gaugeLength);
      drawLevelNumber(27, 22);
   }

    /*
     * Drives each stage's scripted events once per frame, keeping progress in shared static fields
     * such as dialogStep, frameTimer, LevelScene.cameraLocked and the enemies list. A typical step waits
     * for a scroll threshold, then locks the camera and spawns a wave through world.spawnSprite. It
     * then waits for the enemy count to fall to a limit before unlocking and advancing dialogStep. The
     * last step sets the stage's stageScriptDone entry, which stops the script. After the stage switch, a
     * shared death check either revives the player by using up an item or opens an overlay. Small
     * static helpers draw looping tile-frame effects, a full-screen flash, a back button and the level
     * number, and reset player and inventory state.
     */
	// Runs the scripted events of the current stage until the stage is marked done.
	private void updateStage() {
		// Everything below, including the death check, runs only while this stage's entry is still
		// false.
		if (!stageScriptDone[world.stage]) {
			switch (world.stage) {
			case 1:
				// Stage 1 alternates per step: unlocked, it waits for a scroll threshold (225,
				// 520, 700) to lock and spawn; locked, it waits for at most one enemy to unlock
				// and advance.
				switch (dialogStep) {
				case 0:
					// The ready check and the enemy check can both pass in the same tick, so the
					// camera may be unlocked again at once.
					if (isGameReady()) {
						requestScreen((byte) 0, (byte) 4);
						LevelScene.cameraLocked = true;
					}
					if (enemies.size() <= 1) {
						LevelScene.cameraLocked = false;
						showArrows((byte) 2);
						dialogStep++;
						break;
					}
					break;
				case 1:
					if (LevelScene.cameraLocked) {
						if (enemies.size() <= 1) {
							// This spawn happens as the camera unlocks, so these enemies are met
							// while moving on.
							world.spawnSprite(48, 14, 10, 5, (byte) 1);
							LevelScene.cameraLocked = false;
							showArrows((byte) 2);
							dialogStep++;
						}
						break;
					}
					if (world.scrollX >= 225) {
						showExclaimMarker(true);
						world.spawnSprite(31, 14, 10, 5, (byte) 1);
						world.spawnSprite(30, 14, 10, 5, (byte) 1);
						world.spawnSprite(16, 14, 10, 5, (byte) 1);
						LevelScene.cameraLocked = true;
						hideArrows();
					}
					break;
				case 2:
					if (LevelScene.cameraLocked) {
						if (enemies.size() <= 1) {
							world.spawnSprite(55, 14, 10, 5, (byte) 1);
							world.spawnSprite(57, 14, 10, 5, (byte) 1);
							LevelScene.cameraLocked = false;
							showArrows((byte) 2);
							dialogStep++;
						}
						break;
					}
					if (world.scrollX >= 520) {
						showExclaimMarker(true);
						world.spawnSprite(35, 14, 10, 5, (byte) 1);
						world.spawnSprite(38, 14, 10, 5, (byte) 1);
						world.spawnSprite(51, 14, 10, 5, (byte) 1);
						world.spawnSprite(48, 14, 10, 5, (byte) 1);
						LevelScene.cameraLocked = true;
						hideArrows();
					}
					
					break;
				case 3:
					if (LevelScene.cameraLocked) {
						if (enemies.size() <= 1) {
							LevelScene.cameraLocked = false;
							showArrows((byte) 2);
							// Resetting dialogStep to 0 leaves the shared counter at the start for
							// the next stage, and the flag ends this script.
							dialogStep = 0;
							stageScriptDone[world.stage] = true;
						}
						break;
					}
					if (world.scrollX >= 700) {
						LevelScene.cameraLocked = true;
						hideArrows();
					}
					break;
				}
				break;
			case 2:
				// Stage 2 runs the fall-and-respawn check every frame, ahead of its single dialog
				// step.
				drop();
				switch (dialogStep) {
				case 0:
					if (isGameReady()) {
						requestScreen((byte) 0, (byte) 0);
						dialogStep++;
					}
					break;
				}
				break;
			case 3:
				// Falls are checked only below scroll 190; from that point the locked arenas take
				// over.
				if (world.scrollX < 190) {
					drop();
				}
				switch (dialogStep) {
				case 0:
					// Each stage 3 step uses one threshold twice: the first frame past it,
					// unlocked, locks and spawns; later locked frames wait for at most one enemy.
					if (world.scrollX >= 190) {
						if (!LevelScene.cameraLocked) {
							requestScreen((byte) 0, (byte) 0);
							LevelScene.cameraLocked = true;
							hideArrows();
							player.setState((byte) 0);
							world.spawnSprite(28, 12, 10, 5, (byte) 1);
							world.spawnSprite(30, 12, 10, 5, (byte) 1);
							world.spawnSprite(32, 12, 10, 5, (byte) 1);
						} else if (enemies.size() <= 1) {
							world.spawnSprite(42, 12, 10, 5, (byte) 1);
							world.spawnSprite(36, 12, 10, 5, (byte) 1);
							LevelScene.cameraLocked = false;
							showArrows((byte) 2);
							dialogStep++;
						}
					}
					break;
				case 1:
					if (world.scrollX >= 470) {
						if (!LevelScene.cameraLocked) {
							world.spawnSprite(32, 0, 10, 5, (byte) 2);
							world.spawnSprite(38, 0, 10, 5, (byte) 2);
							LevelScene.cameraLocked = true;
							hideArrows();
						} else if (enemies.size() <= 1) {
							LevelScene.cameraLocked = false;
							showArrows((byte) 2);
							dialogStep++;
							world.spawnSprite(55, 12, 10, 5, (byte) 1);
							world.spawnSprite(58, 12, 10, 5, (byte) 1);
						}
					}
					break;
				case 2:
					if (world.scrollX >= 680) {
						if (!LevelScene.cameraLocked) {
							world.spawnSprite(48, 0, 10, 5, (byte) 2);
							LevelScene.cameraLocked = true;
							hideArrows();
						} else if (enemies.size() <= 1) {
							player.setFacing(true);
							player.setState((byte) 0);
							LevelScene.cameraLocked = false;
							showArrows((byte) 2);
							dialogStep = 0;
							stageScriptDone[world.stage] = true;
						}
					}
					break;
				}
				break;
			case 4:
				switch (dialogStep) {
				case 0:
					// The first frame only locks the camera, so the empty-field check starts on
					// the next tick.
					if (!LevelScene.cameraLocked) {
						LevelScene.cameraLocked = true;
						break;
					}

					if (enemies.size() <= 0) {
						world.spawnSprite(12, 18, 11, 5, (byte) 1);
						dialogStep++;
						frameTimer = 0;
					}
					break;
				case 1:
					// frameTimer was set to 0 at the spawn, so three ticks raise it to 3 and the
					// fourth tick makes the request.
					if (frameTimer < 3) {
						frameTimer++;
						break;
					}

					requestScreen((byte) 0, (byte) 3);
					dialogStep++;
					break;
				case 2:
					if (enemies.size() <= 0) {
						LevelScene.cameraLocked = false;
						showOverlay((byte) 1, (byte) 15, null);
						dialogStep++;
					}
					break;
				case 3:
					// At scroll 80 or less, one enemy is respawned whenever none remain; up to 300
					// another spawn point is used; beyond 300 nothing spawns.
					if (world.scrollX <= 80) {
						if (enemies.size() <= 0) {
							world.spawnSprite(22, 0, 2, 5, (byte) 2);
						}
						break;
					}
					if (world.scrollX <= 300 && enemies.size() <= 0) {
						world.spawnSprite(40, 10, 2, 5, (byte) 2);
					}
					break;
				}
				break;
			case 5:
				switch (dialogStep) {
				case 0:
					if (!LevelScene.cameraLocked) {
						LevelScene.cameraLocked = true;
						hideArrows();
						requestScreen((byte) 0, (byte) 0);
						break;
					}
					// Stage 5 spawns each wave once three or fewer enemies remain, so the field is
					// refilled rather than cleared.
					if (enemies.size() <= 3) {
						world.spawnSprite(24, 18, 10, 5, (byte) 1);
						world.spawnSprite(32, 18, 10, 5, (byte) 1);
						world.spawnSprite(35, 18, 11, 5, (byte) 1);
						LevelScene.cameraLocked = false;
						showArrows((byte) 2);
						dialogStep++;
						break;
					}
					break;
				case 1:
					if (world.scrollX >= 100) {
						hideArrows();
						dialogStep++;
					}
					break;
				case 2:
					if (enemies.size() <= 3) {
						world.spawnSprite(50, 18, 10, 5, (byte) 1);
						world.spawnSprite(45, 18, 10, 5, (byte) 1);
						world.spawnSprite(54, 18, 11, 5, (byte) 1);
						world.spawnSprite(56, 18, 11, 5, (byte) 1);
						LevelScene.cameraLocked = false;
						showArrows((byte) 2);
						dialogStep++;
						break;
					}
					// Until the wave condition is met, checkCameraBounds gets the range 100..400
					// every frame.
					world.checkCameraBounds(100, 400);
					break;
				case 3:
					if (world.scrollX >= 600) {
						hideArrows();
						dialogStep++;
					}
					break;
				case 4:
					if (enemies.size() <= 3) {
						LevelScene.cameraLocked = false;
						showArrows((byte) 2);
						stageScriptDone[world.stage] = true;
						break;
					}
					world.checkCameraBounds(500, 740);

					break;
				}
				break;
			case 6:
				// After step 0 the range 0..400 is applied every frame; mode then picks one of two
				// scripted branches.
				if (dialogStep != 0)
					world.checkCameraBounds(0, 400);
				if (mode == 2) {
					switch (dialogStep) {
					case 0:
						if (enemies.size() <= 0) {
							world.spawnSprite(32, 17, 12, 5, (byte) 1);
							LevelScene.cameraLocked = false;
							showArrows((byte) 2);
							dialogStep++;
							break;
						}

						world.checkCameraBounds(0, 150);
						break;
					case 1:
						// With inputEnabled true, crossing x 410 only turns rendering off; the
						// scripted handling at 390 runs only with input off.
						if (inputEnabled) {
							if (player.worldX > 410) {
								setRenderEnabled(false);
							}
							break;
						}
						if (player.worldX > 390) {
							// Kinds 2 and 3 are set to state 0 with setFacing(true) on every frame
							// here; only kinds 0 and 1 start the next dialog.
							if (player.kind == 3 || player.kind == 2) {
								player.setFacing(true);
								player.setState((byte) 0);
							} else if (player.kind == 0 || player.kind == 1) {
								setRenderEnabled(true);
								hideArrows();
								requestScreen((byte) 11, (byte) 12);
								dialogStep++;
							}
						}
						break;
					case 2:
						// Two-phase gate: the first frame at 2000 or below turns rendering off and
						// sets hasTargets; later frames unlock and wait for the first enemy to be
						// on screen.
						if (rankingScore <= 2000) {
							if (!hasTargets) {
								setRenderEnabled(false);
								hasTargets = true;
							} else {
								if (LevelScene.cameraLocked) {
									LevelScene.cameraLocked = false;
								}
								// The first enemy must be at least 16 pixels inside both edges:
								// with screenWidth 240, screenX must lie in 16..223.
								if (enemies.size() > 0 && ((Enemy) enemies.elementAt(0)).screenX >= 16 && ((Enemy) enemies.elementAt(0)).screenX < screenWidth - 16) {
									setRenderEnabled(true);

									requestScreen((byte) 13, (byte) 13);
									dialogStep++;
									frameTimer = 0;
								}
							}
						}
						break;
					case 3:
						if (!awaitingConfirm) {
							friendFlag = true;
							startFlash(15);
							dialogStep++;
						}
						// Written on every tick of this step, including the one that starts stage
						// 15, so step 4 begins above the 2000 gate.
						rankingScore = 5000;
						break;
					case 4:
						// While flashing, the score is pinned at 5000 so this step cannot finish;
						// afterwards hasTargets is cleared and it waits for rankingScore to reach
						// 2000 or less.
						if (!flashing) {
							if (hasTargets) {
								hasTargets = false;
							}
						} else {
							rankingScore = 5000;
						}
						if (rankingScore <= 2000) {
							if (!hasTargets) {
								hasTargets = true;
							}
							friendFlag = true;
							startFlash(20);
							requestScreen((byte) 14, (byte) 14);
							dialogStep++;
							// Returning ends the tick here, skipping the death check below.
							return;
						}
						break;
					case 5:
						if (!flashing) {
							dialogStep++;
							if (hasTargets) {
								hasTargets = false;
							}
						} else {
							rankingScore = 2000;
						}
						break;
					case 6:
						if (enemies.size() <= 0) {
							requestScreen((byte) 15, (byte) 15);
							dialogStep++;
						}
						break;
					case 7:
						if (!awaitingConfirm) {
							// Spawns 50 pixels ahead in the facing direction: worldX 100 facing
							// left gives x 50, facing right gives 150.
							int direction = !player.facingRight ? -1 : 1;
							world.spawnSprite(direction * 50 + player.worldX, player.worldY, 30, 5, (byte) 0);
							requestScreen((byte) 16, (byte) 17);

							dialogStep++;
						}
						break;
					case 8:
						if (!awaitingConfirm) {
							changeScreen((byte) 50);
						}
						break;
					}
				} else if (mode == 0) {
					switch (dialogStep) {
					case 0:
						if (enemies.size() <= 0) {
							world.spawnSprite(33, 17, 30, 5, (byte) 2);
							// The one enemy of this scene; step 2 puts it in state 64.
							currentEnemy = (Element) enemies.lastElement();
							LevelScene.cameraLocked = false;
							showArrows((byte) 2);
							dialogStep++;
							break;
						}

						world.checkCameraBounds(0, 150);
						break;
					case 1:
						if (inputEnabled) {
							if (player.worldX > 410) {
								setRenderEnabled(false);
							}
							break;
						}
						if (player.worldX > 390) {
							if (player.kind == 3 || player.kind == 2) {
								player.setFacing(true);
								player.setState((byte) 0);
							} else if (player.kind == 0 || player.kind == 1) {
								setRenderEnabled(true);
								hideArrows();
								requestScreen((byte) 0, (byte) 2);
								dialogStep++;

							}
						}
						break;
					case 2:
						if (!awaitingConfirm) {
							// hp is restored to maxHp before the current enemy is put in
							// state 64.
							player.hp = player.maxHp;
							setRenderEnabled(false);
							((Enemy) currentEnemy).changeState((byte) 64);
							dialogStep++;
						}
						break;
					case 3:
						if (enemies.size() <= 0) {
							startFlash(10);
							dialogStep++;
						}
						break;

					case 4:
						if (!flashing) {
							setRenderEnabled(true);
							requestScreen((byte) 3, (byte) 6);
							world.spawnSprite(32, 17, 12, 5, (byte) 1);
							dialogStep++;
						}
						break;
					case 5:
						// Shifting by one halves maxHp: with maxHp 100, the step proceeds
						// once hp is 50 or less.
						if (player.hp <= player.maxHp >> 1) {
							if (!hasTargets) {
								setRenderEnabled(false);
								hasTargets = true;
							} else {
								if (LevelScene.cameraLocked) {
									LevelScene.cameraLocked = false;
								}

								// With no enemy left there is none to show, so the step goes on at once.
								if (enemies.size() <= 0 || ((Enemy) enemies.elementAt(0)).screenX >= 16 && ((Enemy) enemies.elementAt(0)).screenX < screenWidth - 16) {
									setRenderEnabled(true);
									requestScreen((byte) 7, (byte) 7);
									dialogStep++;
									frameTimer = 0;
								}
							}

						}
						break;
					case 6:
						if (!awaitingConfirm) {
							friendFlag = true;
							startFlash(10);
							dialogStep++;
						}
						break;
					case 7:
						if (!flashing && hasTargets) {
							hasTargets = false;
						}
						// This branch ends on the player's death instead of a score gate; the
						// return skips the revive check for this tick.
						if (player.isDead()) {
							if (!hasTargets) {
								hasTargets = true;
							}
							friendFlag = true;
							startFlash(20);
							dialogStep++;
							return;
						}
						break;
					case 8:
						if (!flashing) {
							requestScreen((byte) 8, (byte) 10);
							dialogStep++;
						}
						break;
					case 9:
						if (!awaitingConfirm) {
							dialogStep++;
						}
						break;

					case 10:
						if (hasTargets) {
							hasTargets = false;
						}

						// The closing step clears effect flags and items, sets mode to 1 so
						// neither branch runs again, and opens overlay 0 at LOAD_NEXT_STAGE.
						clearFlags();
						mode = 1;
						setOverlay((byte) 0, LOAD_NEXT_STAGE);
						return;
					}
				}
				break;
			case 8:
				// Every 30 frames a status is drawn at screen centre with 15 plus the
				// rollPercent(50) result as its byte.
				if (animFrame % 30 == 0) {
					byte roll = (byte) GameHelper.rollPercent(50);
					drawStatus(screenWidth / 2, (byte) (15 + roll));
				}
				break;
			case 10:
				// Past x 1360, one enemy spawns every 200 frames at a random column in 80..100.
				if (player.worldX > 1360 && animFrame % 200 == 0) {
					int x = GameHelper.randomInRange(80, 100);
					world.spawnSprite(x, 15, 15, 5, (byte) 1);
				}
				break;
			case 11:
				if (isGameReady()) {
					Actor.spawnBullet((short) 5, 0, 0, 0, (byte) 0, (byte) 9);
				}

				// Stage 11 runs waves: with the arena flag off and no enemies, it waits while
				// frameTimer counts 0..12 (returning, which skips the death check), then spawns
				// the next wave on the following tick.
				if (!arenaEntered && enemies.size() <= 0) {
					if (frameTimer <= 12) {
						frameTimer++;
						return;
					}
					frameTimer = 0;
					int secondMin = 10;
					int secondMax = 12;
					int firstMax = 12;

					if (dialogStep > 15) {
						secondMin = 15;
						secondMax = 18;
					} else if (dialogStep > 10) {
						secondMin = 15;
						secondMax = 17;
					} else if (dialogStep > 5) {
						secondMin = 16;
						secondMax = 17;
					} else if (dialogStep > 2) {
						secondMin = 10;
						secondMax = 12;
					} else {
						secondMin = 10;
						secondMax = 11;
						firstMax = 11;
					}
					// Each draw comes from 10..firstMax or secondMin..secondMax: with dialogStep 6, ranges
					// 10..12 or 16..17.
					byte firstType = (byte) GameHelper.randomInEitherRange(10, firstMax, secondMin, secondMax);
					byte secondType = (byte) GameHelper.randomInEitherRange(10, firstMax, secondMin, secondMax);
					// A second draw of 16 is replaced by one from 10..12 or 15..16.
					if (secondType == 16) {
						secondType = (byte) GameHelper.randomInEitherRange(10, 12, 15, 16);
					}
					int layer;
					// The fourth spawn argument rises with the wave count: 2 below 4, 3 below 8, 4
					// below 12, otherwise 5.
					if (dialogStep < 4) {
						layer = 2;
					} else if (dialogStep < 8) {
						layer = 3;
					} else if (dialogStep < 12) {
						layer = 4;
					} else if (dialogStep < 15) {
						layer = 5;
					} else {
						layer = 5;
					}

					dialogStep++;
					// A draw of zero or less spawns nothing for that slot.
					if (firstType > 0) {
						
						world.spawnSprite(17, 17, firstType, layer, (byte) 1);
					}
					if (secondType > 0) {
						
						world.spawnSprite( 4, 17, secondType, layer, (byte) 3);
					}
				}
				// Tasks 12 to 15 become eligible as the wave count passes 1, 3, 8 and 15.
				if (dialogStep > 1) {
					tryActivateTask(12);
				}
				if (dialogStep > 3) {
					tryActivateTask(13);
				}
				if (dialogStep > 8) {
					tryActivateTask(14);
				}
				if (dialogStep > 15) {
					tryActivateTask(15);
					setOverlay((byte) 0, LOAD_NEXT_STAGE);
				}
				break;
			case 12:
				// Once task 23 or 24 reaches state 2 the stage stops spawning, and the return also
				// skips the death check.
				if (taskStates[23] == 2 || taskStates[24] == 2) {
					return;
				}
				// With fewer than three enemies, spawns happen twice per 400 frames: frame 0 picks
				// x from 15..20 or 29..48, frame 200 from 62..81 or 89..99.
				if (enemies.size() < 3) {
					int phase = animFrame % 400;
					if (phase == 0) {
						int column = GameHelper.randomInEitherRange(15, 20, 29, 48);
						world.spawnSprite(column, 15, 17, 6, (byte) 1);
					} else if (phase == 200) {
						int column = GameHelper.randomInEitherRange(62, 81, 89, 99);
						world.spawnSprite(column, 15, 17, 6, (byte) 1);
					}
				}
				break;
			case 14:
				// crushCount chooses one of three arenas; pvpFlag records that the arena's enemy
				// has spawned so the spawn happens only once.
				if (crushCount == 0) {
					if (world.scrollX > 240 && !pvpFlag) {
						world.spawnSprite(27, 15, 19, 4, (byte) 2);
						hideArrows();
						pvpFlag = true;
					}
					if (pvpFlag) {
						world.checkCameraBounds(240, 350);
					}
				} else if (crushCount == 1) {
					if (world.scrollX >= 860 && !pvpFlag) {
						world.spawnSprite(65, 15, 19, 3, (byte) 2);
						// This arena snaps scroll to 864 and locks the camera, while the other two
						// bound the camera range instead.
						world.scrollX = 864;
						LevelScene.cameraLocked = true;
						hideArrows();
						pvpFlag = true;
					}
				} else if (crushCount == 2) {
					if (world.scrollX > 1428 && !pvpFlag) {
						world.spawnSprite(100, 15, 19, 5, (byte) 2);
						world.checkCameraBounds(1356, 1600);
						hideArrows();
						pvpFlag = true;
					}
					if (pvpFlag) {
						world.checkCameraBounds(1356, 1500);
					}
				}
				break;
			}
			// Player death: revive with item 15, otherwise fall back to an overlay
			if (world.stage != 6 || dialogStep < 7) {
				if (player.isDead()) {
					// When removeItemType(15) returns true, the player is revived in state 39 at
					// full base size and a notice naming the item is shown.
					if (inventory.removeItemType((byte) 15)) {
						attackFlag = true;
						player.resetStats();
						player.setState((byte) 39);
						player.hp = player.maxHp;
						player.mp = player.maxMp;
						showOverlay((byte) 0, (byte) 20, "使用  " + inventory.itemNames[15]);

					} else {
						// From stage 7 on, an item of type 9 is removed, mp is kept and
						// hp becomes maxHp / 50, at least 1: maxHp 40 gives 0,
						// raised to 1.
						if (world.stage >= 7) {
							inventory.removeItemType((byte) 9);
							short keptMp = player.mp;
							player.resetStats();
							player.setState((byte) 0);
							player.hp = (byte) (player.maxHp / 50);
							player.mp = keptMp;
							if (player.hp < 1) {
								player.hp = 1;
							}
							if (world.stage == 7) {
								setOverlay((byte) 8, LOAD_NEXT_STAGE);
							} else {
								setOverlay((byte) 1, LOAD_NEXT_STAGE);
							}
						} else {
							// Earlier stages open overlay 0 at LOAD_EXIT.
							setOverlay((byte) 0, LOAD_EXIT);

						}
					}
				}
			}
		}
	}

	// Alternates white and black full-screen fills while flashing is on.
	private static void flashScreen() {
		// Each three-frame cycle fills white, then black, then draws nothing; with flashLimit 5
		// the counter runs 0..5, giving six frames before flashing turns off.
		if (flashing) {
			graphics.setClip(0, 0, screenWidth, screenHeight);

			if (flashCounter % 3 == 0) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			} else if (flashCounter % 3 == 1) {
				graphics.setColor(0x000000);
				graphics.fillRect(0, 0, screenWidth, screenHeight);
			}

			flashCounter++;

			if (flashCounter > flashLimit) {
				flashing = false;
			}

		}
	}

	// Handles the player falling off the bottom and respawning at the stage start point.
	private void drop() {
		// drop() shares frameTimer with the scripts. Once the player is within 35 pixels of the
		// bottom, it spawns an effect, moves the player to x -50 and locks the camera. Nine locked
		// ticks later the player respawns, losing 50 hp.
		if (LevelScene.cameraLocked) {

			frameTimer++;
			if (frameTimer > 8) {
				// Row stage - 1 is used, so stage 2 reads row 1.
				player.worldX = (short) (stageData[world.stage - 1][1] * LevelScene.getTileWidth());
				player.worldY = (short) (stageData[world.stage - 1][2] * LevelScene.getTileHeight());
				LevelScene.cameraLocked = false;
				player.hp -= 50;
				player.startCooldown();
			}

		} else {
			// Requiring worldX >= 0 keeps a player already moved to -50 from triggering this
			// again.
			if (player.worldY >= screenHeight - 35 && player.worldX >= 0) {
				Actor.spawnEffect(player.worldX, player.worldY, (byte) 0, (byte) 7);
				player.worldX = -50;
				LevelScene.cameraLocked = true;
				frameTimer = 0;
			}
		}
	}

	public static void drawExclaimMarker(int x, int y) {
		// The counter is increased before use, so the first call draws with 1 and the value mod 6
		// cycles through 0..5.
		backTiles.drawFrame(x, y, 1, ++exclaimCounter % 6, 0, graphics);
		if (exclaimAutoClear && exclaimCounter > 12) {
			player.exclaimMarked = false;
		}
	}

	/**
	 * Maps each id to one taskStates slot: ids 0..5 pass once their slot reaches 2 or more, id 6
	 * only when slot 11 is exactly 5, and other ids return false.
	 */
	private static boolean checkQuest(byte questId) {
		switch (questId) {
		case 0:
			if (taskStates[4] >= 2) {
				return true;
			}
			break;
		case 1:
			if (taskStates[9] >= 2) {
				return true;
			}
			break;
		case 2:
			if (taskStates[17] >= 2) {
				return true;
			}
			break;
		case 3:
			if (taskStates[22] >= 2) {
				return true;
			}
			break;
		case 4:
			if (taskStates[27] >= 2) {
				return true;
			}
			break;
		case 5:
			if (taskStates[28] >= 2) {
				return true;
			}
			break;
		case 6:
			if (taskStates[11] == 5) {
				return true;
			}
			break;
		}

		return false;

	}

	/**
	 * Stores the argument as timerMinutes and puts both timers back to 60 and 15.
	 */
	private static void resetTimer(byte minutes) {
		timerMinutes = minutes;
		timerSeconds = 60;
		timerTicks = 15;
	}

	public static void drawQuestionMarker(int x, int y) {
		// Same cycle as drawExclaimMarker but with its own counter, questionAutoClear and player.questionMarked.
		backTiles.drawFrame(x, y, 2, ++questionCounter % 6, 0, graphics);
		if (questionAutoClear && questionCounter > 12) {
			player.questionMarked = false;
		}
	}

	/**
	 * The image is fetched while the /Menu pack is open; beginLoad and endLoad bracket the open
	 * and close.
	 */
	private void loadMenuResources() {
		beginLoad(reader);
		reader.open("/Menu");
		borderSprites = new Sprite(reader, 16);
		borderSprites.setImage(reader.getImage(22));
		reader.close();
		endLoad(reader);
	}

	private static void drawGlow(int x, int y) {
		// Cycles through seven frames, increasing savedValue before each draw.
		backTiles.drawFrame(x, y, 16, ++savedValue % 7, 0, graphics);
	}

	private void releaseSprites() {
		menuTicks = 0;
		titleSprite2 = null;
		if (titleSprite != null) {
			titleSprite = null;
		}
	}

	private static void drawBackButton(int x, int y) {
		// The clip covers the 20x20 square around the centre, so only the radius-10 circle and its
		// label are drawn.
		graphics.setClip(x - 10, y - 10, 20, 20);
		GameHelper.drawFilledCircle(4271139, x, y, 10, graphics);
		graphics.setColor(15982539);
		graphics.drawString("返回", x, y - 5, 17);
	}

	// Clears the player's effect flags and drops items of types 6, 7 and 8.
	private static void clearFlags() {
		// After removeAt, stepping index back lets the loop look again at the element that moved
		// into that slot.
		int index = 0;
		for (int i = 0; i < player.skillUnlocked.length; i++) {
			player.skillUnlocked[i] = false;
		}
		player.unlockedAll = false;
		player.unlimitedMana = false;
		for (; index < inventory.items.size(); index++) {
			Slot item = (Slot) inventory.items.elementAt(index);
			if (item.kind == 6 || item.kind == 7 || item.kind == 8) {
				inventory.removeAt((byte) index);
				index--;
			}
		}
	}

	private static void drawLevelNumber(int x, int y) {
		// Single-digit levels start 3 pixels further left than two-digit ones.
		if (player.level > 9) {
			GameHelper.drawNumberCompact(x, y, 5, player.level, uiSprites, 37, true, graphics);
		} else {
			GameHelper.drawNumberCompact(x - 3, y, 5, player.level, uiSprites, 37, true, graphics);
		}
	}

    /*
     * Implements the game's main canvas as a state machine. Each paint call switches on the static
     * `screenState`, draws that screen and then runs its input or update handler. State 70 calls loadStep
     * once per frame, so a loading job spreads its set-up over many frames, chosen by `loadState` and
     * paced by `loadCounter`. The world, player, inventory and object lists are static fields shared
     * by every handler. They are created during loading and torn down in resetAll. Key events are
     * turned into `currentKey` through mapKey, and handleKeys turns pending keys into player actions.
     */
	// Runs one step of the current loading job; progress advances by 5 per frame up to 100.
	private void loadStep() {
		try {
			int i = 0;
			loadCounter += 5;
			// Only counter values that match a case do any work, and every other value just
			// advances the bar. For example, the menu job shows page 0 on the fourth frame (20)
			// and page 1 on the eighth (40), then switches to screen 20 at 100.
			if (loadState == LOAD_MENU) {
				switch (loadCounter) {
				case 20:
					showMenuPage(0);
					break;
				case 40:
					showMenuPage(1);
					break;
				case 100:
					changeScreen((byte) 20);
					break;
				default:
					break;
				}
			} else if (loadState != LOAD_NEW_GAME && loadState != LOAD_SAVED) {
				if (loadState == LOAD_NEXT_STAGE) {
					switch (loadCounter) {
					case 10:
						world.releaseImages();
						// In mode 0 the target stage comes from the scroll direction. In any other
						// mode it comes from nextStage.
						if (mode == 0) {
							prepareStage(updateScrollDirection());
						} else {
							prepareStage(nextStage);
						}
						resetFlags();
						break;
					case 20:
						world.loadStage(reader);
						// This starts the player at the right end of the map. For a 960-pixel map
						// with screenWidth 240, scrollX becomes 720 and worldX becomes 928.
						if (mode == 0 && nextStage == 1) {
							world.scrollX = (short) (world.getPixelWidth() - screenWidth);
							player.worldX = (short) (world.getPixelWidth() - 32);
						}
						break;
					case 40:
						world.loadObjects(reader);
						break;
					case 60:
						// This set-up runs only once, because mode is moved from 1 to 2 here and
						// later stage loads then skip it.
						if (mode == 1) {
							player.level = 1;
							refreshLevelList(true);
							mode = 2;
							player.resetStats();
							player.type = 0;
							player.setState((byte) 0);
						}
						break;
					case 80:
						// Replacing the list drops every pickup from the previous stage.
						pickups = null;
						pickups = new Vector<>();
						break;
					case 90:
						if (world.stage == 7) {
							refreshLevelList(true);
							refreshLevelList(false);
						}
						break;
					case 100:
						player.setFacing(true);
						player.setState((byte) 0);
						changeScreen((byte) 30);
						break;
					default:
						break;
					}
				} else if (loadState == LOAD_EXIT) {
					switch (loadCounter) {
					case 10:
						resetAll();
						break;
					case 20:
						showMenuPage(0);
						break;
					case 40:
						showMenuPage(1);
						break;
					case 100:
						changeScreen((byte) 20);
						break;
					default:
						break;
					}
				}
			} else {
				// The order of the cases matters. The world is created at 20 before it is used at
				// 50 and 55, and the player is created at 35 before loadMainAnim at 40 and loadAltAnim at
				// 45. Moving a step earlier would hit a null world or player.
				switch (loadCounter) {
				case 10:
					if (loadState == LOAD_SAVED) {
						mode = 2;
					}
					resetSelection();
					resetFlags();
					break;
				case 20:
					// An existing world or player is reused. A new one is created only when the
					// field is null, as it is after resetAll.
					if (world == null) {
						world = new LevelScene();
					}
					break;
				case 30:
					pickups = new Vector<>();
					effects = new Vector<>();
					PlayerEffects.load(reader);
					break;
				case 35:
					if (player == null) {
						player = new Player2((short) 3, (short) 13,
								LevelScene.getTileWidth(),
								LevelScene.getTileHeight());
					}
					player.loadSprites(reader);
					break;
				case 40:
					player.loadMainAnim(reader);
					break;
				case 45:
					player.loadAltAnim(reader);
					break;
				case 50:
					inventory = new Inventory();
					for (; i < stageScriptDone.length; i++) {
						stageScriptDone[i] = false;
					}
					// A new game resets the stage to 0 and turns on all four first-run flags, and
					// its break skips the save-slot branch. A saved game loads its slot instead,
					// then closes the save menu and resets saveSlot to 0.
					if (loadState == LOAD_NEW_GAME) {
						world.stage = 0;
						levelReady = true;
						bossReady = true;
						nightMode = true;
						dialogShown = true;
						loadMenuAssets();
						inventory.loadItems(inventory.startingItems);
						break;
					}
					if (loadState == LOAD_SAVED) {
						GameHelper.loadFromSlot(saveSlot);
						saveMenuOpen = false;
						saveSlot = 0;
					}
					break;
				case 55:
					world.loadStage(reader);
					break;
				case 60:
					enemies = new Vector<>();
					world.loadObjects(reader);
					if (loadState == LOAD_NEW_GAME && world.stage >= 7) {
						player.level = 1;
						player.resetStats();
						refreshLevelList(true);
						clearFlags();
					}
					break;
				case 70:
					openMenu(reader, (byte) 0);
					break;
				case 75:
					openMenu(reader, (byte) 1);
					break;
				case 80:
					openMenu(reader, (byte) 2);
					break;
				case 85:
					projectiles = new ProjectileManager();
					break;
				case 90:
					if (loadState == LOAD_SAVED && world.stage == 7) {
						refreshLevelList(true);
						refreshLevelList(false);
					}
					break;
				case 100:
					player.setState((byte) 0);
					// According to paint's switch, a new game goes to screen 100 (the intro story)
					// and a saved game goes to screen 30 (the world).
					if (loadState == LOAD_NEW_GAME) {
						changeScreen((byte) 100);
						break;
					}
					changeScreen((byte) 30);
					break;
				default:
					break;
				}
			}
			// Once a transition is active, paint's state-70 branch skips loadStep, so loading
			// pauses until the transition ends.
			if (loadCounter >= 100) {
				GameHelper.transitionActive = true;
				GameHelper.transitionStep = 0;
				GameHelper.direction = 0;
			}
		} catch (Exception e) {
			GameHelper.logMessage("载入数据时出错：" + loadCounter + "::状态::" + loadState);
			e.printStackTrace();
		}
	}

	/**
	 * Clears the event and dialog state for each stage. activeTrigger is set to -1 rather than 0. Both
	 * the game-start job and the next-stage job call this at step 10.
	 */
	private void resetFlags() {
		guildFlag = false;
		pvpFlag = false;
		busy = false;
		columnOffset = 0;
		for (int i = 0; i < triggerFlags.length; i++) {
			triggerFlags[i] = false;
		}
		activeTrigger = -1;
		LevelScene.cameraLocked = false;
		dialogStep = 0;
		frameTimer = 0;
		arrowDirection = 0;
		hideArrows();
	}

	/**
	 * Releases every session object and nulls its field, so the next new or saved load builds the
	 * world and player again at steps 20 and 35.
	 */
	private void resetAll() {
		busy = false;
		LevelScene.cameraLocked = false;
		dialogStep = 0;
		frameTimer = 0;
		arrowDirection = 0;
		for (int i = 0; i < taskStates.length; i++) {
			taskStates[i] = 0;
		}
		hideArrows();
		if (world != null) {
			world.reset();
			world = null;
		}
		if (pickups != null) {
			pickups = null;
		}
		if (player != null) {
			player.reset();
			player = null;
		}
		if (inventory != null) {
			inventory.items.removeAllElements();
			inventory = null;
		}
		if (effects != null) {
			PlayerEffects.unload();
			effects = null;
		}
		if (enemies != null) {
			enemies.removeAllElements();
			enemies = null;
		}
		uiSprites = null;
		battleIcons = null;
		projectiles = null;
	}

	/**
	 * Starts loading the next stage only when all of these hold: the player is in state 2 or 3
	 * (the walk states that left and right set), has HP left, has a non-negative scroll direction
	 * and is below stage 7.
	 */
	private void tryAttack() {
		if ((player.kind == 2 || player.kind == 3) && player.hp > 0
				&& updateScrollDirection() > -1 && world.stage < 7) {
			setOverlay(updateScrollDirection(), LOAD_NEXT_STAGE);
		}
	}

	/**
	 * The guard lets skills run while busy once dialogStep reaches 7. The unlock index is type*3
	 * plus the skill number, here 0, 3 and 6. A locked skill shows overlay (0, 2) instead.
	 */
	private static void useSkillOne() {
		if (!busy || dialogStep >= 7) {
			switch (player.type) {
			case 0:
				if (player.skillUnlocked[0]) {
					if (player.trySkill(0)) {
						player.setState((byte) 72);
					}
					break;
				}
				showOverlay((byte) 0, (byte) 2, null);
				break;
			case 1:
				if (player.skillUnlocked[3]) {
					if (player.trySkill(0)) {
						player.setState((byte) 72);
					}
					break;
				}
				showOverlay((byte) 0, (byte) 2, null);
				break;
			case 2:
				if (player.skillUnlocked[6]) {
					if (player.trySkill(0)) {
						player.skillMode = 1;
						player.setState((byte) 75);
					}
					break;
				}
				showOverlay((byte) 0, (byte) 2, null);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Follows the same pattern with unlock indices 1, 4 and 7. In form 2 it uses skillMode 2 and
	 * state 75.
	 */
	private static void useSkillTwo() {
		if (!busy || dialogStep >= 7) {
			switch (player.type) {
			case 0:
				if (player.skillUnlocked[1]) {
					if (player.trySkill(1)) {
						player.setState((byte) 73);
					}
					break;
				}
				showOverlay((byte) 0, (byte) 2, null);
				break;
			case 1:
				if (player.skillUnlocked[4]) {
					if (player.trySkill(1)) {
						player.setState((byte) 73);
					}
					break;
				}
				showOverlay((byte) 0, (byte) 2, null);
				break;
			case 2:
				if (player.skillUnlocked[7]) {
					if (player.trySkill(1)) {
						player.skillMode = 2;
						player.setState((byte) 75);
					}
					break;
				}
				showOverlay((byte) 0, (byte) 2, null);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Uses unlock indices 2, 5 and 8. Unlike the other two skills, form 2 here goes to state 74
	 * with skillMode 2.
	 */
	private static void useSkillThree() {
		if (!busy || dialogStep >= 7) {
			switch (player.type) {
			case 0:
				if (player.skillUnlocked[2]) {
					if (player.trySkill(2)) {
						player.setState((byte) 74);
					}
					break;
				}
				showOverlay((byte) 0, (byte) 2, null);
				break;
			case 1:
				if (player.skillUnlocked[5]) {
					if (player.trySkill(2)) {
						player.setState((byte) 74);
					}
					break;
				}
				showOverlay((byte) 0, (byte) 2, null);
				break;
			case 2:
				if (player.skillUnlocked[8]) {
					if (player.trySkill(2)) {
						player.skillMode = 2;
						player.setState((byte) 74);
					}
					break;
				}
				showOverlay((byte) 0, (byte) 2, null);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * In form 0 the special must be unlocked, or overlay (0, 3) is shown and nothing starts.
	 * specialAnimId starts at 1, 3 or 5 by form. Rendering is switched off and stateTimer is reset to
	 * 0.
	 */
	private void startMove() {
		if (!busy || dialogStep >= 7) {
			if (player.type == 0) {
				if (!player.unlockedAll) {
					showOverlay((byte) 0, (byte) 3, null);
					return;
				}
				specialAnimId = 1;
			} else if (player.type == 1) {
				specialAnimId = 3;
			} else if (player.type == 2) {
				specialAnimId = 5;
			}
			specialAnimActive = true;
			setRenderEnabled(false);
			stateTimer = 0;
			player.recalcStats();
		}
	}

	/**
	 * The selection is cleared only when useQuickItem reports success. A failed use keeps the item
	 * selected.
	 */
	private static void pickItem() {
		if ((!busy || dialogStep >= 7) && player.quickItemKind > -1
				&& inventory.useQuickItem(player.quickItemKind, player)) {
			player.quickItemCount = -1;
			player.quickItemKind = -1;
		}
	}

	// Maps the pressed keys to player actions.
	private void handleKeys() {
		// Only the first matching branch runs on each call. Left and right are held keys checked
		// with isRequested, so they take priority over every consumed request in the same frame.
		if (isRequested(KEY_LEFT)) {
			player.setFacing(false);
			player.resetFrame();
			player.setState((byte) 2);
		} else if (isRequested(KEY_RIGHT)) {
			player.setFacing(true);
			player.resetFrame();
			player.setState((byte) 3);
		} else if (consumeRequest((byte) 49)) {
			player.setFacing(false);
			player.resetFrame();
			player.setState((byte) 14);
		} else if (consumeRequest(KEY_UP)) {
			if (!player.facingRight) {
				player.setState((byte) 8);
			} else {
				player.setState((byte) 9);
			}
		} else if (consumeRequest((byte) 51)) {
			player.setFacing(true);
			player.resetFrame();
			player.setState((byte) 15);
		} else if (isRequested(KEY_FIRE)) {
			// Outside states 70 and 71, fire just sets attack state 76 or 77 by facing, and the
			// fire request is not consumed. In those two states a consumed fire costs 6 charge. If
			// the charge falls below 5, the player is pushed 16 pixels: with charge 10, it drops
			// to 4 and a player facing right moves 16 to the left.
			if (player.kind != 70 && player.kind != 71 || !consumeRequest(KEY_FIRE)) {
				if (!player.facingRight) {
					player.setState((byte) 76);
				} else {
					player.setState((byte) 77);
				}
			} else {
				player.chargeBar -= 6;
				if (player.chargeBar < 5) {
					if (player.facingRight) {
						player.worldX -= 16;
					} else {
						player.worldX += 16;
					}
				}
			}
		} else if (consumeRequest(KEY_DOWN)) {
			if (!player.facingRight) {
				player.setState((byte) 62);
			} else {
				player.setState((byte) 63);
			}
		} else if (consumeRequest((byte) 55)) {
			useSkillOne();
		} else if (consumeRequest((byte) 57)) {
			useSkillTwo();
		} else if (consumeRequest((byte) 48)) {
			useSkillThree();
		} else if (consumeRequest(KEY_SPECIAL)) {
			startMove();
		} else if (consumeRequest(KEY_ITEM)) {
			pickItem();
		}
	}

	/**
	 * The screen is filled white. Logo 0 shows while animFrame is below 40 and logo 1 until 60,
	 * then the screen changes to state 10.
	 */
	private void drawSplash() {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		if (animFrame < 40) {
			graphics.drawImage(logoImages[0], screenWidth >> 1, screenHeight >> 1, 33);
		} else if (animFrame < 60) {
			graphics.drawImage(logoImages[1], screenWidth >> 1, screenHeight >> 1, 33);
		} else {
			changeScreen((byte) 10);
		}
	}

	@Override
	public final void hideNotify() {
		hidden = true;
		GameHelper.stopSound(GameHelper.currentSound);
	}

	@Override
	public final void keyPressed(int keyCode) {
		// When input is disabled, presses and releases are ignored and currentKey is left as it
		// is.
		if (inputEnabled) {
			mapKey(keyCode);
		}
	}

	@Override
	public final void keyReleased(int keyCode) {
		if (inputEnabled) {
			currentKey = KEY_NONE;
		}
	}

	@Override
	public final void keyRepeated(int keyCode) {
		if (!inputEnabled) {
		}
	}

	@Override
	public final void paint(Graphics g) {
		// While hidden, fire, confirm or a point inside the screen rectangle clears hidden and
		// calls playScreenMusic with the current state. Until then, the black prompt screen is drawn.
		if (hidden) {
			if (consumeRequest(KEY_FIRE) || consumeRequest(fire)
					|| GameHelper.isPointInRect(clickX, clickY, 0, 0, screenWidth, screenHeight)) {
				hidden = false;
				playScreenMusic(screenState);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.drawString("点击继续", screenWidth >> 1, screenHeight >> 1, 17);
		} else {
			// The host hands a new context to every paint, so each one is stored for the frame's
			// drawing. The font is loaded on the first frame and reapplied on later ones.
			GameScreen.graphics = g;
			if (!fontReady) {
				loadFont();
				fontReady = true;
			} else {
				GameScreen.graphics.setFont(font);
			}
			switch (screenState) {
			case 0:
				drawSplash();
				break;
			case 10:
				drawSoundPrompt();
				applySoundChoice();
				break;
			case 20:
				drawLogoAnimated();
				if (saveMenuOpen) {
					drawBagItems();
				}
				if (noticeActive || paused) {
					drawTipBox();
				}
				// In the menu, the paused dialog takes input first, then the open save menu, then the
				// main menu. Only one handler runs per frame, while the drawing above stacks in
				// layers.
				if (paused) {
					handleDialogStep();
					break;
				}
				if (saveMenuOpen) {
					handleSaveMenuInput(saveMode);
					break;
				}
				updateMainMenu();
				break;
			case 21:
				drawPagedDialog();
				handlePagedInput();
				break;
			case 22:
				drawPublisherSplash();
				handleSplashInput();
				break;
			case 23:
				drawConnectDialog();
				handleConnectInput();
				break;
			case 30:
				paintWorld();
				updateWorld();
				break;
			case 50:
				drawIntroScreen();
				returnToMenu();
				break;
			case 70:
				// The loading screen and loadStep are both skipped while a transition is active.
				if (!GameHelper.transitionActive) {
					drawLoading();
					loadStep();
				}
				break;
			case 80:
				paintMenu();
				handlePauseMenuInput();
				break;
			case 90:
				drawPanelView();
				if (noticeActive || paused) {
					drawTipBox();
				}
				if (paused) {
					handleDialogStep();
					break;
				}
				handlePanelInput();
				break;
			case 100:
				drawIntroStory();
				handleIntroInput();
				break;
			default:
				break;
			}
			// The transition overlay is drawn on top of every visible frame, whatever the state.
			GameHelper.drawTransition(GameScreen.graphics);
		}
	}

	@Override
	public final void pointerDragged(int x, int y) {
		if (!inputEnabled) {
		}
	}

    /*
     * Turns touch input into the key codes the game already uses for its keypad, and runs a fixed-rate
     * repaint loop. pointerPressed stores the tap in clickX/clickY and picks a row of rectangles from
     * touchZones by screenState and the current mode flags. It then passes the key of the first
     * rectangle hit to mapKey. pointerReleased clears the tap and sets currentKey back to KEY_NONE. run
     * repaints every frameDelay milliseconds, advances the shared animFrame counter and turns
     * rendering on or off during transitions. Most fields are static, so every reader of screenState,
     * triggerFlags, activeTrigger or player sees one shared copy.
     */
   @Override
   public final void pointerPressed(int xPos, int yPos) {
      // Taps are dropped entirely while inputEnabled is false, including the soft-key corners.
      if(inputEnabled) {
         clickX = xPos;
         clickY = yPos;
         // The bottom corners act as the soft keys outside screen state 20
         if(screenState != 20) {
            // The corners are tested before the per-state zones, so they win over any zone they
            // overlap. On a 240x320 screen, the left box starts at (0,260) and the right box at
            // (180,260), each 60 pixels square.
            if(GameHelper.isPointInRect(clickX, clickY, 0, screenHeight - 60, 60, 60)) {
               this.mapKey(KEY_LEFTSOFT);
               return;
            }

            if(GameHelper.isPointInRect(clickX, clickY, screenWidth - 60, screenHeight - 60, 60, 60)) {
               this.mapKey(keyRightSoft);
               return;
            }
         }

         // The else-if chains below make the first matching zone decide the key. States with no
         // case ignore taps apart from the corners.
         switch(screenState) {
         case 20:
            if(!noticeActive && !paused) {
               // While saveMenuOpen is set, three zones choose a saveSlot of 0, 1 or 2 before
               // firing. A tap outside all three sends cancel.
               if(this.saveMenuOpen) {
                  if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[3][0], this.touchZones[3][1], this.touchZones[3][2], this.touchZones[3][3])) {
                     this.saveSlot = 0;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[3][4], this.touchZones[3][5], this.touchZones[3][6], this.touchZones[3][7])) {
                     this.saveSlot = 1;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[3][8], this.touchZones[3][9], this.touchZones[3][10], this.touchZones[3][11])) {
                     this.saveSlot = 2;
                     this.mapKey(fire);
                  } else {
                     this.mapKey(keyRightSoft);
                  }

                  return;
               }

               // A tap that misses all three zones here does nothing.
               if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[1][0], this.touchZones[1][1], this.touchZones[1][2], this.touchZones[1][3])) {
                  this.mapKey(dirLeft);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[1][4], this.touchZones[1][5], this.touchZones[1][6], this.touchZones[1][7])) {
                  this.mapKey(dirRight);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[1][8], this.touchZones[1][9], this.touchZones[1][10], this.touchZones[1][11])) {
                  this.mapKey(fire);
               }

               return;
            }

            // While noticeActive or paused is set, row 2 offers only fire and cancel.
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[2][0], this.touchZones[2][1], this.touchZones[2][2], this.touchZones[2][3])) {
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[2][4], this.touchZones[2][5], this.touchZones[2][6], this.touchZones[2][7])) {
               this.mapKey(keyRightSoft);
            }

            return;
         case 21:
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[4][0], this.touchZones[4][1], this.touchZones[4][2], this.touchZones[4][3])) {
               this.mapKey(dirLeft);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[4][4], this.touchZones[4][5], this.touchZones[4][6], this.touchZones[4][7])) {
               this.mapKey(dirRight);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[4][8], this.touchZones[4][9], this.touchZones[4][10], this.touchZones[4][11])) {
               this.mapKey(keyRightSoft);
            }

            return;
         // There is no break, so this case falls into default, which only breaks; cancel is the
         // only key reachable here.
         case 22:
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[5][0], this.touchZones[5][1], this.touchZones[5][2], this.touchZones[5][3])) {
               this.mapKey(keyRightSoft);
            }
         default:
            break;
         case 30:
            // A pending confirmation overrides every other zone in this state, and only its fire
            // zone responds.
            if(awaitingConfirm) {
               if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[13][0], this.touchZones[13][1], this.touchZones[13][2], this.touchZones[13][3])) {
                  this.mapKey(fire);
               }

               return;
            }

            // If any of these six flags is set, the free-movement layout is replaced by row 16,
            // whose fallback is cancel.
            if(!this.craftOpen && !this.shopOpen && !this.saveMenuOpen && !npcMenuOpen && !this.taskMenuOpen && !noticeActive) {
               // Works like the saveMenuOpen choice in state 20: subMenuRow is set to 0, 1 or 2 before
               // firing, and a miss sends cancel.
               if(this.subMenuOpen) {
                  if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[15][0], this.touchZones[15][1], this.touchZones[15][2], this.touchZones[15][3])) {
                     this.subMenuRow = 0;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[15][4], this.touchZones[15][5], this.touchZones[15][6], this.touchZones[15][7])) {
                     this.subMenuRow = 1;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[15][8], this.touchZones[15][9], this.touchZones[15][10], this.touchZones[15][11])) {
                     this.subMenuRow = 2;
                     this.mapKey(fire);
                  } else {
                     this.mapKey(keyRightSoft);
                  }

                  return;
               }

               // Taps around the main character steer it; the remaining zones are on-screen buttons
               if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[14][0], this.touchZones[14][1], this.touchZones[14][2], this.touchZones[14][3]) && activeTrigger > -1 && triggerFlags[activeTrigger]) {
                  this.mapKey(fire);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX - 25, player.screenY - 50, 50, 60)) {
                  this.mapKey(fire);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX - 25, 0, 50, player.screenY - 50)) {
                  this.mapKey(dirUp);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX - 25, player.screenY + 10, 50, screenHeight - player.screenY - 40)) {
                  this.mapKey(dirDown);
               } else if(GameHelper.isPointInRect(clickX, clickY, 0, player.screenY - 50, player.screenX - 25, 60)) {
                  this.mapKey(dirLeft);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX + 25, player.screenY - 50, screenWidth - player.screenX + 25, 60)) {
                  this.mapKey(dirRight);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX - 25 - 100, player.screenY - 150, 100, 100)) {
                  this.mapKey(49);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX + 25, player.screenY - 150, 100, 100)) {
                  this.mapKey(51);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][0], this.touchZones[10][1], this.touchZones[10][2], this.touchZones[10][3])) {
                  this.mapKey(KEY_LEFTSOFT);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][4], this.touchZones[10][5], this.touchZones[10][6], this.touchZones[10][7])) {
                  this.mapKey(keyRightSoft);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][8], this.touchZones[10][9], this.touchZones[10][10], this.touchZones[10][11])) {
                  this.mapKey(KEY_SPECIAL);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][12], this.touchZones[10][13], this.touchZones[10][14], this.touchZones[10][15])) {
                  this.mapKey(KEY_ITEM);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][16], this.touchZones[10][17], this.touchZones[10][18], this.touchZones[10][19])) {
                  this.mapKey(55);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][20], this.touchZones[10][21], this.touchZones[10][22], this.touchZones[10][23])) {
                  this.mapKey(57);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][24], this.touchZones[10][25], this.touchZones[10][26], this.touchZones[10][27])) {
                  this.mapKey(48);
               } else {
                  this.mapKey(fire);
               }

               return;
            }

            // Row 16 is the locked-mode pad: four directions and fire, with cancel for any other
            // tap.
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[16][0], this.touchZones[16][1], this.touchZones[16][2], this.touchZones[16][3])) {
               this.mapKey(dirUp);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[16][4], this.touchZones[16][5], this.touchZones[16][6], this.touchZones[16][7])) {
               this.mapKey(dirDown);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[16][8], this.touchZones[16][9], this.touchZones[16][10], this.touchZones[16][11])) {
               this.mapKey(dirLeft);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[16][12], this.touchZones[16][13], this.touchZones[16][14], this.touchZones[16][15])) {
               this.mapKey(dirRight);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[16][16], this.touchZones[16][17], this.touchZones[16][18], this.touchZones[16][19])) {
               this.mapKey(fire);
            } else {
               this.mapKey(keyRightSoft);
            }

            return;
         case 80:
            // Each of the five zones stores its index 0 to 4 in pauseMenuIndex before firing. A miss
            // changes nothing.
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[12][0], this.touchZones[12][1], this.touchZones[12][2], this.touchZones[12][3])) {
               this.pauseMenuIndex = 0;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[12][4], this.touchZones[12][5], this.touchZones[12][6], this.touchZones[12][7])) {
               this.pauseMenuIndex = 1;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[12][8], this.touchZones[12][9], this.touchZones[12][10], this.touchZones[12][11])) {
               this.pauseMenuIndex = 2;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[12][12], this.touchZones[12][13], this.touchZones[12][14], this.touchZones[12][15])) {
               this.pauseMenuIndex = 3;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[12][16], this.touchZones[12][17], this.touchZones[12][18], this.touchZones[12][19])) {
               this.pauseMenuIndex = 4;
               this.mapKey(fire);
            }

            return;
         case 90:
            // Row 11 holds fire, the four directions and cancel, in that order. A miss sends
            // nothing.
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][0], this.touchZones[11][1], this.touchZones[11][2], this.touchZones[11][3])) {
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][4], this.touchZones[11][5], this.touchZones[11][6], this.touchZones[11][7])) {
               this.mapKey(dirUp);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][8], this.touchZones[11][9], this.touchZones[11][10], this.touchZones[11][11])) {
               this.mapKey(dirDown);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][12], this.touchZones[11][13], this.touchZones[11][14], this.touchZones[11][15])) {
               this.mapKey(dirLeft);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][16], this.touchZones[11][17], this.touchZones[11][18], this.touchZones[11][19])) {
               this.mapKey(dirRight);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][20], this.touchZones[11][21], this.touchZones[11][22], this.touchZones[11][23])) {
               this.mapKey(keyRightSoft);
            }

            return;
         case 100:
            // Only one zone is active, and it fires.
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[9][0], this.touchZones[9][1], this.touchZones[9][2], this.touchZones[9][3])) {
               this.mapKey(fire);
            }
         }
      }

   }

   @Override
   public final void pointerReleased(int xPos, int yPos) {
      if(inputEnabled) {
         // Setting -1 moves the stored tap off screen. Resetting currentKey ends the held key.
         clickX = -1;
         clickY = -1;
         currentKey = KEY_NONE;
      }

   }

   @Override
   public final void run() {
      while(running) {
         // Rendering is switched only while a transition is active. It stays off for steps below
         // 12 and turns on from step 12. Outside a transition the last setting is kept.
         if(GameHelper.transitionActive) {
            if(GameHelper.transitionStep >= 12) {
               setRenderEnabled(true);
            } else {
               setRenderEnabled(false);
            }
         }

         // The counter counts up to 10000 and then wraps to 0 on the next frame, so it stays
         // within 0 to 10000.
         if(animFrame < 10000) {
            ++animFrame;
         } else {
            animFrame = 0;
         }

         this.repaint();

         // An interrupted sleep is ignored, and the loop continues with the next frame.
         try {
            Thread.sleep(frameDelay);
         } catch (Exception e) {
         }
      }

      // Reached only after running turns false, so exitGame follows the last frame.
      midlet.exitGame();
   }

   @Override
   public final void showNotify() {
   }

    // Opens the tip box. Mode 1 is a modal tip that pauses the screen until handleDialogStep
    // closes it: index below 50 is a questHints line, 50 a notice to confirm, above 50 a yes/no
    // prompt. Mode 0 is a notice that drawTipBox closes after 11 frames: index is an itemNames line.
    // A text, when given, is shown instead of the line; index 20 then stands for no line. Both modes
    // set tipIndex, which drawTipBox reads for either kind of box.
    public static void showOverlay(byte mode, byte index, String text) {
        messageText = text;
        tipIndex = index;
        if (mode == 0) {
            noticeActive = true;
            noticeIndex = index;
            noticeFrames = 0;
        } else {
            paused = true;
            tipFrames = 0;
        }
    }

    // Starts a loading job (a LOAD_ value) through screen 70. target is what the next-stage job
    // hands to prepareStage: the exit group of the current stage (in mode 0 the exit direction).
    // loadState is set first, because changeScreen starts the transition for any job but LOAD_MENU.
    public static void setOverlay(byte target, byte job) {
        nextStage = target;
        loadState = job;
        changeScreen((byte) 70);
    }

    // Turns key and touch input on or off. Turning it off also drops the pending key, since its
    // release would be ignored and the key would stay held after input comes back.
    public static void setRenderEnabled(boolean enabled) {
        inputEnabled = enabled;
        if (!enabled) {
            currentKey = KEY_NONE;
        }
    }

    // Stores a key code as the pending key. The raw up, down, left, right and fire codes
    // (keyCodeTable 0 to 4) and the keypad keys 2, 8, 4, 6 and 5 become the game's codes in
    // keyCodeTable 11 to 15; the soft keys, '*', '#' and the other digits are kept as they are.
    private void mapKey(int keyCode) {
        currentKey = (byte) keyCode;
        for (int i = 0; i < 5; i++) {
            if (keyCode == keyCodeTable[i] || keyCode == "28465".charAt(i)) {
                currentKey = keyCodeTable[i + 11];
            }
        }
    }

    // Starts the frame loop of run on its own thread.
    private void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    // Sets the game's font on the stored graphics. charWidth is the width of one Chinese character
    // and lineHeight the font height; the text boxes are measured in them.
    private static void loadFont() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        charWidth = font.charWidth('\u4eba');
        lineHeight = font.getHeight();
    }

    // Loads, before the first screen, what the start screens draw and no loading job loads before
    // them: backTiles (loading bar of screen 70, tip button and glow) from /System, and panelSprite
    // (the save menu of the title) through loadPanelSprite.
    private void loadSystemSprites() {
        reader.open("/System");
        backTiles = new Sprite(reader, 0);
        backTiles.setImage(reader.getImage(6));
        reader.close();
        loadPanelSprite(reader);
    }

    // Loads the title menu in two steps of the menu and exit jobs: page 0 the two title sheets of
    // /Menu (the ones releaseSprites drops), page 1 the menu sprite through loadMenuResources.
    private void showMenuPage(int page) {
        if (page == 0) {
            reader.open("/Menu");
            titleSprite = new Sprite(reader, 0);
            titleSprite.setImage(reader.getImage(6));
            titleSprite2 = new Sprite(reader, 9);
            titleSprite2.setImage(reader.getImage(15));
            reader.close();
        } else {
            loadMenuResources();
        }
    }

    // Loads one /System sheet in the game loading job: 0 the HUD and panel sprites, 1 the item and
    // skill icons, 2 the menu panels. Each loader reads its sheet only while it is not loaded.
    private static void openMenu(PngReader reader, byte sheet) {
        if (sheet == 0) {
            loadMainIcons(reader);
        } else if (sheet == 1) {
            loadBattleIcons(reader);
        } else {
            loadPanelSprite(reader);
        }
    }

    // Before a pack is read: closes whatever the reader still holds and frees memory for the images.
    private static void beginLoad(PngReader reader) {
        reader.close();
        System.gc();
    }

    // After a pack is read: closes the reader and frees the buffers the decoding left behind.
    private static void endLoad(PngReader reader) {
        reader.close();
        System.gc();
    }

    // Moves the world to an exit of the current stage. Exit group exitGroup of its stageData row holds five
    // values: the target stage, the player's tile column and row, then scrollX and scrollY. A column
    // and scrollX of -1 (the left exits) are set to the map's right end by load step 20.
    private void prepareStage(byte exitGroup) {
        short[] exits = stageData[world.stage];
        world.stage = (byte) exits[exitGroup * 5];
        player.worldX = (short) (exits[exitGroup * 5 + 1] * LevelScene.getTileWidth());
        player.worldY = (short) (exits[exitGroup * 5 + 2] * LevelScene.getTileHeight());
        world.scrollX = exits[exitGroup * 5 + 3];
        world.scrollY = exits[exitGroup * 5 + 4];
    }

    // Closes the stage dialogue and every world menu a finished game may have left open, so a new or
    // saved game starts with none. saveMenuOpen and saveSlot stay: the saved-game job reads them.
    private void resetSelection() {
        awaitingConfirm = false;
        textOffset = 0;
        npcMenuOpen = false;
        taskMenuOpen = false;
        subMenuOpen = false;
        shopOpen = false;
        craftOpen = false;
    }


   /**
    * Quest bookkeeping after a quest changes state. A quest in state 0 of the given kind (true the
    * "(主)" main quests, false the "(支)" side quests) becomes available (1) once every main quest
    * before it is rewarded (5). questLog is then rebuilt from taskStates and the town NPCs' markers
    * with it: markQuestGivers lists an available quest and puts "!" (exclaimMarked) on its giver, quests in
    * progress are listed, and a finished quest (3) puts "?" (questionMarked) on its turn-in NPC.
    */
   private static void refreshLevelList(boolean main) {
      boolean open = true;
      questLog.removeAllElements();
      Enumeration elements = enemies.elements();

      while(elements.hasMoreElements()) {
         currentEnemy = (Element)elements.nextElement();
         currentEnemy.exclaimMarked = currentEnemy.questionMarked = false;
      }

      for(int task = 0; task < QuestData.questCount; ++task) {
         boolean isMain = QuestData.questTable[task][0].startsWith("(主)");
         if (open && taskStates[task] == 0 && isMain == main) {
            taskStates[task] = 1;
         }

         if (isMain && taskStates[task] != 5) {
            open = false;
         }

         if (taskStates[task] == 1) {
            markQuestGivers(task);
         } else if (taskStates[task] == 2 || taskStates[task] == 3) {
            questLog.addElement(Integer.toString(task));

            for(int i = 0; taskStates[task] == 3 && i < enemies.size(); ++i) {
               currentEnemy = (Element)enemies.elementAt(i);
               if (currentEnemy.type == QuestData.questTriggers[task][3]) {
                  currentEnemy.questionMarked = true;
               }
            }
         }
      }

   }

   /**
    * Opens the menu of town NPC npc. eventQueue gets the questLog quests that handleWorldInput matches
    * to it (given by it in state 1 or 2, turned in to it in state 3); an NPC with quests uses the
    * option rows 0 to 5, which hold "任务", any other the rows 6 to 11 without it.
    */
   private void openNpcMenu(byte npc) {
      this.eventQueue.removeAllElements();

      for(int i = 0; i < questLog.size(); ++i) {
         int task = Integer.parseInt((String)questLog.elementAt(i));
         if (QuestData.questTriggers[task][1] - 31 == npc && (taskStates[task] == 1 || taskStates[task] == 2)
               || QuestData.questTriggers[task][3] - 31 == npc && taskStates[task] == 3) {
            this.eventQueue.addElement(questLog.elementAt(i));
         }
      }

      this.choiceIndex = (byte)(this.eventQueue.isEmpty() ? 6 : 0);
      lineIndex = 0;
      npcMenuOpen = true;
   }

   /**
    * Opens the save menu on slot 0, for saving (save true, NPC 4's "保存") or loading (the title's
    * continue). hasSaveSlot also reads each saved slot's level into slotAmounts for drawBagItems.
    */
   private void openSaveMenu(boolean save) {
      this.saveMenuOpen = true;
      this.saveMode = save;
      this.saveSlot = 0;
      this.saveConfirmOpen = false;

      for(byte i = 0; i < maxSlotCount; ++i) {
         this.slotHasSave[i] = GameHelper.hasSaveSlot(i);
      }

   }

   /**
    * Save menu keys. Up and down pick slot 0 to 2, fire opens the slot's popup and right soft
    * closes the menu. In the popup, up and down cycle saveConfirmChoice: 0 saves (save) or loads
    * through the LOAD_SAVED job, which reads saveSlot and closes the menu, 1 deletes, 2 goes back.
    * Loading or deleting an empty slot is refused with a notice.
    */
   private void handleSaveMenuInput(boolean save) {
      if (!this.saveConfirmOpen) {
         if (consumeRequest(KEY_UP)) {
            if (this.saveSlot > 0) {
               --this.saveSlot;
            }
         } else if (consumeRequest(KEY_DOWN)) {
            if (this.saveSlot < maxSlotCount - 1) {
               ++this.saveSlot;
            }
         } else if (consumeRequest(KEY_FIRE)) {
            this.saveConfirmOpen = true;
            this.saveConfirmChoice = 0;
         } else if (consumeRequest(keyRightSoft)) {
            this.saveMenuOpen = false;
         }
      } else if (consumeRequest(KEY_UP)) {
         this.saveConfirmChoice = (byte)((this.saveConfirmChoice + 2) % 3);
      } else if (consumeRequest(KEY_DOWN)) {
         this.saveConfirmChoice = (byte)((this.saveConfirmChoice + 1) % 3);
      } else if (consumeRequest(KEY_FIRE)) {
         this.saveConfirmOpen = false;
         if (this.saveConfirmChoice == 0 && save) {
            GameHelper.saveToSlot(this.saveSlot);
            this.slotHasSave[this.saveSlot] = true;
            showOverlay((byte)1, (byte)17, null);
         } else if (this.saveConfirmChoice < 2 && !this.slotHasSave[this.saveSlot]) {
            showOverlay((byte)0, (byte)20, "没有存档");
         } else if (this.saveConfirmChoice == 0) {
            setOverlay((byte)0, LOAD_SAVED);
         } else if (this.saveConfirmChoice == 1) {
            // deleteSaveSlot always returns false, which is what the slot shows afterwards.
            this.slotHasSave[this.saveSlot] = GameHelper.deleteSaveSlot(this.saveSlot);
            showOverlay((byte)1, (byte)18, null);
         }
      } else if (consumeRequest(keyRightSoft)) {
         this.saveConfirmOpen = false;
      }

   }

   /**
    * Puts the "!" marker (drawExclaimMarker) over the player; with autoClear, drawExclaimMarker takes it down
    * again once exclaimCounter passes 12.
    */
   private static void showExclaimMarker(boolean autoClear) {
      player.exclaimMarked = true;
      exclaimAutoClear = autoClear;
      exclaimCounter = 0;
   }

   /**
    * Same as showExclaimMarker for the "?" marker (drawQuestionMarker, questionAutoClear, questionCounter).
    */
   private static void showQuestionMarker(boolean autoClear) {
      player.questionMarked = true;
      questionAutoClear = autoClear;
      questionCounter = 0;
   }

   /**
    * Framed box with the text wrapped inside ('^' breaks a line). buttons 3 adds both labels
    * through drawConfirmDialog, 1 only "确定" (the reward prompt closes on confirm only), 0 none.
    */
   private static void drawDialog(int x, int y, int w, int h, String text, byte buttons) {
      GameHelper.drawConfirmDialog(x, y, w, h, buttons >> 1, text, graphics, font);
      if (buttons == 1) {
         graphics.drawString("确定", x + 4, y + h - 3 - font.getHeight(), 0);
      }

   }

   /**
    * Bottom dialogue box showing the page of text that starts at textOffset; its text column is
    * screenWidth - 2 * margin wide, the width scrollDialogText and updateTaskMenu page by. The
    * speaker's portrait (drawPortrait, from the page's name prefix) stands on the box.
    */
   private void drawDialogText(String text) {
      String page = text.substring(Math.min(this.textOffset, text.length()));
      int top = screenHeight - 70;
      this.drawPortrait(page, top);
      drawDialog(this.margin - 3, top, screenWidth - this.margin * 2 + 4, 50, page, (byte)0);
   }

   /**
    * Draws every element of enemies (NPCs and monsters); the pickups are drawn by
    * drawPickups.
    */
   private static void drawEntities(Graphics gfx) {
      Enumeration elements = enemies.elements();

      while(elements.hasMoreElements()) {
         ((Element)elements.nextElement()).draw(gfx);
      }

   }

   /**
    * Draws the effects that belong to layer: 1 the background effects of state 10,
    * which LevelScene draws between its layers on stages 8 to 10, 0 all the others over the world.
    * It runs backwards because an effect in state 14 removes itself from effects when drawn.
    */
   public static void renderEffects(Graphics gfx, byte layer) {
      for(int i = effects.size() - 1; i >= 0; --i) {
         PlayerEffects effect = (PlayerEffects)effects.elementAt(i);
         if ((effect.state == 10) == (layer == 1)) {
            effect.draw(gfx);
         }
      }

   }

   /**
    * Panel behind the help and publisher pages: a dark border of the given width around a light
    * face, with the clip left on the panel for the caller's text.
    */
   private static void drawPanel(int x, int y, int w, int h, byte border) {
      graphics.setClip(x, y, w, h);
      graphics.setColor(9854020);
      graphics.fillRect(x, y, w, h);
      graphics.setColor(13542779);
      graphics.fillRect(x + border, y + border, w - border * 2, h - border * 2);
   }

   /**
    * HP twin of drawGrid: darkens the gauge from player.scaleX(length) to its end, with the same
    * shorter first two and last two columns.
    */
   private static void drawTicks(int x, int y, int length) {
      graphics.setColor(6044716);

      for(int col = player.scaleX(length); col < length; ++col) {
         int top = col == length - 1 ? 2 : (col == length - 2 ? 1 : 0);
         int bottom = top == 0 && (col == 0 || col == 1) ? col + 1 : 3;
         graphics.drawLine(x + col, y + top, x + col, y + bottom);
      }

   }

   /**
    * Progress of a counted quest, on a new line under its description: the description is drawn
    * again where the caller drew it, with the count appended. Quest 5 counts hintCount of 20, 28
    * crushCount of 3, 6 the largest kind-10 stack of 5 and 7 or 8 the largest kind-11 stack of 10,
    * as tryCompleteTask tests them.
    */
   private static void drawQuestProgress(int quest, int x, int y, int w, int indent) {
      int done = quest == 5 ? hintCount : crushCount;
      int goal = quest == 5 ? 20 : 3;
      if (quest >= 6 && quest <= 8) {
         done = 0;
         goal = quest == 6 ? 5 : 10;

         for(int i = 0; i < inventory.items.size(); ++i) {
            Slot slot = (Slot)inventory.items.elementAt(i);
            if (slot.kind == (quest == 6 ? 10 : 11) && slot.count > done) {
               done = slot.count;
            }
         }
      }

      GameHelper.drawWrappedText(0, QuestData.questTypeLabel + QuestData.questTable[quest][1] + "^进度:" + done + "/" + goal, (short)w, (short)x, (short)(y + 25), (short)indent, graphics, font);
   }

   /**
    * Draws the gems set in the current weapon's three sockets (skillTypes[type * 3 + 1..3], 0 for
    * an empty socket) as item icons in a row centred on x, gap pixels apart.
    */
   private static void drawSocketGems(int x, int y, byte gap) {
      for(int i = 1; i <= 3; ++i) {
         byte gem = player.skillTypes[player.type * 3 + i];
         if (gem != 0) {
            battleIcons.drawFrame(x + (i - 2) * gap, y, gem + 15, 0, 0, graphics);
         }
      }

   }
}
