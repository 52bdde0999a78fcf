/*
 * Drives each stage's scripted events once per frame, keeping progress in shared static fields
 * such as dialogStep, frameTimer, World.cameraLocked and the enemies list. A typical step waits
 * for a scroll threshold, then locks the camera and spawns a wave through world.spawnSprite. It
 * then waits for the enemy count to fall to a limit before unlocking and advancing dialogStep. The
 * last step sets the stage's eventEnabled entry, which stops the script. After the stage switch, a
 * shared death check either revives the player by using up an item or opens an overlay. Small
 * static helpers draw looping tile-frame effects, a full-screen flash, a back button and the level
 * number, and reset player and inventory state.
 */
import java.util.Vector;

import com.game.platform.ui.GameCanvas;
import com.game.platform.ui.Graphics;

public final class GameScreen extends GameCanvas implements Runnable {
	/**
	 * Indexed by world.stage; once an entry is true, updateStage skips both that stage's script
	 * and the death check.
	 */
	private boolean[] eventEnabled;
	/**
	 * Read by drop() at row stage - 1: columns 1 and 2 are the respawn tile column and row,
	 * multiplied by the tile size.
	 */
	private short[][] itemData;
	/**
	 * Advanced by spawnSpark and spawnDust; the value mod 6 picks the frame, and a value above 12
	 * lets the matching flag clear a player flag.
	 */
	private static int fadeCounter;
	private static int shakeCounter;

