/*
 * Runs the main game screen: routing key input by the player's animation state, paging dialog and
 * tip boxes, drawing the logo, title and sound prompt, and resolving a pending attack against
 * enemies. Nearly all state is in static fields: graphics, font, screen metrics, player, world,
 * enemies, chatLog and flags. Every helper reads and writes these fields directly. handleInput2 is
 * the central input path. It returns at once while any busy, pause or lock flag is set. Otherwise
 * it may fire a chapter event, then hands the frame to one per-state key handler chosen by
 * player.kind, then checks the soft keys through buildTeamLists.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static fields hold state shared by every helper. Instance fields hold the logo animation, menu
 * flags, dialog paging position and text tables indexed by stage, line or hint number.
 */
public final class GameScreen extends com.a.a.bi.c implements Runnable {

    /** 图形对象: 全局渲染 */
    public static com.a.a.bi.o graphics;

    /** 字体对象: 主要用于游戏内文本渲染 */
    public static com.a.a.bi.l font;

    /**
     * Screen width in pixels; box positions and the characters-per-line estimates are all derived
     * from it.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Used as a divisor to estimate how many characters fit a width, as in (width * 2) /
     * charWidth, so it must not be zero.
     */
    public static int charWidth;
    /**
     * The tip box height is (lineHeight + 1) * 2. A lineHeight of 15 or more also allows the
     * enlarged confirmation box.
     */
    public static int lineHeight;

    /** 主角实体 */
    public static Player2 player;

    /**
     * Supplies itemStats[15][3] as attack damage, and has its capacity set to maxSlots before
     * screen 90 opens.
     */
    public static Inventory map;

    /**
     * May be null; updatePlayerOverlay checks it before touching bullets.
     */
    public static ProjectileManager effectManager;

    /**
     * Holds Npc objects; updateAttackSprites walks all of them on every call, not only the visible
     * ones.
     */
    public static Vector enemies;

    /**
     * Frame 15 of this sprite is drawn 20 pixels above the bottom centre by drawPrimaryButton.
     */
    public static Sprite backTiles;
    /**
     * Frame 4 of this sprite is drawn at the same bottom-centre spot by clearBuffer.
     */
    public static Sprite armorSlot;

    /**
     * While bTalked is set, handleInput2 accepts input only when this is 5 to 8. scrollDialogText
     * sets it to 1 when the last line of stage 14 is dismissed.
     */
    public static byte dialogStep;

    /** 场景实例 */
    public static LevelScene world;

    /**
     * These key codes are copied from slots 8 to 15 of keyCodeTable once, when the class loads.
     * Later writes to the table do not change them.
     */
    public static final byte keyLeftSoft = GameScreen.keyCodeTable[8];
    public static final byte keyCancel2 = GameScreen.keyCodeTable[9];
    public static final byte actionV = GameScreen.keyCodeTable[10];
    public static final byte keyUp = GameScreen.keyCodeTable[11];
    public static final byte keyDown2 = GameScreen.keyCodeTable[12];
    public static final byte keyLeft = GameScreen.keyCodeTable[13];
    public static final byte keyDown = GameScreen.keyCodeTable[14];
    public static final byte keyFire = GameScreen.keyCodeTable[15];
    /**
     * Starts equal to actionV; returnToMenu opens the menu overlay only after Key holds some other
     * value.
     */
    public static byte Key = GameScreen.actionV;

    /**
     * Selects one of four strips of the title image through Math.abs(animFrame % 4). The abs keeps
     * the index valid for negative values: -5 % 4 is -1, giving strip 1.
     */
    public static int animFrame = 0;

    public static byte mode = 0;

    /**
     * Taken modulo the frame count of logo layer 0, so any non-negative value is a valid frame.
     */
    private static int bgFrame = 0;

    public static boolean bTalked = false;

    /**
     * Set while dialog text is being paged. It blocks handleInput2 and is cleared when the last
     * line is dismissed.
     */
    public static boolean busy = false;

    /** 对话行索引: 当前显示的对话行 */
    public static byte overlayAction = 0;

    /**
     * Blocks handleInput2 while a tip or confirmation is open; handleDialogStep clears it on
     * dismissal.
     */
    public static boolean pause = false;

