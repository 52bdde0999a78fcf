/*
 * Holds the state of the game's main canvas: static screen size and hint selection, flags and
 * counters for menus, dialogs, combos, buffs and events, and fixed tables of text, option lists,
 * item rows and coordinates. The constructor fixes the screen at 240 by 320 and passes those
 * bounds to Sprite. It then starts the thread, draws the cursor and loads two logo images. Finally
 * it copies pendingMode into hintIndex and calls changeScreen with 70. The coordinate tables are
 * written for that fixed size.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {
    /**
     * Static and zero until a GameScreen is constructed, because only the constructor assigns
     * these two sizes.
     */
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Read once at class initialization, when the second entry of keyCodeTable is taken, so that
     * table must already be filled in by then.
     */
    public static final byte dirDown = GameScreen.keyCodeTable[1];

    public static byte hintIndex = 0;
    /**
     * Only read by the constructor here, so a value set before a GameScreen is built becomes the
     * starting hintIndex.
     */
    private static byte pendingMode = 0;

    /**
     * Twelve entries; after index 5 the values are not in ascending order (14, 16, 15, 17).
     */
    public byte[] itemIds = new byte[]{0, 1, 2, 3, 4, 5, 14, 16, 15, 17, 18, 19};

    private byte bagScroll = 0;
    private boolean actionActive = false;

    private byte actionChoice = 0;

    private boolean cameraLocked = false;
    private byte battleState = 0;
    private boolean cameraMoving = false;

    private byte cursorX = 0;
    private byte cursorY = 0;
    public PngReader canvasLayer = new PngReader();
    private byte logoState = 0;
    private byte dialogStage = 0;

    public WMIDlet midlet;
    private boolean blinkActive = false;
    private boolean flickerActive = false;

    private byte blinkFrame2 = 0;
    private byte flickerFrame = 0;

    /**
     * Stays null if the constructor's image loading throws before the array is created.
     */
    private Image[] logoImages;

    private Image currentImage = null;

    public String[] helpTexts = new String[]{"基本操作^点主角左上方:后跳^点主角上方:上跳^点主角右上方:前跳^点主角左方:向后走^点主角:攻击^点主角右方:前进", "基本操作^点主角下方:下蹲,双击下跳^点武器图标:副武器切换^技能图标1:技能1^技能图标2:技能2^技能图标3:技能3^主角上下左右中:方向和攻击^^", "基本属性^血是主人公的生命,减少到0后死亡;蓝是技能值,释放技能会消耗技能值.在升级之后主人公各项属性都会增加"};
    public int spriteWidth;
    public int phaseDuration;
    public byte fontSize;
    private byte cursor = 0;

    private byte difficulty = 2;
    private boolean cancelled = false;
    private boolean confirmed = false;

    private byte blinkFrame = 0;
    private byte debuffLevel = 0;
    private byte buffTimer = 0;
    private byte debuffTimer = 0;

    private byte columnCount = 5;
    private boolean isBossDead = false;

    private boolean blinkTask = false;

    private byte attackPower = 0;
    private byte comboTimer = 0;
    public byte comboLevel = 0;
    /**
     * Differs from itemLabelsAlt only at index 1, the sound label, so switching between the two
     * lists changes just that line.
     */
    public String[] itemLabels = new String[]{"继续游戏", "声音:关", "游戏帮助", "关于游戏", "回主菜单"};
    public String[] itemLabelsAlt = new String[]{"继续游戏", "声音:开", "游戏帮助", "关于游戏", "回主菜单"};

    public boolean hasTargets = false;

    private boolean canScrollRight = false;

    public byte menuIndex = -1;
    public int margin = 20;
    public int jumpHeight = 65;

    private boolean isSkillReady = false;

    private int textOffset = 0;
    private String[] menuTexts = null;

    private byte comboCount = 0;
    private byte comboTimer2 = 0;

    private byte lastKey = 0;

    private boolean isMenuLocked = false;

    private boolean isEventActive = false;

    private byte eventStep = 0;

    public Vector eventQueue = new Vector();

    public byte choiceIndex = 0;
    /**
     * Twelve option lists, each ending with the same final entry. Rows 6 to 11 repeat rows 0 to 5
     * with the second entry removed, so row 6 equals row 0 minus its second entry.
     */
    public String[][] dialogOptions = new String[][]{{"对话", "任务", "恢复", "进入竞技场", "取消"}, {"对话", "任务", "交易", "取消"}, {"对话", "任务", "取消"}, {"对话", "任务", "取消"}, {"对话", "任务", "保存", "取消"}, {"对话", "任务", "强化", "取消"}, {"对话", "恢复", "进入竞技场", "取消"}, {"对话", "交易", "取消"}, {"对话", "取消"}, {"对话", "取消"}, {"对话", "保存", "取消"}, {"对话", "强化", "取消"}};

    private boolean animating = false;

    private byte eventStep2 = 0;
    public byte cameraOffset = 70;
    /**
     * Fifty flags that start out all false.
     */
    private boolean[] eventEnabled = new boolean[50];

    private byte columnOffset = 0;

    private String[] itemNames = new String[]{"拾取宝物", "背包已满", "未习得技能", "未获得新武器", "提示：武器耐久过低，请回程修理或更换武器。", "武器耐久过低，请回程修理或更换武器。"};
    private String[] questHints = new String[]{"点主角右方前进", "点主角左方后退", "点主角上方上跳", "点主角右上方前大跳", "点主角左上方后大跳", "点主角攻击", "点第3技能图标使用技能", "点第1技能图标使用技能", "点第2技能图标使用技能", "点屏幕右上角武器图标换武器", "点屏幕下方第4个格快捷键", "点主角下方拾取", "点一下主角然后点连续跳拾取树上的宝箱", "任务提示:到祈星礼拜堂探望爱人", "任务提示:击败阿卡斯", "任务完成", "提示：在快捷栏中第四小方格可以直接使用这些药品。", "保存完毕", "删除完毕"};
    /**
     * Index 7 holds the long list of shorter lines, indices 8 to 13 are empty arrays with length
     * zero, and index 14 holds a single line.
     */
    private String[][] dialogLines = new String[][]{{"诺亚：战争结束了，世界和平了。终于可以去探望我的爱人了", "诺亚：咦~,这里有一个稻草人,正好我可以练习攻击和技能", "诺亚：再联系一下大刀的可怕力量,攻击,技能吧", "诺亚：再联系一下轻快小刀的速度,攻击,技能吧", "系统：背包药瓶可以直接装备到快捷栏上使用。", "诺亚：学会了所有技能。我们来尽情的享受下游戏的乐趣吧."}, {"诺亚：？？？", "小软：咕噜…咕噜", "诺亚：魔王已经被击败了，这小怪物是从哪来的？", "小软：咕噜…咕噜 咕噜…咕噜", "诺亚：连张嘴都没有，看来是只漏网之鱼。收拾掉它。"}, {"系统：落水后会减少一定的生命，不要以身试水"}, {"诺亚：怎么又出来这么多，看来魔王还有残余的力量。"}, {"阿卡斯：哈哈！诺亚，你以为就凭你的实力能能击败我吗？", "诺亚：连魔王我都能击败，你这小破铁壳还能挡住我吗？", "阿卡斯：你击败了魔王？真是笑话！ 哈哈！看招", "诺亚：你把话说清楚！"}, {"诺亚：西玛，我来了！"}, {"诺亚：西玛，战争结束了，我终于可以迎娶你了。", "西玛：。。。。。。", "诺亚：西玛，西玛，你怎么了？", "诺亚：辛！你没死？", "辛：诺亚，作为天族骑士团的团长，你也太天真了，你竟然愚蠢到与神来抗衡", "辛：如果你还想见到西玛，就必须服从我的指示。", "诺亚：魔王！你痴心妄想！我会保护我的人民包括我的妻子！看招吧！", "辛：你就这么不堪一击吗？那就让你看看更厉害的我！", "辛：哈哈！诺亚，你的实力是越来越弱了，我记得以前你能轻易的就击败我！哈哈", "诺亚：你……你是诈败？", "辛：你真聪明！不过你没机会了！", "辛：上次让你侥幸生存，竟然又来送死。", "诺亚：这次可不是以前的我啊，让你常常我的厉害吧。", "辛：看来你的实力有点长进,不得不让你见识先我的第二种形态了。", "辛：你好强大，让你看看我的终极变身。", "辛：我还会再回来的，世界终将会回到我的统治。", "诺亚：千辛万苦我们终于团聚了。", "西玛：是啊，诺亚我会永远爱你的。"}, {"天使：复活吧，我的勇士", "天使：希望再一次见到你", "商人霍姆：我所卖的可是最好的货物", "商人霍姆：时间就是金钱我的朋友", "商人霍姆：我这里可是货真价实、童叟无欺", "长老：欢迎回来！我的英雄。", "长老：天族依然能控制着魔塔的能量！", "长老：魔王的天族面前不值一提！", "长老：我将永远守护者魔塔的能量", "长老：没人生来就杰出。” ", "希娜：诺亚哥哥，有我姐姐的消息吗？", "希娜：看我的虎皮裙漂亮吗？", "露莎公主：魔王毁灭了我的国王，杀死了我的父亲，践踏了我的人民，", "露莎公主：可我却对这一切无能为力……", "露莎公主：生命本身毫无意义，只有死亡才能让你明白人性的真谛", "铁匠布鲁诺：伟大的猎手必须拥有强大的武器！", "铁匠布鲁诺：你的武器是怎么……搞的……？", "系统:每次传送会自动获得一个回城卷。回城卷可以在背包里使用。", "系统:叹号是接任务的标志，问号是交任务的标志。", "商人霍姆:如果你有足够的金钱我就会与你交易", "露莎公主:如果你能找到我的姐姐我会让你保存游戏。"}, new String[0], new String[0], new String[0], new String[0], new String[0], new String[0], {"泰妮丝:我被囚禁了一万年，一切终于结束了，万物终将自由，回去告诉长老，我将永远守护者你们的人民"}};
    /**
     * Rows differ in length: the first has 20 entries, the second 10 and the eighth 46. No fixed
     * row width holds across this table.
     */
    private short[][] itemData = new short[][]{{1, 3, 13, 0, 20, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0}, {2, 3, 11, 0, 20, 0, -1, 15, -1, 20}, {3, 3, 12, 0, 20, 1, -1, 13, -1, 20}, {4, 3, 17, 0, 20, 2, -1, 11, -1, 20}, {5, 3, 17, 0, 20, 3, -1, 12, -1, 20}, {6, 3, 17, 0, 20, 4, -1, 11, -1, 20}, {7, 13, 17, 150, 20, 5, -1, 17, -1, 20}, {8, 3, 14, 0, 10, 9, 3, 14, 0, 10, 10, 3, 14, 0, 10, 12, 3, 10, 0, 10, 13, 3, 10, 0, 10, 14, 3, 10, 0, 10, 11, 10, 15, 0, 0, 5, 3, 17, 0, 20, 3, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 18, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}, {7, 18, 17, 200, 60, 7, 29, 5, 400, 20}};

    /**
     * Each non-empty row is a sequence of four-value groups, and index 8 is empty. In every group
     * the first value plus the third stays within 240 and the second plus the fourth within 320.
     * For example, the group 180, 215, 60, 60 reaches 240 and 275. Changing the hard-coded screen
     * size would leave these numbers unchanged.
     */
    private int[][] hitRegions = new int[][]{{0, 270, 50, 50, 190, 270, 50, 50}, {0, 260, 90, 60, 150, 260, 90, 60, 90, 260, 60, 60}, {30, 165, 60, 60, 150, 165, 60, 60}, {55, 108, 130, 47, 55, 155, 130, 47, 55, 202, 130, 47}, {60, 215, 60, 60, 120, 215, 60, 60, 180, 215, 60, 60}, {180, 215, 60, 60}, {0, 288, 32, 32, 208, 288, 32, 32}, {0, 288, 32, 32, 208, 288, 32, 32}, {}, {10, 10, 220, 300}, {15, 288, 32, 32, 193, 288, 32, 32, 190, 0, 50, 50, 148, 294, 26, 26, 70, 294, 26, 26, 96, 294, 26, 26, 122, 294, 26, 26}, {107, 268, 24, 24, 107, 240, 24, 25, 107, 294, 24, 25, 80, 268, 25, 24, 133, 268, 25, 24, 207, 302, 33, 18}, {70, 35, 100, 50, 70, 85, 100, 50, 70, 135, 100, 50, 70, 185, 100, 50, 70, 235, 100, 50}, {10, 250, 220, 50}, {30, 67, 180, 42}, {37, 74, 163, 55, 37, 137, 163, 55, 37, 200, 163, 55, 185, 254, 20, 20}, {168, 120, 24, 25, 168, 170, 24, 25, 140, 148, 25, 24, 196, 148, 25, 24, 168, 148, 24, 24, 208, 288, 32, 32}};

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
        Sprite.setScreenBounds(0, 0, screenWidth, screenHeight);
        startThread();
        drawCursor();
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
        // Must run before changeScreen so the new screen sees the pending hint value.
        hintIndex = pendingMode;
        changeScreen((byte) 70);
    }
}
