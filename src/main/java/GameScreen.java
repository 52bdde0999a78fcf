/*
 * Holds the game's shared state as fields only: the declarations define no methods. Static fields
 * keep the graphics and font handles, screen metrics, the player, entity lists, key codes,
 * progress counters and flags, and text tables, so any class can read or change them through
 * GameScreen without holding an instance. Instance fields keep per-object menu, cursor, animation
 * and dialog state that starts at Java defaults (zero, false or null) unless a value is given
 * here.
 */
import java.util.Vector;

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
    public static int screenWidth, screenHeight, charWidth, lineHeight;
    public static Player2 player;
    public static Inventory map;
    public static ProjectileManager effectManager;

    /**
     * These three Vectors are not created here and stay null until assigned, so iterating them
     * before that throws a NullPointerException; chatLog further down is the only Vector created
     * at declaration.
     */
    public static Vector enemies;
    public static Vector obstacles;
    public static Vector events;
    public static Sprite backTiles, armorSlot, panelSprite, battleIcons;
    public static byte dialogStep, frameTimer;
    public static LevelScene world;

    public static Sprite borderSprites;
    public static byte backgroundIndex;
    public static Stage stage;

    private static int stateTimer, stateValue, pendingValue, savedValue;
    private static boolean stateFlag, pendingFlag;
    public static int resultCode;

    // ---- 方向/动作键常量 ----
    private static final byte[] keyCodeTable = new byte[]{
            -1, -2, -3, -4, -5, 42, 35, -16, -6, -7, 99, 1, 6, 2, 5, 8
    };
    /**
     * Each constant copies one table slot, for example dirUp reads index 0 and gets -1, and fire
     * reads index 4 and gets -5; editing the table changes every constant that reads that slot.
     */
    public static final byte dirUp = keyCodeTable[0];
    public static final byte dirDown = keyCodeTable[1];
    public static final byte dirLeft = keyCodeTable[2];
    public static final byte dirRight = keyCodeTable[3];
    public static final byte fire = keyCodeTable[4];

    /**
     * keyStar reads index 5 and gets 42, and keyCancel reads index 6 and gets 35; keyLeftSoft and
     * keyCancel2 read indexes 8 and 9 and get -6 and -7.
     */
    public static final byte keyStar = keyCodeTable[5];
    public static final byte keyCancel = keyCodeTable[6];
    public static final byte keyLeftSoft = keyCodeTable[8];
    public static final byte keyCancel2 = keyCodeTable[9];
    /**
     * actionV reads index 10 and gets 99; the five constants after it read indexes 11 to 15 and
     * get 1, 6, 2, 5 and 8.
     */
    public static final byte actionV = keyCodeTable[10];
    public static final byte keyUp = keyCodeTable[11];
    public static final byte keyDown2 = keyCodeTable[12];
    public static final byte keyLeft = keyCodeTable[13];
    public static final byte keyDown = keyCodeTable[14];
    public static final byte keyFire = keyCodeTable[15];

    private static int g3D = 0;
    private static int h3D = 0;
    private static int frameDelay = 80;
    private static boolean running = true;

    /**
     * currentKey is initialized from actionV, so it starts at 99 before any key is recorded.
     */
    public static byte currentKey = actionV;
    private static boolean refreshPending = true;
    private static boolean isInitializing = false;
    public static byte lastKeyCode = -1;
    public static byte screenState = 0;
    public static int animFrame = 0;
    public static byte mode = 0;
    private static int loadCounter = 0;
    private static int bgFrame = 0;
    public static boolean busy = false;
    public static boolean awaitingConfirm = false;
    public static byte dialogueLine = 0;
    public static boolean paused = false;
    public static byte overlayAction = 0;
    private static boolean busyFlag = false;
    private static byte difficultyLevel = 1;
    private static byte maxSlotCount = 3;
    /**
     * The length is fixed at 3 from maxSlotCount when the class initializes, so valid indexes are
     * 0 to 2, and a later change to maxSlotCount would not resize this array.
     */
    public static byte[] slotAmounts = new byte[maxSlotCount];

    /**
     * Ten boolean slots, all false at start, so valid indexes are 0 to 9.
     */
    public static boolean[] flags = new boolean[10];

    public static byte chapter = 0;
    public static byte armorLevel = 0;

    public static int goldAmount = 0;
    public static int experienceAmount = 0;

    public static boolean levelReady = false;
    public static boolean nightMode = false;

    public static boolean dialogShown = false;
    public static boolean bossReady = false;
    public static byte hintIndex = 0;

    private static byte pendingMode = 0;
    public static byte defaultOption = 1;
    private static byte menuLimit = 2;
    public static byte defaultSlot = 3;
    private static byte menuPos = 4;
    public static int tipCounter = 0;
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
    private static byte languageCode = 0;
    public static byte lastTextLine = 0;
    public static String messageText = null;
    public static byte gameMode = 0;
    private static int maxHealth = 150;
    private static int maxMana = 100;
    private static int currentStage = 0;
    private static byte bagSize = 0;
    public static byte hintCount = 0;
    private static byte battleSpeed = 2;
    private static byte autoSaveSeconds = 60;
    private static byte countdownSeconds = 15;
    private static boolean fightingFlag = false;
    private static boolean raidFlag = false;
    private static boolean taskFlag14 = false;
    private static boolean mailFlag = false;
    private static boolean helpFlag = false;
    public static boolean pvpFlag = false;
    public static byte crushCount = 0;
    public static boolean guildFlag = false;
    private static boolean hudBusy = false;
    public static int lineIndex = 0;
    public static boolean attackFlag = false;
    public static int rankingScore = 0;
    public static boolean arenaEntered = false;
    public static Vector chatLog = new Vector<>();
    public static boolean friendFlag = false;
    public static int flashCounter = 0;
    public static int flashLimit = 0;
    public static boolean flashing = false;
    public static boolean busy2 = false;
    public static int loginCount = 0;
    public static int logoutCount = 0;
    /**
     * Seven name strings, so valid indexes are 0 to 6.
     */
    public static String[] chapterNames = {"\u7d22\u65af\u76d6", "\u970d\u59c6", "\u514b\u6d1b\u8bfa\u65af", "\u5e0c\u5a1c",
            "\u9732\u838e\u516c\u4e3b", "\u5e03\u9c81\u8bfa", "\u4f20\u9001"};
    /**
     * The length comes from TaskTable.COUNT when this class initializes, and every entry starts at
     * 0.
     */
    public static byte[] taskStates = new byte[TaskTable.COUNT];

    public Thread gameThread;
    public int bufferLength;
    public Image menuBackground;
    public Image bannerImage;
    public Vector activeTaskIds;
    public Vector completedTaskIds;
    public boolean hidden;
    public Sprite logoSprite;
    public Sprite menuSecond;

    private byte connectState = 0;

    /**
     * One row of four zeros, so only gridCounts[0][0] to gridCounts[0][3] exist; any other first
     * index throws ArrayIndexOutOfBoundsException.
     */
    public int[][] gridCounts = {new int[4]};

    private boolean animFlag = false;
    private byte animStep = 0;

    private boolean detailOpen = false;
    private byte detailChoice = 0;
    private boolean effectFlag = false;

    private byte cursorIndex = 0;

    /**
     * The length comes from the static maxSlotCount when each object is built, so it matches
     * slotAmounts (3 entries) as long as maxSlotCount keeps its starting value.
     */
    private boolean[] enabledFlags = new boolean[maxSlotCount];
    private boolean hudFlag = false;
    private byte hudStep = 0;

    private boolean dialogFlag = false;

    private boolean bagOpen = false;
    private byte bagCursor = 0;

    /**
     * itemIds is not allocated here and stays null until assigned, as do the arrays and Vectors
     * declared after it without an initializer.
     */
    public byte[] itemIds;
    private byte bagScroll;

    private boolean actionActive;
    private byte actionChoice;

    private boolean cameraLocked;
    private byte battleState;

    private boolean cameraMoving;

    private byte cursorX;
    private byte cursorY;

    public PngReader canvasLayer;

    private byte logoState;

    private byte dialogStage;

    private boolean blinkActive;
    private boolean flickerActive;
    private byte blinkFrame2;
    private byte flickerFrame;

    private Image currentImage;

    public String[] helpTexts;
    public int spriteWidth;
    public int phaseDuration;
    public byte fontSize;

    private byte cursor;
    private byte difficulty;
    private boolean cancelled;
    private boolean confirmed;
    private byte blinkFrame;
    private byte debuffLevel;

    private byte buffTimer;
    private byte debuffTimer;
    private byte columnCount;
    private boolean isBossDead;
    private boolean blinkTask;
    private byte attackPower;

    private byte comboTimer;
    public byte comboLevel;
    public String[] itemLabels;
    public String[] itemLabelsAlt;
    public boolean hasTargets;
    private boolean canScrollRight;

    public byte menuIndex;
    public int margin;
    public int jumpHeight;

    private boolean isSkillReady;
    private int textOffset;
    private String[] menuTexts;
    private byte comboCount;
    private byte comboTimer2;
    private byte lastKey;
    private boolean isMenuLocked;
    private boolean isEventActive;

    private byte eventStep;
    public Vector eventQueue;
    public byte choiceIndex;

    /**
     * Declared as an array of arrays, so each row can have its own length; code reading it must
     * check both lengths.
     */
    public String[][] dialogOptions;
    private boolean animating;
    private byte eventStep2;
    public byte cameraOffset;
    private boolean[] eventEnabled;
    private byte columnOffset;
    private String[] itemNames;
    private String[] questHints;
    private String[][] dialogLines;
    /**
     * itemData holds short values per row, so each entry is limited to -32768 to 32767.
     */
    private short[][] itemData;

    private int[][] hitRegions;
    /**
     * midlet stays null until set from outside, so anything that calls through it must run after
     * that assignment.
     */
    public WMIDlet midlet;
    /**
     * Left null until filled, so drawing code must not index it before the images are stored.
     */
    private Image[] logoImages;
}
