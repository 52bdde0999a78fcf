/**
 * Runs a scripted tutorial, the town dialog menu and the task rewards for the game screen, and
 * draws part of its HUD. updateStoryFlow is called once per tick and moves a static step counter
 * forward. Most steps wait while paused until a key request is consumed, then let the player
 * animate for a set number of ticks, pause again and bump tipIndex. handleInput and
 * drawDialogMenu share lineIndex and the option row chosen by choiceIndex plus activeTrigger.
 * completeTask grants the reward for selectedQuest and marks it in taskStates. Nearly all state is
 * static and shared with the player, inventory and world objects, so those must be set before any
 * method runs.
 */
public final class GameScreen extends Canvas implements Runnable {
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
            player.setDirection(true);
            player.setState((byte)3);
         }

         if (paused) {
            break;
         }

         ++frameTimer;
         player.step();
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
            player.setDirection(false);
            player.setState((byte)2);
         }

         if (paused) {
            break;
         }

         ++frameTimer;
         // In step 1 the player moves on ticks 1 to 5 and stands with direction true on ticks 6
         // and 7. The step ends when frameTimer reaches 8.
         if (frameTimer < 6) {
            player.step();
         } else {
            player.setDirection(true);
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
               player.skillId = 9;
            } else {
               player.skillId = 8;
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
         // fixes the direction before setting skillId.
         if (paused && consumeRequest((byte)51)) {
            paused = false;
            player.setDirection(true);
            player.setState((byte)6);
            player.skillId = 15;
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
            player.setDirection(false);
            player.setState((byte)6);
            player.skillId = 14;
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
         armTimerA(true);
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

         // Until the player reaches x 450, setPendingArg(2) is called on every tick. Once the
         // player is there, the screen request is repeated each tick, and the step moves on only
         // through the confirm branch above.
         if (player.posX < 450) {
            setPendingArg((byte)2);
            break;
         }

         armTimerB(true);
         requestScreen((byte)1, (byte)1);
         clearWaiting();
         player.setDirection(true);
         player.setState((byte)0);
         break;
      case 9:
         // Walks the player right until posX passes 530. State 3 is set again only when
         // lastKeyCode differs from 3.
         if (player.posX <= 530) {
            if (player.lastKeyCode != 3) {
               player.setState((byte)3);
            }

            player.step();
            break;
         }

         ++dialogStep;
         player.setState((byte)0);
         showOverlay((byte)1, (byte)5, null);
         break;
      // Steps 10 to 14, 15 to 19 and 20 to 24 are three rounds of the same code. Each round holds
      // four key-triggered actions, and each action lasts player.actionFrames ticks.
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
         // The length comes from player.actionFrames, not a constant. If it is 1, the action ends
         // on the first counted tick.
         if (frameTimer < player.actionFrames) {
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
         if (frameTimer < player.actionFrames) {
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
         if (frameTimer < player.actionFrames) {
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
         if (frameTimer < player.actionFrames) {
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
               player.screenState = 1;
               // The state is chosen by facing: 0 when facingLeft is true, otherwise 1.
               // screenState is forced to 1 first.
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
            armTimerA(true);
            setPendingArg((byte)2);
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

   private void handleInput() {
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
                  if (map.addItem(9, 1)) {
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
               this.continueGame(true);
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
            if (!map.addItem(6, 1)) {
               return;
            }
            break;
         case 3:
            // Needs at least two free slots before it adds two items. With maxSlots 20 it goes on
            // only while 17 or fewer slots are used, and otherwise shows overlay 1 and leaves the
            // task unrewarded.
            if (map.items.size() >= map.maxSlots - 2) {
               showOverlay((byte)0, (byte)1, null);
               return;
            } else {
               map.addItem(0, 2);
               map.addItem(3, 2);
            }
            break;
         case 4:
            player.questFlags[0] = true;
            break;
         case 5:
            player.gold += 1000;
            break;
         case 6:
            // Drops inventory slots whose kind is 10 before setting quest flag 1.
            for (int index = 0; index < map.items.size(); ++index) {
               Slot slot = (Slot)map.items.elementAt(index);
               if (slot.kind == 10) {
                  map.items.removeElementAt(index);
               }
            }

            player.questFlags[1] = true;
            break;
         case 7:
            for (int index = 0; index < map.items.size(); ++index) {
               Slot slot = (Slot)map.items.elementAt(index);
               if (slot.kind == 11) {
                  map.items.removeElementAt(index);
               }
            }

            map.addItem(0, 1);
            break;
         case 8:
            for (int index = 0; index < map.items.size(); ++index) {
               Slot slot = (Slot)map.items.elementAt(index);
               if (slot.kind == 11 && slot.count >= 10) {
                  map.items.removeElementAt(index);
               }
            }

            // Grows the bag by five slots. Both maxSlots and the inventory's own capacity are
            // updated.
            map.maxSlots += 5;
            map.setCapacity(map.maxSlots);
            break;
         case 9:
            player.questFlags[2] = true;
            break;
         case 10:
            map.maxSlots += 5;
            map.setCapacity(map.maxSlots);
            break;
         case 12:
            if (!map.addItem(0, 1)) {
               return;
            }
            break;
         case 13:
            if (!map.addItem(1, 3)) {
               return;
            }
            break;
         case 14:
            if (!map.addItem(2, 5)) {
               return;
            }
            break;
         case 15:
            if (!map.addItem(25, 1)) {
               return;
            }
            break;
         case 16:
            // Takes item 25, which stage 15 handed out, before granting five more slots.
            map.removeItemType((byte)25);
            map.maxSlots += 5;
            map.setCapacity(map.maxSlots);
            break;
         case 17:
            if (map.items.size() >= map.maxSlots - 2) {
               showOverlay((byte)0, (byte)1, null);
               return;
            }

            map.addItem(26, 1);
            map.addItem(7, 1);
            player.bonusItemReceived = true;
            break;
         case 18:
            player.questFlags[3] = true;
            break;
         case 19:
            player.questFlags[4] = true;
            break;
         case 20:
            player.questFlags[5] = true;
            break;
         case 21:
            if (!map.addItem(8, 1)) {
               return;
            }
            // Unlimited mana is granted only when item 8 fits. If it does not fit, the method
            // returns before any state changes.
            player.unlimitedMana = true;
            break;
         case 22:
            player.questFlags[6] = true;
            break;
         case 23:
            player.questFlags[7] = true;
            break;
         case 24:
            player.questFlags[8] = true;
            break;
         case 25:
            // Items 20, 21, 22 and 26 are exchanged for item 23. Stage 26 then trades 23 for 24,
            // and stage 28 removes 24.
            map.removeItemType((byte)20);
            map.removeItemType((byte)21);
            map.removeItemType((byte)22);
            map.removeItemType((byte)26);
            map.addItem(23, 1);
            break;
         case 26:
            map.removeItemType((byte)23);
            map.addItem(24, 1);
            break;
         case 27:
            break;
         case 28:
            map.removeItemType((byte)24);
            break;
         case 29:
            startStage(20);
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

         // The experience value is passed to addGold. After that the stage is marked 5 and both
         // level lists are rebuilt.
         addGold(experience);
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
      this.drawStatusBar();
      uiSprites.drawFrame(screenWidth / 2, screenHeight, 1, 0, 0, graphics);
      uiSprites.drawFrame(screenWidth, 0, 2, 0, 0, graphics);
      drawIcons(0, 0, (byte)1);
      if (player.lastSkill > -1) {
         // The icon x is (screenWidth + 79) >> 1, which is 159 for a width of 240. Nothing is
         // drawn while lastSkill is -1.
         Inventory.drawIcon(graphics, (short)(screenWidth + 79 >> 1), (short)(screenHeight - 13), player.lastSkill, player.lastAction);
      }

      // Animation 3 of uiSprites and animation specialAnimId of battleIcons share the frame counter
      // stateTimer, so both advance in lockstep.
      if (this.specialAnimActive) {
         int frameCount = uiSprites.tileMap[3].length;
         uiSprites.drawFrame(screenWidth, 0, 3, stateTimer, 0, graphics);
         battleIcons.drawFrame(screenWidth, 0, this.specialAnimId, stateTimer, 0, graphics);
         // Three frames before the end, screenState cycles. Without unlimitedMana it goes 0 to 1
         // to 0; with it, it goes 0 to 1 to 2 to 0. The player is then reset to state 1 or 0 by
         // facing.
         if (stateTimer == frameCount - 3) {
            if (!player.unlimitedMana && player.screenState == 1) {
               player.screenState = 0;
            } else if (player.screenState < 2) {
               ++player.screenState;
            } else {
               player.screenState = 0;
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

   private void drawStatusBar() {
      // The four gauges are drawn in value and maximum pairs, hp first and mp second. The true or
      // false flag tells each value call from its maximum call.
      GameHelper.drawNumberCompact(48, 10, 5, player.hp, uiSprites, 37, true, graphics);
      GameHelper.drawNumberCompact(61, 10, 5, player.hpMax, uiSprites, 37, false, graphics);
      GameHelper.drawNumberCompact(74, 24, 5, player.mp, uiSprites, 48, true, graphics);
      GameHelper.drawNumberCompact(87, 24, 5, player.mpMax, uiSprites, 48, false, graphics);
      graphics.setClip(0, 0, screenWidth, 40);
      // gaugeLength is passed to both drawTicks and drawGrid.
      drawTicks(34, 5, this.gaugeLength);
      drawGrid(39, 18, this.gaugeLength);
      drawLevelNumber(27, 22);
   }
}
