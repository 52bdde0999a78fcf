/*
 * Turns touch input into the key codes the game already uses for its keypad, and runs a fixed-rate
 * repaint loop. pointerPressed stores the tap in clipX/clipY and picks a row of rectangles from
 * clipIndex by screenState and the current mode flags. It then passes the key of the first
 * rectangle hit to mapKey. pointerReleased clears the tap and sets currentKey back to actionV. run
 * repaints every frameDelay milliseconds, advances the shared animFrame counter and turns
 * rendering on or off during transitions. Most fields are static, so every reader of screenState,
 * flags, chapter or mainChar sees one shared copy.
 */
import com.engine.core.ui.BaseCanvas;

/**
 * Acts as the canvas that receives pointer events and also as the Runnable whose run method is the
 * frame loop.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
   public static int screenWidth;
   public static int screenHeight;
   public static MainCharacter mainChar;
   /**
    * The action keys are read from keyCodeTable once, when the class is initialised, so later
    * changes to that table do not reach these constants. Entries 0 to 6 and 8 to 10 are used.
    */
   public static final byte dirUp = keyCodeTable[0];
   public static final byte dirDown = keyCodeTable[1];
   public static final byte dirLeft = keyCodeTable[2];
   public static final byte dirRight = keyCodeTable[3];
   public static final byte fire = keyCodeTable[4];
   public static final byte keyAux = keyCodeTable[5];
   public static final byte keyCancel = keyCodeTable[6];
   public static final byte keyLeftSoft = keyCodeTable[8];
   public static final byte keyCancel2 = keyCodeTable[9];
   public static final byte actionV = keyCodeTable[10];
   /**
    * Holds the last tap position in screen pixels. It is reset to -1 on release, so a stale tap
    * never stays stored after the finger lifts.
    */
   private static int clipX = 0;
   private static int clipY = 0;
   /**
    * Sleep in milliseconds between frames. At 80 the loop runs at most about 12.5 frames per
    * second, and less once repaint time is added.
    */
   private static int frameDelay = 80;
   /**
    * Guards the run loop. When it is false, the loop ends and control passes to midlet.startGame.
    */
   private static boolean running = true;
   /**
    * Starts as actionV and returns to actionV on every release.
    */
   public static byte currentKey;
   private static boolean inputEnabled;
   public static byte screenState;
   public static int animFrame;
   private boolean animFlag = false;
   private byte animStep = 0;
   private boolean effectFlag = false;
   private boolean cameraLocked;
   public byte comboLevel;
   public static boolean awaitingConfirm = false;
   private boolean isSkillReady;
   public static boolean paused = false;
   /**
    * Indexed by chapter in state 30. With 10 entries, only chapters 0 to 9 can enable the extra
    * fire zone.
    */
   public static boolean[] flags = new boolean[10];
   public static byte chapter;
   private static boolean hudBusy = false;
   public static boolean busy2 = false;
   private byte cursorIndex = 0;
   private boolean bagOpen = false;
   /**
    * Each row holds one screen's touch zones as packed groups of four ints: x, y, width and
    * height. Entries 0 to 3 are the first zone, 4 to 7 the second, and so on. Rows 1 to 5 and 9 to
    * 16 are read here and must be filled before taps reach those states.
    */
   private int[][] clipIndex;
   public WMIDlet midlet;

   static {
      // actionV doubles as the idle key value, matching what pointerReleased restores.
      currentKey = actionV;
      inputEnabled = true;
      screenState = 0;
      animFrame = 0;
      chapter = 0;
   }

   @Override
   public final void pointerPressed(int xPos, int yPos) {
      // Taps are dropped entirely while inputEnabled is false, including the soft-key corners.
      if(inputEnabled) {
         clipX = xPos;
         clipY = yPos;
         // The bottom corners act as the soft keys outside screen state 20
         if(screenState != 20) {
            // The corners are tested before the per-state zones, so they win over any zone they
            // overlap. On a 240x320 screen, the left box starts at (0,260) and the right box at
            // (180,260), each 60 pixels square.
            if(GameHelper.isPointInRect(clipX, clipY, 0, screenHeight - 60, 60, 60)) {
               this.mapKey(keyLeftSoft);
               return;
            }

            if(GameHelper.isPointInRect(clipX, clipY, screenWidth - 60, screenHeight - 60, 60, 60)) {
               this.mapKey(keyCancel2);
               return;
            }
         }

         // The else-if chains below make the first matching zone decide the key. States with no
         // case ignore taps apart from the corners.
         switch(screenState) {
         case 20:
            if(!busy2 && !paused) {
               // While effectFlag is set, three zones choose a cursorIndex of 0, 1 or 2 before
               // firing. A tap outside all three sends cancel.
               if(this.effectFlag) {
                  if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[3][0], this.clipIndex[3][1], this.clipIndex[3][2], this.clipIndex[3][3])) {
                     this.cursorIndex = 0;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[3][4], this.clipIndex[3][5], this.clipIndex[3][6], this.clipIndex[3][7])) {
                     this.cursorIndex = 1;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[3][8], this.clipIndex[3][9], this.clipIndex[3][10], this.clipIndex[3][11])) {
                     this.cursorIndex = 2;
                     this.mapKey(fire);
                  } else {
                     this.mapKey(keyCancel2);
                  }

                  return;
               }

               // A tap that misses all three zones here does nothing.
               if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[1][0], this.clipIndex[1][1], this.clipIndex[1][2], this.clipIndex[1][3])) {
                  this.mapKey(dirLeft);
               } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[1][4], this.clipIndex[1][5], this.clipIndex[1][6], this.clipIndex[1][7])) {
                  this.mapKey(dirRight);
               } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[1][8], this.clipIndex[1][9], this.clipIndex[1][10], this.clipIndex[1][11])) {
                  this.mapKey(fire);
               }

               return;
            }

            // While busy2 or paused is set, row 2 offers only fire and cancel.
            if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[2][0], this.clipIndex[2][1], this.clipIndex[2][2], this.clipIndex[2][3])) {
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[2][4], this.clipIndex[2][5], this.clipIndex[2][6], this.clipIndex[2][7])) {
               this.mapKey(keyCancel2);
            }

            return;
         case 21:
            if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[4][0], this.clipIndex[4][1], this.clipIndex[4][2], this.clipIndex[4][3])) {
               this.mapKey(dirLeft);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[4][4], this.clipIndex[4][5], this.clipIndex[4][6], this.clipIndex[4][7])) {
               this.mapKey(dirRight);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[4][8], this.clipIndex[4][9], this.clipIndex[4][10], this.clipIndex[4][11])) {
               this.mapKey(keyCancel2);
            }

            return;
         // There is no break, so this case falls into default, which only breaks; cancel is the
         // only key reachable here.
         case 22:
            if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[5][0], this.clipIndex[5][1], this.clipIndex[5][2], this.clipIndex[5][3])) {
               this.mapKey(keyCancel2);
            }
         default:
            break;
         case 30:
            // A pending confirmation overrides every other zone in this state, and only its fire
            // zone responds.
            if(awaitingConfirm) {
               if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[13][0], this.clipIndex[13][1], this.clipIndex[13][2], this.clipIndex[13][3])) {
                  this.mapKey(fire);
               }

               return;
            }

            // If any of these six flags is set, the free-movement layout is replaced by row 16,
            // whose fallback is cancel.
            if(!this.cameraLocked && !this.bagOpen && !this.effectFlag && !hudBusy && !this.isSkillReady && !busy2) {
               // Works like the effectFlag choice in state 20: animStep is set to 0, 1 or 2 before
               // firing, and a miss sends cancel.
               if(this.animFlag) {
                  if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[15][0], this.clipIndex[15][1], this.clipIndex[15][2], this.clipIndex[15][3])) {
                     this.animStep = 0;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[15][4], this.clipIndex[15][5], this.clipIndex[15][6], this.clipIndex[15][7])) {
                     this.animStep = 1;
                     this.mapKey(fire);
                  } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[15][8], this.clipIndex[15][9], this.clipIndex[15][10], this.clipIndex[15][11])) {
                     this.animStep = 2;
                     this.mapKey(fire);
                  } else {
                     this.mapKey(keyCancel2);
                  }

                  return;
               }

               // Taps around the main character steer it; the remaining zones are on-screen buttons
               if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[14][0], this.clipIndex[14][1], this.clipIndex[14][2], this.clipIndex[14][3]) && chapter > -1 && flags[chapter]) {
                  this.mapKey(fire);
               } else if(GameHelper.isPointInRect(clipX, clipY, mainChar.screenX - 25, mainChar.screenY - 50, 50, 60)) {
                  this.mapKey(fire);
               } else if(GameHelper.isPointInRect(clipX, clipY, mainChar.screenX - 25, 0, 50, mainChar.screenY - 50)) {
                  this.mapKey(dirUp);
               } else if(GameHelper.isPointInRect(clipX, clipY, mainChar.screenX - 25, mainChar.screenY + 10, 50, screenHeight - mainChar.screenY - 40)) {
                  this.mapKey(dirDown);
               } else if(GameHelper.isPointInRect(clipX, clipY, 0, mainChar.screenY - 50, mainChar.screenX - 25, 60)) {
                  this.mapKey(dirLeft);
               } else if(GameHelper.isPointInRect(clipX, clipY, mainChar.screenX + 25, mainChar.screenY - 50, screenWidth - mainChar.screenX + 25, 60)) {
                  this.mapKey(dirRight);
               } else if(GameHelper.isPointInRect(clipX, clipY, mainChar.screenX - 25 - 100, mainChar.screenY - 150, 100, 100)) {
                  this.mapKey(49);
               } else if(GameHelper.isPointInRect(clipX, clipY, mainChar.screenX + 25, mainChar.screenY - 150, 100, 100)) {
                  this.mapKey(51);
               } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[10][0], this.clipIndex[10][1], this.clipIndex[10][2], this.clipIndex[10][3])) {
                  this.mapKey(keyLeftSoft);
               } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[10][4], this.clipIndex[10][5], this.clipIndex[10][6], this.clipIndex[10][7])) {
                  this.mapKey(keyCancel2);
               } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[10][8], this.clipIndex[10][9], this.clipIndex[10][10], this.clipIndex[10][11])) {
                  this.mapKey(keyAux);
               } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[10][12], this.clipIndex[10][13], this.clipIndex[10][14], this.clipIndex[10][15])) {
                  this.mapKey(keyCancel);
               } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[10][16], this.clipIndex[10][17], this.clipIndex[10][18], this.clipIndex[10][19])) {
                  this.mapKey(55);
               } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[10][20], this.clipIndex[10][21], this.clipIndex[10][22], this.clipIndex[10][23])) {
                  this.mapKey(57);
               } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[10][24], this.clipIndex[10][25], this.clipIndex[10][26], this.clipIndex[10][27])) {
                  this.mapKey(48);
               } else {
                  this.mapKey(fire);
               }

               return;
            }

            // Row 16 is the locked-mode pad: four directions and fire, with cancel for any other
            // tap.
            if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[16][0], this.clipIndex[16][1], this.clipIndex[16][2], this.clipIndex[16][3])) {
               this.mapKey(dirUp);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[16][4], this.clipIndex[16][5], this.clipIndex[16][6], this.clipIndex[16][7])) {
               this.mapKey(dirDown);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[16][8], this.clipIndex[16][9], this.clipIndex[16][10], this.clipIndex[16][11])) {
               this.mapKey(dirLeft);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[16][12], this.clipIndex[16][13], this.clipIndex[16][14], this.clipIndex[16][15])) {
               this.mapKey(dirRight);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[16][16], this.clipIndex[16][17], this.clipIndex[16][18], this.clipIndex[16][19])) {
               this.mapKey(fire);
            } else {
               this.mapKey(keyCancel2);
            }

            return;
         case 80:
            // Each of the five zones stores its index 0 to 4 in comboLevel before firing. A miss
            // changes nothing.
            if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[12][0], this.clipIndex[12][1], this.clipIndex[12][2], this.clipIndex[12][3])) {
               this.comboLevel = 0;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[12][4], this.clipIndex[12][5], this.clipIndex[12][6], this.clipIndex[12][7])) {
               this.comboLevel = 1;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[12][8], this.clipIndex[12][9], this.clipIndex[12][10], this.clipIndex[12][11])) {
               this.comboLevel = 2;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[12][12], this.clipIndex[12][13], this.clipIndex[12][14], this.clipIndex[12][15])) {
               this.comboLevel = 3;
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[12][16], this.clipIndex[12][17], this.clipIndex[12][18], this.clipIndex[12][19])) {
               this.comboLevel = 4;
               this.mapKey(fire);
            }

            return;
         case 90:
            // Row 11 holds fire, the four directions and cancel, in that order. A miss sends
            // nothing.
            if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[11][0], this.clipIndex[11][1], this.clipIndex[11][2], this.clipIndex[11][3])) {
               this.mapKey(fire);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[11][4], this.clipIndex[11][5], this.clipIndex[11][6], this.clipIndex[11][7])) {
               this.mapKey(dirUp);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[11][8], this.clipIndex[11][9], this.clipIndex[11][10], this.clipIndex[11][11])) {
               this.mapKey(dirDown);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[11][12], this.clipIndex[11][13], this.clipIndex[11][14], this.clipIndex[11][15])) {
               this.mapKey(dirLeft);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[11][16], this.clipIndex[11][17], this.clipIndex[11][18], this.clipIndex[11][19])) {
               this.mapKey(dirRight);
            } else if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[11][20], this.clipIndex[11][21], this.clipIndex[11][22], this.clipIndex[11][23])) {
               this.mapKey(keyCancel2);
            }

            return;
         case 100:
            // Only one zone is active, and it fires.
            if(GameHelper.isPointInRect(clipX, clipY, this.clipIndex[9][0], this.clipIndex[9][1], this.clipIndex[9][2], this.clipIndex[9][3])) {
               this.mapKey(fire);
            }
         }
      }

   }

   @Override
   public final void pointerReleased(int xPos, int yPos) {
      if(inputEnabled) {
         // Setting -1 moves the stored tap off screen. Resetting currentKey ends the held key.
         clipX = -1;
         clipY = -1;
         currentKey = actionV;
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
