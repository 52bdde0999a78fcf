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
public final class GameScreen extends Canvas implements Runnable {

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
     * The left soft key opens the task menu only while player.drawWidth is positive. If the key is
     * pressed while drawWidth is 0 or less, control falls through to the cancel-key check.
     */
    private void buildTeamLists() {
        if (consumeRequest(KEY_LEFTSOFT) && player.drawWidth > 0) {
			mainQuestIds = new Vector();
			sideQuestIds = new Vector();
			// Tasks in states other than 2 or 3, or without either title prefix, are left out.
			// Once a list holds three ids, further matches of that kind are dropped.
			for (int i = 0; i < chatLog.size(); i++) {

				// For example the entry "12" reads taskStates[12] and QuestData.questTable[12][0].
				final int j = Integer.parseInt((String) chatLog.elementAt(i));

				if (taskStates[j] == 2 || taskStates[j] == 3) {

					if (QuestData.questTable[j][0].startsWith("(主)")) {

						if (mainQuestIds.size() < 3)
							mainQuestIds.addElement(Integer.toString(j));

					} else if (QuestData.questTable[j][0].startsWith("(支)")) {

						if (sideQuestIds.size() < 3)
							sideQuestIds.addElement(Integer.toString(j));
					}
				}
			}

			bagActive = false;
			itemMenuOpen = false;
			questListOpen = false;
			panelTab = (byte) (0);
            // The inventory capacity is set before the screen changes, so screen 90 starts with
            // maxSlots.
            map.setCapacity(map.maxSlots);
			changeScreen((byte) 90);
			return;
		}
        if (consumeRequest(keyRightSoft)) {
            pauseMenuIndex = (byte) 0;
			changeScreen((byte) 80);
		}
	}

    private void handleInput2() {
        // During a conversation, input passes only when dialogStep is 5 to 8. A value of 4 or 9
        // blocks everything below, including the soft-key menus.
        if (!player.actionLocked && !paused && !subMenuOpen && !awaitingConfirm && !taskMenuOpen && !npcMenuOpen
                && (!busy || dialogStep >= 5 && dialogStep < 9)) {
            // The activeTrigger > -1 test guards the triggerFlags index; a negative activeTrigger
            // skips straight to movement handling.
            if (activeTrigger > -1 && triggerFlags[activeTrigger]) {
                if (activeTrigger == 6) {
                    if (consumeRequest(KEY_FIRE)) {
                        openSubMenu();
                        return;
                    }
                } else if (chatLog.size() <= 0) {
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
                                if (!player.isBusy()) {
                                    runChapterEvent(activeTrigger);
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
                                if (!player.isBusy()) {
                                    runChapterEvent(activeTrigger);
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
                                        if (!player.isBusy()) {
                                            runChapterEvent(activeTrigger);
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
			if(stageData[world.stage][0] == -1){
				player.worldX -= player.speed;
			}else{
                player.setState((byte) 0);
                nDirecton = 0;
			}
		} else if (player.worldX <= 16) {
			if(canScrollRight && stageData[world.stage][5] != -1) {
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
		Enumeration enumAttack = enemies.elements();

		while (enumAttack.hasMoreElements()) {
			Element collAttack = (Element) enumAttack.nextElement();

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
        final boolean isCollectible = projectiles != null && ProjectileManager.bullets.size() > 0;

        if (!isCollectible)
            return;

		gridCounts[0][0] = player.worldX;
        // The y value is the hitbox centre; for example worldY 100 with hitHeight 32 stores 84.
        gridCounts[0][1] = player.worldY - (player.hitHeight / 2);
		gridCounts[0][2] = player.hitWidth;
		gridCounts[0][3] = player.hitHeight;

		projectiles.updateBullets();
		projectiles.drawBullets(graphics);
	}


    private static void clearWaiting() {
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
            String m = (stageDialogs[world.stage][dialogueLine]).substring(textOffset);
            int len = ((screenWidth - margin * 2) * 2 / charWidth) + 1;
            if (m.length() > len) {
                textOffset += len;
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
            boolean k1 = false;
    	// Counts frames while the tip is shown; handleDialogStep reads it to delay dismissal.
    	tipFrames++;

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
    	graphics.setClip(right, top, right1, bottom);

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
                    k1 = true;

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
                    k1 = true;
                } else {

                    // A noticeActive countdown also runs while a message is shown, so the flag clears
                    // after 11 frames either way.
                    if (noticeActive && ++noticeFrames > 10) {
                        noticeActive = false;
                        noticeFrames = 0;
                    }

                    // With right1 of 100 and charWidth 12 the limit is 16 characters; shorter text
                    // is wrapped inside the box and marks it as drawn.
                    if (messageText.length() >= ((right1 * 2) / charWidth))
                        drawDialogText(messageText);
                    else {
                        GameHelper.drawWrappedText(0, messageText, (short) right1, (short) (right), (short) (top), (short) 0,
                                graphics, font);
                        k1 = true;
                    }
				}
            } else if (noticeActive) {
            	if(itemNames[noticeIndex].length() >= ((right1 * 2) / charWidth))
					drawDialogText(itemNames[noticeIndex]);
                else {
                    GameHelper.drawWrappedText(0, itemNames[noticeIndex], (short) right1, (short) (right), (short) (top), (short) 0,
                            graphics, font);
                    k1 = true;
                }

            	if(++noticeFrames > 10){
            	noticeActive = false;
            	noticeFrames = 0;
            	}
			} else {
            	if(questHints[tipIndex].length() >= ((right1 * 2) / charWidth))
					drawDialogText(questHints[tipIndex]);
                else{
                    GameHelper.drawWrappedText(0, questHints[tipIndex], (short) right1, (short) (right), (short) (top), (short) 0,
                            graphics, font);
                    k1 = true;
                }
            }
            // The highlight appears only for hints below 50 that were wrapped in the box, and
            // never while noticeActive is set.
            if (tipIndex < 50 && k1 && !noticeActive) {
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

        final byte tmpFrames = (byte) titleSprite.tileMap[0].length;
        titleSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 0, menuTicks % tmpFrames, 0, graphics);

        Image tmpImage = currentImage;
        if (tmpImage != null) {
            int width = tmpImage.getWidth();
            // The title image holds four equal strips stacked vertically; a height of 80 gives
            // 20-pixel strips, and animFrame 6 selects the strip at y 40.
            int frameHeight = tmpImage.getHeight() >> 2;

            int index = Math.abs(animFrame % 4);

            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawRegion(tmpImage, 0, (index * frameHeight),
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
            titleSprite.drawFrame((screenWidth >> 1), (screenHeight >> 1), 3, blinkFrame2, 0, graphics);

            blinkFrame2++;

            if (blinkFrame2 >= titleSprite.tileMap[3].length) {
                blinkFrame2 = 0;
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

}