    /**
     * Below 50 it indexes questHints. 50 is a prompt that needs gameMode of at least 5 before it
     * can be dismissed. 51, 52 and 53 are confirmations that handleDialogStep carries out.
     */
    public static byte tipIndex = 0;

    /**
     * Cleared by clearWaiting.
     */
    private static boolean busyFlag = false;

    /**
     * Indexed by chapter in handleInput2, so chapter must stay below 10 whenever it is
     * non-negative.
     */
    public static boolean[] flags = new boolean[10];

    /**
     * A negative value skips all chapter events in handleInput2; 6 is the final chapter, entered
     * with the fire key.
     */
    public static byte chapter = 0;

    /**
     * One-shot: when a task matches the current chapter, a set flag starts dialog 18 and is
     * cleared instead of waiting for fire.
     */
    public static boolean bWashed = false;

    /**
     * Passed to setOverlay after option 53 resets the counters.
     */
    public static byte defaultOption = 1;

    /**
     * Passed to setOverlay by returnToMenu.
     */
    private static byte menuPos = 4;

    /**
     * Index of the final dialog line; reaching it ends paging instead of advancing overlayAction.
     */
    public static byte lastTextLine = 0;

    /** 当前文本/提示消息字符串 */
    public static String messageText = null;

    /**
     * Incremented once per drawTipBox call, so it counts frames a tip has been shown.
     * Task-complete tips close only once it reaches 8, tip 50 once it reaches 5.
     */
    public static byte gameMode = 0;

    /** 消息框宽度 */
    private static int maxHealth = 150;

    /** 消息框高度 */
    private static int maxMana = 100;

    /**
     * Zeroed with crushCount and mode by resetCounters.
     */
    public static byte hintCount = 0;

    public static byte crushCount = 0;

    /**
     * Any true value blocks all input handled by handleInput2.
     */
    private static boolean inputLocked = false;

    /**
     * One-shot trigger: updateAttackSprites applies a hit to every qualifying enemy and then
     * clears it.
     */
    public static boolean attackFlag = false;
    /**
     * Holds task ids as decimal strings. Each is parsed with Integer.parseInt and used as an index
     * into taskStates and the QuestData tables, so a non-numeric entry throws
     * NumberFormatException.
     */
    public static Vector chatLog = new Vector();

    /**
     * While set, drawTipBox shows itemNames[logoutCount] and clears this flag after loginCount
     * passes 10.
     */
    public static boolean busy2 = false;

    /**
     * Frame counter for busy2; reset to 0 when the flag clears.
     */
    public static int loginCount = 0;

    /**
     * Index into itemNames for the busy2 message.
     */
    public static int logoutCount = 0;

    /**
     * One entry per QuestData transition; this code checks the values 1, 2 and 3.
     */
    public static byte[] taskStates = new byte[QuestData.transitionCount];

    /**
     * Up to three ids of tasks whose title starts with "(主)" and whose state is 2 or 3.
     */
    public Vector activeTaskIds;
    /**
     * Up to three ids of tasks whose title starts with "(支)" and whose state is 2 or 3.
     */
    public Vector completedTaskIds;

    /**
     * Layer 0 is the cycling background, 1 and 2 are static overlays, 3 and 4 are one-shot
     * effects, and 5 + logoState or 12 is the final layer.
     */
    public Sprite logoSprite;
    /**
     * One row of four values: player x, hitbox centre y, hit width and hit height.
     * updatePlayerOverlay rewrites it before updating bullets.
     */
    public int[][] gridCounts = {new int[4]};
    private boolean animFlag = false;
    /**
     * Chooses logo layer 5 + logoState; value 2 with sound enabled uses layer 12 instead.
     */
    private byte logoState;
    /**
     * When set, layer 3 plays once through all its frames and then this flag clears.
     */
    private boolean blinkActive;
    private boolean flickerActive;
    private byte blinkFrame2;
    private byte flickerFrame;
    /**
     * Loaded lazily from "/gameName.png" on the first logo frame; it stays null if loading fails,
     * so loading is retried on the next frame.
     */
    private com.a.a.bi.p currentImage;

