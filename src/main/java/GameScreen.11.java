/*
 * Turns touch input into the key codes the game already uses for its keypad, and runs a fixed-rate
 * repaint loop. pointerPressed stores the tap in clickX/clickY and picks a row of rectangles from
 * touchZones by screenState and the current mode flags. It then passes the key of the first
 * rectangle hit to mapKey. pointerReleased clears the tap and sets currentKey back to KEY_NONE. run
 * repaints every frameDelay milliseconds, advances the shared animFrame counter and turns
 * rendering on or off during transitions. Most fields are static, so every reader of screenState,
 * triggerFlags, activeTrigger or player sees one shared copy.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Acts as the canvas that receives pointer events and also as the Runnable whose run method is the
 * frame loop.
 */
public final class GameScreen extends Canvas implements Runnable {

   @Override
   public final void pointerPressed(int xPos, int yPos) {
      // Taps are dropped entirely while inputEnabled is false, including the soft-key corners.
      if(inputEnabled) {
         clickX = xPos;
         clickY = yPos;
         // The bottom corners act as the soft keys outside screen state 20
         if(screenState != 20) {
            // The corners are tested before the per-state zones, so they win over any zone they
            // overlap. On a 240x320 screen, the left box starts at (0,260) and the right box at
            // (180,260), each 60 pixels square.
            if(GameHelper.isPointInRect(clickX, clickY, 0, screenHeight - 60, 60, 60)) {
               this.mapKey(KEY_LEFTSOFT);
               return;
            }

            if(GameHelper.isPointInRect(clickX, clickY, screenWidth - 60, screenHeight - 60, 60, 60)) {
               this.mapKey(keyRightSoft);
               return;
            }
         }

         // The else-if chains below make the first matching zone decide the key. States with no
         // case ignore taps apart from the corners.
         switch(screenState) {
         case 20:
            if(!noticeActive && !paused) {
               // While saveMenuOpen is set, three zones choose a saveSlot of 0, 1 or 2 before
               // firing. A tap outside all three sends cancel.
               if(this.saveMenuOpen) {
                  if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[3][0], this.touchZones[3][1], this.touchZones[3][2], this.touchZones[3][3])) {
                     this.saveSlot = 0;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[3][4], this.touchZones[3][5], this.touchZones[3][6], this.touchZones[3][7])) {
                     this.saveSlot = 1;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[3][8], this.touchZones[3][9], this.touchZones[3][10], this.touchZones[3][11])) {
                     this.saveSlot = 2;
                     this.mapKey(fire);
                  } else {
                     this.mapKey(keyRightSoft);
                  }

                  return;
               }