	// Runs the scripted events of the current stage until the stage is marked done.
	private void updateStage() {
		// Everything below, including the death check, runs only while this stage's entry is still
		// false.
		if (!eventEnabled[world.stage]) {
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
						World.cameraLocked = true;
					}
					if (enemies.size() <= 1) {
						World.cameraLocked = false;
						setPendingArg((byte) 2);
						dialogStep++;
						break;
					}
					break;
				case 1:
					if (World.cameraLocked) {
						if (enemies.size() <= 1) {
							// This spawn happens as the camera unlocks, so these enemies are met
							// while moving on.
							world.spawnSprite(48, 14, 10, 5, (byte) 1);
							World.cameraLocked = false;
							setPendingArg((byte) 2);
							dialogStep++;
						}
						break;
					}
					if (world.scrollX >= 225) {
						armTimerA(true);
						world.spawnSprite(31, 14, 10, 5, (byte) 1);
						world.spawnSprite(30, 14, 10, 5, (byte) 1);
						world.spawnSprite(16, 14, 10, 5, (byte) 1);
						World.cameraLocked = true;
						clearBusy();
					}
					break;
				case 2:
					if (World.cameraLocked) {
						if (enemies.size() <= 1) {
							world.spawnSprite(55, 14, 10, 5, (byte) 1);
							world.spawnSprite(57, 14, 10, 5, (byte) 1);
							World.cameraLocked = false;
							setPendingArg((byte) 2);
							dialogStep++;
						}
						break;
					}
					if (world.scrollX >= 520) {
						armTimerA(true);
						world.spawnSprite(35, 14, 10, 5, (byte) 1);
						world.spawnSprite(38, 14, 10, 5, (byte) 1);
						world.spawnSprite(51, 14, 10, 5, (byte) 1);
						world.spawnSprite(48, 14, 10, 5, (byte) 1);
						World.cameraLocked = true;
						clearBusy();
					}
					
					break;
				case 3:
					if (World.cameraLocked) {
						if (enemies.size() <= 1) {
							World.cameraLocked = false;
							setPendingArg((byte) 2);
							// Resetting dialogStep to 0 leaves the shared counter at the start for
							// the next stage, and the flag ends this script.
							dialogStep = 0;
							eventEnabled[world.stage] = true;
						}
						break;
					}
					if (world.scrollX >= 700) {
						World.cameraLocked = true;
						clearBusy();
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
				// Falls are checked only at scroll 190 or less; past that point the locked arenas
				// take over.
				if (world.scrollX <= 190) {
					drop();
				}
				switch (dialogStep) {
				case 0:
					// Each stage 3 step uses one threshold twice: the first frame past it,
					// unlocked, locks and spawns; later locked frames wait for at most one enemy.
					if (world.scrollX >= 190) {
						if (!World.cameraLocked) {
							requestScreen((byte) 0, (byte) 0);
							World.cameraLocked = true;
							clearBusy();
							player.setState((byte) 0);
							world.spawnSprite(28, 12, 10, 5, (byte) 1);
							world.spawnSprite(30, 12, 10, 5, (byte) 1);
							world.spawnSprite(32, 12, 10, 5, (byte) 1);
						} else if (enemies.size() <= 1) {
							world.spawnSprite(42, 12, 10, 5, (byte) 1);
							world.spawnSprite(36, 12, 10, 5, (byte) 1);
							World.cameraLocked = false;
							setPendingArg((byte) 2);
							dialogStep++;
						}
					}
					break;
				case 1:
					if (world.scrollX >= 470) {
						if (!World.cameraLocked) {
							world.spawnSprite(32, 0, 10, 5, (byte) 2);
							world.spawnSprite(38, 0, 10, 5, (byte) 2);
							World.cameraLocked = true;
							clearBusy();
						} else if (enemies.size() <= 1) {
							World.cameraLocked = false;
							setPendingArg((byte) 2);
							dialogStep++;
							world.spawnSprite(55, 12, 10, 5, (byte) 1);
							world.spawnSprite(58, 12, 10, 5, (byte) 1);
						}
					}
					break;
				case 2:
					if (world.scrollX >= 680) {
						if (!World.cameraLocked) {
							world.spawnSprite(48, 0, 10, 5, (byte) 2);
							World.cameraLocked = true;
							clearBusy();
						} else if (enemies.size() <= 1) {
							player.setFacing(true);
							player.setState((byte) 0);
							World.cameraLocked = false;
							setPendingArg((byte) 2);
							dialogStep = 0;
							eventEnabled[world.stage] = true;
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
					if (!World.cameraLocked) {
						World.cameraLocked = true;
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
						World.cameraLocked = false;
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
					if (!World.cameraLocked) {
						World.cameraLocked = true;
						clearBusy();
						requestScreen((byte) 0, (byte) 0);
						break;
					}
					// Stage 5 spawns each wave once three or fewer enemies remain, so the field is
					// refilled rather than cleared.
					if (enemies.size() <= 3) {
						world.spawnSprite(24, 18, 10, 5, (byte) 1);
						world.spawnSprite(32, 18, 10, 5, (byte) 1);
						world.spawnSprite(35, 18, 11, 5, (byte) 1);
						World.cameraLocked = false;
						setPendingArg((byte) 2);
						dialogStep++;
						break;
					}
					break;
				case 1:
					if (world.scrollX >= 100) {
						clearBusy();
						dialogStep++;
					}
					break;
				case 2:
					if (enemies.size() <= 3) {
						world.spawnSprite(50, 18, 10, 5, (byte) 1);
						world.spawnSprite(45, 18, 10, 5, (byte) 1);
						world.spawnSprite(54, 18, 11, 5, (byte) 1);
						world.spawnSprite(56, 18, 11, 5, (byte) 1);
						World.cameraLocked = false;
						setPendingArg((byte) 2);
						dialogStep++;
						break;
					}
					// Until the wave condition is met, checkCameraBounds gets the range 100..400
					// every frame.
					world.checkCameraBounds(100, 400);
					break;
				case 3:
					if (world.scrollX >= 600) {
						clearBusy();
						dialogStep++;
					}
					break;
				case 4:
					if (enemies.size() <= 3) {
						World.cameraLocked = false;
						setPendingArg((byte) 2);
						eventEnabled[world.stage] = true;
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
							World.cameraLocked = false;
							setPendingArg((byte) 2);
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
								clearBusy();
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
								if (World.cameraLocked) {
									World.cameraLocked = false;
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
							startStage(15);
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
							startStage(20);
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
							int i = !player.facingRight ? -1 : 1;
							world.spawnSprite(i * 50 + player.worldX, player.worldY, 30, 5, (byte) 0);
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
							World.cameraLocked = false;
							setPendingArg((byte) 2);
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
								clearBusy();
								requestScreen((byte) 0, (byte) 2);
								dialogStep++;

							}
						}
						break;
					case 2:
						if (!awaitingConfirm) {
							// scaleNum is restored to baseWidth before the current enemy is put in
							// state 64.
							player.scaleNum = player.baseWidth;
							setRenderEnabled(false);
							((Enemy) currentEnemy).changeState((byte) 64);
							dialogStep++;
						}
						break;
					case 3:
						if (enemies.size() <= 0) {
							startStage(10);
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
						// Shifting by one halves baseWidth: with baseWidth 100, the step proceeds
						// once scaleNum is 50 or less.
						if (player.scaleNum <= player.baseWidth >> 1) {
							if (!hasTargets) {
								setRenderEnabled(false);
								hasTargets = true;
							} else {
								if (World.cameraLocked) {
									World.cameraLocked = false;
								}

								if (((Enemy) enemies.elementAt(0)).screenX >= 16 && ((Enemy) enemies.elementAt(0)).screenX < screenWidth - 16) {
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
							startStage(10);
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
							startStage(20);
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
						// neither branch runs again, and opens overlay 0 at defaultSlot.
						clearFlags();
						mode = 1;
						setOverlay((byte) 0, defaultSlot);
						return;
					}
				}
				break;
			case 8:
				// Every 30 frames a status is drawn at screen centre with 15 plus the
				// rollPercent(50) result as its byte.
				if (animFrame % 30 == 0) {
					byte b = (byte) GameHelper.rollPercent(50);
					drawStatus(screenWidth / 2, (byte) (15 + b));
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
					int minB = 10;
					int maxB = 12;
					int maxY = 12;

					if (dialogStep > 15) {
						minB = 15;
						maxB = 18;
					} else if (dialogStep > 10) {
						minB = 15;
						maxB = 17;
					} else if (dialogStep > 5) {
						minB = 16;
						maxB = 17;
					} else if (dialogStep > 2) {
						minB = 10;
						maxB = 12;
					} else {
						minB = 10;
						maxB = 11;
						maxY = 11;
					}
					// Each draw comes from 10..maxY or minB..maxB: with dialogStep 6, ranges
					// 10..12 or 16..17.
					byte b = (byte) GameHelper.randomInEitherRange(10, maxY, minB, maxB);
					byte y = (byte) GameHelper.randomInEitherRange(10, maxY, minB, maxB);
					// A second draw of 16 is replaced by one from 10..12 or 15..16.
					if (y == 16) {
						y = (byte) GameHelper.randomInEitherRange(10, 12, 15, 16);
					}
					int flag_3gpp;
					// The fourth spawn argument rises with the wave count: 2 below 4, 3 below 8, 4
					// below 12, otherwise 5.
					if (dialogStep < 4) {
						flag_3gpp = 2;
					} else if (dialogStep < 8) {
						flag_3gpp = 3;
					} else if (dialogStep < 12) {
						flag_3gpp = 4;
					} else if (dialogStep < 15) {
						flag_3gpp = 5;
					} else {
						flag_3gpp = 5;
					}

					dialogStep++;
					// A draw of zero or less spawns nothing for that slot.
					if (b > 0) {
						
						world.spawnSprite(17, 17, b, flag_3gpp, (byte) 1);
					}
					if (y > 0) {
						
						world.spawnSprite( 4, 17, y, flag_3gpp, (byte) 3);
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
					setOverlay((byte) 0, defaultSlot);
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
					int k = animFrame % 400;
					if (k == 0) {
						int i = GameHelper.randomInEitherRange(15, 20, 29, 48);
						world.spawnSprite(i, 15, 17, 6, (byte) 1);
					} else if (k == 200) {
						int i = GameHelper.randomInEitherRange(62, 81, 89, 99);
						world.spawnSprite(i, 15, 17, 6, (byte) 1);
					}
				}
				break;
			case 14:
				// crushCount chooses one of three arenas; pvpFlag records that the arena's enemy
				// has spawned so the spawn happens only once.
				if (crushCount == 0) {
					if (world.scrollX > 240 && !pvpFlag) {
						world.spawnSprite(27, 15, 19, 4, (byte) 2);
						clearBusy();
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
						World.cameraLocked = true;
						clearBusy();
						pvpFlag = true;
					}
				} else if (crushCount == 2) {
					if (world.scrollX > 1428 && !pvpFlag) {
						world.spawnSprite(100, 15, 19, 5, (byte) 2);
						world.checkCameraBounds(1356, 1600);
						clearBusy();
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
					if (map.removeItemType((byte) 15)) {
						attackFlag = true;
						player.resetStats();
						player.setState((byte) 39);
						player.scaleNum = player.baseWidth;
						player.heightNum = player.baseHeight;
						showOverlay((byte) 0, (byte) 20, new StringBuffer("使用  ").append(map.itemNames[15]).toString());

					} else {
						// From stage 7 on, an item of type 9 is removed, heightNum is kept and
						// scaleNum becomes baseWidth / 50, at least 1: baseWidth 40 gives 0,
						// raised to 1.
						if (world.stage >= 7) {
							map.removeItemType((byte) 9);
							short w = player.heightNum;
							player.resetStats();
							player.setState((byte) 0);
							player.scaleNum = (byte) (player.baseWidth / 50);
							player.heightNum = (short) w;
							if (player.scaleNum < 1) {
								player.scaleNum = 1;
							}
							if (world.stage == 7) {
								setOverlay((byte) 8, defaultSlot);
							} else {
								setOverlay((byte) 1, defaultSlot);
							}
						} else {
							// Earlier stages open overlay 0 at menuPos.
							setOverlay((byte) 0, menuPos);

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
		// ticks later the player respawns, losing 50 scaleNum.
		if (World.cameraLocked) {

			frameTimer++;
			if (frameTimer > 8) {
				// Row stage - 1 is used, so stage 2 reads row 1.
				player.worldX = (short) (itemData[world.stage - 1][1] * World.getTileWidth());
				player.worldY = (short) (itemData[world.stage - 1][2] * World.getTileHeight());
				World.cameraLocked = false;
				player.scaleNum -= 50;
				player.startCooldown();
			}

		} else {
			// Requiring worldX >= 0 keeps a player already moved to -50 from triggering this
			// again.
			if (player.worldY >= screenHeight - 35 && player.worldX >= 0) {
				Actor.spawnEffect(player.worldX, player.worldY, (byte) 0, (byte) 7);
				player.worldX = -50;
				World.cameraLocked = true;
				frameTimer = 0;
			}
		}
	}

	public static void spawnSpark(int x, int y) {
		// The counter is increased before use, so the first call draws with 1 and the value mod 6
		// cycles through 0..5.
		backTiles.drawFrame(x, y, 1, ++fadeCounter % 6, 0, graphics);
		if (pauseFlag && fadeCounter > 12) {
			player.flagC = false;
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
	 * Stores the argument as battleSpeed and puts both timers back to 60 and 15.
	 */
	private static void setDifficulty(byte mode) {
		battleSpeed = mode;
		autoSaveSeconds = 60;
		countdownSeconds = 15;
	}

	public static void spawnDust(int x, int y) {
		// Same cycle as spawnSpark but with its own counter, exitFlag and player.flagD.
		backTiles.drawFrame(x, y, 2, ++shakeCounter % 6, 0, graphics);
		if (exitFlag && shakeCounter > 12) {
			player.flagD = false;
		}
	}

	/**
	 * The image is fetched while the /Menu pack is open; beginLoad and endLoad bracket the open
	 * and close.
	 */
	private void loadMenuResources() {
		beginLoad(resources);
		resources.open("/Menu");
		menuSprite = new SpriteSheet(resources, 16);
		menuSprite.setImage(resources.getImage(22));
		resources.close();
		endLoad(resources);
	}

	private static void drawGlow(int x, int y) {
		// Cycles through seven frames, increasing glowCounter before each draw.
		backTiles.drawFrame(x, y, 16, ++glowCounter % 7, 0, graphics);
	}

	private void releaseSprites() {
		loadStep = 0;
		backSprite = null;
		if (frontSprite != null) {
			frontSprite = null;
		}
	}

	private static void drawBackButton(int x, int y) {
		// The clip covers the 20x20 square around the centre, so only the radius-10 circle and its
		// label are drawn.
		graphics.setClip(x - 10, y - 10, 20, 20);
		GameHelper.drawCircle(4271139, x, y, 10, graphics);
		graphics.setColor(15982539);
		graphics.drawString("返回", x, y - 5, 17);
	}

	// Clears the player's effect flags and drops items of types 6, 7 and 8.
	private static void clearFlags() {
		// After removeSlot, stepping index back lets the loop look again at the element that moved
		// into that slot.
		int index = 0;
		for (int i = 0; i < player.effectFlags.length; i++) {
			player.effectFlags[i] = false;
		}
		player.effectFlagB = false;
		player.effectFlagC = false;
		for (; index < map.items.size(); index++) {
			Item item = (Item) map.items.elementAt(index);
			if (item.type == 6 || item.type == 7 || item.type == 8) {
				map.removeSlot((byte) index);
				if (index > 0) {
					index--;
				}
			}
		}
	}

	private static void drawLevelNumber(int x, int y) {
		// Single-digit levels start 3 pixels further left than two-digit ones.
		if (player.level > 9) {
			GameHelper.drawNumber(x, y, 5, player.level, digitSprites, 37, true, graphics);
		} else {
			GameHelper.drawNumber(x - 3, y, 5, player.level, digitSprites, 37, true, graphics);
		}
	}

	/**
	 * Frame count for periodic spawns: stage 8 every 30, stage 10 every 200, stage 12 at 0 and 200
	 * of each 400.
	 */
	public static int animFrame = 0;

	/**
	 * Picks the stage 6 branch: 2 and 0 run scripts, and branch 0 sets 1 at its end so neither
	 * runs again.
	 */
	public static byte mode = 0;

	/**
	 * Sized by QuestData.transitionCount; read by checkQuest and the stage 12 stop condition.
	 */
	public static byte[] taskStates = new byte[QuestData.transitionCount];

	public boolean hasTargets;
	private static boolean pauseFlag;
	private static boolean exitFlag;
	/**
	 * Stage 6 steps wait for this to be false before moving past a screen request.
	 */
	public static boolean awaitingConfirm = false;
	private static boolean inputEnabled = true;
	public static byte defaultSlot = 3;
	public static byte crushCount = 0;
	public static boolean pvpFlag = false;
	public static boolean attackFlag = false;
	/**
	 * In stage 6, mode 2, steps wait for this to be 2000 or less; steps 3 to 5 set it to 5000 or
	 * 2000.
	 */
	public static int rankingScore = 0;
	public static boolean arenaEntered = false;
	public static boolean friendFlag = false;
	/**
	 * While true, flashScreen draws and increases flashCounter until it exceeds flashLimit.
	 */
	public static boolean flashing = false;
	public static int flashCounter = 0;
	public static int flashLimit = 0;

	public static Graphics graphics;
	public static int screenWidth;
	public static int screenHeight;
	public static Player player;
	public static Inventory map;
	public static Vector enemies;
	public static SpriteSheet backTiles;
	public static SpriteSheet digitSprites;
	/**
	 * Step counter shared by every stage script; stage 11 uses it as its wave count.
	 */
	public static byte dialogStep;
	/**
	 * Tick counter shared by drop(), the stage 4 delay and the stage 11 wave delay.
	 */
	public static byte frameTimer;
	public static World world;
	public static SpriteSheet menuSprite;
	public static Entity currentEnemy;
	private static int glowCounter;
	private static int loadStep = 0;
	private static byte menuPos = 4;
	private static byte battleSpeed = 2;
	private static byte autoSaveSeconds = 60;
	private static byte countdownSeconds = 15;
	public SpriteSheet frontSprite;
	public SpriteSheet backSprite;
	public ResourcePack resources;
}