    /**
     * Reset to 0, together with the three flags below, just before screen 90 opens.
     */
    private byte cursor;
    private boolean cancelled;
    private boolean confirmed;
    private boolean isBossDead;
    /**
     * Reset to 0 before changing to screen 80.
     */
    public byte selectedIndex;
    /**
     * Must be set, and the stage must define a left exit, for the left map edge to trigger a
     * transition.
     */
    private boolean canScrollRight;

    /** Margin of the scrolling text area. */
    public int margin;

    private boolean isSkillReady;

    /**
     * Character offset into the current dialog line; it advances by one page width per key press.
     */
    private int hintScrollPos;

    private String[] itemNames;
    private String[] questHints;
    /**
     * Indexed as dialogLines[world.stage][overlayAction].
     */
    private String[][] dialogLines;
    /**
     * Per-stage row; entry 0 equal to -1 means the right edge has no exit, and entry 5 equal to -1
     * means the left edge has none.
     */
    private short[][] itemData;
    public WMIDlet midlet;


    /**
     * Fills the screen, draws the closing text wrapped to 100 pixels in a box centred
     * horizontally, then the prompt on the bottom line.
     */
    private static void drawIntroScreen(){
        GameHelper.drawPanel(0, 0xFFFFFF, 0, 0, screenWidth, screenHeight, graphics);
        graphics.h( screenWidth / 2 - 50, screenHeight / 2 - 100, 100, 200);
        GameHelper.drawWrappedText(0xFFFFFF, "从此他们幸福的生活在兰特的世界中。^期待新的冒险。", (short) 100,
				(short) (screenWidth / 2 - 50), (short) (screenHeight / 2 - 100),
				(short) 0, graphics, font);
        graphics.h( 0, screenHeight - lineHeight - 1,
		screenWidth, lineHeight);
        graphics.setColor(0xFFFFFF);
        graphics.a("按任意键回主菜单",
				screenWidth / 2, screenHeight - 4, 33);
    }

    /**
     * Called each frame; it only reacts once Key no longer equals actionV.
     */
    private static void returnToMenu() {
        if (Key != actionV)
            setOverlay((byte) 0, menuPos);
    }


    /**
     * The left soft key opens the task menu only while player.drawWidth is positive. If the key is
     * pressed while drawWidth is 0 or less, control falls through to the cancel-key check.
     */
    private void buildTeamLists() {
        if (consumeRequest(keyLeftSoft) && player.drawWidth > 0) {
			activeTaskIds = new Vector();
			completedTaskIds = new Vector();
			// Tasks in states other than 2 or 3, or without either title prefix, are left out.
			// Once a list holds three ids, further matches of that kind are dropped.
			for (int i = 0; i < chatLog.size(); i++) {

				// For example the entry "12" reads taskStates[12] and QuestData.questTable[12][0].
				final int j = Integer.parseInt((String) chatLog.elementAt(i));

				if (taskStates[j] == 2 || taskStates[j] == 3) {

					if (QuestData.questTable[j][0].startsWith("(主)")) {

						if (activeTaskIds.size() < 3)
							activeTaskIds.addElement(Integer.toString(j));

					} else if (QuestData.questTable[j][0].startsWith("(支)")) {

						if (completedTaskIds.size() < 3)
							completedTaskIds.addElement(Integer.toString(j));
					}
				}
			}

			cancelled = false;
			confirmed = false;
			isBossDead = false;
			cursor = (byte) (0);
            // The inventory capacity is set before the screen changes, so screen 90 starts with
            // maxSlots.
            map.setCapacity(map.maxSlots);
			changeScreen((byte) 90);
			return;
		}
        if (consumeRequest(keyCancel2)) {
            selectedIndex = (byte) 0;
			changeScreen((byte) 80);
		}
	}

