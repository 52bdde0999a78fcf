/*
 * Implements the game's main canvas as a state machine. Each paint call switches on the static
 * `screenState`, draws that screen and then runs its input or update handler. State 70 calls loadStep
 * once per frame, so a loading job spreads its set-up over many frames, chosen by `loadState` and
 * paced by `loadCounter`. The world, player, inventory and object lists are static fields shared
 * by every handler. They are created during loading and torn down in resetAll. Key events are
 * turned into `currentKey` through mapKey, and handleKeys turns pending keys into player actions.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

import java.util.Vector;

public final class GameScreen extends Canvas implements Runnable {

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
						events = null;
						events = new Vector<>();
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
					events = new Vector<>();
					obstacles = new Vector<>();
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
					map = new Inventory();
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
						map.loadItems(map.startingItems);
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
		clearWaiting();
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
		clearWaiting();
		if (world != null) {
			world.reset();
			world = null;
		}
		if (events != null) {
			events = null;
		}
		if (player != null) {
			player.reset();
			player = null;
		}
		if (map != null) {
			map.items.removeAllElements();
			map = null;
		}
		if (obstacles != null) {
			PlayerEffects.unload();
			obstacles = null;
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
		if ((player.kind == 2 || player.kind == 3) && player.drawWidth > 0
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
	 * The selection is cleared only when useCharm reports success. A failed use keeps the item
	 * selected.
	 */
	private static void pickItem() {
		if ((!busy || dialogStep >= 7) && player.lastSkill > -1
				&& map.useCharm(player.lastSkill, player)) {
			player.lastAction = -1;
			player.lastSkill = -1;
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
		// calls selectAction with the current state. Until then, the black prompt screen is drawn.
		if (hidden) {
			if (consumeRequest(KEY_FIRE) || consumeRequest(fire)
					|| GameHelper.isPointInRect(clickX, clickY, 0, 0, screenWidth, screenHeight)) {
				hidden = false;
				selectAction(screenState);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xFFFFFF);
			g.drawString("点击继续", screenWidth >> 1, screenHeight >> 1, 17);
		} else {
			// Only the first paint's context is stored. Later frames reapply the font and draw
			// everything through that stored context, not through g.
			if (!fontReady) {
				GameScreen.graphics = g;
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
					handleBagInput(saveMode);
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
				handleMenuInput();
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
				handleInput3();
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
