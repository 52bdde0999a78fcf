/*
 * Implements the game's main canvas as a state machine. Each paint call switches on the static
 * `state`, draws that screen and then runs its input or update handler. State 70 calls loadStep
 * once per frame, so a loading job spreads its set-up over many frames, chosen by `loadState` and
 * paced by `loadCounter2`. The world, player, inventory and object lists are static fields shared
 * by every handler. They are created during loading and torn down in resetAll. Key events are
 * turned into `currentKey` through mapKey, and handleKeys turns pending keys into player actions.
 */
import com.game.lib.ui.BaseCanvas;
import com.game.lib.ui.GameFont;
import com.game.lib.ui.GameImage;
import com.game.lib.ui.GraphicsContext;

import java.util.Vector;

public final class GameScreen extends BaseCanvas implements Runnable {
	public static GraphicsContext graphics;
	public static GameFont font;
	public static int SW;
	public static int SH;
	public static Player2 player;
	public static Inventory inventory;
	public static ProjectileManager projectiles;
	public static Vector gameObjects;
	public static Vector effectList;
	public static Vector obstacles;
	public static Sprite primarySprite;
	public static Sprite secondarySprite;
	public static byte eventStage;
	public static byte eventTimer;
	public static LevelScene world;
	private static int moveFrame;
	/**
	 * These key codes are read from keyCodeTable once, when the class is initialized, and never
	 * change after that.
	 */
	public static final byte KEY_CONFIRM = GameScreen.keyCodeTable[4];
	public static final byte KEY_SPECIAL = GameScreen.keyCodeTable[5];
	public static final byte KEY_ITEM = GameScreen.keyCodeTable[6];
	public static final byte KEY_NONE = GameScreen.keyCodeTable[10];
	public static final byte KEY_UP = GameScreen.keyCodeTable[11];
	public static final byte KEY_DOWN = GameScreen.keyCodeTable[12];
	public static final byte KEY_LEFT = GameScreen.keyCodeTable[13];
	public static final byte KEY_RIGHT = GameScreen.keyCodeTable[14];
	public static final byte KEY_FIRE = GameScreen.keyCodeTable[15];
	private static int clickStartX = 0;
	private static int clickStartY = 0;
	/**
	 * keyReleased sets this back to KEY_NONE whichever key was let go.
	 */
	public static byte currentKey = GameScreen.KEY_NONE;
	private static boolean inputEnabled = true;
	private static boolean initialized = false;
	public static byte state = 0;
	public static int animFrame = 0;
	public static byte mode = 0;
	private static int loadCounter2 = 0;
	public static boolean busy = false;
	public static boolean paused = false;
	private static byte waitStep = 1;
	/**
	 * resetFlags clears all ten entries together at the start of each stage load.
	 */
	public static boolean[] flags = new boolean[10];
	public static byte chapter = 0;
	public static boolean firstRunGuide = false;
	public static boolean firstRunSkills = false;
	public static boolean firstRunItems = false;
	public static boolean firstRunMap = false;
	/**
	 * loadStep compares this against loadMenu (0), loadNewGame (1), loadSaved (2), loadNextStage
	 * (3) and loadExit (4) to pick which loading job to run.
	 */
	public static byte loadState = 0;
	private static byte loadMenu = 0;
	public static byte loadNewGame = 1;
	private static byte loadSaved = 2;
	public static byte loadNextStage = 3;
	private static byte loadExit = 4;
	/**
	 * The next-stage job uses this as the target stage when mode is not 0. When mode is 0 and this
	 * is 1, the camera is placed at the right edge of the map.
	 */
	private static byte nextStage = 0;
	public static boolean messageActive = false;
	public static boolean dialogActive = false;
	public static boolean tipActive = false;
	/**
	 * The array has one entry per QuestData.transitionCount. resetAll zeroes every entry, but
	 * resetFlags does not.
	 */
	public static byte[] questStates = new byte[QuestData.transitionCount];
	public boolean hidden;
	private boolean bagOpen = false;
	private byte saveSlot = 0;
	private boolean bagSide = false;
	public ResourceLoader canvasLayer;
	private boolean moving2;
	private byte moveStep2;
	private boolean[] equippedFlags;
	private byte selectionIndex;
	private GameImage[] logoImages;