    private void handleInput2() {
        // During a conversation, input passes only when dialogStep is 5 to 8. A value of 4 or 9
        // blocks everything below, including the soft-key menus.
        if (!player.actionLocked && !pause && !animFlag && !busy && !isSkillReady && !inputLocked
                && (!bTalked || dialogStep >= 5 && dialogStep < 9)) {
            // The chapter > -1 test guards the flags index; a negative chapter skips straight to
            // movement handling.
            if (chapter > -1 && flags[chapter]) {
                if (chapter == 6) {
                    if (consumeRequest(keyFire)) {
                        enterFinalChapter();
                        return;
                    }
                } else if (chatLog.size() <= 0) {
                    switch (chapter) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            // Pressing fire while the player is busy still returns, so the key
                            // press is spent and no movement is handled that frame.
                            if (consumeRequest(keyFire)) {
                                if (!player.isBusy()) {
                                    runChapterEvent(chapter);
                                }
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    for (int i = 0; i < chatLog.size(); i++) {
                        final int taskId = Integer.parseInt((String) chatLog.elementAt(i));
                        // A trigger column minus 31 gives a chapter number; for example
                        // questTriggers[id][1] = 33 matches chapter 2 for a task in state 1 or 2.
                        // Column 3 is used the same way for tasks in state 3.
                        if (QuestData.questTriggers[taskId][1] - 31 == chapter
                                && (taskStates[taskId] == 1 || taskStates[taskId] == 2)
                                || QuestData.questTriggers[taskId][3] - 31 == chapter && taskStates[taskId] == 3) {
                            // After the dialog starts, the loop goes on to the remaining tasks;
                            // only a fire press ends it early.
                            if (bWashed) {
                                startDialog((byte) 18, (byte) 18);
                                bWashed = false;
                            } else if (consumeRequest(keyFire)) {
                                if (!player.isBusy()) {
                                    runChapterEvent(chapter);
                                }
                                return;
                            }
                        } else {
                            // A task that does not match still lets fire run the event for
                            // chapters 0 to 5. Matching only decides whether a pending bWashed
                            // dialog starts first.
                            switch (chapter) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                    if (consumeRequest(keyFire)) {
                                        if (!player.isBusy()) {
                                            runChapterEvent(chapter);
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
                    handleKeyAction();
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
            buildTeamLists();
        }
	}

    /**
     * Returns 0 when the right-edge exit or death applies, 1 for the left-edge exit, and -1
     * otherwise. For example, on a 640-pixel map a worldX of 624 or more is at the right edge.
     * Without an exit there, the player is pushed back by one speed step.
     */
    private byte updateScrollDirection() {
		int nDirecton = -1 ;
		if (player.worldX >= world.getPixelWidth() - 16) {
			if(itemData[world.stage][0] == -1){
				player.worldX -= player.speed;
			}else{
                player.setState((byte) 0);
                nDirecton = 0;
			}
		} else if (player.worldX <= 16) {
			if(canScrollRight && itemData[world.stage][5] != -1) {
                player.setState((byte) 1);
                nDirecton = 1;
			}
		} else if (player.isDead()) {
            nDirecton = 0 ;
		}
		return (byte) nDirecton;
	}

    // 逐帧处理按键
	private static void handleWalkKeys() {
		if(isRequested(keyLeft)){
            player.setFacing(false);
			player.moveForward();
			// setState is skipped when the player is already in state 2, so holding the key does
			// not set the state again.
			if( (player.kind!=2 ) ) {
                player.setState((byte) 2);
            }
		}else if (isRequested(keyDown)){
            player.setFacing(true);
            player.moveForward();
            if ((player.kind!=3)){
                player.setState((byte) 3);
            }
        }else if (consumeRequest((byte) 49)){
            player.setFacing(false);
            player.setState((byte) 14);
        }else if (consumeRequest(keyUp)){
			if(!player.facingRight){
                player.setState((byte) 8);
            }else{
                player.setState((byte) 9);
            }
		}else if (consumeRequest((byte) 51)){
            player.setFacing(true);
            player.moveForward();
			player.setState((byte) 15);
		}else if (isRequested(keyFire)){
            if(!player.facingRight) {
                player.setState((byte) 76);
            }else{
                player.setState((byte) 77);
            }
		}else if (consumeRequest(keyDown2)){
            if(!player.facingRight){
                player.setState((byte) 62);
            }else{
                player.setState((byte) 63);
            }
        }else if(isRequested(actionV)){
			if(!player.facingRight){
                player.setState((byte) 1);
            }else{
                player.setState((byte) 0);
            }
        }
	}

	/**
	 * Horizontal keys leave the climb. keyDown2 drops the player 16 pixels into state 10 or 11,
	 * fire switches to 76 or 77, and keyUp returns to idle.
	 */
	private static void handleClimbKeys() {
        if(isRequested(keyLeft)){
            player.setFacing(false);
            player.moveForward();
            player.setState((byte) 2);
        }else if (isRequested(keyDown)){
            player.setFacing(true);
        player.moveForward();
        player.setState((byte) 3);
        }else if (consumeRequest(keyDown2)){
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
        }else if (isRequested(keyFire)){
            if(!player.facingRight) {
                player.setState((byte) 76);
            }else{
                player.setState((byte) 77);
            }
        }else if (consumeRequest(keyUp)){
            if (!player.facingRight) {
                player.setState((byte) 1);
            } else {
                player.setState((byte) 0);
            }
        }
    }


	/**
	 * keyDown2 is tested first here, so it takes priority over movement while in this state.
	 */
	private static void handleAirKeys() {
        if(isRequested(keyDown2)){
            if(!player.facingRight){
                player.setState((byte) 62);
            }else{
                player.setState((byte) 63);
            }
        }else if(isRequested(keyLeft)){
            player.setFacing(false);
            player.moveForward();
            player.setState((byte) 2);
        }else if (isRequested(keyDown)){
            player.setFacing(true);
            player.moveForward();
            player.setState((byte) 3);
        }else if (consumeRequest((byte) 49)){
            player.setFacing(false);
            player.setState((byte) 14);
        }else if (consumeRequest(keyUp)){
            if(!player.facingRight){
                player.setState((byte) 8);
            }else{
                player.setState((byte) 9);
            }
        }else if (consumeRequest((byte) 51)){
            player.setFacing(true);
            player.moveForward();
            player.setState((byte) 15);
        }else if (isRequested(keyFire)){
			player.waitFrames = 5;
        }else if (!isRequested(keyFire)){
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
                ||  consumeRequest(keyUp)
                ||  consumeRequest((byte) 51)) {
        } else if (isRequested(keyLeft)) {
            player.setFacing(false);
            player.moveForward();
            if((player.kind!=8) )
                player.setState((byte) 8);
        } else if (isRequested(keyDown)) {
            player.setFacing(true);
            player.moveForward();
            if((player.kind!=9) )
                player.setState((byte) 9);
        }
        // Fire is checked on its own after movement, so on one frame a move and a switch to 22 or
        // 23 can both happen.
        if (isRequested(keyFire)) {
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
        } else if (consumeRequest(keyUp)) {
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
        } else if (isRequested(keyLeft)) {
            player.setFacing(false);
            player.moveForward();
            if((player.kind!=10)){
                player.setState((byte) 10);
            }
        }else if (isRequested(keyDown)) {
            player.setFacing(true);
            player.moveForward();
            if((player.kind!=11)){
                player.setState((byte) 11);
            }
        }
        if (isRequested(keyFire)) {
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
        if (isRequested(keyLeft)) {
            player.setFacing(false);
            player.moveForward();
            if (player.kind != 50) {
                player.setState((byte) 50);
            }
        } else if (isRequested(keyDown)) {
            player.setFacing(true);
            player.moveForward();
            if (player.kind != 51) {
                player.setState((byte) 51);
            }
        } else if (isRequested(keyFire)) {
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
        if (isRequested(keyLeft)) {
            player.setFacing(false);
            player.moveForward();
            if((player.kind!=56))
                 player.setState((byte) 56);
        } else if (isRequested(keyDown)) {
            player.setFacing(true);
            player.moveForward();
            if((player.kind!=57))
                 player.setState((byte) 57);
        } else if (isRequested(keyFire)) {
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
        if (isRequested(keyLeft)) {
        	player.setFacing(false);
        		player.moveForward();
        } else if (isRequested(keyDown)) {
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
			if (isRequested(keyLeft)) {
                if (!player.nearEdge((byte) 32)
                        && player.resolveTileCollision() != 1
                        && player.checkTileHit() == 1) {
                    player.setFacing(false);
				player.moveForward();
			}
			} else if (isRequested(keyDown)) {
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
		Enumeration enumAttack = enemies.elements();

		while (enumAttack.hasMoreElements()) {
			Npc collAttack = (Npc) enumAttack.nextElement();

			// respawn runs for every enemy on every call, whether or not an attack is pending.
			collAttack.respawn();

            // Only Enemy instances within 50 pixels of the screen are hit; with a 240-pixel
            // screen, screenX must lie in -50 to 290.
            if ( attackFlag &&
					(collAttack.screenX >= -50 && collAttack.screenX <= screenWidth + 50)
					&& collAttack instanceof Enemy) {

					Enemy enemyAttack = (Enemy) collAttack;

                if(collAttack.facingRight){
                    enemyAttack.changeState((byte) 21);
                }else{
					enemyAttack.changeState((byte) 20);
				}

				collAttack.dead = true;

				// The cast keeps the low 8 bits, so a stat of 200 becomes -56 and would add to
				// drawWidth instead of reducing it.
				final byte damage = (byte) map.itemStats[15][3];
				collAttack.drawWidth -= damage;

				Actor.spawnEffect(collAttack.worldX, collAttack.worldY - (collAttack.hitHeight / 2), (byte) 0, (byte) 0);
				Actor.spawnBullet(damage, collAttack.worldX, collAttack.worldY - 10, collAttack.hitTop, (byte) 0,
						(byte) 4);

				// A defeated enemy gives its spawnX to extraIntA and its zeroCounter to the
				// player's, before the level-up check and the enemy's own update.
				if (collAttack.drawWidth <= 0) {
					player.extraIntA += collAttack.spawnX;
					player.zeroCounter += collAttack.zeroCounter;

					player.checkLevelUp();

					collAttack.update();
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
        final boolean isCollectible = effectManager != null && ProjectileManager.bullets.size() > 0;

        if (!isCollectible)
            return;

		gridCounts[0][0] = player.worldX;
        // The y value is the hitbox centre; for example worldY 100 with hitHeight 32 stores 84.
        gridCounts[0][1] = player.worldY - (player.hitHeight / 2);
		gridCounts[0][2] = player.hitWidth;
		gridCounts[0][3] = player.hitHeight;

		effectManager.updateBullets();
		effectManager.drawBullets(graphics);
	}


    private static void clearWaiting() {
        busyFlag = false;
    }


    private static void drawPrimaryButton() {
        backTiles.drawFrame(screenWidth / 2, screenHeight - 20,
			    15, 0, 0, graphics);
    }

	private static void clearBuffer() {
		armorSlot.drawFrame(screenWidth / 2, screenHeight - 20,
                4, 0, 0, graphics);
	}


    /**
     * Page size is ((screenWidth - 2 * margin) * 2 / charWidth) + 1. With a width of 240, margin
     * 10 and charWidth 12 this is 440 / 12 = 36, plus 1, so 37 characters. Longer text advances by
     * 37; shorter text moves to the next line or ends paging.
     */
    private void scrollDialogText() {
        // Fire is consumed first; the soft key is checked only when fire was not pressed.
        if ((!bTalked || dialogStep <= 0) && (consumeRequest(keyFire) || consumeRequest(keyLeftSoft))) {
            String m = (dialogLines[world.stage][overlayAction]).substring(hintScrollPos);
            int len = ((screenWidth - margin * 2) * 2 / charWidth) + 1;
            if (m.length() > len) {
                hintScrollPos += len;
            } else {
                if (overlayAction == lastTextLine) {
                    hintScrollPos = 0;
                    busy = false;
                    if (world.stage == 14)
                        dialogStep = 1;
                } else {
                    hintScrollPos = 0;
                    overlayAction++;
                }
            }
        }
	}
    private void handleDialogStep() {

		if (!bTalked) {

            if (tipIndex > 50) {
				// Confirmation prompts (tipIndex above 50): fire or the left soft key carries out
				// the option, and cancel only closes the prompt.
				if (!consumeRequest(keyFire) && !consumeRequest(keyLeftSoft)) {
                    if (consumeRequest(keyCancel2)) {
                        pause = false;
                    }
                } else {

                    switch (tipIndex) {
                        case 51:
                            // Costs 1000 of zeroCounter and restores drawWidth and scaleNum to
                            // their base values. With less than 1000 only a message is shown, and
                            // nothing is spent.
                            if (player.zeroCounter >= 1000) {
                                player.zeroCounter = player.zeroCounter - 1000;
                                player.drawWidth = player.baseWidth;
                                player.scaleNum = player.baseHeight;
                                showOverlay((byte) 0, (byte) 20, "恢复所有体力和魔法");

                            } else {
                                showOverlay((byte) 0, (byte)20, "金钱不足");
                            }
                            break;
                        case 52:
                            midlet.startGame();
                            break;
                        case 53:
                            resetCounters();
				setOverlay((byte) -1, defaultOption);
                            break;
                        default:
				break;
		}
					// The prompt closes after any confirmed option, including the case where money
					// was short.
					pause = false;
                }
            } else if ((consumeRequest(keyFire) || consumeRequest(keyLeftSoft))
                    && ((tipIndex >= questHints.length || !questHints[tipIndex].startsWith("任务完成"))
                        && (messageText == null || !messageText.startsWith("任务完成"))
                        || gameMode >= 8)
                    && (tipIndex != 50 || gameMode >= 5)) {
				pause = false;
            }

		}
	}

	/**
     * 绘制提示框
     */
    private void drawTipBox() {
    	try{
            boolean k1 = false;
    	// Counts frames while the tip is shown; handleDialogStep reads it to delay dismissal.
    	gameMode++;

    	if(tipIndex < 50){
			drawPrimaryButton();
    	}
		    // The box is x = screenWidth / 2 - 30 - pad, width pad + 80, top screenHeight - 66.
		    // With width 240 and pad 20 this is x 70 and width 100; a pad of 18 gives x 72 and
		    // width 98.
		    int addifSetQuestHint = 20;
            if (tipIndex >= 12 || messageText != null)
			    addifSetQuestHint = 18;
    	final int right = screenWidth / 2 - 30 - addifSetQuestHint;
    	final int top = screenHeight - 50 - 16;
    	final int right1 = addifSetQuestHint + 80;
    	final int bottom = (lineHeight + 1) * 2;
    	graphics.h(right, top, right1, bottom);

			if (messageText != null) {

				if (tipIndex > 50) {

                    // A lineHeight below 15, or a font.cl result below (150 - 8) * 3 = 426, keeps
                    // the 150 by 100 box. Otherwise it grows to 180 by 120, still centred.
                    if (lineHeight < 15 || font.cl(messageText) < (maxHealth - 8) * 3) {
                        a((screenWidth >> 1)
                                - (maxHealth / 2), (screenHeight >> 1)
                                - (maxMana / 2), maxHealth, maxMana, messageText, (byte) 3);
                    } else {
                        a((screenWidth >> 1)
								- ((maxHealth + 30) / 2), (screenHeight >> 1)
								- ((maxMana + 20) / 2), maxHealth + 30,
                                maxMana + 20, messageText, (byte) 3);
                    }
                    k1 = true;

				} else if (tipIndex == 50) {

                    if (lineHeight < 15 || font.cl(messageText) < (maxHealth - 8) * 2) {
                        a((screenWidth >> 1)
                                - (maxHealth / 2), (screenHeight >> 1)
                                - (maxMana / 2), maxHealth, maxMana, messageText, (byte) 1);
                    } else {
                        a((screenWidth >> 1)
								- ((maxHealth + 30) / 2), (screenHeight >> 1)
								- ((maxMana + 20) / 2), maxHealth + 30,
                                maxMana + 20, messageText, (byte) 1);
                    }
                    k1 = true;
                } else {

                    // A busy2 countdown also runs while a message is shown, so the flag clears
                    // after 11 frames either way.
                    if (busy2 && ++loginCount > 10) {
                        busy2 = false;
                        loginCount = 0;
                    }

                    // With right1 of 100 and charWidth 12 the limit is 16 characters; shorter text
                    // is wrapped inside the box and marks it as drawn.
                    if (messageText.length() >= ((right1 * 2) / charWidth))
                        a(messageText);
                    else {
                        GameHelper.drawWrappedText(0, messageText, (short) right1, (short) (right), (short) (top), (short) 0,
                                graphics, font);
                        k1 = true;
                    }
				}
            } else if (busy2) {
            	if(itemNames[logoutCount].length() >= ((right1 * 2) / charWidth))
					a(itemNames[logoutCount]);
                else {
                    GameHelper.drawWrappedText(0, itemNames[logoutCount], (short) right1, (short) (right), (short) (top), (short) 0,
                            graphics, font);
                    k1 = true;
                }

            	if(++loginCount > 10){
            	busy2 = false;
            	loginCount = 0;
            	}
			} else {
            	if(questHints[tipIndex].length() >= ((right1 * 2) / charWidth))
					a(questHints[tipIndex]);
                else{
                    GameHelper.drawWrappedText(0, questHints[tipIndex], (short) right1, (short) (right), (short) (top), (short) 0,
                            graphics, font);
                    k1 = true;
                }
            }
            // The highlight appears only for hints below 50 that were wrapped in the box, and
            // never while busy2 is set.
            if (tipIndex < 50 && k1 && !busy2) {
				drawHighlight(screenWidth / 2 + 45, screenHeight - 22);
			}

        } catch (Exception ex) {
            // Any failure is logged with the message, busy2, logoutCount and tipIndex, and the
            // frame goes on without a tip.
            GameHelper.logFourStrings("DrawTip=" + messageText, "::" + busy2, "::" + logoutCount, "::" + tipIndex);
        	ex.printStackTrace();
        }
	}

	/**
     * 绘制开启声音请求
     */
    private static void drawSoundPrompt(){
		// Clears the whole screen to black, then draws the question centred and the yes and no
		// labels in the bottom corners.
		graphics.h(0, 0, screenWidth, screenHeight);
		graphics.setColor(0);
		graphics.g(0, 0, screenWidth, screenHeight);
		graphics.setColor(0xFFFFFF);
		graphics.a("是否开启声音？", screenWidth/2, screenHeight/2, 17);
		graphics.a("是", 2, screenHeight-2, 36);
        graphics.a("否", screenWidth - 2, screenHeight - 2, 40);
	}

	/**
     * 按钮处理声音请求
     */
    private static void applySoundChoice(){
		// Either answer leads to screen 70; only the sound setting differs. Pressing neither
		// leaves the prompt up.
		if (consumeRequest(keyLeftSoft)) {
            GameHelper.soundEnabled = true;
            changeScreen((byte) 70);
        } else if (consumeRequest(keyCancel2)) {
            GameHelper.soundEnabled = false;
            changeScreen((byte) 70);
        }
    }

	 private void drawLogoScreen() {

        final byte tmpFrames = (byte) logoSprite.tileMap[0].length;
        logoSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 0, bgFrame % tmpFrames, 0, graphics);

        com.a.a.bi.p tmpImage = currentImage;
        if (tmpImage != null) {
            int width = tmpImage.getWidth();
            // The title image holds four equal strips stacked vertically; a height of 80 gives
            // 20-pixel strips, and animFrame 6 selects the strip at y 40.
            int frameHeight = tmpImage.getHeight() >> 2;

            int index = Math.abs(animFrame % 4);

            graphics.h(0, 0, screenWidth, screenHeight);
            graphics.a(tmpImage, 0, (index * frameHeight),
            		width, frameHeight, 0, (screenWidth >> 1), (screenHeight >> 2),
                    33);
        } else {
            try {
                // On the frame the image loads, no title is drawn; it appears from the next frame.
                currentImage = com.a.a.bi.p.cn("/gameName.png");
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        logoSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 1, 0, 0, graphics);
        logoSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 2, 0, 0, graphics);

        // For example logoState 1 draws layer 6; logoState 2 draws layer 12 when sound is on and
        // layer 7 when it is off.
        if (logoState == 2 && GameHelper.soundEnabled)
            logoSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 12, 0, 0, graphics);
        else
            logoSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), logoState + 5, 0, 0, graphics);
    }

    /**
     * Draws the static logo, then plays either one-shot effect one frame per call. For example, if
     * layer 3 has 6 frames the blink shows frames 0 to 5, then its counter resets and the flag
     * clears.
     */
    private void drawLogoAnimated() {

        drawLogoScreen();

        if (blinkActive) {
            logoSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 3, blinkFrame2, 0, graphics);

            blinkFrame2++;

            if (blinkFrame2 >= logoSprite.tileMap[3].length) {
                blinkFrame2 = 0;
                blinkActive = false;
            }
        }

        if (flickerActive) {
            logoSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 4, flickerFrame, 0, graphics);

            flickerFrame++;

            if (flickerFrame >= logoSprite.tileMap[4].length) {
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

}
