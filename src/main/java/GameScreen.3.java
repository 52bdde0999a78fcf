/*
 * Holds the game's shared state in static fields: graphics, font, screen size, player, item list,
 * enemies, events, sprites and task progress. Task progress lives in taskStates: tryActivateTask
 * records in-game events and sets flags, and tryCompleteTask checks each task's condition and
 * moves it from state 2 to state 3. Input arrives as one pending key in currentKey, which
 * consumeRequest reads and resets to KEY_NONE. changeScreen sets screenState, can start a
 * transition, and picks music through selectAction. The sprite loaders open "/System" only the
 * first time they run.
 */
import java.util.Enumeration;
import java.util.Vector;

/**
 * Runs as a Runnable canvas; almost all game state is static and shared by every instance, and
 * only the menu, cursor and timer fields are per instance.
 */
public final class GameScreen extends Canvas implements Runnable {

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
               setDifficulty((byte)2);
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
            if (map.items.size() == 0) {
               return;
            }

            boolean found = false;

            for(int idx = 0; idx < map.items.size(); ++idx) {
               if (((Slot)map.items.elementAt(idx)).kind == task - 2) {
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
            if (map.items.size() == 0) {
               return;
            }

            boolean enough = false;

            for(int idx = 0; idx < map.items.size(); ++idx) {
               Slot slot = (Slot)map.items.elementAt(idx);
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
            if (map.items.size() == 0) {
               return;
            }

            boolean enoughCount = false;
            if (taskStates[7] != 2 && taskStates[8] != 2) {
               enoughCount = false;
            } else {
               for(int idx = 0; idx < map.items.size(); ++idx) {
                  Slot slot = (Slot)map.items.elementAt(idx);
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

            for(int idx = 0; idx < map.items.size(); ++idx) {
               if (((Slot)map.items.elementAt(idx)).kind == 20) {
                  hasKind20 = true;
               } else if (((Slot)map.items.elementAt(idx)).kind == 21) {
                  hasKind21 = true;
               } else if (((Slot)map.items.elementAt(idx)).kind == 22) {
                  hasKind22 = true;
               }
            }

            if (!hasKind20 || !hasKind21 || !hasKind22) {
               return false;
            }
            return result;
         case 26:
            boolean found = false;

            for(int idx = 0; idx < map.items.size(); ++idx) {
               if (((Slot)map.items.elementAt(idx)).kind == 23) {
                  found = true;
               }
            }

            if (!found) {
               return false;
            }
            return result;
         case 28:
            // Each call adds one crush until there are 3, and unlocks the camera each time. Worked
            // example: at crushCount 2 the increment gives 3, so setPendingArg is skipped,
            // dialogStep becomes 1 and requestScreen(0, 0) queues the dialogue. This case always
            // returns false.
            if (crushCount < 3) {
               ++crushCount;
               LevelScene.cameraLocked = false;
               if (crushCount < 3) {
                  setPendingArg((byte)2);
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
            setDifficulty((byte)2);
         }
      }

      return false;
   }

   private static void addGold(int amount) {
      // Adds the amount to extraIntA and then lets the player check for a level-up against the new
      // total.
      player.extraIntA += amount;
      player.checkLevelUp();
   }

   public static void startStage(int limit) {
      // Restarts the flash effect: the counter goes back to 0 and will run up to the given limit.
      flashing = true;
      flashCounter = 0;
      flashLimit = limit;
   }

   private void updateFrame() {
      // With hasTargets set, the camera follows the first enemy; if that list is empty the camera
      // is not moved this frame.
      if (!hasTargets) {
         world.updateCamera(player.worldX, player.worldY, player.facingRight);
      } else if (enemies.size() > 0) {
         world.updateCamera(((Enemy)enemies.elementAt(0)).worldX, ((Enemy)enemies.elementAt(0)).worldY, ((Enemy)enemies.elementAt(0)).facingRight);
      }

      // Called after the camera moves, so the player's screen position is computed from the new
      // scroll values.
      resetInput();
   }

   private static void requestScreen(byte dialogue, byte textLine) {
      // Clearing currentKey keeps a key pressed before this call from confirming the new dialogue
      // at once.
      awaitingConfirm = true;
      dialogueLine = dialogue;
      lastTextLine = textLine;
      currentKey = KEY_NONE;
   }

   private static void drawStatusBar(int task) {
      // Every enemy whose type equals column 1 of the task's questTriggers row gets flagC set
      // and adds the task number to chatLog, so several matches add several entries. currentEnemy
      // is left holding the last enemy visited.
      Enumeration elements = enemies.elements();

      while(elements.hasMoreElements()) {
         currentEnemy = (Element)elements.nextElement();
         if (currentEnemy.type == QuestData.questTriggers[task][1]) {
            chatLog.addElement(Integer.toString(task));
            currentEnemy.flagC = true;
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

   private static void drawEnemyLayer(Graphics gfx) {
      // Draws the events list, not the enemies: each element is cast to ItemPickup and drawn with
      // the given graphics.
      Enumeration elements = events.elements();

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

   private void drawHint(String name, int y) {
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

   private static void closeMenu(PngReader reader) {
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

   private static void resetInput() {
      // The casts to short truncate, so world positions more than 32767 away from the scroll point
      // wrap around.
      player.screenX = (short)(player.worldX - world.scrollX);
      player.screenY = (short)(player.worldY - world.scrollY);
      player.update(graphics);
   }

   private static void selectAction(byte state) {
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

   private static void drawMenuLayer(PngReader reader) {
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
      // selectAction runs last so the music follows the state just stored.
      currentKey = KEY_NONE;
      screenState = state;
      if (screenState == 70) {
         backgroundIndex = (byte)GameHelper.randomInRange(0, tipTexts.length);
      }

      selectAction(state);
   }

   private static void drawPlayerMarker(int offsetX, int offsetY) {
      uiSprites.drawFrame(screenWidth + offsetX + 12, screenHeight + offsetY, 10, 0, 0, graphics);
      // Draws player.zeroCounter as a number above and to the left of the marker frame.
      GameHelper.drawNumberCompact(screenWidth + offsetX - 10, screenHeight + offsetY - 20 - 8, 6, player.zeroCounter, uiSprites, 37, true, graphics);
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

   private static void setPendingArg(byte level) {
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

   private void handleMenuInput() {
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

}