               // A tap that misses all three zones here does nothing.
               if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[1][0], this.touchZones[1][1], this.touchZones[1][2], this.touchZones[1][3])) {
                  this.mapKey(dirLeft);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[1][4], this.touchZones[1][5], this.touchZones[1][6], this.touchZones[1][7])) {
                  this.mapKey(dirRight);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[1][8], this.touchZones[1][9], this.touchZones[1][10], this.touchZones[1][11])) {
                  this.mapKey(fire);
               }

               return;
            }

            // While noticeActive or paused is set, row 2 offers only fire and cancel.
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[2][0], this.touchZones[2][1], this.touchZones[2][2], this.touchZones[2][3])) {
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[2][4], this.touchZones[2][5], this.touchZones[2][6], this.touchZones[2][7])) {
               this.mapKey(keyRightSoft);
            }

            return;
         case 21:
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[4][0], this.touchZones[4][1], this.touchZones[4][2], this.touchZones[4][3])) {
               this.mapKey(dirLeft);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[4][4], this.touchZones[4][5], this.touchZones[4][6], this.touchZones[4][7])) {
               this.mapKey(dirRight);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[4][8], this.touchZones[4][9], this.touchZones[4][10], this.touchZones[4][11])) {
               this.mapKey(keyRightSoft);
            }

            return;
         // There is no break, so this case falls into default, which only breaks; cancel is the
         // only key reachable here.
         case 22:
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[5][0], this.touchZones[5][1], this.touchZones[5][2], this.touchZones[5][3])) {
               this.mapKey(keyRightSoft);
            }
         default:
            break;
         case 30:
            // A pending confirmation overrides every other zone in this state, and only its fire
            // zone responds.
            if(awaitingConfirm) {
               if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[13][0], this.touchZones[13][1], this.touchZones[13][2], this.touchZones[13][3])) {
                  this.mapKey(fire);
               }

               return;
            }

            // If any of these six flags is set, the free-movement layout is replaced by row 16,
            // whose fallback is cancel.
            if(!this.craftOpen && !this.shopOpen && !this.saveMenuOpen && !npcMenuOpen && !this.taskMenuOpen && !noticeActive) {
               // Works like the saveMenuOpen choice in state 20: subMenuRow is set to 0, 1 or 2 before
               // firing, and a miss sends cancel.
               if(this.subMenuOpen) {
                  if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[15][0], this.touchZones[15][1], this.touchZones[15][2], this.touchZones[15][3])) {
                     this.subMenuRow = 0;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[15][4], this.touchZones[15][5], this.touchZones[15][6], this.touchZones[15][7])) {
                     this.subMenuRow = 1;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[15][8], this.touchZones[15][9], this.touchZones[15][10], this.touchZones[15][11])) {
                     this.subMenuRow = 2;
                     this.mapKey(fire);
                  } else {
                     this.mapKey(keyRightSoft);
                  }

                  return;
               }

               // Taps around the main character steer it; the remaining zones are on-screen buttons
               if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[14][0], this.touchZones[14][1], this.touchZones[14][2], this.touchZones[14][3]) && activeTrigger > -1 && triggerFlags[activeTrigger]) {
                  this.mapKey(fire);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX - 25, player.screenY - 50, 50, 60)) {
                  this.mapKey(fire);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX - 25, 0, 50, player.screenY - 50)) {
                  this.mapKey(dirUp);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX - 25, player.screenY + 10, 50, screenHeight - player.screenY - 40)) {
                  this.mapKey(dirDown);
               } else if(GameHelper.isPointInRect(clickX, clickY, 0, player.screenY - 50, player.screenX - 25, 60)) {
                  this.mapKey(dirLeft);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX + 25, player.screenY - 50, screenWidth - player.screenX + 25, 60)) {
                  this.mapKey(dirRight);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX - 25 - 100, player.screenY - 150, 100, 100)) {
                  this.mapKey(49);
               } else if(GameHelper.isPointInRect(clickX, clickY, player.screenX + 25, player.screenY - 150, 100, 100)) {
                  this.mapKey(51);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][0], this.touchZones[10][1], this.touchZones[10][2], this.touchZones[10][3])) {
                  this.mapKey(KEY_LEFTSOFT);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][4], this.touchZones[10][5], this.touchZones[10][6], this.touchZones[10][7])) {
                  this.mapKey(keyRightSoft);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][8], this.touchZones[10][9], this.touchZones[10][10], this.touchZones[10][11])) {
                  this.mapKey(KEY_SPECIAL);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][12], this.touchZones[10][13], this.touchZones[10][14], this.touchZones[10][15])) {
                  this.mapKey(KEY_ITEM);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][16], this.touchZones[10][17], this.touchZones[10][18], this.touchZones[10][19])) {
                  this.mapKey(55);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][20], this.touchZones[10][21], this.touchZones[10][22], this.touchZones[10][23])) {
                  this.mapKey(57);
               } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[10][24], this.touchZones[10][25], this.touchZones[10][26], this.touchZones[10][27])) {
                  this.mapKey(48);
               } else {
                  this.mapKey(fire);
               }

               return;
            }

            // Row 16 is the locked-mode pad: four directions and fire, with cancel for any other
            // tap.
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[16][0], this.touchZones[16][1], this.touchZones[16][2], this.touchZones[16][3])) {
               this.mapKey(dirUp);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[16][4], this.touchZones[16][5], this.touchZones[16][6], this.touchZones[16][7])) {
               this.mapKey(dirDown);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[16][8], this.touchZones[16][9], this.touchZones[16][10], this.touchZones[16][11])) {
               this.mapKey(dirLeft);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[16][12], this.touchZones[16][13], this.touchZones[16][14], this.touchZones[16][15])) {
               this.mapKey(dirRight);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[16][16], this.touchZones[16][17], this.touchZones[16][18], this.touchZones[16][19])) {
               this.mapKey(fire);
            } else {
               this.mapKey(keyRightSoft);
            }

            return;
         case 80:
            // Each of the five zones stores its index 0 to 4 in pauseMenuIndex before firing. A miss
            // changes nothing.
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[12][0], this.touchZones[12][1], this.touchZones[12][2], this.touchZones[12][3])) {
               this.pauseMenuIndex = 0;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[12][4], this.touchZones[12][5], this.touchZones[12][6], this.touchZones[12][7])) {
               this.pauseMenuIndex = 1;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[12][8], this.touchZones[12][9], this.touchZones[12][10], this.touchZones[12][11])) {
               this.pauseMenuIndex = 2;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[12][12], this.touchZones[12][13], this.touchZones[12][14], this.touchZones[12][15])) {
               this.pauseMenuIndex = 3;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[12][16], this.touchZones[12][17], this.touchZones[12][18], this.touchZones[12][19])) {
               this.pauseMenuIndex = 4;
               this.mapKey(fire);
            }

            return;
         case 90:
            // Row 11 holds fire, the four directions and cancel, in that order. A miss sends
            // nothing.
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][0], this.touchZones[11][1], this.touchZones[11][2], this.touchZones[11][3])) {
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][4], this.touchZones[11][5], this.touchZones[11][6], this.touchZones[11][7])) {
               this.mapKey(dirUp);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][8], this.touchZones[11][9], this.touchZones[11][10], this.touchZones[11][11])) {
               this.mapKey(dirDown);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][12], this.touchZones[11][13], this.touchZones[11][14], this.touchZones[11][15])) {
               this.mapKey(dirLeft);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][16], this.touchZones[11][17], this.touchZones[11][18], this.touchZones[11][19])) {
               this.mapKey(dirRight);
            } else if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[11][20], this.touchZones[11][21], this.touchZones[11][22], this.touchZones[11][23])) {
               this.mapKey(keyRightSoft);
            }

            return;
         case 100:
            // Only one zone is active, and it fires.
            if(GameHelper.isPointInRect(clickX, clickY, this.touchZones[9][0], this.touchZones[9][1], this.touchZones[9][2], this.touchZones[9][3])) {
               this.mapKey(fire);
            }
         }
      }

   }

   @Override
   public final void pointerReleased(int xPos, int yPos) {
      if(inputEnabled) {
         // Setting -1 moves the stored tap off screen. Resetting currentKey ends the held key.
         clickX = -1;
         clickY = -1;
         currentKey = KEY_NONE;
      }

   }

   @Override
   public final void run() {
      while(running) {
         // Rendering is switched only while a transition is active. It stays off for steps below
         // 12 and turns on from step 12. Outside a transition the last setting is kept.
         if(GameHelper.transitionActive) {
            if(GameHelper.transitionStep >= 12) {
               setRenderEnabled(true);
            } else {
               setRenderEnabled(false);
            }
         }

         // The counter counts up to 10000 and then wraps to 0 on the next frame, so it stays
         // within 0 to 10000.
         if(animFrame < 10000) {
            ++animFrame;
         } else {
            animFrame = 0;
         }

         this.repaint();

         // An interrupted sleep is ignored, and the loop continues with the next frame.
         try {
            Thread.sleep(frameDelay);
         } catch (Exception e) {
         }
      }

      // Reached only after running turns false, so startGame follows the last frame.
      midlet.startGame();
   }

   @Override
   public final void showNotify() {
   }
}
