/*
 * Runs the player actor as a frame-driven state machine over kind. update calls updateState,
 * updateHurt and checkFall, while draw advances animation frames, rebuilds hit boxes and paints
 * the body, overlays, skill effects and the level-up effect. Stats come from level through the
 * power helpers and are rebuilt by resetStats, recalcStats and checkLevelUp. attackNearby and
 * attackSkill scan GameScreen.enemies, subtract enemy hp and award experience and gold, while
 * hitByEnemy and takeDamage lower hp only while ready, which startCooldown clears for cooldownMs.
 * setState reads animSet, and mainAnim or altAnim for skills, so those sprites must be loaded
 * before any state change.
 */
import java.util.Enumeration;
import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
   // 技能锁定的目标位置（屏幕坐标）
   public int targetY;
   /**
    * Set by findTarget and read by collidesWith and drawSkill only while the static targetLocked
    * is true. They hold screen positions taken at the last retarget, not world positions.
    */
   public int targetX;
   // 技能特效相对目标位置的偏移
   public int targetOffsetX;
   /**
    * findTarget fills both from the target's hit size. collidesWith subtracts both from the locked
    * point, while drawSkill subtracts X when facing right and adds it when facing left.
    */
   public int targetOffsetY;

   // 上一次进入受击冷却的时间
   public long lastActionTime;

   // 保存锚点时的面向
   public boolean facingLeft;

   // 重生锚点坐标（掉出地图后用于复位）
   public short anchorX;
   /**
    * Written by saveAnchor on every update outside the airborne states, and read back by checkFall
    * when the player leaves the map on a stage above 7.
    */
   public short anchorY;

   // 角色当前等级
   public byte level = 1;

   // 升级特效的动画帧计数
   public int animFrame;

   // 进度条数值
   public int chargeBar = 0;

   // 触发机关的对象在敌人列表中的索引
   public byte targetIndex = 0;

   // 远程攻击时的技能模式（1、2 分别转入 72、73 状态）
   public byte skillMode = 0;

   // 受击后的无敌时间（ms）
   public int cooldownMs = 1000;

   // 连击相关
   public short comboCount = 0;   // 当前连击数
   /**
    * addCombo sets it to 10 and updateCombo takes one off per update. Once it is 0, the next
    * updateCombo drops comboCount to 0.
    */
   public int comboTimer = 0;     // 连击计时器（倒计时）

   // 非 0 时复位屏幕震动偏移
   public int resetFlag = 0;

   /**
    * Effect sprite for types 0 and 2. drawOverlay paints its rows over the body, drawSkill draws
    * skill effects from it, and setState reads its tileMap for skill lengths. loadMainAnim fills
    * it only while it is null.
    */
   public Sprite mainAnim;
   /**
    * Same role as mainAnim for type 1, loaded by loadAltAnim. updateHitBox also reads the attack
    * box from it when type is 1.
    */
   public Sprite altAnim;
   /**
    * Level-up effect that draw plays from row 0 while levelUp is set. It is loaded by loadSprites
    * and, unlike the other sprites, kept by reset.
    */
   public Sprite upgradeAnim;

   // 闪烁显示开关
   public boolean blinkOn;
   // 当前攻击动作的阶段
   private byte pose;

   // 受伤标记
   private boolean hurt;
   // 受伤标记持续的帧数
   public byte hurtTimer;
   // 技能动画总帧数
   public byte skillFrameCount;
   // 技能动画当前帧
   public byte skillTick;
   // 技能动画片段索引
   public byte skillAnimRow;

   // 跳跃已移动的距离
   private byte jumpOffset;
   // 当前跳跃速度
   private byte jumpVelocity;
   // 本帧跳跃的终点
   private byte jumpEnd;
   // 是否可被攻击（无敌时间结束）
   public boolean ready = true;

   // 跳跃初始速度
   private byte jumpStart = 12;

   // 技能是否解锁
   public boolean[] skillUnlocked = new boolean[10];
   // 是否解锁所有技能
   public boolean unlockedAll = false;
   /**
    * Set together with unlockedAll by the constructor when the game starts in LOAD_NEW_GAME.
    */
   public boolean unlimitedMana = false;

   // 技能是否已锁定目标
   public static boolean targetLocked = false;

   // 不同角色的能量资源
   public short roleEnergy0 = 200;
   /**
    * One energy pool each for types 0, 1 and 2. attackNearby and attackSkill refuse to run while
    * the current type's pool is below minEnergy, and they take one point per damaging hit.
    */
   public short roleEnergy1 = 200;
   public short roleEnergy2 = 200;
   /**
    * The constructor copies this into all three pools after resetStats.
    */
   public short maxEnergy = 200;
   // 释放攻击所需的最低能量
   public short minEnergy = 10;

   // 技能配置相关
   public byte[] skillTypes = new byte[3 * 3 + 1];
   /**
    * Both arrays are indexed type * 3 + slot, with slot 1 to 3 in the power helpers, so type 2
    * slot 3 reaches index 9, the last of the ten entries. A code of 17, 18 or 19 in skillTypes
    * adds skillValues percent to strength, stamina or defense.
    */
   public byte[] skillValues = new byte[3 * 3 + 1];
   /**
    * Rows are indexed type * 3 + skill, so rows 0-2 belong to type 0, rows 3-5 to type 1 and rows
    * 6-8 to type 2. Column 0 multiplies attackDamage in attackSkill, column 1 is the end threshold read
    * by atLastFrame, and column 2 is the mp cost checked in trySkill. For example, type 1
    * skill 2 is row 5 and costs 500.
    */
   public short[][] skillTable = new short[][]{
      {2, 4, 200, 80},
      {2, 4, 200, 80},
      {2, 4, 300, 80},

      {2, 4, 200, 80},
      {2, 7, 100, 80},
      {2, 4, 500, 80},

      {2, 4, 200, 80},
      {2, 4, 200, 80},
      {2, -1, 100, 80}
   };

   // 下一个动作前的等待时间（帧）
   public int waitFrames = 0;

   public byte quickItemKind = -1;
   public byte quickItemCount = -1;

   // 是否播放升级特效
   public boolean levelUp;

   // 为 true 时所有敌人停止行动（Enemy.respawn 读取）
   public boolean frozen;

   /**
    * Places the player on a grid cell: worldX is the cell's horizontal centre and worldY its top
    * edge, so col 3 and row 2 with 16 by 24 cells give 56 and 48. screenX and screenY subtract
    * mapOffsetX and mapOffsetY from these.
    */
   public Player2(short col, short row, byte cellWidth, byte cellHeight) {
      // 该模式下直接设为 30 级并解锁全部技能
      if (GameScreen.loadState == GameScreen.LOAD_NEW_GAME) {
         // The level is raised before resetStats below, so every derived stat is computed for
         // level 30. Without skill bonuses that gives strength 150, attackDamage 460, hitRate 99,
         // critFloor 68 and dodgeRate 16.
         this.level = 30;

         for (int i = 0; i < this.skillUnlocked.length; ++i) {
            this.skillUnlocked[i] = true;
         }

         this.unlockedAll = true;
         this.unlimitedMana = true;
         this.gold = 3000;
      }

      this.worldX = (short)(col * cellWidth + cellWidth / 2);
      this.worldY = (short)(row * cellHeight);
      this.screenX = (short)(this.worldX - this.mapOffsetX);
      this.screenY = (short)(this.worldY - this.mapOffsetY);
      this.speed = 12;
      this.type = 0;
      // resetStats fills hp and mp and turns the player to face right, but it leaves the energy
      // pools alone, so they are filled from maxEnergy afterwards.
      this.resetStats();
      this.roleEnergy0 = this.maxEnergy;
      this.roleEnergy1 = this.maxEnergy;
      this.roleEnergy2 = this.maxEnergy;
      this.levelUp = false;
   }

   /**
    * Only melee states 22 to 37 and attack states 72 to 77 can hit, and every other kind returns
    * false without testing overlap. A true result means collidesWith has already called
    * target.tryEnterHurtState and seen it return true.
    */
   private boolean canTarget(Element target) {
      boolean hit;
      switch (this.kind) {
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 72: // 使用技能0
         case 73: // 使用技能1
         case 74: // 使用技能2
         case 75:
         case 76:
         case 77:
            hit = this.collidesWith(target);
            break;
         default:
            hit = false;
            break;
      }

      return hit;
   }

   /**
    * Starts from five points per level. Each matching bonus in this type's slots 1 to 3 adds its
    * percent of the running total, so bonuses compound with integer division: level 10 gives 50, a
    * first 20 percent bonus makes 60 and a second makes 72.
    */
   private short attackPower(int lvl) {
      short value = (short)(lvl * 5);

      for(int slot = 1; slot < 4; ++slot) {
         if (this.skillTypes[this.type * 3 + slot] == 17) {
            value = (short)(value + this.skillValues[this.type * 3 + slot] * value / 100);
         }
      }

      return value;
   }

   /**
    * Same scheme as attackPower, with one point per level and bonus code 18. At level 1 any bonus
    * under 100 percent adds nothing, since 1 * 50 / 100 is 0.
    */
   private short staminaPower(int lvl) {
      short value = (short)(lvl * 1);

      for(int slot = 1; slot < 4; ++slot) {
         if (this.skillTypes[this.type * 3 + slot] == 18) {
            value = (short)(value + this.skillValues[this.type * 3 + slot] * value / 100);
         }
      }

      return value;
   }

   /**
    * 5 at level 1 gives 25, and 150 at level 30 gives 460. Stored in attackDamage, the base damage of
    * both attack paths.
    */
   private static short baseDamage(int attack) {
      return (short)(attack * 3 + 10);
   }

   /**
    * Same scheme with a base of level * 2 + 1 and bonus code 19. Level 1 gives 3 and level 10
    * gives 21, and a 50 percent bonus on 21 adds 10 for 31.
    */
   private short defensePower(int lvl) {
      short value = (short)(lvl * 2 + 1);

      for(int slot = 1; slot < 4; ++slot) {
         if (this.skillTypes[this.type * 3 + slot] == 19) {
            value = (short)(value + this.skillValues[this.type * 3 + slot] * value / 100);
         }
      }

      return value;
   }

   /**
    * level + 69, capped at 100: 70 at level 1 and 100 from level 31 on. Stored in hitRate. A roll
    * at or below it lands a melee hit.
    */
   private static short hitChance(int lvl) {
      short value = (short)(lvl + 70 - 1);
      return value < 100 ? value : 100;
   }

   /**
    * (level - 1) * 2 + 10, capped at 100: 10 at level 1, reaching 100 at level 46. Stored in
    * critFloor. A roll at or above it doubles melee damage.
    */
   private static short critThreshold(int lvl) {
      short value = (short)((lvl - 1) * 2 + 10);
      return value < 100 ? value : 100;
   }

   /**
    * (level - 1) / 2 + 2 with integer division, capped at 100: 2 at levels 1 and 2, and 7 at level
    * 11. Stored in dodgeRate. hitByEnemy lets a contact hurt the player only when its roll is at or
    * above this value.
    */
   private static short dodgeChance(int lvl) {
      short value = (short)((lvl - 1) / 2 + 2);
      return value < 100 ? value : 100;
   }

   /**
    * Rebuilds both boxes and then advances the frame. The hit box comes from animSet with box kind
    * 1 at animIndex. The attack box, the solid fields used by collidesWith, comes from altAnim for
    * type 1 or mainAnim otherwise, with box kind 2 at row skillSeq. Both are read before
    * frameIndex moves, so in draw they belong to the frame before the one drawSprite then paints.
    */
   private void updateHitBox(int skillSeq) {
      int tile = this.animSet.getTileIndex(this.animIndex, this.frameIndex);
      int[] coords = new int[4];
      this.animSet.fillTransformedCoords(coords, tile, 1, this.state);
      this.hitLeft = coords[0];
      this.hitTop = coords[1];
      this.hitRight = coords[2];
      this.hitBottom = coords[3];
      this.hitWidth = this.hitRight - this.hitLeft;
      this.hitHeight = this.hitBottom - this.hitTop;
      tile = this.type == 1 ? this.altAnim.getTileIndex(skillSeq, this.frameIndex) : this.mainAnim.getTileIndex(skillSeq, this.frameIndex);
      if (this.type == 1) {
         this.altAnim.fillTransformedCoords(coords, tile, 2, this.state);
      } else {
         this.mainAnim.fillTransformedCoords(coords, tile, 2, this.state);
      }

      this.solidLeft = coords[0];
      this.solidTop = coords[1];
      this.solidRight = coords[2];
      this.solidBottom = coords[3];
      this.solidWidth = this.solidRight - this.solidLeft;
      this.solidHeight = this.solidBottom - this.solidTop;
      // While screenState is 80 the frame does not advance; it is only wrapped to 0 if it is out
      // of range for the row. Otherwise it advances and wraps to 0 after the row's last frame.
      if (GameScreen.screenState == 80) {
         if (this.frameIndex >= this.animSet.tileMap[this.animIndex].length) {
            this.frameIndex = 0;
         }
      } else if (++this.frameIndex >= this.animSet.tileMap[this.animIndex].length) {
         this.frameIndex = 0;
      }

   }

   /**
    * Looks for the first enemy in list order that is of type 0, 2 or 10 to 29, passes
    * isNotSpecial, is not kind 42 and sits in front of the player by 1 to range - 1 screen units.
    * Without one it returns false and leaves the target fields as they were. With one it fills
    * targetX, targetY and the offsets and returns true. It does not set targetLocked; drawSkill
    * does that from the result.
    */
   private boolean findTarget(int range, int widthDiv, int heightMul, int heightDiv) {
      boolean found = false;
      Enumeration elements = GameScreen.enemies.elements();

      while (elements.hasMoreElements()) {
         Element npc = (Element)elements.nextElement();
         if ((npc.type >= 10 || npc.type == 0 || npc.type == 2) && npc.type < 30 && npc.isNotSpecial() && npc.kind != 42 && (this.facingRight && npc.screenX - this.screenX < range && npc.screenX - this.screenX > 0 || !this.facingRight && this.screenX - npc.screenX < range && this.screenX - npc.screenX > 0)) {
            // Index 0 always takes the first branch, which seeds the target from npc, the enemy
            // found above, not from element 0. A later passing index replaces it when, toward the
            // facing side, it is no farther from worldX than element i - 1, the previous list
            // element rather than the current pick.
            for(int i = 0; i < GameScreen.enemies.size(); ++i) {
               Element other = (Element)GameScreen.enemies.elementAt(i);
               // Only enemies that pass npc's test above can take the lock from it.
               if (i > 0 && !((other.type >= 10 || other.type == 0 || other.type == 2) && other.type < 30 && other.isNotSpecial() && other.kind != 42 && (this.facingRight && other.screenX - this.screenX < range && other.screenX - this.screenX > 0 || !this.facingRight && this.screenX - other.screenX < range && this.screenX - other.screenX > 0))) {
                  continue;
               }
               if (i == 0) {
                  this.targetX = npc.screenX;
                  this.targetY = npc.screenY;
                  // A zero hit size keeps the offset from the previous lock. Otherwise widthDiv 2
                  // on a 40-wide enemy gives 20, and widthDiv 500 gives 0 for any width under 500.
                  if (npc.hitWidth != 0) {
                     this.targetOffsetX = npc.hitWidth / widthDiv;
                  }

                  if (npc.hitHeight != 0) {
                     this.targetOffsetY = npc.hitHeight * heightMul / heightDiv;
                  }
               } else if (this.worldX <= ((Element)GameScreen.enemies.elementAt(i)).worldX && ((Element)GameScreen.enemies.elementAt(i)).worldX - this.worldX <= ((Element)GameScreen.enemies.elementAt(i - 1)).worldX - this.worldX && this.facingRight || this.worldX >= ((Element)GameScreen.enemies.elementAt(i)).worldX && ((Element)GameScreen.enemies.elementAt(i)).worldX - this.worldX >= ((Element)GameScreen.enemies.elementAt(i - 1)).worldX - this.worldX && !this.facingRight) {
                  // The replacement target is taken as world position minus the world scroll, the
                  // same screen space updateScreenPos uses for the player.
                  this.targetX = ((Element)GameScreen.enemies.elementAt(i)).worldX - GameScreen.world.scrollX;
                  this.targetY = ((Element)GameScreen.enemies.elementAt(i)).worldY - GameScreen.world.scrollY;
                  if (((Element)GameScreen.enemies.elementAt(i)).hitWidth != 0) {
                     this.targetOffsetX = ((Element)GameScreen.enemies.elementAt(i)).hitWidth / widthDiv;
                  }

                  if (((Element)GameScreen.enemies.elementAt(i)).hitHeight != 0) {
                     this.targetOffsetY = ((Element)GameScreen.enemies.elementAt(i)).hitHeight * heightMul / heightDiv;
                  }
               }
            }

            return true;
         }
      }

      return found;
   }

   /**
    * The attack box is the solid rectangle placed at the player's screen position. For type 0 in
    * kinds 72 and 73 it is moved to the locked target point minus the offsets, and without a lock
    * these skills hit nothing. The result needs overlap with the target's hit box, a live target
    * and a true tryEnterHurtState. The && evaluates tryEnterHurtState last, so it only runs after
    * the first two tests pass.
    */
   private boolean collidesWith(Element target) {
      int left = this.screenX + this.solidLeft;
      int top = this.screenY + this.solidTop;
      int right = this.screenX + this.solidRight;
      int bottom = this.screenY + this.solidBottom;
      switch (this.type) {
         case 0:
            switch (this.kind) {
               case 72: //使用技能0
               case 73: //使用技能1
                  if (!targetLocked) {
                     return false;
                  }

                  // 锁定目标后以目标位置作为判定区域
                  left = this.targetX - this.targetOffsetX + this.solidLeft;
                  top = this.targetY - this.targetOffsetY + this.solidTop;
                  right = this.targetX - this.targetOffsetX + this.solidRight;
                  bottom = this.targetY - this.targetOffsetY + this.solidBottom;
            }
      }

      return Actor.rectOverlaps(
            target.screenX + target.hitLeft,
            target.screenY + target.hitTop,
            target.screenX + target.hitRight,
            target.screenY + target.hitBottom,
            left, top, right, bottom
      ) && !target.isDead() && target.tryEnterHurtState();
   }

   /**
    * skillTick wraps at skillFrameCount. Kind 73 divides the target width by 500, so the effect stays
    * on the target's x for widths under 500, and uses half the height. Kind 72 uses half the width
    * and three fifths of the height: a 40 by 50 target gives offsets 20 and 30.
    */
   private void drawSkill(Graphics gfx) {
      int heightDiv = 2;
      // The tick advances before drawing, and setState starts a skill at 0. So when the row has
      // more than one frame, the first effect frame drawn is frame 1. skillTick wraps at the row
      // length that setState reads.
      if (++this.skillTick >= this.skillFrameCount) {
         this.skillTick = 0;
      }

      switch (this.type) {
         case 0:
            switch (this.kind) {
               case 72:
               case 73:
                  int widthDiv;
                  int heightMul;
                  if (this.kind == 73) {
                     widthDiv = 500;
                     heightMul = 1;
                  } else {
                     heightMul = 3;
                     widthDiv = 2;
                     heightDiv = 5;
                  }

                  // Retargets only on ticks 0 and 1 of each cycle, plus ticks 6 and 10 for kind
                  // 72. Between those ticks the lock and its screen point stay fixed even if the
                  // enemy or the map moves. The search range is half the screen width.
                  if (this.skillTick <= 1 || this.kind == 72 && (this.skillTick == 6 || this.skillTick == 10)) {
                     if (this.findTarget(GameScreen.screenWidth / 2, widthDiv, heightMul, heightDiv)) {
                        targetLocked = true;
                     } else {
                        // Losing the target clears the lock. collidesWith then rejects every enemy
                        // for kinds 72 and 73 until a later retarget succeeds.
                        this.resetTarget();
                     }
                  }

                  if (targetLocked) {
                     // The horizontal offset is subtracted when facing right and added when facing
                     // left, mirroring the effect around the target point. Without a lock nothing
                     // is drawn.
                     if (this.facingRight) {
                        this.mainAnim.drawFrame(this.targetX + LevelScene.shakeX - this.targetOffsetX, this.targetY + LevelScene.shakeY - this.targetOffsetY, this.skillAnimRow, this.skillTick, this.state, gfx);
                     } else {
                        this.mainAnim.drawFrame(this.targetX + LevelScene.shakeX + this.targetOffsetX, this.targetY + LevelScene.shakeY - this.targetOffsetY, this.skillAnimRow, this.skillTick, this.state, gfx);
                     }
                  }
                  break;
               // Kind 74 draws at the player instead of at a target. Kind 75 draws nothing for
               // type 0.
               case 74:
                  this.mainAnim.drawFrame(this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY, this.skillAnimRow, this.skillTick, this.state, gfx);
            }

            return;
         // Types 1 and 2 draw every skill kind at the player's own position, from altAnim and
         // mainAnim respectively.
         case 1:
            this.altAnim.drawFrame(this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY, this.skillAnimRow, this.skillTick, this.state, gfx);
            break;
         case 2:
            this.mainAnim.drawFrame(this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY, this.skillAnimRow, this.skillTick, this.state, gfx);
            break;
      }

   }

   /**
    * Clears the shared lock and point. The skill states call it when their animation ends, so the
    * next skill starts unlocked.
    */
   private void resetTarget() {
      targetLocked = false;
      this.targetX = 0;
      this.targetY = 0;
      this.targetOffsetX = 0;
      this.targetOffsetY = 0;
   }

   private void updateScreenPos() {
      // Screen position is world position minus the world scroll. drawSprite refreshes it on each
      // visible draw.
      this.screenX = (short)(this.worldX - GameScreen.world.scrollX);
      this.screenY = (short)(this.worldY - GameScreen.world.scrollY);
   }

   /**
    * While not ready, the sprite toggles visibility each draw. It is always drawn once hp
    * is 0 or less.
    */
   private void drawSprite(Graphics gfx) {
      if (!this.ready) {
         // Toggling on each draw while not ready makes the sprite visible on every other draw
         // during the cooldown.
         this.blinkOn = !this.blinkOn;
      } else {
         this.blinkOn = true;
      }

      if (this.blinkOn || this.hp <= 0) {
         this.updateScreenPos();
         // The clip is reset to the full screen because the level-up effect in draw leaves a 50 by
         // 50 clip set.
         gfx.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
         gfx.setColor(0);
         // A filled black ellipse 30 wide and 10 high, centred on screenX at landingY, is drawn
         // before the body.
         gfx.fillArc(this.screenX + LevelScene.shakeX - 15, this.landingY + LevelScene.shakeY, 30, 10, 0, 360);
         this.animSet.drawFrame(this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY, this.animIndex, this.frameIndex, this.state, gfx);
         // Charge states 70 and 71 show and advance the charge bar. Any other state drops
         // chargeBar to 0, so a new charge always starts empty. This runs only on visible draws,
         // so blinked-out draws neither advance nor reset the bar.
         if (this.kind == 71 || this.kind == 70) {
            this.drawCharge(gfx);
         } else {
            this.resetCharge();
         }
      }

   }

   private void resetCharge() {
      this.chargeBar = 0;
   }

   /**
    * Uses the blinkOn value that drawSprite just set, so it must run after drawSprite in the same
    * draw. It paints the same row and frame from the type's overlay sprite over the body.
    */
   private void drawOverlay(Graphics gfx) {
      if (this.blinkOn || this.hp <= 0) {
         if (this.type == 1) {
            this.altAnim.drawFrame(this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY, this.animIndex, this.frameIndex, this.state, gfx);
         } else {
            this.mainAnim.drawFrame(this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY, this.animIndex, this.frameIndex, this.state, gfx);
         }

      }
   }

   /**
    * chargeBar grows by 2 per draw and reaches 80 after 40 draws. The next draw pushes the player
    * 16 units toward the facing side and 8 down, sends it to fall state 11 or 10, clears
    * contactTile and empties the bar. While screenState is 80 the bar is drawn but does not grow.
    */
   private void drawCharge(Graphics gfx) {
      if (GameScreen.screenState != 80) {
         if (this.chargeBar < 80) {
            this.chargeBar += 2;
         } else {
            if (this.facingRight) {
               this.worldX += 16;
               this.worldY += 8;
               this.setState((byte)11);
            } else {
               this.worldX -= 16;
               this.worldY += 8;
               this.setState((byte)10);
            }

            this.contactTile = -1;
            this.chargeBar = 0;
         }
      }

      // The bar sits 38 units above the top of the hit box: an 80-wide background under a fill
      // chargeBar wide. The fill shows full width for one draw before the next draw triggers the
      // push and empties it.
      GameScreen.backTiles.drawFrame(this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY - this.hitHeight - 38 - 5, 8, GameScreen.animFrame % 4, 0, gfx);
      GameHelper.drawTripleFrame(4718720, 4718720, 16711680, this.screenX + LevelScene.shakeX - 40, this.screenY + LevelScene.shakeY - this.hitHeight - 38, 80, 10, gfx);
      GameHelper.drawTripleFrame(4718720, 4718720, 255, this.screenX + LevelScene.shakeX - 40, this.screenY + LevelScene.shakeY - this.hitHeight - 38, this.chargeBar, 10, gfx);
   }

   /**
    * Each update first handles the stage 7 triggers, platforms, the respawn anchor, being carried
    * and the combo timer, and only then dispatches on kind. Each case below moves the player,
    * checks for hits and picks the next kind. Most transitions go through setState, which resets
    * frameIndex.
    */
   private void updateState(Graphics gfx) {
      this.checkPortal();
      this.checkPlatforms(false);
      this.saveAnchor();
      this.applyMoving();
      this.updateCombo();
      // While not stopped, move states 8, 9, 14 and 15 are parked in parkedState and replaced by state
      // 6 or 7. When those finish they restore the parked state.
      if (!this.stopped && (this.kind == 14 || this.kind == 15 || this.kind == 8 || this.kind == 9)) {
         this.parkedState = this.kind;
         if (this.kind != 14 && this.kind != 8) {
            if (this.kind == 15 || this.kind == 9) {
               this.setState((byte)7);
            }
         } else {
            this.setState((byte)6);
         }
      } else {
         switch (this.kind) {
            case 0 -> {
               // contactFrames counts frames on contact tile 6 (tile 5 for kind 1). On every fifth frame,
               // facing right (left), the player enters state 71 (70), whose drawing runs
               // drawCharge.
               if (this.contactTile == 6) {
                  ++this.contactFrames;
                  if (this.contactFrames % 5 == 0 && this.facingRight) {
                     this.setState((byte) 71);
                  }
               } else if (this.checkTileHit() == 0 && !this.lowerDouble()) {
                  this.setState((byte) 11);
               }

               // Idle states check for enemy contact on every update, so a hit can interrupt
               // standing still.
               this.hitByEnemy();
            }
            case 1 -> {
               if (this.contactTile == 5) {
                  ++this.contactFrames;
                  if (this.contactFrames % 5 == 0 && !this.facingRight) {
                     this.setState((byte) 70);
                  }
               } else if (this.checkTileHit() == 0 && !this.lowerUnchecked()) {
                  this.setState((byte) 10);
               }

               this.hitByEnemy();
            }
            case 2 -> {
               // A nonzero resetFlag zeroes the screen shake once and is then cleared. Several
               // states below repeat this same step.
               if (this.resetFlag != 0) {
                  LevelScene.shakeX = 0;
                  LevelScene.shakeY = 0;
                  this.resetFlag = 0;
               }

               // checkTileHit is called a second time when the first call does not return 3. A
               // result of 3 calls lowerChecked. A 0 with lowerDouble false moves the player 8
               // units down and into fall state 10.
               if (this.checkTileHit() == 3) {
                  this.lowerChecked();
               } else if (this.checkTileHit() == 0 && !this.lowerDouble()) {
                  this.worldY += 8;
                  this.setState((byte) 10);
               }

               this.hitByEnemy();
            }
            case 3 -> {
               if (this.resetFlag != 0) {
                  LevelScene.shakeX = 0;
                  LevelScene.shakeY = 0;
                  this.resetFlag = 0;
               }

               // Mirror of kind 2: a 2 from checkTileHit calls liftHalf, and the fall goes to
               // state 11.
               if (this.checkTileHit() == 2) {
                  this.liftHalf();
               } else if (this.checkTileHit() == 0 && !this.lowerDouble()) {
                  this.worldY += 8;
                  this.setState((byte) 11);
               }

               this.hitByEnemy();
            }
            // States 12 and 13 last one update. The rise is re-armed with velocity jumpStart, and
            // the player enters knockdown rise 45 when facing right or 44 otherwise, whichever of
            // the two kinds it was.
            case 12, 13 -> {
               this.resetKnockdownJump();
               if(this.facingRight){
                  this.setState((byte) 45);
               }else {
                  this.setState((byte) 44);
               }
            }
            // At the end of the fall-down animation, hp of 0 or less leads to death state 78 (69
            // from kind 5). Anything else leads to get-up state 40 (41).
            case 4 -> {
               if (this.isAtLastFrame()) {
                  if (this.hp <= 0) {
                     this.setState((byte) 78);
                  } else {
                     this.setState((byte) 40);
                  }
               }
            }
            case 5 -> {
               if (this.isAtLastFrame()) {
                  if (this.hp <= 0) {
                     this.setState((byte) 69);
                  } else {
                     this.setState((byte) 41);
                  }
               }
            }
            // The swap state ends on its last frame and restores parkedState with stopped set, so
            // the parking branch above does not catch it again.
            case 6, 7 -> {
               if (this.frameIndex >= this.frameCount - 1) {
                  this.stopped = true;
                  this.setState(this.parkedState);
               }
            }
            // Rising jump: when moveVertical returns true the player switches to fall state 10 (11
            // for kind 9). Any contact hit redirects to 12 or 13 through onAttackA or onAttackB.
            case 8 -> {
               if (this.resetFlag != 0) {
                  LevelScene.shakeX = 0;
                  LevelScene.shakeY = 0;
                  this.resetFlag = 0;
               }

               if (this.moveVertical()) {
                  this.setState((byte) 10);
               }

               this.onAttackA();
            }
            case 9 -> {
               if (this.resetFlag != 0) {
                  LevelScene.shakeX = 0;
                  LevelScene.shakeY = 0;
                  this.resetFlag = 0;
               }

               if (this.moveVertical()) {
                  this.setState((byte) 11);
               }

               this.onAttackB();
            }
            // Falling: when jumpDown returns true the player lands in idle 1, or in idle 0 from
            // kind 11.
            case 10 -> {
               if (this.jumpDown()) {
                  this.setState((byte) 1);
               }

               this.onAttackA();
            }
            case 11 -> {
               if (this.jumpDown()) {
                  this.setState((byte) 0);
               }

               this.onAttackB();
            }
            // Like kinds 8 and 9 but with walkLeft or walkRight on each update, falling into the
            // moving fall states 16 and 17.
            case 14 -> {
               if (this.resetFlag != 0) {
                  LevelScene.shakeX = 0;
                  LevelScene.shakeY = 0;
                  this.resetFlag = 0;
               }

               this.walkLeft();
               if (this.moveVertical()) {
                  this.setState((byte) 16);
               }

               this.onAttackA();
            }
            case 15 -> {
               if (this.resetFlag != 0) {
                  LevelScene.shakeX = 0;
                  LevelScene.shakeY = 0;
                  this.resetFlag = 0;
               }

               this.walkRight();
               if (this.moveVertical()) {
                  this.setState((byte) 17);
               }

               this.onAttackB();
            }
            case 16, 54 -> {
               this.walkLeft();
               if (this.jumpDown()) {
                  this.setState((byte) 1);
               }

               this.onAttackA();
            }
            case 17, 55 -> {
               this.walkRight();
               if (this.jumpDown()) {
                  this.setState((byte) 0);
               }

               this.onAttackB();
            }
            // Hit reaction: when it ends, the player returns to idle and startCooldown opens the
            // window in which ready is false.
            case 20, 21 -> {
               if (this.resetFlag != 0) {
                  LevelScene.shakeX = 0;
                  LevelScene.shakeY = 0;
                  this.resetFlag = 0;
               }

               if (this.isAtLastFrame()) {
                  this.idleState();
                  this.startCooldown();
               }
            }
            // Melee swing: each update deals damage through attackNearby. If moveVertical returns
            // true, the swing continues as variant 24, which keeps frameIndex, and a swing that
            // also ends this update moves on to fall state 56. Ending without that goes to state
            // 50.
            case 22 -> {
               this.attackNearby();
               if (this.moveVertical()) {
                  this.setState((byte) 24);
                  if (this.isAtLastFrame()) {
                     this.setState((byte) 56);
                  }
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 50);
               }
            }
            case 23 -> {
               this.attackNearby();
               if (this.moveVertical()) {
                  this.setState((byte) 25);
                  if (this.isAtLastFrame()) {
                     this.setState((byte) 57);
                  }
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 51);
               }
            }
            // Airborne swing: landing through jumpDownSimple goes to idle 1, and an ending swing
            // goes to fall state 10.
            case 24 -> {
               this.attackNearby();
               if (this.jumpDownSimple()) {
                  this.setState((byte) 1);
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 10);
               }
            }
            case 25 -> {
               this.attackNearby();
               if (this.jumpDownSimple()) {
                  this.setState((byte) 0);
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 57);
               }
            }
            // States 26 to 29 repeat the pattern of 22 to 25 with their own swing variants.
            case 26 -> {
               this.attackNearby();
               if (this.moveVertical()) {
                  this.setState((byte) 28);
                  if (this.isAtLastFrame()) {
                     this.setState((byte) 56);
                  }
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 50);
               }
            }
            case 27 -> {
               this.attackNearby();
               if (this.moveVertical()) {
                  this.setState((byte) 29);
                  if (this.isAtLastFrame()) {
                     this.setState((byte) 57);
                  }
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 51);
               }
            }
            case 28 -> {
               this.attackNearby();
               if (this.jumpDownSimple()) {
                  this.setState((byte) 1);
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 56);
               }
            }
            case 29 -> {
               this.attackNearby();
               if (this.jumpDownSimple()) {
                  this.setState((byte) 0);
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 57);
               }
            }
            // States 30 to 37 add walkLeft or walkRight on each update and end in the moving
            // states 52 to 55.
            case 30 -> {
               this.attackNearby();
               this.walkLeft();
               if (this.moveVertical()) {
                  this.setState((byte) 32);
                  if (this.isAtLastFrame()) {
                     this.setState((byte) 54);
                  }
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 52);
               }
            }
            case 31 -> {
               this.attackNearby();
               this.walkRight();
               if (this.moveVertical()) {
                  this.setState((byte) 33);
                  if (this.isAtLastFrame()) {
                     this.setState((byte) 55);
                  }
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 53);
               }
            }
            case 32 -> {
               this.attackNearby();
               this.walkLeft();
               if (this.jumpDownSimple()) {
                  this.setState((byte) 1);
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 54);
               }
            }
            case 33 -> {
               this.attackNearby();
               this.walkRight();
               if (this.jumpDownSimple()) {
                  this.setState((byte) 0);
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 55);
               }
            }
            case 34 -> {
               this.attackNearby();
               this.walkLeft();
               if (this.moveVertical()) {
                  this.setState((byte) 36);
                  if (this.isAtLastFrame()) {
                     this.setState((byte) 54);
                  }
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 52);
               }
            }
            case 35 -> {
               this.attackNearby();
               this.walkRight();
               if (this.moveVertical()) {
                  this.setState((byte) 37);
                  if (this.isAtLastFrame()) {
                     this.setState((byte) 55);
                  }
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 53);
               }
            }
            case 36 -> {
               this.attackNearby();
               this.walkLeft();
               if (this.jumpDownSimple()) {
                  this.setState((byte) 1);
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 54);
               }
            }
            case 37 -> {
               this.attackNearby();
               this.walkRight();
               if (this.jumpDownSimple()) {
                  this.setState((byte) 0);
               } else if (this.isAtLastFrame()) {
                  this.setState((byte) 55);
               }
            }
            // Knockdown fall: stepForward runs while knockdownFall drops the player. On landing it
            // goes to fall-down state 4 (5 from kind 39).
            case 38 -> {
               this.stepForward();
               if(this.knockdownFall()){
                  this.setState((byte) 4);
               }
            }
            case 39 -> {
               this.stepBackward();
               if (this.knockdownFall()){
                  this.setState((byte) 5);
               }
            }
            // Getting up: startCooldown opens the window in which hitByEnemy and takeDamage skip
            // the player, then it returns to idle 1 (0 for kind 41).
            case 40 -> {
               if (this.isAtLastFrame()) {
                  this.startCooldown();
                  this.setState((byte) 1);
               }
            }
            case 41 -> {
               if (this.isAtLastFrame()) {
                  this.startCooldown();
                  this.setState((byte) 0);
               }
            }
            // Knockdown rise, entered from 12, 13, hitByEnemy, startKnockdown or knockDown. When
            // knockdownRise returns true, which a wall hit also causes, the fall phase 38 (39 for
            // kind 45) starts.
            case 44 -> {
               if (this.resetFlag != 0) {
                  LevelScene.shakeX = 0;
                  LevelScene.shakeY = 0;
                  this.resetFlag = 0;
               }

               this.stepForward();
               if (this.knockdownRise()) {
                  this.setState((byte) 38);
               }
            }
            case 45 -> {
               if (this.resetFlag != 0) {
                  LevelScene.shakeX = 0;
                  LevelScene.shakeY = 0;
                  this.resetFlag = 0;
               }

               this.stepBackward();
               if (this.knockdownRise()) {
                  this.setState((byte) 39);
               }
            }
            // States 50 to 57 are the attack-free jump and fall follow-ups of the swings. Contact
            // hits in them redirect to 12 or 13.
            case 50 -> {
               if (this.moveVertical()) {
                  this.setState((byte) 56);
               }

               this.onAttackA();
            }
            case 51 -> {
               if (this.moveVertical()) {
                  this.setState((byte) 57);
               }

               this.onAttackB();
            }
            case 52 -> {
               this.walkLeft();
               if (this.moveVertical()) {
                  this.setState((byte) 54);
               }

               this.onAttackA();
            }
            case 53 -> {
               this.walkRight();
               if (this.moveVertical()) {
                  this.setState((byte) 55);
               }

               this.onAttackB();
            }
            case 56 -> {
               if (this.jumpDown()) {
                  this.setState((byte) 1);
               }

               this.onAttackA();
            }
            case 57 -> {
               if (this.jumpDown()) {
                  this.setState((byte) 0);
               }

               this.onAttackB();
            }
            // Hit states 62 and 63 check contact. When checkTileHit gives 0 and lowerDouble is
            // false, they drop 8 units into fall state 11 or 10, chosen by facing.
            case 62, 63 -> {
               if (this.resetFlag != 0) {
                  LevelScene.shakeX = 0;
                  LevelScene.shakeY = 0;
                  this.resetFlag = 0;
               }

               this.hitByEnemy();
               if (this.checkTileHit() == 0 && !this.lowerDouble()) {
                  this.worldY += 8;
                  if (this.facingRight) {
                     this.setState((byte) 11);
                  } else {
                     this.setState((byte) 10);
                  }
               }
            }
            // Charge states hold until contactTile is -1, then return to idle.
            case 70, 71 -> {
               this.checkTileHit();
               this.hitByEnemy();
               if (this.contactTile == -1) {
                  this.idleState();
               }
            }
            // Skill states run attackSkill on every update. Once the end test passes, they clear
            // the target lock and return to idle.
            case 72 -> {//使用技能0
               this.attackSkill();
               if (this.isAtLastFrame()) {
                  this.resetTarget();
                  this.idleState();
               }
            }
            case 73 -> {//使用技能1
               this.attackSkill();
               if (this.isAtLastFrame()) {
                  this.resetTarget();
                  this.idleState();
               }
            }
            case 74 -> {//使用技能2
               this.attackSkill();
               // Type 2 spawns its projectile when frameIndex is frameCount - 3. The direction
               // argument is 27 when state is 2 and 9 otherwise. The argument offset + 55 becomes
               // 20 while GameScreen.busy. The value passed after -18 is level * 6 + 15, which is
               // 75 at level 10.
               if (this.type == 2 && this.frameIndex == this.frameCount - 3) {
                  int direction = 9;
                  if (this.state == 2) {
                     direction = 27;
                  }

                  int offset = 0;
                  if (GameScreen.busy) {
                     offset = -35;
                  }

                  ProjectileManager.spawn(this.worldX, this.worldY, 10, 1, direction, offset + 55, -18, (short)(this.level * 6 + 15), this.state, 36);
               }

               if (this.isAtLastFrame()) {
                  this.resetTarget();
                  this.idleState();
               }
            }
            case 75 -> {
               // Type 2 moves forward after frame 1. Depending on skillMode, it turns into skill
               // 72 once an enemy is within 40 units, or 73 within 60. The break skips attackSkill
               // on the update that switches. findTarget fills the target fields here but leaves
               // targetLocked to drawSkill.
               if (this.type == 2) {
                  if (this.frameIndex > 1) {
                     this.moveForward();
                  }

                  if (this.skillMode == 1) {
                     if (this.findTarget(40, 500, 1, 2)) {
                        this.setState((byte) 72);
                        break;
                     }
                  } else if (this.skillMode == 2 && this.findTarget(60, 2, 1, 2)) {
                     this.setState((byte) 73);
                     break;
                  }
               }

               this.attackSkill();
               if (this.isAtLastFrame()) {
                  this.resetTarget();
                  this.idleState();
               }
            }
            case 76, 77 -> {
               // Combo states set the pose from the frame position on each update. While
               // GameScreen.busy, the plain updatePose runs, so the timed returns to idle are
               // skipped.
               if (!GameScreen.busy) {
                  this.updatePoseTimed();
               } else {
                  this.updatePose();
               }

               this.attackNearby();
               this.hitByEnemy();
            }
         }

      }

   }

   /**
    * Called on every update an attack state runs below minEnergy, so the overlay request repeats
    * each update.
    */
   private static void showNoEnergy() {
      GameScreen.showOverlay((byte)0, (byte)4, null);
   }

   /**
    * Melee damage pass over every ready enemy that canTarget accepts. Each enemy gets its own crit
    * roll and a random factor of randomInRange(4, 7) / 5; a factor of 4 turns 50 into 40. The
    * enemy is marked not ready, with lastTick set, before the landing roll, so a miss also leaves
    * it not ready.
    */
   private void attackNearby() {
      // A type outside 0 to 2 is never low on energy here.
      boolean lowEnergy = this.type == 0 && this.roleEnergy0 < this.minEnergy
         || this.type == 1 && this.roleEnergy1 < this.minEnergy
         || this.type == 2 && this.roleEnergy2 < this.minEnergy;
      if (lowEnergy) {
         showNoEnergy();
      } else {
         short damage = 0;

         for(Enumeration elements = GameScreen.enemies.elements(); elements.hasMoreElements(); ) {
            Element npc = (Element)elements.nextElement();
            if (npc.ready && this.canTarget(npc)) {
               // Each enemy's damage starts again from attackDamage.
               damage = this.attackDamage;
               int roll = GameHelper.randomInRange(0, 100);
               // Doubles the base damage when the roll is at or above critFloor: attackDamage 25 becomes
               // 50.
               if (roll >= this.critFloor) {
                  damage = (short)(this.attackDamage * 2);
               }

               damage = (short)(damage * GameHelper.randomInRange(4, 7) / 5);
               npc.ready = false;
               npc.lastTick = System.currentTimeMillis();
               if (npc instanceof Enemy) {
                  Enemy enemy = (Enemy)npc;
                  roll = GameHelper.randomInRange(0, 100);
                  // Only a roll at or below hitRate lands. Types 0 and 2 to 4 get an effect and a
                  // combo step but lose no hp, while types 7 and 10 to 20 take damage.
                  if (roll <= this.hitRate) {
                     short dealt;
                     switch (enemy.type) {
                        case 0:
                        case 2:
                        case 3:
                        case 4:
                           Actor.spawnEffect(enemy.worldX, enemy.worldY - enemy.hitHeight / 2, this.state, this.pose);
                           this.addCombo();
                           break;
                        case 7:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                           Actor.spawnEffect(enemy.worldX, enemy.worldY - enemy.hitHeight / 2, this.state, this.pose);
                           // jitterScale combines the damage with the enemy's defense. Whatever it
                           // returns, a landed hit takes at least 1 hp.
                           dealt = Actor.jitterScale(damage, enemy.defense, 0);
                           if (dealt < 1) {
                              dealt = 1;
                           }

                           Actor.spawnBullet(dealt, enemy.worldX, enemy.worldY - 10, enemy.hitTop, this.state, (byte)4);
                           this.addCombo();
                           enemy.hp -= dealt;
                           // Energy falls by one per damaging hit, but only while it is at or
                           // above minEnergy. With minEnergy 10 the pool stops at 9, and the next
                           // call reports no energy.
                           if (this.type == 0 && this.roleEnergy0 >= this.minEnergy) {
                              --this.roleEnergy0;
                           } else if (this.type == 1 && this.roleEnergy1 >= this.minEnergy) {
                              --this.roleEnergy1;
                           } else if (this.type == 2 && this.roleEnergy2 >= this.minEnergy) {
                              --this.roleEnergy2;
                           }

                           // On a kill, experience and gold pass to the player, and
                           // checkLevelUp may raise one level.
                           if (enemy.hp <= 0) {
                              this.experience += enemy.spawnX;
                              this.gold += enemy.gold;
                              this.checkLevelUp();
                              enemy.knockDown();
                           }
                     }
                  } else {
                     // A failed landing roll only spawns effect 8 higher on the enemy; no hp is
                     // lost and no combo step is added.
                     Actor.spawnEffect(enemy.worldX, enemy.worldY - enemy.hitHeight / 6 + enemy.hitTop, this.state, (byte)8);
                  }
               }
            }
         }

      }
   }

   /**
    * Removes existing effects in state 6 before spawning an object of kind 6 that carries the
    * new count.
    */
   private void addCombo() {
      ++this.comboCount;
      // With the timer at 10, updateCombo counts it down over ten updates. The count resets on the
      // update after that if no new hit arrives.
      this.comboTimer = 10;

      for(int i = 0; i < GameScreen.effects.size(); ++i) {
         if (((PlayerEffects)GameScreen.effects.elementAt(i)).state == 6) {
            GameScreen.effects.removeElementAt(i);
         }
      }

      Actor.spawnBullet(this.comboCount, 0, 0, 0, this.state, (byte)6);
   }

   /**
    * Ticks once per update from updateState. While comboCount sits at 5, 11, 17 and so on,
    * startShake is called on every update, not just once, until the count changes.
    */
   private void updateCombo() {
      if (this.comboTimer > 0) {
         --this.comboTimer;
      } else {
         this.comboTimer = 0;
         this.comboCount = 0;
      }

      if (this.comboCount % 6 == 5) {
         GameScreen.world.startShake();
      }

   }

   /**
    * Sets pose, the effect variant that attackNearby passes to spawnEffect, from how far
    * frameIndex is from the end of the combo animation. For type 0 with frameCount 20, frames 0 to
    * 10 give pose 1, 11 to 14 pose 2, and 15 to 19 pose 1 again.
    */
   private void updatePose() {
      switch (this.type) {
         case 0:
            if (this.frameIndex <= this.frameCount - 10) {
               this.pose = 1;
            } else if (this.frameIndex <= this.frameCount - 6) {
               this.pose = 2;
            } else if (this.frameIndex <= this.frameCount - 1) {
               this.pose = 1;
            }
            break;
         case 1:
            if (this.frameIndex <= this.frameCount - 9) {
               this.pose = 1;
            } else if (this.frameIndex <= this.frameCount - 1) {
               this.pose = 3;
            }
            break;
         case 2:
            if (this.frameIndex <= this.frameCount - 13) {
               this.pose = 1;
            } else if (this.frameIndex <= this.frameCount - 10) {
               this.pose = 2;
            } else if (this.frameIndex <= this.frameCount - 7) {
               this.pose = 3;
            } else if (this.frameIndex <= this.frameCount - 1) {
               this.pose = 1;
            }
      }

   }
   /**
    * Kinds not listed keep the previous animIndex. setState uses animIndex as a row of
    * animSet.tileMap, so every value set here must exist in the sprite data.
    */
   private void chooseSprite() {
      switch (this.kind) {
         case 76, 77 -> {
            switch (this.type) {
               case 0 -> this.animIndex = 20;
               case 1 -> this.animIndex = 21;
               case 2 -> this.animIndex = 22;                 }
         }
         // Melee swings share rows 23 to 25 by type. The per-type branches leave animIndex
         // unchanged for a type outside 0 to 2.
         case 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37 -> {
            switch (this.type) {
               case 0 -> this.animIndex = 23;
               case 1 -> this.animIndex = 24;
               case 2 -> this.animIndex = 25;          }
         }
         case 0, 1 -> {
            switch (this.type) {
               case 0 -> this.animIndex = 0;
               case 1 -> this.animIndex = 1;
               case 2 -> this.animIndex = 2;
            }
         }
         case 2, 3 -> this.animIndex = 3;
         case 4, 5 -> this.animIndex = 16;
         case 6, 7 -> {
            switch (this.type) {
               case 0 -> this.animIndex = 4;
               case 1 -> this.animIndex = 5;
               case 2 -> this.animIndex = 6;
            }
         }
         // Fall states share row 9 and rise states share row 8 for every type.
         case 10, 11, 16, 17, 54, 55, 56, 57 -> this.animIndex = 9;
         case 8, 9, 14, 15, 18, 19, 50, 51, 52, 53 -> this.animIndex = 8;
         case 12, 13, 44, 45 -> this.animIndex = 14;
         case 62, 63 -> {
            switch (this.type) {
               case 1 -> this.animIndex = 11;
               case 2 -> this.animIndex = 12;
               case 0 -> this.animIndex = 10;
            }
         }
         case 38, 39 -> this.animIndex = 15;
         case 40, 41 -> this.animIndex = 17;
         case 70, 71 -> this.animIndex = 18;
         case 69, 78 -> this.animIndex = 19; /*死亡*/
         case 20, 21 -> this.animIndex = 13;
         case 72 -> {
            switch (this.type) {
               case 0 -> this.animIndex = 26;
               case 1 -> this.animIndex = 29;
               case 2 -> this.animIndex = 35;
            }
         }
         case 73 -> {
            switch (this.type) {
               case 0 -> this.animIndex = 27;
               case 1 -> this.animIndex = 30;
               case 2 -> this.animIndex = 33;
            }
         }
         case 74 -> {
            switch (this.type) {
               case 0 -> this.animIndex = 28;
               case 1 -> this.animIndex = 31;
               case 2 -> this.animIndex = 34;
            }
         }
         case 75 -> this.animIndex = 32;
      }
   }

   /**
    * waitFrames counts down once per call. Once it reaches 0, hitting one of the type's
    * stage-boundary frames sends the player back to idle and ends the combo there; a nonzero
    * waitFrames lets the animation run past those frames. For type 0 with frameCount 20, the
    * boundaries are 10, 14 and 19.
    */
   private void updatePoseTimed() {
      if (this.waitFrames > 0) {
         --this.waitFrames;
      }

      switch (this.type) {
         case 0:
            if (this.waitFrames == 0) {
               if (this.frameIndex == this.frameCount - 10) {
                  this.idleState();
               } else if (this.frameIndex == this.frameCount - 6) {
                  this.idleState();
               } else if (this.frameIndex == this.frameCount - 1) {
                  this.idleState();
               }
            }

            if (this.frameIndex <= this.frameCount - 10) {
               this.pose = 1;
            } else if (this.frameIndex <= this.frameCount - 6) {
               this.pose = 2;
            } else if (this.frameIndex <= this.frameCount - 1) {
               this.pose = 1;
            }
            break;
         case 1:
            if (this.waitFrames == 0) {
               if (this.frameIndex == this.frameCount - 9) {
                  this.idleState();
               } else if (this.frameIndex == this.frameCount - 1) {
                  this.idleState();
               }
            }

            // Type 1 shakes the screen three frames before each of its two boundaries: frames 8
            // and 16 when frameCount is 20.
            if (this.frameIndex == this.frameCount - 9 - 3) {
               GameScreen.world.startShake();
            } else if (this.frameIndex == this.frameCount - 1 - 3) {
               GameScreen.world.startShake();
            }

            if (this.frameIndex <= this.frameCount - 9) {
               this.pose = 1;
            } else if (this.frameIndex <= this.frameCount - 1) {
               this.pose = 3;
            }
            break;
         case 2:
            if (this.waitFrames == 0) {
               if (this.frameIndex == this.frameCount - 13) {
                  this.idleState();
               } else if (this.frameIndex == this.frameCount - 10) {
                  this.idleState();
               } else if (this.frameIndex == this.frameCount - 7) {
                  this.idleState();
               } else if (this.frameIndex == this.frameCount - 1) {
                  this.idleState();
               }
            }

            if (this.frameIndex <= this.frameCount - 13) {
               this.pose = 1;
            } else if (this.frameIndex <= this.frameCount - 10) {
               this.pose = 2;
            } else if (this.frameIndex <= this.frameCount - 7) {
               this.pose = 3;
            } else if (this.frameIndex <= this.frameCount - 1) {
               this.pose = 1;
            }
      }

   }

   /**
    * Downward phase. A positive velocity is zeroed, accel is added, and the size of the result is
    * the distance covered in stepSize steps. With accel -6 and stepSize 4, the first call covers 8
    * units and the second 12. When touchesTile returns 1 before a step, the player is lifted 4
    * units, the jump is re-armed and the call returns true; otherwise it returns false.
    */
   private boolean knockdownFall() {
      boolean landed = true;
      if (this.jumpVelocity > 0) {
         this.jumpVelocity = 0;
      }

      this.jumpEnd = (byte)(this.jumpOffset + this.jumpVelocity - 10);
      this.jumpVelocity += this.accel;
      int distance = Math.abs(this.jumpVelocity);// 取速度的绝对值作为本帧移动距离
      byte moved = 0;
      while(true) {
         // moved counts up in stepSize steps, so the distance is rounded up to a multiple of
         // stepSize: 6 becomes 8.
         if (moved < distance) {
            if (this.touchesTile() == 1/*碰撞*/) {
               this.worldY -= 4;
               this.screenY = (short)(this.worldY - GameScreen.world.scrollY);
               this.resetKnockdownJump();
               break;
            }

            this.jumpOffset -= this.stepSize;
            this.worldY += this.stepSize;
            this.screenY = (short)(this.worldY - GameScreen.world.scrollY);
            moved += this.stepSize;
            continue;
         }

         landed = false;
         break;
      }

      return landed;
   }


   /**
    * Upward phase. worldY shrinks by stepSize. jumpEnd is taken before accel is added, so this
    * call covers the old velocity. After resetKnockdownJump (velocity 12) with accel -6 and stepSize 4,
    * the first call rises 12 units in three steps and leaves velocity 6. The second call brings
    * velocity to 0, takes the else branch and returns true. A wall hit also returns true, so
    * callers move to the next state in both cases.
    */
   private boolean knockdownRise() {
      this.jumpEnd = (byte)(this.jumpOffset + this.jumpVelocity);
      this.jumpVelocity += this.accel;
      boolean blocked;
      byte moved;
      if (this.jumpVelocity > 0) {
         moved = this.jumpOffset;

         while(true) {
            if (moved >= this.jumpEnd) {
               blocked = false;
               break;
            }

            if (this.hitsWall()) {
               blocked = true;
               break;
            }

            this.jumpOffset += this.stepSize;
            this.worldY -= this.stepSize;
            this.screenY = (short)(this.worldY - GameScreen.world.scrollY);
            moved += this.stepSize;
         }
      } else {
         // With the velocity spent, only jumpOffset advances toward jumpEnd. worldY stays where it
         // is, and the method ends the rise with true.
         for(moved = this.jumpOffset; moved < this.jumpEnd; moved += this.stepSize) {
            if (this.hitsWall()) {
               return true;
            }

            this.jumpOffset += this.stepSize;
         }

         this.jumpOffset -= 4;
         blocked = true;
      }

      return blocked;
   }

   /**
    * Re-arms ready once cooldownMs has passed since startCooldown. Only the first enemy that
    * passes the dodgeRate roll, overlaps the player and has at least one nonzero solid edge counts,
    * and the method returns true at once, so one call applies at most one hit. A non-Enemy actor
    * still returns true but deals 0. hp, which the death checks compare against 0, is
    * clamped at 0.
    */
   private boolean hitByEnemy() {
      boolean hit = true;
      this.updateRecover();
      if (System.currentTimeMillis() - this.lastActionTime >= (long)this.cooldownMs) {
         this.ready = true;
      }

      Enumeration elements = GameScreen.enemies.elements();

      while(elements.hasMoreElements()) {
         Actor other = (Element)elements.nextElement();
         // The dodge roll is drawn only while ready, and it is drawn anew for each enemy, before
         // the overlap test.
         if (this.ready && GameHelper.randomInRange(0, 100) >= this.dodgeRate && other.overlaps(this)) {
            byte edges = 0;
            if (other.solidRight != 0) {
               ++edges;
            }

            if (other.solidBottom != 0) {
               ++edges;
            }

            if (other.solidLeft != 0) {
               ++edges;
            }

            if (other.solidTop != 0) {
               ++edges;
            }

            // 对方没有攻击判定框时不算被击中
            if (edges != 0) {
               short damage = 0;
               if (other instanceof Enemy) {
                  Enemy enemy = (Enemy)other;
                  damage = enemy.attackDamage;
                  // The player turns toward the attacker: setFacing(false) when the attacker
                  // stands at or left of the player's screenX.
                  if (other.screenX <= this.screenX) {
                     this.setFacing(false);
                  } else {
                     this.setFacing(true);
                  }

                  // Type 2 contact sends the player to 13 or 12 by facing, which starts a
                  // knockdown on the next update.
                  switch (enemy.type) {
                     case 2:
                        if (this.facingRight) {
                           this.setState((byte)13);
                        } else {
                           this.setState((byte)12);
                        }
                        break;
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 14:
                     case 15:
                     case 16:
                     case 17:
                     case 18:
                     case 19:
                     case 20:
                        // Types 13, 14, 18 and 19 in kind 72 double the damage and knock the
                        // player down. Every other case in this range uses hit reaction 21 or 20.
                        if ((enemy.type != 18 && enemy.type != 19 && enemy.type != 13 && enemy.type != 14 || enemy.kind != 72)){
                           if (this.facingRight) {
                              this.setState((byte)21);
                           } else {
                              this.setState((byte)20);
                           }
                        } else {
                           damage = (short)(enemy.attackDamage * 2);
                           if (this.facingRight) {
                              this.setState((byte)45);
                           } else {
                              this.setState((byte)44);
                           }
                        }

                        // When tickTimer(3) returns true, the player is knocked down even after a
                        // plain hit; otherwise setTimer(10) is called.
                        if (this.tickTimer(3)) {
                           if (this.facingRight) {
                              this.setState((byte)45);
                           } else {
                              this.setState((byte)44);
                           }
                        } else {
                           this.setTimer(10);
                        }
                  }

                  Actor.spawnEffect(this.worldX, this.worldY - this.hitHeight / 2, this.state, (byte)0);
                  damage = Actor.jitterScale(damage, this.defense, 0);
               }

               // ready is not cleared here. The hit and get-up states call startCooldown when
               // their animation ends.
               this.hp -= damage;
               if (this.hp <= 0) {
                  this.hp = 0;
               }

               return hit;
            }
         }
      }

      return false;
   }
   /**
    * Kinds in which applyMoving lets carrySpeed move a climbing player. Jumps, falls, hit
    * reactions 20 and 21, melee swings and knockdown rises are left out. The matching cases set
    * result and fall through to the return.
    */
   private boolean isCarriedState() {
      boolean result = false;
      switch (this.kind) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 38:
         case 39:
         case 40:
         case 41:
         case 62:
         case 63:
         case 70:
         case 71:
         case 72:
         case 73:
         case 74:
         case 75:
         case 76:
         case 77:
            result = true;
         default:
            return result;
      }
   }
   /**
    * Kinds in which takeDamage applies. Left out are fall-down 4 and 5, 12, 13, 18 to 21,
    * knockdown and get-up 38 to 45, charging, the skills 72 to 75 and the death states. The
    * matching cases fall through to the return.
    */
   private boolean isDamageableState() {
      boolean result = false;
      switch (this.kind) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 11:
         case 14:
         case 15:
         case 16:
         case 17:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
         case 62:
         case 63:
         case 76:
         case 77:
            result = true;
         default:
            return result;
      }
   }

   /**
    * Once hurt is true it stays set for six calls: hurtTimer counts from 1 to 6, and both are
    * cleared on the sixth.
    */
   private void updateHurt() {
      if (this.hurt) {
         ++this.hurtTimer;
         if (this.hurtTimer > 5) {
            this.hurt = false;
            this.hurtTimer = 0;
         }
      }

   }

   /**
    * Called by the even-numbered jump and fall states. Any hit that hitByEnemy reports sends the
    * player to 12, which starts a knockdown on the next update.
    */
   private void onAttackA() {
      if (this.hitByEnemy()) {
         this.setState((byte)12);
      }

   }

   /**
    * stamina * 10 + attack * 15. At level 1 without bonuses this is 1 * 10 + 5 * 15 = 85. maxHp
    * and maxMp both start from this before their extra terms.
    */
   private static short scoreFor(int stamina, int attack) {
      return (short)(stamina * 10 + attack * 15);
   }

   /**
    * Odd-numbered counterpart of onAttackA, leading to 13.
    */
   private void onAttackB() {
      if (this.hitByEnemy()) {
         this.setState((byte)13);
      }

   }

   /**
    * On stage 7 only, the first trigger enemy of type 31 to 37 that overlapsWithMargin the player
    * becomes activeTrigger, type - 31 (type 33 gives 2), and the method returns. A trigger not yet
    * flagged gets its flag and a trigger position: 60 below for type 31, the hit-box top for the
    * others. Every trigger except 0 also gets a delay of 35. The active trigger at the stored
    * targetIndex, once no longer overlapping, has its flag, delay, counter and activeTrigger
    * cleared.
    */
   private void checkPortal() {
      // 第 7 关：检测与机关对象的接触
      if (GameScreen.world.stage == 7) {
         Enumeration elements = GameScreen.enemies.elements();
         while (elements.hasMoreElements()) {
            Element npc = (Element)elements.nextElement();
            if (npc instanceof Enemy) {
               Actor trigger = (Enemy)npc;
               if (trigger.overlapsWithMargin(this) && (trigger.type == 31 || trigger.type == 32 || trigger.type == 33 || trigger.type == 34 || trigger.type == 35
                     || trigger.type == 36 || trigger.type == 37)) {
                  this.targetIndex = (byte)GameScreen.enemies.indexOf(trigger);
                  GameScreen.activeTrigger = (byte)(trigger.type - 31);
                  if (!GameScreen.triggerFlags[GameScreen.activeTrigger]) {
                     if (GameScreen.activeTrigger != 0) {
                        GameScreen.triggerDelay = 35;
                     }

                     GameScreen.triggerFlags[GameScreen.activeTrigger] = true;
                     GameScreen.triggerX = trigger.worldX;
                     if (trigger.type == 31) {
                        GameScreen.triggerY = trigger.worldY + 60;
                        return;
                     }

                     GameScreen.triggerY = trigger.worldY - trigger.hitHeight;
                  }

                  return;
               }

               byte index = (byte)GameScreen.enemies.indexOf(trigger);
               // The flag is cleared only for the enemy recorded in targetIndex whose type matches
               // activeTrigger. The -1 test comes before the array read, so -1 is never used as an
               // index.
               if (GameScreen.activeTrigger == (byte)(trigger.type - 31) && this.targetIndex == index && GameScreen.activeTrigger != -1 && GameScreen.triggerFlags[GameScreen.activeTrigger]) {
                  GameScreen.triggerFlags[GameScreen.activeTrigger] = false;
                  GameScreen.triggerDelay = 0;
                  GameScreen.activeTrigger = -1;
                  GameScreen.triggerCounter = 0;
               }
            }
         }
      }
   }

   /**
    * While climbing in a state listed by isCarriedState, the player is carried by carrySpeed *
    * pushDirection each frame: 2 * -1 moves 2 units left.
    */
   private void applyMoving() {
         if (this.climbing && this.isCarriedState()) {
            this.worldX += this.carrySpeed * this.pushDirection;
            this.screenX = (short)(this.worldX - GameScreen.world.scrollX);
         }

   }

   /**
    * State 0 when facingRight, otherwise state 1.
    */
   private void idleState() {
      if (this.facingRight) {
         this.setState((byte)0);
      } else {
         this.setState((byte)1);
      }

   }

   /**
    * Runs only outside the states listed in isAirborneState, so the anchor keeps the last position
    * from another state. facingLeft receives facingRight as it is. Facing right places the anchor
    * 32 units left of worldX and facing left 32 units right, so a respawn lands behind the way the
    * player faced.
    */
   private void saveAnchor() {
      if (!this.isAirborneState()) {
         this.facingLeft = this.facingRight;
         if (this.facingLeft) {
            this.anchorX = (short)(this.worldX - 32);
         } else {
            this.anchorX = (short)(this.worldX + 32);//复活点
         }

         this.anchorY = this.worldY;
      }

   }

   /**
    * Leaving the map means worldY above three times the map height or below -200. On stage 7 the
    * player returns to a fixed point and loses half of hp, never dropping below 1: 75
    * becomes 37 and 1 stays 1. On later stages the player returns to the saved anchor and loses
    * 100, which can end in state 69. Before stage 7 nothing happens here.
    */
   private void checkFall() {
      if (this.worldY > GameScreen.world.getPixelHeight() * 3 || this.worldY < -200) {
         if (GameScreen.world.stage == 7) {
            this.worldX = 454;
            this.worldY = 112;
            // facingLeft holds the saved facingRight value, so a saved right facing restores idle
            // 0.
            if (!this.facingLeft) {
               this.setState((byte)1);
            } else {
               this.setState((byte)0);
            }

            this.hp >>= 1;
            if (this.hp < 1) {
               this.hp = 1;
            }

            this.startCooldown();
            this.contactTile = -1;
         } else if (GameScreen.world.stage > 7) {
            this.worldX = this.anchorX;
            this.worldY = this.anchorY;
            this.setFacing(this.facingLeft);
            if (!this.facingLeft) {
               this.setState((byte)1);
            } else {
               this.setState((byte)0);
            }

            this.hp -= 100;
            this.startCooldown();
            this.contactTile = -1;
            if (this.hp <= 0) {
               this.hp = 0;
               this.setState((byte)69);
            }
         }
      } else if (this.hp <= 0 && this.stepSize != 1) {// 生命耗尽时转入倒地下落
         // With hp spent, the fall slows to accel -2 and stepSize 1. The stepSize test stops this
         // from re-running on every update, and resetStats puts stepSize back to 4.
         this.accel = -2;
         this.stepSize = 1;
         this.knockDown();
      }

   }

   /**
    * Re-arms the rise for knockdownRise: offset and end become 0 and velocity becomes jumpStart,
    * 12.
    */
   private void resetKnockdownJump() {
      this.jumpOffset = 0;
      this.jumpVelocity = this.jumpStart;
      this.jumpEnd = 0;
   }

   /**
    * Skill damage is attackDamage times column 0 of skillTable, which is 2 in every row, so attackDamage 25
    * gives 50. Unlike attackNearby, there is no landing or doubling roll, and enemy types 3 and 4
    * are not handled. Energy rules match attackNearby.
    */
   private void attackSkill() {
      boolean lowEnergy = this.type == 0 && this.roleEnergy0 < this.minEnergy
         || this.type == 1 && this.roleEnergy1 < this.minEnergy
         || this.type == 2 && this.roleEnergy2 < this.minEnergy;
      if (lowEnergy) {
         showNoEnergy();
      } else {
         short damage = 0;
         damage = this.attackDamage;
         // Kinds 72 to 74 scale by column 0 of the type's row. Kind 75 reaches default and deals
         // plain attackDamage.
         switch (this.kind) {
            case 72://技能0
               damage = (short)(damage * this.skillTable[this.type * 3 + 0][0]);
               break;
            case 73://技能1
               damage = (short)(damage * this.skillTable[this.type * 3 + 1][0]);
               break;
            case 74://技能2
               damage = (short)(damage * this.skillTable[this.type * 3 + 2][0]);
               break;
            default:
         }

         for(Enumeration elements = GameScreen.enemies.elements(); elements.hasMoreElements(); ) {
            Element npc = (Element)elements.nextElement();
            if (npc.ready && this.canTarget(npc)) {
               // ready is cleared before the type switch, so an enemy of an unlisted type loses
               // its readiness without taking damage. Unlike attackNearby, lastTick is not set
               // here.
               npc.ready = false;
               short dealt;
               if (npc instanceof Enemy) {
                  Enemy enemy = (Enemy)npc;
                  switch (enemy.type) {
                     case 0:
                     case 2:
                        Actor.spawnEffect(enemy.worldX, enemy.worldY - enemy.hitHeight / 2, this.state, (byte)0);
                        this.addCombo();
                        break;
                     case 7:
                     case 10:
                     case 11:
                     case 12:
                     case 13:
                     case 14:
                     case 15:
                     case 16:
                     case 17:
                     case 18:
                     case 19:
                     case 20:
                        Actor.spawnEffect(enemy.worldX, enemy.worldY - enemy.hitHeight / 2, this.state, (byte)0);
                        dealt = Actor.jitterScale(damage, enemy.defense, 0);
                        if (dealt < 1) {
                           dealt = 1;
                        }

                        Actor.spawnBullet(dealt, enemy.worldX, enemy.worldY - 10, enemy.hitTop, this.state, (byte)4);
                        this.addCombo();
                        enemy.hp -= dealt;
                        if (this.type == 0 && this.roleEnergy0 >= this.minEnergy) {
                           --this.roleEnergy0;
                        } else if (this.type == 1 && this.roleEnergy1 >= this.minEnergy) {
                           --this.roleEnergy1;
                        } else if (this.type == 2 && this.roleEnergy2 >= this.minEnergy) {
                           --this.roleEnergy2;
                        }

                        if (enemy.hp <= 0) {
                           this.experience += enemy.spawnX;
                           this.gold += enemy.gold;
                           this.checkLevelUp();
                           enemy.knockDown();
                        }
                  }
               }
            }
         }

      }
   }

   @Override
   public final boolean isDead() {
      // Death states 78 and 69, reached from fall-down states 4 and 5 or from checkFall.
      return this.kind == 78 || this.kind == 69;
   }

   /**
    * Recomputes every stat from level, refills hp and mp, clears experience, and
    * returns movement, jump and facing to their defaults.
    */
   public final void resetStats() {
      this.strength = this.attackPower(this.level);
      this.stamina = this.staminaPower(this.level);
      this.attackDamage = baseDamage(this.strength);
      this.defense = this.defensePower(this.level);
      this.maxHp = (short)(scoreFor(this.stamina, this.strength) + this.maxHpBonus);
      this.maxMp = (short)(scoreFor(this.stamina, this.strength) + this.maxMpBonus);
      this.hp = this.maxHp;
      this.mp = this.maxMp;
      this.experience = 0;
      // The threshold comes from Actor.experienceForLevel for the current level, the value
      // checkLevelUp compares experience against.
      this.nextLevelExperience = Actor.experienceForLevel(this.level);
      // stepSize 4 also undoes the 1 that checkFall sets when hp runs out.
      this.stepSize = 4;
      this.hitRate = hitChance(this.level);
      this.critFloor = critThreshold(this.level);
      this.dodgeRate = dodgeChance(this.level);
      this.moveStep = 8;
      this.accel = -6;
      // initialJump must be set before resetFrame, which copies it into verticalSpeed.
      this.initialJump = 22;
      this.jumpVelocity = this.jumpStart;
      this.resetFrame();
      this.setFacing(true);
      this.contactTile = -1;
   }

   /**
    * Computes the same stats as resetStats but does not refill hp or mp or clear
    * experience.
    */
   public final void recalcStats() {
      // Only values that read skill bonuses or the hp and mp bonus fields are rebuilt. hitRate,
      // critFloor and dodgeRate depend on level alone and are left as they are.
      this.strength = this.attackPower(this.level);
      this.stamina = this.staminaPower(this.level);
      this.attackDamage = baseDamage(this.strength);
      this.defense = this.defensePower(this.level);
      this.maxHp = (short)(scoreFor(this.stamina, this.strength) + this.maxHpBonus);
      this.maxMp = (short)(scoreFor(this.stamina, this.strength) + this.maxMpBonus);
   }

   /**
    * Animation frames advance here. Most kinds call updateFrame, while melee and combo states of
    * types 1 and 2, and all skill states, use updateHitBox, which also rebuilds the hit and attack
    * boxes. Skill states draw their effect through drawSkill instead of the overlay, and the
    * default case draws no overlay. The number of draws therefore sets how fast animations end,
    * and the end checks in updateState depend on that.
    */
   public final void draw(Graphics gfx) {
      switch (this.kind) {
         case 0, 1 -> {
            this.updateFrame();
            this.drawSprite(gfx);
            this.drawOverlay(gfx);
         }
         case 6, 7 -> {
            this.updateFrame();
            this.drawSprite(gfx);
            this.drawOverlay(gfx);
         }
         case 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37 -> {
            if (this.type == 0) {
               this.updateFrame();
            } else {
               this.updateHitBox(this.animIndex);
            }
            this.drawSprite(gfx);
            this.drawOverlay(gfx);
         }
         case 62, 63 -> {
            this.updateFrame();
            this.drawSprite(gfx);
            this.drawOverlay(gfx);
         }
         case 72, 73, 74, 75 -> {
            this.updateHitBox(this.animIndex);
            this.drawSprite(gfx);
            this.drawSkill(gfx);}
         case 76, 77 -> {
            if (this.type == 0) {
               this.updateFrame();
            } else {
               this.updateHitBox(this.animIndex);
            }
            this.drawSprite(gfx);
            this.drawOverlay(gfx);
         }
         default -> {
            this.updateFrame();
            this.drawSprite(gfx);
         }
      }

      // Runs while checkLevelUp has set levelUp. The text and row 0 of upgradeAnim are drawn
      // inside a 50 by 50 clip above the player, one effect frame per draw, and the effect ends
      // after the row's last frame.
      if (this.levelUp) {
         // 设置升级特效的显示区域
         gfx.setClip(this.screenX - this.hitWidth / 2, this.screenY - this.hitHeight - 30, 50, 50);
         // 绘制升级提示文字
         GameHelper.drawWrappedText(16251781, "升级", (short)100, (short)(this.screenX - this.hitWidth / 2),(short)(this.screenY - this.hitHeight - 30), (short)0, gfx, GameScreen.font);
         // 绘制升级时的动画帧（升级特效）
         this.upgradeAnim.drawFrame(this.screenX, this.screenY + 12, 0, this.animFrame, 0, gfx);
         // 更新动画帧索引
         ++this.animFrame;
         if (this.animFrame >= this.upgradeAnim.tileMap[0].length) {
            // 如果动画播放完毕，重置帧索引并关闭升级状态
            this.animFrame = 0;
            this.levelUp = false;
         }
      }

      // The marker flags draw their markers at the top of the hit box, above screenY.
      if (this.exclaimMarked) {
         GameScreen.drawExclaimMarker(this.screenX, this.screenY - this.hitHeight);
      }

      if (this.questionMarked) {
         GameScreen.drawQuestionMarker(this.screenX, this.screenY - this.hitHeight);
      }

   }

   /**
    * animSet and upgradeAnim are created only when null.
    */
   public final void loadSprites(PngReader reader) {
      if (this.animSet == null) {//角色色块
         reader.open("/role");
         this.animSet = new Sprite(reader, 0);
         this.animSet.setImage(reader.getImage(6));
      }

      if (this.upgradeAnim == null) {//升级动画色块
         this.upgradeAnim = new Sprite(reader, 21);
         this.upgradeAnim.setImage(reader.getImage(27));
      }

      // close runs on every call, even when neither sprite was null and nothing was opened here.
      reader.close();
   }

   /**
    * The cost is column 2 of this type's skillTable row. With mp 250 and a cost of 200, 50
    * remains. When mp is short, nothing is taken and false is returned.
    */
   public final boolean trySkill(int slot) {
      boolean used = false;
      if (this.mp >= this.skillTable[this.type * 3 + slot][2]) {//当前蓝量足够支付技能消耗
         this.mp -= this.skillTable[this.type * 3 + slot][2];
         if (this.mp <= 0) {
            this.mp = 0;
         }

         used = true;
      }

      return used;
   }

   /**
    * checkFall runs after the state logic, so a position reached in this update is checked for
    * leaving the map in the same update.
    */
   public final void update(Graphics gfx) {
      this.updateState(gfx);
      this.updateHurt();
      this.checkFall();
   }

   public final void loadMainAnim(PngReader reader) {
      // Loads only while mainAnim is null, so after reset the next call reads it again.
      if (this.mainAnim == null) {
         reader.open("/role");
         this.mainAnim = new Sprite(reader, 7);
         this.mainAnim.setImage(reader.getImage(13));
         reader.close();
      }
   }

   /**
    * Damage is applied only while ready, in a state listed by isDamageableState, and while the enemy list
    * is not empty. The amount is scaled by jitterScale against defense, and hp is clamped
    * at 0. startCooldown is not called here, so ready keeps its value.
    */
   public final boolean takeDamage(short damage) {
      boolean hit = true;
      if (System.currentTimeMillis() - this.lastActionTime >= (long)this.cooldownMs) {
         this.ready = true;
      }

      if (this.ready && this.isDamageableState()) {
         Enumeration elements = GameScreen.enemies.elements();
         // Only whether the enemy list has any element matters here; the element itself is read
         // and dropped.
         if (elements.hasMoreElements()) {
            elements.nextElement();
            this.hp -= Actor.jitterScale(damage, this.defense, 0);
            if (this.hp <= 0) {
               this.hp = 0;
            }

            return hit;
         }
      }

      return false;
   }

   public final void loadAltAnim(PngReader reader) {
      if (this.altAnim == null) {
         reader.open("/role");
         this.altAnim = new Sprite(reader, 14);
         this.altAnim.setImage(reader.getImage(20));
         reader.close();
      }

   }

   /**
    * Melee states 22 to 37 keep frameIndex, so switching between their variants mid-swing keeps
    * the animation position. Every other state restarts at frame 0. For skill states, skillAnimRow and
    * skillFrameCount come from altAnim for type 1 and from mainAnim otherwise, so that sprite must be
    * loaded before a skill starts. frameCount always comes from animSet, which must be loaded
    * before any state change.
    */
   public final void setState(byte newKind) {
      switch (newKind) {
         case 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37 -> {
         }
         default -> this.frameIndex = 0;
      }

      this.kind = newKind;
      // chooseSprite runs after kind is set and before the tileMap reads, so frameCount and
      // skillFrameCount match the new row.
      this.chooseSprite();
      if (this.kind == 72 || this.kind == 73 || this.kind == 74 || this.kind == 75) {
         this.skillTick = 0;
         // skillAnimRow reuses animIndex, so the rows 26 to 35 that chooseSprite picks for skills
         // must also exist in mainAnim or altAnim.
         this.skillAnimRow = this.animIndex;
         if (this.type == 1) {
            this.skillFrameCount = (byte)this.altAnim.tileMap[this.skillAnimRow].length;
         } else {
            this.skillFrameCount = (byte)this.mainAnim.tileMap[this.skillAnimRow].length;
         }
      }

      this.frameCount = (byte)this.animSet.tileMap[this.animIndex].length;
   }

   /**
    * Raises at most one level per call and keeps the excess: experience 120 against nextLevelExperience 100
    * leaves 20 toward the next threshold. Refills hp and mp to the new full values
    * and starts the level-up effect.
    */
   public final void checkLevelUp() {
      if (this.experience >= this.nextLevelExperience) {
         ++this.level;
         this.stamina = this.staminaPower(this.level);
         this.strength = this.attackPower(this.level);
         // The excess is kept before the threshold is recomputed for the new level.
         this.experience -= this.nextLevelExperience;
         this.nextLevelExperience = Actor.experienceForLevel(this.level);
         this.attackDamage = baseDamage(this.strength);
         this.defense = this.defensePower(this.level);
         this.maxHp = (short)(scoreFor(this.stamina, this.strength) + this.maxHpBonus);
         this.maxMp = (short)(scoreFor(this.stamina, this.strength) + this.maxMpBonus);
         this.hp = this.maxHp;
         this.mp = this.maxMp;
         this.hitRate = hitChance(this.level);
         this.critFloor = critThreshold(this.level);
         this.dodgeRate = dodgeChance(this.level);
         this.levelUp = true;
      }

   }

   public final void resetFrame() {
      // Copies initialJump, 22 after resetStats, into verticalSpeed.
      this.verticalSpeed = this.initialJump;
   }

   /**
    * Re-arms ready once cooldownMs has passed since startCooldown, as hitByEnemy and takeDamage do.
    */
   public final boolean isReady() {
      if (System.currentTimeMillis() - this.lastActionTime >= (long)this.cooldownMs) {
         this.ready = true;
      }

      return this.ready;
   }

   /**
    * Opens the no-hit window: ready stays false until cooldownMs, 1000 by default, has passed
    * since lastActionTime, which isReady, hitByEnemy and takeDamage check. resetJump also runs.
    */
   public final void startCooldown() {
      this.resetJump();
      this.lastActionTime = System.currentTimeMillis();
      this.ready = false;
   }

   /**
    * Starts a knockdown from outside, entering rise state 45 when facing right or 44 otherwise.
    * Unlike knockDown, it restarts the animation even if the player is already in that state.
    */
   public final void startKnockdown() {
      if (this.facingRight) {
         this.setState((byte)45);
      } else {
         this.setState((byte)44);
      }

   }

   /**
    * Skill states 72 to 75, the attacks that run attackSkill. An enemy in hit state 20 or 21 is
    * knocked down while the player is in one of them.
    */
   public final boolean isPowerAttack() {
      return this.kind >= 72 && this.kind <= 75;
   }

   /**
    * Kinds that saveAnchor skips: jumps and falls 8 to 17, including 12 and 13, melee swings 22 to
    * 37, knockdowns 38, 39, 44 and 45, and follow-ups 50 to 57. The matching cases fall through to
    * the return.
    */
   public final boolean isAirborneState() {
      boolean result = false;
      switch (this.kind) {
         case 8:
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 22:
         case 23:
         case 24:
         case 25:
         case 26:
         case 27:
         case 28:
         case 29:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
         case 36:
         case 37:
         case 38:
         case 39:
         case 44:
         case 45:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
            result = true;
         default:
            return result;
      }
   }

   /**
    * Returns true one call late. The call that finds the end frame only sets endFrameReached and returns
    * false, and the next call clears endFrameReached and returns true. States 22 to 29 never report an end
    * here. For skills 72 to 74, column 1 of skillTable says how many frames from the end count as
    * finished: with 4 and frameCount 12, frameIndex 9 or later sets the flag. A value of 0 sets it
    * at once, and a negative value such as the -1 in row 8 never sets it.
    */
   public final boolean atLastFrame() {
      boolean result = true;
      if (this.endFrameReached) {
         this.endFrameReached = false;
      } else {
         switch (this.kind) {
            case 22, 23, 24, 25, 26, 27, 28, 29 ->{ result = false;}
            case 72 -> {
               if (this.skillTable[this.type * 3 + 0][1] > 0) {
                  if (this.frameIndex > this.frameCount - this.skillTable[this.type * 3 + 0][1]) {
                     this.endFrameReached = true;
                  } else {
                     this.endFrameReached = false;
                  }
               } else if (this.skillTable[this.type * 3 + 0][1] == 0) {
                  this.endFrameReached = true;
               }
            }
            case 73 -> {
               if (this.skillTable[this.type * 3 + 1][1] > 0) {
                  if (this.frameIndex > this.frameCount - this.skillTable[this.type * 3 + 1][1]) {
                     this.endFrameReached = true;
                  } else {
                     this.endFrameReached = false;
                  }
               } else if (this.skillTable[this.type * 3 + 1][1] == 0) {
                  this.endFrameReached = true;
               }
            }
            case 74 -> {
               if (this.skillTable[this.type * 3 + 2][1] > 0) {
                  if (this.frameIndex > this.frameCount - this.skillTable[this.type * 3 + 2][1]) {
                     this.endFrameReached = true;
                  } else {
                     this.endFrameReached = false;
                  }
               } else if (this.skillTable[this.type * 3 + 2][1] == 0) {
                  this.endFrameReached = true;
               }
            }
            default -> {
            if (this.frameIndex == this.frameCount - 1) {
               this.endFrameReached = true;
            } else {
               this.endFrameReached = false;
            }
               }
         }

         // Any call that did not find the flag already set returns false, so a true always needs
         // two calls in a row.
         result = false;
      }

      return result;
   }

   /**
    * Returns the pool for the current type, or 0 for a type outside 0 to 2.
    */
   public final short getEnergy() {
      short energy = 0;
      if (this.type == 0) {
         energy = this.roleEnergy0;
      } else if (this.type == 1) {
         energy = this.roleEnergy1;
      } else if (this.type == 2) {
         energy = this.roleEnergy2;
      }

      return energy;
   }

   /**
    * Clears stats and drops animSet, mainAnim and altAnim, so the load methods, which only load
    * null sprites, read them again. upgradeAnim is kept. level becomes 0, below the 1 a new player
    * starts with.
    */
   public final void reset() {
      this.level = 0;
      this.worldX = 0;
      this.worldY = 0;
      this.screenX = 0;
      this.screenY = 0;
      this.speed = 0;
      this.strength = 0;
      this.stamina = 0;
      this.attackDamage = 0;
      this.defense = 0;
      this.maxHp = 0;
      this.maxMp = 0;
      // hp and mp copy the zeroed maxima, so both end at 0.
      this.hp = this.maxHp;
      this.mp = this.maxMp;
      this.type = 0;
      this.experience = 0;
      this.nextLevelExperience = 0;
      this.gold = 0;
      this.hitRate = 0;
      this.critFloor = 0;
      this.dodgeRate = 0;
      this.roleEnergy0 = 0;
      this.roleEnergy1 = 0;
      this.roleEnergy2 = 0;
      this.levelUp = false;
      this.animSet = null;
      this.mainAnim = null;
      this.altAnim = null;
      // contactTile becomes 0 here, while resetStats and the fall handling use -1.
      this.contactTile = 0;
   }
   /**
    * Enters rise state 45 or 44 by facing unless the player is already in it, so repeated calls do
    * not restart the animation through setState. It then stores the current world scroll in
    * mapOffsetX and mapOffsetY and rebuilds the screen position from them.
    */
   @Override
   public final void knockDown() {
      if (this.facingRight) {
         if (this.kind != 45) {
            this.setState((byte)45);
         }
      } else if (this.kind != 44) {
         this.setState((byte)44);
      }

      this.mapOffsetX = GameScreen.world.scrollX;
      this.mapOffsetY = GameScreen.world.scrollY;
      this.screenX = (short)(this.worldX - this.mapOffsetX);
      this.screenY = (short)(this.worldY - this.mapOffsetY);
   }
}
