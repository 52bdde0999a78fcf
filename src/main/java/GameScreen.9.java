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
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas implements Runnable {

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
						setPendingArg((byte) 2);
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
						LevelScene.cameraLocked = true;
						clearWaiting();
					}
					break;
				case 2:
					if (LevelScene.cameraLocked) {
						if (enemies.size() <= 1) {
							world.spawnSprite(55, 14, 10, 5, (byte) 1);
							world.spawnSprite(57, 14, 10, 5, (byte) 1);
							LevelScene.cameraLocked = false;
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
						LevelScene.cameraLocked = true;
						clearWaiting();
					}
					
					break;
				case 3:
					if (LevelScene.cameraLocked) {
						if (enemies.size() <= 1) {
							LevelScene.cameraLocked = false;
							setPendingArg((byte) 2);
							// Resetting dialogStep to 0 leaves the shared counter at the start for
							// the next stage, and the flag ends this script.
							dialogStep = 0;
							stageScriptDone[world.stage] = true;
						}
						break;
					}
					if (world.scrollX >= 700) {
						LevelScene.cameraLocked = true;
						clearWaiting();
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
						if (!LevelScene.cameraLocked) {
							requestScreen((byte) 0, (byte) 0);
							LevelScene.cameraLocked = true;
							clearWaiting();
							player.setState((byte) 0);
							world.spawnSprite(28, 12, 10, 5, (byte) 1);
							world.spawnSprite(30, 12, 10, 5, (byte) 1);
							world.spawnSprite(32, 12, 10, 5, (byte) 1);
						} else if (enemies.size() <= 1) {
							world.spawnSprite(42, 12, 10, 5, (byte) 1);
							world.spawnSprite(36, 12, 10, 5, (byte) 1);
							LevelScene.cameraLocked = false;
							setPendingArg((byte) 2);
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
							clearWaiting();
						} else if (enemies.size() <= 1) {
							LevelScene.cameraLocked = false;
							setPendingArg((byte) 2);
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
							clearWaiting();
						} else if (enemies.size() <= 1) {
							player.setFacing(true);
							player.setState((byte) 0);
							LevelScene.cameraLocked = false;
							setPendingArg((byte) 2);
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
						clearWaiting();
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
						setPendingArg((byte) 2);
						dialogStep++;
						break;
					}
					break;
				case 1:
					if (world.scrollX >= 100) {
						clearWaiting();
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
						clearWaiting();
						dialogStep++;
					}
					break;
				case 4:
					if (enemies.size() <= 3) {
						LevelScene.cameraLocked = false;
						setPendingArg((byte) 2);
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
								clearWaiting();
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
							LevelScene.cameraLocked = false;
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
								clearWaiting();
								requestScreen((byte) 0, (byte) 2);
								dialogStep++;

							}
						}
						break;
					case 2:
						if (!awaitingConfirm) {
							// drawWidth is restored to baseWidth before the current enemy is put in
							// state 64.
							player.drawWidth = player.baseWidth;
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
						// once drawWidth is 50 or less.
						if (player.drawWidth <= player.baseWidth >> 1) {
							if (!hasTargets) {
								setRenderEnabled(false);
								hasTargets = true;
							} else {
								if (LevelScene.cameraLocked) {
									LevelScene.cameraLocked = false;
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
						clearWaiting();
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
						clearWaiting();
						pvpFlag = true;
					}
				} else if (crushCount == 2) {
					if (world.scrollX > 1428 && !pvpFlag) {
						world.spawnSprite(100, 15, 19, 5, (byte) 2);
						world.checkCameraBounds(1356, 1600);
						clearWaiting();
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
						player.drawWidth = player.baseWidth;
						player.scaleNum = player.baseHeight;
						showOverlay((byte) 0, (byte) 20, new StringBuffer("使用  ").append(map.itemNames[15]).toString());

					} else {
						// From stage 7 on, an item of type 9 is removed, scaleNum is kept and
						// drawWidth becomes baseWidth / 50, at least 1: baseWidth 40 gives 0,
						// raised to 1.
						if (world.stage >= 7) {
							map.removeItemType((byte) 9);
							short w = player.scaleNum;
							player.resetStats();
							player.setState((byte) 0);
							player.drawWidth = (byte) (player.baseWidth / 50);
							player.scaleNum = (short) w;
							if (player.drawWidth < 1) {
								player.drawWidth = 1;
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
		// ticks later the player respawns, losing 50 drawWidth.
		if (LevelScene.cameraLocked) {

			frameTimer++;
			if (frameTimer > 8) {
				// Row stage - 1 is used, so stage 2 reads row 1.
				player.worldX = (short) (stageData[world.stage - 1][1] * LevelScene.getTileWidth());
				player.worldY = (short) (stageData[world.stage - 1][2] * LevelScene.getTileHeight());
				LevelScene.cameraLocked = false;
				player.drawWidth -= 50;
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

	public static void spawnSpark(int x, int y) {
		// The counter is increased before use, so the first call draws with 1 and the value mod 6
		// cycles through 0..5.
		backTiles.drawFrame(x, y, 1, ++stateValue % 6, 0, graphics);
		if (stateFlag && stateValue > 12) {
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
	 * Stores the argument as timerMinutes and puts both timers back to 60 and 15.
	 */
	private static void setDifficulty(byte mode) {
		timerMinutes = mode;
		timerSeconds = 60;
		timerTicks = 15;
	}

	public static void spawnDust(int x, int y) {
		// Same cycle as spawnSpark but with its own counter, pendingFlag and player.flagD.
		backTiles.drawFrame(x, y, 2, ++pendingValue % 6, 0, graphics);
		if (pendingFlag && pendingValue > 12) {
			player.flagD = false;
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
		for (; index < map.items.size(); index++) {
			Slot item = (Slot) map.items.elementAt(index);
			if (item.kind == 6 || item.kind == 7 || item.kind == 8) {
				map.removeAt((byte) index);
				if (index > 0) {
					index--;
				}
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
}