	// Runs one step of the current loading job; progress advances by 5 per frame up to 100.
	private void loadStep() {
		try {
			int i = 0;
			loadCounter2 += 5;
			// Only counter values that match a case do any work, and every other value just
			// advances the bar. For example, the menu job shows page 0 on the fourth frame (20)
			// and page 1 on the eighth (40), then switches to screen 20 at 100.
			if (loadState == loadMenu) {
				switch (loadCounter2) {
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
			} else if (loadState != loadNewGame && loadState != loadSaved) {
				if (loadState == loadNextStage) {
					switch (loadCounter2) {
					case 10:
						world.clearStage();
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
						world.loadStage(canvasLayer);
						// This starts the player at the right end of the map. For a 960-pixel map
						// with SW 240, scrollX becomes 720 and posX becomes 928.
						if (mode == 0 && nextStage == 1) {
							world.scrollX = (short) (world.getMapWidth() - SW);
							player.posX = (short) (world.getMapWidth() - 32);
						}
						break;
					case 40:
						world.loadObjects(canvasLayer);
						break;
					case 60:
						// This set-up runs only once, because mode is moved from 1 to 2 here and
						// later stage loads then skip it.
						if (mode == 1) {
							player.lives = 1;
							refreshLevelList(true);
							mode = 2;
							player.resetStats();
							player.form = 0;
							player.setState((byte) 0);
						}
						break;
					case 80:
						// Replacing the list drops every obstacle from the previous stage.
						obstacles = null;
						obstacles = new Vector<>();
						break;
					case 90:
						if (world.stage == 7) {
							refreshLevelList(true);
							refreshLevelList(false);
						}
						break;
					case 100:
						player.setFlipped(true);
						player.setState((byte) 0);
						changeScreen((byte) 30);
						break;
					default:
						break;
					}
				} else if (loadState == loadExit) {
					switch (loadCounter2) {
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
				// 50 and 55, and the player is created at 35 before update at 40 and drawSkill at
				// 45. Moving a step earlier would hit a null world or player.
				switch (loadCounter2) {
				case 10:
					if (loadState == loadSaved) {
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
					obstacles = new Vector<>();
					effectList = new Vector<>();
					PlayerEffects.load(canvasLayer);
					break;
				case 35:
					if (player == null) {
						player = new Player2((short) 3, (short) 13,
								LevelScene.getTileWidth(),
								LevelScene.getTileHeight());
					}
					player.loadSprites(canvasLayer);
					break;
				case 40:
					player.update(canvasLayer);
					break;
				case 45:
					player.drawSkill(canvasLayer);
					break;
				case 50:
					inventory = new Inventory();
					for (; i < equippedFlags.length; i++) {
						equippedFlags[i] = false;
					}
					// A new game resets the stage to 0 and turns on all four first-run flags, and
					// its break skips the save-slot branch. A saved game loads its slot instead,
					// then closes the bag and resets saveSlot to 0.
					if (loadState == loadNewGame) {
						world.stage = 0;
						firstRunGuide = true;
						firstRunMap = true;
						firstRunSkills = true;
						firstRunItems = true;
						loadMenuAssets();
						inventory.loadItems(inventory.startingItems);
						break;
					}
					if (loadState == loadSaved) {
						GameHelper.loadFromSlot(saveSlot);
						bagOpen = false;
						saveSlot = 0;
					}
					break;
				case 55:
					world.loadStage(canvasLayer);
					break;
				case 60:
					gameObjects = new Vector<>();
					world.loadObjects(canvasLayer);
					if (loadState == loadNewGame && world.stage >= 7) {
						player.lives = 1;
						player.resetStats();
						refreshLevelList(true);
						clearFlags();
					}
					break;
				case 70:
					openMenu(canvasLayer, (byte) 0);
					break;
				case 75:
					openMenu(canvasLayer, (byte) 1);
					break;
				case 80:
					openMenu(canvasLayer, (byte) 2);
					break;
				case 85:
					projectiles = new ProjectileManager();
					break;
				case 90:
					if (loadState == loadSaved && world.stage == 7) {
						refreshLevelList(true);
						refreshLevelList(false);
					}
					break;
				case 100:
					player.setState((byte) 0);
					// According to paint's switch, a new game goes to screen 100 (the intro story)
					// and a saved game goes to screen 30 (the world).
					if (loadState == loadNewGame) {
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
			if (loadCounter2 >= 100) {
				GameHelper.transitionActive = true;
				GameHelper.transitionStep = 0;
				GameHelper.transitionLimit = 0;
			}
		} catch (Exception e) {
			GameHelper.logMessage("载入数据时出错：" + loadCounter2 + "::状态::" + loadState);
			e.printStackTrace();
		}
	}

	/**
	 * Clears the event and dialog state for each stage. chapter is set to -1 rather than 0. Both
	 * the game-start job and the next-stage job call this at step 10.
	 */
	private void resetFlags() {
		dialogActive = false;
		messageActive = false;
		busy = false;
		selectionIndex = 0;
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
		}
		chapter = -1;
		LevelScene.cameraLocked = false;
		eventStage = 0;
		eventTimer = 0;
		waitStep = 0;
		clearWaiting();
	}

	/**
	 * Releases every session object and nulls its field, so the next new or saved load builds the
	 * world and player again at steps 20 and 35.
	 */
	private void resetAll() {
		busy = false;
		LevelScene.cameraLocked = false;
		eventStage = 0;
		eventTimer = 0;
		waitStep = 0;
		for (int i = 0; i < questStates.length; i++) {
			questStates[i] = 0;
		}
		clearWaiting();
		if (world != null) {
			world.reset();
			world = null;
		}
		if (obstacles != null) {
			obstacles = null;
		}
		if (player != null) {
			player.reset();
			player = null;
		}
		if (inventory != null) {
			inventory.items.removeAllElements();
			inventory = null;
		}
		if (effectList != null) {
			PlayerEffects.unload();
			effectList = null;
		}
		if (gameObjects != null) {
			gameObjects.removeAllElements();
			gameObjects = null;
		}
		primarySprite = null;
		secondarySprite = null;
		projectiles = null;
	}

	/**
	 * Starts loading the next stage only when all of these hold: the player is in state 2 or 3
	 * (the walk states that left and right set), has HP left, has a non-negative scroll direction
	 * and is below stage 7.
	 */
	private void tryAttack() {
		if ((player.currentState == 2 || player.currentState == 3) && player.hp > 0
				&& updateScrollDirection() > -1 && world.stage < 7) {
			applyTransition(updateScrollDirection(), loadNextStage);
		}
	}

	/**
	 * The guard lets skills run while busy once eventStage reaches 7. The unlock index is form*3
	 * plus the skill number, here 0, 3 and 6. A locked skill shows overlay (0, 2) instead.
	 */
	private static void useSkillOne() {
		if (!busy || eventStage >= 7) {
			switch (player.form) {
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
		if (!busy || eventStage >= 7) {
			switch (player.form) {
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
		if (!busy || eventStage >= 7) {
			switch (player.form) {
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
	 * moveStep2 starts at 1, 3 or 5 by form. Rendering is switched off and moveFrame is reset to
	 * 0.
	 */
	private void startMove() {
		if (!busy || eventStage >= 7) {
			if (player.form == 0) {
				if (!player.specialUnlocked) {
					showOverlay((byte) 0, (byte) 3, null);
					return;
				}
				moveStep2 = 1;
			} else if (player.form == 1) {
				moveStep2 = 3;
			} else if (player.form == 2) {
				moveStep2 = 5;
			}
			moving2 = true;
			setRenderEnabled(false);
			moveFrame = 0;
			player.recalcStats();
		}
	}

	/**
	 * The selection is cleared only when useCharm reports success. A failed use keeps the item
	 * selected.
	 */
	private static void pickItem() {
		if ((!busy || eventStage >= 7) && player.selectedItem > -1
				&& inventory.useCharm(player.selectedItem, player)) {
			player.selectedItemSlot = -1;
			player.selectedItem = -1;
		}
	}

	// Maps the pressed keys to player actions.
	private void handleKeys() {
		// Only the first matching branch runs on each call. Left and right are held keys checked
		// with keyCheck, so they take priority over every consumed request in the same frame.
		if (keyCheck(KEY_LEFT)) {
			player.setFlipped(false);
			player.stopMove();
			player.setState((byte) 2);
		} else if (keyCheck(KEY_RIGHT)) {
			player.setFlipped(true);
			player.stopMove();
			player.setState((byte) 3);
		} else if (consumeRequest((byte) 49)) {
			player.setFlipped(false);
			player.stopMove();
			player.setState((byte) 14);
		} else if (consumeRequest(KEY_UP)) {
			if (!player.flipped) {
				player.setState((byte) 8);
			} else {
				player.setState((byte) 9);
			}
		} else if (consumeRequest((byte) 51)) {
			player.setFlipped(true);
			player.stopMove();
			player.setState((byte) 15);
		} else if (keyCheck(KEY_FIRE)) {
			// Outside states 70 and 71, fire just sets attack state 76 or 77 by facing, and the
			// fire request is not consumed. In those two states a consumed fire costs 6 charge. If
			// the charge falls below 5, the player is pushed 16 pixels: with charge 10, it drops
			// to 4 and a flipped player moves 16 to the left.
			if (player.currentState != 70 && player.currentState != 71 || !consumeRequest(KEY_FIRE)) {
				if (!player.flipped) {
					player.setState((byte) 76);
				} else {
					player.setState((byte) 77);
				}
			} else {
				player.chargeBar -= 6;
				if (player.chargeBar < 5) {
					if (player.flipped) {
						player.posX -= 16;
					} else {
						player.posX += 16;
					}
				}
			}
		} else if (consumeRequest(KEY_DOWN)) {
			if (!player.flipped) {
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
		graphics.fillRect(0, 0, SW, SH);
		if (animFrame < 40) {
			graphics.drawImage(logoImages[0], SW >> 1, SH >> 1, 33);
		} else if (animFrame < 60) {
			graphics.drawImage(logoImages[1], SW >> 1, SH >> 1, 33);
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
	public final void paint(GraphicsContext g) {
		// While hidden, fire, confirm or a point inside the screen rectangle clears hidden and
		// calls selectAction with the current state. Until then, the black prompt screen is drawn.
		if (hidden) {
			if (consumeRequest(KEY_FIRE) || consumeRequest(KEY_CONFIRM)
					|| GameHelper.isPointInRect(clickStartX, clickStartY, 0, 0, SW, SH)) {
				hidden = false;
				selectAction(state);
			}
			g.setClip(0, 0, SW, SH);
			g.setColor(0);
			g.fillRect(0, 0, SW, SH);
			g.setColor(0xFFFFFF);
			g.drawString("点击继续", SW >> 1, SH >> 1, 17);
		} else {
			// Only the first paint's context is stored. Later frames reapply the font and draw
			// everything through that stored context, not through g.
			if (!initialized) {
				GameScreen.graphics = g;
				loadFont();
				initialized = true;
			} else {
				GameScreen.graphics.setFont(font);
			}
			switch (state) {
			case 0:
				drawSplash();
				break;
			case 10:
				drawSoundPrompt();
				applySoundChoice();
				break;
			case 20:
				drawLogoAnimated();
				if (bagOpen) {
					drawBagItems();
				}
				if (tipActive || paused) {
					drawTipBox();
				}
				// In the menu, the paused dialog takes input first, then the open bag, then the
				// main menu. Only one handler runs per frame, while the drawing above stacks in
				// layers.
				if (paused) {
					handleDialogStep();
					break;
				}
				if (bagOpen) {
					handleBagInput(bagSide);
					break;
				}
				handleMainMenuInput();
				break;
			case 21:
				drawPagedDialog();
				handlePagedInput();
				break;
			case 22:
				drawPublisherSplash();
				handleSelectKey();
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
					drawLoadingScreen();
					loadStep();
				}
				break;
			case 80:
				paintMenu();
				handleMenuInput();
				break;
			case 90:
				drawPanelView();
				if (tipActive || paused) {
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
}
