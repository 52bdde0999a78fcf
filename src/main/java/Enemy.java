/**
 * Runs each enemy as a per-tick state machine keyed on type (which enemy it is) and kind (its
 * current state), and in this class kind changes only inside changeState, which also refreshes
 * animIndex and frameCount. initSpawn seeds movement values, then applyTypeStats loads the
 * typeStats row and layer scaling for types from 10 up. respawn runs every update: it culls
 * far-off enemies, applies stage rules, dispatches to a branch per type, then runs a shared state
 * block for types 10 to 29. Attack modes start with checkInRange, which fills distanceX and
 * inRange for the melee, ranged and charge routines to branch on. Enemies also share state through
 * GameScreen statics such as enemies, friendFlag, dialogStep and rankingScore.
 */
public final class Enemy extends Element {

	/**
	 * Advanced only by type 1 enemies; respawn takes tick % 40 as the phase that schedules the
	 * stage 2 triggers at 0, 15 and 25.
	 */
	public int tick = 0;

	/**
	 * When true, attackBehaviour lets pickAttack replace the type's default attackMode with a mode
	 * taken from attackWeights.
	 */
	public boolean useWeights = false;
	/**
	 * Rows of {threshold, mode}, scanned in order by pickAttack against a roll of 0 to 4; the
	 * first row whose threshold exceeds the roll wins, so thresholds should rise down the rows.
	 */
	public int[][] attackWeights;

	/**
	 * attackBehaviour rewrites this from type on every call before its switch reads it, so the
	 * initial 3 does not steer that switch; modes 1 and 2 come only from pickAttack.
	 */
	public int attackMode = 3;
	/**
	 * Latched by meleeBehaviour when the player is close and nearRightEdge(60) holds; cleared as
	 * soon as the player is seen at larger x.
	 */
	private boolean chargingLeft = false;
	/**
	 * Mirror of chargingLeft: latched through nearLeftEdge(60), cleared when the player is seen at
	 * smaller x.
	 */
	private boolean chargingRight = false;
	/**
	 * Player position captured when kind 73 starts; the kind 73 projectile spawns here at frame 4,
	 * so it lands where the player stood, not where the player is then.
	 */
	public int targetX;
	public int targetY;

	/**
	 * Patrol leg counter: patrol, patrolChecked and type 6 subtract swayStep each tick and turn
	 * when it leaves 0..maxSway. With speed 2 and maxSway 200, one leg takes about 100 ticks.
	 */
	private int swayOffset;
	/**
	 * Its sign sets the leg direction: positive counts swayOffset down, negative counts it up;
	 * each bound resets it from the current speed.
	 */
	private byte swayStep;
	/**
	 * Length of a patrol leg; randomizeSway picks a new value on every turnAround.
	 */
	private int maxSway = 200;

	/**
	 * Near-tier distance in px from typeStats column 9, replaced by a screen-based value for type
	 * 12; distances at or under it take the nearChance roll.
	 */
	private int attackRange;

	/**
	 * Upper bound of the middle tier from column 11; -1 skips that tier, so the enemy walks toward
	 * the player instead.
	 */
	private int farRange;

	/**
	 * Percent thresholds compared with GameHelper.randomInRange(0, 100) using <=;
	 * rangedSpecialBehaviour adds them to split one roll into bands.
	 */
	public int nearChance = 30;
	public int midChance = 30;
	public int farChance = 30;
	/**
	 * When true, checkInRange accepts the player on either side; otherwise only on the side
	 * facingRight points to.
	 */
	public boolean forceAttack = false;
	/**
	 * player.worldX minus worldX, cast to short and written by checkInRange; its sign picks the
	 * branch in each attack routine.
	 */
	public short distanceX;
	public boolean inRange = false;

	/**
	 * Per-type tuning, indexed by type. applyTypeStats reads these columns of rows 10 to 19: 0
	 * (maxHp), 1 (attackDamage), 2 (defense), 3 (spawnX), 4 (speed), 5 (reach), 9 (attackRange), 10
	 * (nearChance), 11 (farRange, where -1 turns the middle tier off), 12 (midChance) and 14
	 * (farChance). Rows 2 and 7 each hold a single value, read by initSpawn.
	 */
	private short[][] typeStats = new short[][] {
			new short[] { }, // 0

			new short[] { }, // 1

			new short[] { 30 }, // 2

			new short[] { }, // 3

			new short[] { }, // 4

			new short[] { }, // 5

			new short[] { }, // 6

			new short[] { 2000 }, // 7

			new short[] { }, // 8

			new short[] { }, // 9

			new short[] { // 10
					100, 0, 0, 12, 2, 5 * 24, 0, 10, 60, 50, 50, -1, -1, -1, -1 },

			new short[] { // 11
					150, 0, 0, 12, 2, 150, 0, 10, 60, 60, 40, 100, 15, -1, -1 },

			new short[] { // 12
					30000, 100, 0, 100, 4, 800, 0, 20, 60, 100, 20, 200, 10, -1, 20 },

			new short[] { // 13
					30000, 300, 0, 100, 3, 800, 0, 30, 60, 60, 30, 90, 20, -1, -1 },

			new short[] { // 14
					20000, 200, 0, 150, 4, 800, 0, 40, 60, 90, 20, 130, 10, -1, -1 },

			new short[] { // 15
					100, 0, 0, 24, 2, 120, 0, 10, 60, 60, 40, -1, -1, -1, -1 },

			new short[] { // 16
					100, 0, 0, 24, 0, 120, 0, 10, 60, 100, 10, -1, -1, -1, -1 },

			new short[] { // 17
					500, 28, 0, 62, 2, 120, 0, 10, 60, 40, 40, -1, -1, -1, -1 },

			new short[] { // 18
					12000, 58, 0, 102, 2, 120, 0, 10, 60, 60, 30, 90, 10, -1, -1 },

			new short[] { // 19
					15000, 78, 0, 202, 2, 120, 0, 10, 60, 60, 30, 100, 10, -1, -1 },

			new short[20] // 20
	};

	/**
	 * Loads the typeStats row and scales it by layer. At layer 1, maxHp is base + 26*10 + 15*5 =
	 * base + 335 (type 10: 435), and attackDamage is base + 45 + 3 - 15 = base + 33; layer 2 gives
	 * base + 710 and base + 183. Results are cast to short, so they keep their sign only up to
	 * 32767.
	 */
	private void applyTypeStats() {
		// Types outside 10..29 keep the values set in initSpawn.
		if (type < 10 || type >= 30) {
			return;
		}
		// On stage 4, type 11 ignores its table base (layer 1 gives 260 + 9000 + 75 = 9335 hp) and
		// attacks regardless of facing.
		if (type == 11 && GameScreen.world.stage == 4) {
			forceAttack = true;
			maxHp = (short) ((((layer * 25) + 1) * 10 + 9000
					+ ((layer * 25) - 10) * 5));

		} else {
			maxHp = (short) ((typeStats[type][0]
					+ ((layer * 25) + 1) * 10 + ((layer * 25) - 10) * 5));
		}
		hp = maxHp;
		attackDamage = (short) (typeStats[type][1] + ((layer * 25) - 10) * 3
				+ (((layer - 1) * 25) + 1) * 3 - 15);
		defense = typeStats[type][2];
		// spawnX moves 24 px per layer; type 10 at layer 1 gets 12 + 24 = 36.
		spawnX = (short) (typeStats[type][3] + (layer * 24));
		speed = (byte) typeStats[type][4];
		reach = typeStats[type][5];
		attackRange = typeStats[type][9];
		nearChance = typeStats[type][10];
		farRange = typeStats[type][11];
		midChance = typeStats[type][12];
		farChance = typeStats[type][14];
		gold = GameHelper.randomInRange(20, 80) + (layer - 1) * 40;
		// Stages 1 and 11 force attacking, but the type switch below runs later and sets
		// forceAttack for every type from 12 to 19, so only types 10 and 11 keep this stage
		// setting.
		if (GameScreen.world.stage == 1
				|| GameScreen.world.stage == 11) {
			forceAttack = true;
		}
		switch (type) {
			case 12 :
				forceAttack = true;
				// Type 12 ranges scale with the screen: at 240 px wide, attackRange is 90 and
				// farRange 210, replacing the table's 100 and 200.
				attackRange = GameScreen.screenWidth / 2 - 30;
				farRange = GameScreen.screenWidth - 30;
				break;
			case 13 :
			case 14 :
			case 15 :
			case 16 :
			case 18 :
			case 19 :
				// These types ignore facing except on stages 9 and 10, where checkInRange also
				// tests which way they face.
				if (GameScreen.world.stage != 9
						&& GameScreen.world.stage != 10) {
					forceAttack = true;
				} else {
					forceAttack = false;
				}
				break;
			case 17 :
				forceAttack = false;
				break;
		}
	}

	/**
	 * Returns true, and sets ready, only when tickTimer(ticks) reports true; updateRecover runs
	 * first on every call either way.
	 */
	private boolean tryAction(int ticks) {
		boolean ok = true;
		updateRecover();
		if (tickTimer(ticks)) {
			ready = true;
		} else {
			ok = false;
		}
		return ok;
	}

	/**
	 * Decides whether a hit interrupts the enemy. Types 0, 2, 3, 4 and 7 go to kind 20 from kinds
	 * 0 to 3. Types 10 to 19 go to kind 21 when at or left of the player on screen, else kind 20,
	 * and call setTimer(12). Any other type or kind returns false and keeps its state.
	 */
	@Override
	public final boolean tryEnterHurtState() {
		switch (type) {
			case 0 :
			case 2 :
			case 3 :
			case 4 :
			case 7 :
				switch (kind) {
					case 0 :
					case 1 :
					case 2 :
					case 3 :
						changeState((byte) 20);
						return true;
					default :
						return false;
				}
			case 10 :
			case 11 :
			case 12 :
			case 13 :
			case 14 :
			case 15 :
			case 16 :
			case 17 :
			case 18 :
			case 19 :
				// Player kind 72 or 73 with player type 1 or 2, or kind 72 to 74 with player type
				// 0, also lets the enemy be interrupted during kinds 73 to 77.
				if ((GameScreen.player.kind == 72
						|| GameScreen.player.kind == 73)
						&& GameScreen.player.type == 2
						|| (GameScreen.player.kind == 72
								|| GameScreen.player.kind == 73)
								&& GameScreen.player.type == 1
						|| (GameScreen.player.kind == 72
								|| GameScreen.player.kind == 73
								|| GameScreen.player.kind == 74)
								&& GameScreen.player.type == 0) {
					switch (kind) {
						case 0 :
						case 1 :
						case 2 :
						case 3 :
						case 73 :
						case 74 :
						case 75 :
						case 76 :
						case 77 :
							if (screenX <= GameScreen.player.screenX) {
								setFacingLeft(true);
								changeState((byte) 21);
							} else {
								setFacingLeft(false);
								changeState((byte) 20);
							}
							setTimer(12);
							return true;
					}
				}
				// Reached when the player test fails or kind is not in the list above; then only
				// kinds 0 to 3 are hurt, with the same facing rule.
				switch (kind) {
					case 0 :
					case 1 :
					case 2 :
					case 3 :
						if (screenX <= GameScreen.player.screenX) {
							setFacingLeft(true);
							changeState((byte) 21);
						} else {
							setFacingLeft(false);
							changeState((byte) 20);
						}
						setTimer(12);
						return true;
					default :
						return false;
				}
		}
		return false;
	}

	/**
	 * Only kind 42 counts; once the enemy moves on to kind 43 this returns false again.
	 */
	@Override
	public final boolean isDead() {
		return kind == 42;
	}

	/**
	 * Per-tick update: culling, the freeze and confirm pauses, stage rules, the type branch and,
	 * for types 10 to 29, the shared state block, in that order.
	 */
	@Override
	public final void respawn() {
		// Enemies more than 300 px outside the world are removed. Kinds 1, 66, 67 and 76 with no
		// hp left start dying.
		if (worldX > -300
				&& worldY <= GameScreen.world.getPixelHeight() + 300
				&& worldX <= GameScreen.world.getPixelWidth() + 300) {
			if ((kind == 1 || kind == 66 || kind == 67 || kind == 76)
					&& hp <= 0) {
				knockDown();
			}
		} else {
			// Removal does not end this call; the rest of the tick still runs for this enemy.
			GameScreen.enemies.removeElement(this);
		}
		// A frozen player halts all enemy logic; a pending confirm holds every enemy in kind 1
		// until it clears.
		if (GameScreen.player.frozen) {
			return;
		} else if (GameScreen.awaitingConfirm) {
			if (kind != 1) {
				changeState((byte) 1);
			}
			return;
		} else {
			// Enemies failing isOnScreen(screenWidth / 2) skip their logic, except on stage 4,
			// where they are removed and the tick still completes.
			if (!isOnScreen(GameScreen.screenWidth / 2)) {
				if (GameScreen.world.stage != 4) {
					return;
				}
				GameScreen.enemies.removeElement(this);
			}
			// Stage rules run before the type branch, so the branch sees their position and state
			// changes.
			checkLevelRules();
			switch (type) {
				// Type 0 only reacts to being hurt: kinds 20 and 21 return to kind 1 at the
				// animation's last frame.
				case 0 :
					switch (kind) {
						case 20 :
						case 21 :
							if (!ready) {
								isReady();
							}
							if (isAtLastFrame()) {
								changeState((byte) 1);
								ready = true;
							}
							break;
					}
					break;
				case 1 :
					tick++;
					int phase = tick % 40;
					switch (kind) {
						// Kind 72 plays once and then goes to 74; kind 73 removes the enemy when
						// its animation ends; any other kind is forced to 74.
						case 72 :
							if (isAtLastFrame()) {
								changeState((byte) 74);
							}
							break;
						case 73 :
							if (isAtLastFrame()) {
								GameScreen.enemies.removeElement(this);
							}
							break;
						case 74 :
							// On stage 2, the enemy in kind 74 puts the first three list entries
							// into kind 72 at phases 0, 15 and 25; this needs those entries to
							// exist and to be Enemy objects.
							switch (GameScreen.world.stage) {
								case 2 :
									if (phase == 0) {
										((Enemy) GameScreen.enemies
												.elementAt(0))
														.changeState((byte) 72);
									} else if (phase == 15) {
										((Enemy) GameScreen.enemies
												.elementAt(1))
														.changeState((byte) 72);
									} else if (phase == 25) {
										((Enemy) GameScreen.enemies
												.elementAt(2))
														.changeState((byte) 72);
									}
									break;
								default :
							}
							break;
						default :
							changeState((byte) 74);
							break;
					}
					break;
				// Type 2 walks along the ground: when checkTileHit() is 0 it falls through kind 10
				// or 11 until jumpDown reports landing, otherwise it walks in kind 2 or 3.
				case 2 :
					switch (kind) {
						case 0 :
						case 1 :
							frameIndex = 0;
							if (checkTileHit() == 0) {
								if (facingRight) {
									changeState((byte) 11);
								} else
									changeState((byte) 10);
							} else if (facingRight) {
								changeState((byte) 3);
							} else
								changeState((byte) 2);
							break;
						case 2 :
						case 3 :
							// At an edge (the nearEdge(20) check) it switches to kind 20 or 21,
							// which later spawns a sprite and removes the enemy; the return skips
							// this tick's step.
							if (nearEdge((byte) 20)) {
								if (facingRight) {
									changeState((byte) 21);
								} else
									changeState((byte) 20);
								return;
							}
							moveForward();
							// checkTileHit is read again after the step: 2 lifts the enemy with
							// liftHalf, 3 lowers it with lowerChecked, and 0 with no lowerDouble
							// success sends it back to kind 0 or 1 to start falling.
							if (checkTileHit() == 2) {
								liftHalf();
							} else if (checkTileHit() == 3) {
								lowerChecked();
							} else if (checkTileHit() == 0 && !lowerDouble()) {
								if (facingRight) {
									changeState((byte) 0);
								} else
									changeState((byte) 1);
							}
							break;
						case 10 :
							frameIndex = 0;
							if (jumpDown()) {
								changeState((byte) 2);
							}
							break;
						case 11 :
							frameIndex = 0;
							if (jumpDown()) {
								changeState((byte) 3);
							}
							break;
						case 20 :
						case 21 :
							if (isAtLastFrame()) {
								GameScreen.world.spawnSprite(worldX, worldY, 10,
										5, (byte) 0);
								changeState((byte) 43);
							}
							break;
						case 43 :
							GameScreen.enemies.removeElement(this);
							break;
					}
					break;
				// For types 3 and 4, kind 20 leads to 43, which calls tryDrop and then parks the
				// enemy in kind 21.
				case 3 :
					switch (kind) {
						case 20 :
							if (isAtLastFrame()) {
								changeState((byte) 43);
							}
							break;
						case 43 :
							tryDrop();
							changeState((byte) 21);
							break;
					}
					break;
				case 4 :
					switch (kind) {
						case 0 :
						case 1 :
							// Bobs 4 px per tick: down during the first half of the frames, up
							// during the second. With frameCount 6, frames 0 to 2 add 4 and 3 to 5
							// subtract 4, so a full cycle nets zero.
							if (frameIndex < (frameCount / 2)) {
								worldY += 4;
							} else {
								worldY -= 4;
							}
							break;
						case 20 :
							if (isAtLastFrame()) {
								changeState((byte) 43);
							}
							break;
						case 43 :
							tryDrop();
							changeState((byte) 21);
							break;
					}
					break;
				case 5 :
					if (kind != 1) {
						changeState((byte) 1);
					}
					break;
				case 6 :
					switch (kind) {
						case 0 :
						case 1 :
							faceDirection((byte) 2, (byte) 3);
							break;
						case 2 :
						case 3 :
							// Same leg logic as patrol, but edge or solid contact flips direction
							// at once and sets facingRight directly; the enemy always steps
							// afterward.
							swayOffset -= swayStep;
							if (!nearEdge((byte) 10) && touchesSolid() != 1) {
								if (swayOffset < 0) {
									swayStep = (byte) -speed;
									swayOffset = 0;
									if (facingRight) {
										facingRight = false;
										changeState((byte) 2);
									} else {
										facingRight = true;
										changeState((byte) 3);
									}
								} else if (swayOffset > maxSway) {
									swayStep = speed;
									swayOffset = maxSway;
									if (facingRight) {
										facingRight = false;
										changeState((byte) 2);
									} else {
										facingRight = true;
										changeState((byte) 3);
									}
								}
							} else if (facingRight) {
								facingRight = false;
								changeState((byte) 2);
							} else {
								facingRight = true;
								changeState((byte) 3);
							}
							moveForward();
							break;
					}
					break;
				case 7 :
					switch (kind) {
						case 0 :
						case 1 :
							if (checkTileHit() == 0) {
								if (facingRight) {
									changeState((byte) 11);
								} else
									changeState((byte) 10);
							} else if (facingRight) {
								changeState((byte) 3);
							} else
								changeState((byte) 2);
							break;
						case 10 :
							if (jumpDown()) {
								changeState((byte) 2);
							}
							break;
						case 11 :
							if (jumpDown()) {
								changeState((byte) 3);
							}
							break;
						case 20 :
						case 21 :
							// Shakes 4 px each way on alternate frames, then passes to kind 2 or 3
							// at the animation's last frame.
							if ((frameIndex % 2) == 0) {
								worldX += 4;
							} else
								worldX -= 4;
							faceDirection((byte) 2, (byte) 3);
							ready = true;
							break;
						case 42 :
							if (isAtLastFrame()) {
								changeState((byte) 43);
							}
							break;
						case 43 :
							GameScreen.enemies.removeElement(this);
							break;
					}
					break;
				case 10 :
				case 15 :
				case 16 :
				case 17 :
					// Movement and attacks happen only in kinds 2 and 3; kinds 66 and 67 finish
					// their animation and then pass to 2 or 3.
					switch (kind) {
						case 2 :
						case 3 :
							attackBehaviour();
							break;
						case 66 :
						case 67 :
							faceDirection((byte) 2, (byte) 3);
							break;
					}
					break;
				case 11 :
					// tryAction runs before the kind switch, so when it fires it interrupts any
					// kind and starts the teleport: 64/65, then 66/67 with placeNearPlayer at that
					// animation's end, then 72.
					if (tryAction(2)) {
						if (facingRight) {
							changeState((byte) 64);
						} else
							changeState((byte) 65);
						return;
					}
					switch (kind) {
						case 2 :
						case 3 :
							attackBehaviour();
							break;
						case 64 :
							if (isAtLastFrame()) {
								changeState((byte) 66);
								placeNearPlayer();
							}
							break;
						case 65 :
							if (isAtLastFrame()) {
								changeState((byte) 67);
								placeNearPlayer();
							}
							break;
						case 66 :
						case 67 :
							faceDirection((byte) 72, (byte) 72);
							break;
						case 72 :
							// Fires once, when the animation reaches frame 3; direction is 27 in
							// state 0 and 9 otherwise, and damage is two thirds of attackDamage
							// (90 gives 60).
							if (frameIndex == 3) {
								int direction;
								if (state == 0) {
									direction = 27;
								} else {
									direction = 9;
								}
								ProjectileManager.spawn(worldX, worldY, 10, 2,
										direction, -hitWidth / 2, -hitHeight / 2,
										attackDamage * 2 / 3, state, 13);
							}
							faceDirection((byte) 2, (byte) 3);
							break;
					}
					break;
				case 12 :
					// Type 12 starts the targeted kind 73 at the player's current position
					// whenever tryAction fires and player.isReady() is false.
					if (tryAction(1) && !GameScreen.player.isReady()) {
						targetX = GameScreen.player.worldX;
						targetY = GameScreen.player.worldY;
						changeState((byte) 73);
						return;
					} else
						switch (kind) {
							case 2 :
							case 3 :
								// A set friendFlag is used up here: the enemy enters kind 75,
								// which starts a flash at frame 2 and removes the enemy, leaving a
								// sprite, at the last frame.
								if (GameScreen.friendFlag) {
									changeState((byte) 75);
									GameScreen.friendFlag = false;
								} else {
									attackBehaviour();
									break;
								}
								break;
							case 72 :
								if (frameIndex == 1) {
									ProjectileManager.spawn(worldX, worldY, 10,
											3, 0, 0, -(hitHeight + 50),
											(short) (attackDamage * 2), state, 14);
								}
								faceDirection((byte) 1, (byte) 0);
								break;
							case 73 :
								if (frameIndex == 4) {
									ProjectileManager.spawn(targetX, targetY, 0,
											4, 0, 0, 0,
											(short) (attackDamage * 2), state, 17);
								}
								faceDirection((byte) 1, (byte) 0);
								break;
							case 74 :
								// Kind 74 fires two shots per cycle, at frames 8 and 16, with y
								// offsets of -hitHeight plus randomInRange(10, 20) and
								// randomInRange(30, 40); direction is 9 only in state 2.
								int direction = 27;
								if (state == 2) {
									direction = 9;
								}
								switch (frameIndex) {
									case 8 :
										ProjectileManager.spawn(worldX, worldY,
												10, 5, direction, -hitWidth,
												-hitHeight + GameHelper
														.randomInRange(10, 20),
												(short) (attackDamage * 2), state,
												18);
										break;
									case 16 :
										ProjectileManager.spawn(worldX, worldY,
												10, 5, direction, -hitWidth,
												-hitHeight + GameHelper
														.randomInRange(30, 40),
												(short) (attackDamage * 2), state,
												18);
										break;
								}
								faceDirection((byte) 1, (byte) 0);
								break;
							case 75 :
								if (frameIndex == 2) {
									GameScreen.startFlash(15);
								}
								if (isAtLastFrame()) {
									GameScreen.enemies.removeElement(this);
									GameScreen.world.spawnSprite(worldX, worldY,
											13, 5, (byte) 0);
								}
						}
					break;
				case 13 :
				case 18 :
				case 19 :
					// Value passed to tryAction: 1 on stages after 7 (or stage 6 in mode 2), plus
					// 2 above two thirds of maxHp or 1 above half. Stage 8 at full hp gives
					// 3; stage 3 at 40% gives 0.
					int bonus = 0;
					if (GameScreen.world.stage > 7) {
						bonus = 1;
					} else if (GameScreen.mode == 2) {
						if (GameScreen.world.stage == 6) {
							bonus = 1;
						}
					}
					if (hp > (maxHp * 2 / 3)) {
						bonus += 2;
					} else if (hp > (maxHp * 1 / 2)) {
						bonus += 1;
					} else
						bonus += 0;
					if (tryAction(bonus)) {
						if (kind != 72) {
							changeState((byte) 72);
						}
						return;
					}
					// In mode 2, type 13 above half hp clears friendFlag here, so the flag can
					// take it in the next step only at half hp or below.
					if (type == 13 && hp > maxHp / 2
							&& GameScreen.mode == 2) {
						if (GameScreen.friendFlag) {
							GameScreen.friendFlag = false;
						}
					}
					// A remaining friendFlag removes the enemy, leaving a sprite 40 px higher, and
					// is cleared before returning.
					if (GameScreen.friendFlag) {
						GameScreen.enemies.removeElement(this);
						GameScreen.world.spawnSprite(worldX, worldY - 40, 14, 5,
								(byte) 10);
						GameScreen.friendFlag = false;
						return;
					}
					switch (kind) {
						case 2 :
						case 3 :
							attackBehaviour();
							break;
						case 72 :
							faceDirection((byte) 1, (byte) 0);
							break;
					}
					break;
				case 14 :
					// On each tick that tryAction fires, the enemy also lunges speed*4 through
					// moveHorizontal, which is 16 at speed 4.
					if (tryAction(1)) {
						moveHorizontal(speed * 4);
						if (kind != 72) {
							changeState((byte) 72);
						}
						return;
					}
					switch (kind) {
						case 2 :
						case 3 :
							attackBehaviour();
							break;
						case 72 :
							faceDirection((byte) 1, (byte) 0);
							break;
					}
					break;
				case 30 :
					switch (kind) {
						case 64 :
						case 65 :
							// Type 30 sets kind 1 and is removed when its kind 64 or 65 animation
							// ends.
							if (isAtLastFrame()) {
								changeState((byte) 1);
								GameScreen.enemies.removeElement(this);
							}
							break;
					}
					break;
				case 31 :
				case 32 :
				case 33 :
				case 34 :
				case 35 :
				case 36 :
				case 37 :
					// Kinds 0 and 1 move on to 2 or 3 at their last frame; no branch here handles
					// 2 or 3.
					switch (kind) {
						case 0 :
						case 1 :
							faceDirection((byte) 2, (byte) 3);
							break;
					}
					break;
			}
			// The shared block runs after the type branch in the same tick, so it acts on any kind
			// that branch just set.
			if (type >= 10 && type < 30) {
				switch (kind) {
					case 0 :
					case 1 :
						byte hitTile = checkTileHit();
						// Type 14 is treated as grounded here, so from kinds 0 and 1 it never
						// enters the fall kinds 54 and 55.
						if (type == 14) {
							hitTile = 1;
						}
						if (hitTile == 0) {
							if (facingRight) {
								changeState((byte) 55);
							} else
								changeState((byte) 54);
						} else if (isAtLastFrame()) {
							faceDirection((byte) 2, (byte) 3);
						}
						break;
					// Knockback chain after a hit: 20 → 44 → 38 once moveVertical is true → 4 on
					// landing → 40 or 41 → 1 or 0, and the mirror 21 → 45 → 39 → 5. Each
					// facing-based step follows facingRight.
					case 4 :
					case 5 :
						faceDirection((byte) 40, (byte) 41);
						break;
					case 38 :
						knockbackRight();
						if (type == 14 || jumpDown()) {
							changeState((byte) 4);
						}
						break;
					case 39 :
						knockbackLeft();
						if (type == 14 || jumpDown()) {
							changeState((byte) 5);
						}
						break;
					case 40 :
					case 41 :
						faceDirection((byte) 1, (byte) 0);
						break;
					case 76 :
					case 77 :
						faceDirection((byte) 1, (byte) 0);
						break;
					case 54 :
					case 55 :
						if (jumpDown()) {
							faceDirection((byte) 1, (byte) 0);
						}
						break;
					case 45 :
						knockbackLeft();
						if (moveVertical()) {
							changeState((byte) 39);
						}
						break;
					case 44 :
						knockbackRight();
						if (moveVertical()) {
							changeState((byte) 38);
						}
						break;
					// Type 14 ends its death at the last frame; other types must also have landed
					// (jumpDown) before moving to 43.
					case 42 :
						if (type == 14) {
							if (isAtLastFrame()) {
								changeState((byte) 43);
							}
							break;
						}
						if (jumpDown() && isAtLastFrame()) {
							changeState((byte) 43);
						}
						break;
					// Death: drop, fire the type's task, then leave the list. Type 12 instead
					// moves to 75 and records hp as rankingScore; type 13 leaves a sprite
					// 40 px up and sets dialogStep to 4.
					case 43 :
						tryDrop();
						if (type == 16) {
							GameScreen.tryActivateTask(5);
						} else if (type == 7) {
							frameIndex = (byte) (frameCount - 1);
						} else if (type == 18) {
							GameScreen.tryActivateTask(17);
						} else if (type == 19) {
							GameScreen.tryActivateTask(28);
						}
						if (type == 12) {
							changeState((byte) 75);
							GameScreen.friendFlag = false;
							GameScreen.dialogStep++;
							GameScreen.rankingScore = hp;
						} else if (type != 13) {
							GameScreen.enemies.removeElement(this);
						} else {
							GameScreen.enemies.removeElement(this);
							GameScreen.world.spawnSprite(worldX, worldY - 40, 14,
									5, (byte) 10);
							GameScreen.friendFlag = false;
							GameScreen.dialogStep = 4;
						}
						break;
					// Types other than 12 to 14 shake 4 px while hurt. A power attack or the dead
					// flag turns the reaction into knockback: dead is cleared, the enemy is pushed
					// 4 px left and enters kind 44. Otherwise it returns to kind 1 at the
					// animation end.
					case 20 :
						if (type != 12 && type != 13 && type != 14) {
							if ((frameIndex % 2) == 0) {
								worldX += 4;
							} else
								worldX -= 4;
						}
						if (!ready) {
							isReady();
						}
						if (GameScreen.player.isPowerAttack() || dead) {
							dead = false;
							worldX -= 4;
							changeState((byte) 44);
							ready = true;
						} else if (isAtLastFrame()) {
							changeState((byte) 1);
							ready = true;
						}
						break;
					case 21 :
						if (type != 12 && type != 13 && type != 14) {
							if ((frameIndex % 2) == 0) {
								worldX += 4;
							} else
								worldX -= 4;
						}
						if (!ready) {
							isReady();
						}
						if (GameScreen.player.isPowerAttack() || dead) {
							dead = false;
							worldX += 4;
							changeState((byte) 45);
							ready = true;
						} else if (isAtLastFrame()) {
							changeState((byte) 0);
							ready = true;
						}
						break;
				}
			}
		}
	}

	/**
	 * Teleport target for type 11. The offset comes from randomInEitherRange(-160, -80, 80, 160);
	 * the result is clamped to screen x 20..screenWidth-20, then to world x 32..width-32, and the
	 * world clamp wins. Player at 100, offset -120 and scrollX 0 give -20, clamped to 20 on
	 * screen, then to 32 in the world.
	 */
	private void placeNearPlayer() {
		worldX = (short) (GameScreen.player.worldX
				+ GameHelper.randomInEitherRange(-160, -80, 80, 160));
		mapOffsetX = GameScreen.world.scrollX;
		screenX = (short) (worldX - mapOffsetX);
		if (screenX <= 16) {
			screenX = 20;
			worldX = (short) (screenX + mapOffsetX);
		} else if (screenX > GameScreen.screenWidth - 16) {
			screenX = (short) (GameScreen.screenWidth - 20);
			worldX = (short) (screenX + mapOffsetX);
		}
		if (worldX < 32) {
			worldX = 32;
			screenX = (short) (worldX - mapOffsetX);
		} else if (worldX > GameScreen.world.getPixelWidth() - 32) {
			worldX = (short) (GameScreen.world.getPixelWidth() - 32);
			screenX = (short) (worldX - mapOffsetX);
		}
		// Facing follows the player's side: an enemy at smaller x calls setFacingLeft(true).
		if (worldX - GameScreen.player.worldX < 0) {
			setFacingLeft(true);
		} else
			setFacingLeft(false);
	}

	private void checkLevelRules() {
		switch (GameScreen.world.stage) {
			case 4 :
				// On stage 4, a type 11 above y 304 in kind 2 with facingRight false is snapped
				// down to 304 and moved 8 px left.
				if (type == 11 && worldY < 304) {
					if (!facingRight && kind == 2) {
						worldY = 304;
						worldX -= 8;
					}
				}
				break;
			case 6 :
				if (type == 12 || type == 13) {
					// Needs worldY exactly 304; after the 16 px step worldY is 288, so the rule
					// fires once per climb.
					if (worldY == 304 && facingRight && kind == 3
							&& worldX >= 385) {
						worldY -= 16;
						worldX += 8;
					}
				} else if (type == 14) {
					// Type 14 gets a fixed height on stage 6: 256 from x 385 on, 272 before it.
					if (worldX >= 385) {
						worldY = 256;
					} else
						worldY = 272;
				}
				// In mode 2, types 12 to 14 hold state 1 until dialogStep reaches 2. Their
				// hp is copied to rankingScore in kinds 0 to 3, 38 and 39.
				if (GameScreen.mode == 2
						&& (type == 12 || type == 13 || type == 14)) {
					if (GameScreen.dialogStep < 2) {
						changeState((byte) 1);
					}
					switch (kind) {
						case 1 :
						case 0 :
						case 2 :
						case 3 :
						case 38 :
						case 39 :
							GameScreen.rankingScore = hp;
					}
				}
				break;
			case 7 :
				// On stage 7, while flashCounter is within 5..10 and taskStates[29] is at least 2,
				// every enemy except type 33 is removed.
				if (GameScreen.flashing && GameScreen.flashCounter >= 5
						&& GameScreen.flashCounter <= 10) {
					if (GameScreen.taskStates[29] >= 2 && type != 33) {
						GameScreen.enemies.removeElement(this);
					}
				}
		}
	}

	/**
	 * Type 12 uses mode 5, 13 mode 4, 14 mode 3, and all others mode 6. Nothing runs while the
	 * player's hp is 0 or less.
	 */
	private void attackBehaviour() {
		if (!ready) {
			isReady();
		}
		if (type == 12) {
			attackMode = 5;
		} else if (type == 13) {
			attackMode = 4;
		} else if (type == 14) {
			attackMode = 3;
		} else
			attackMode = 6;
		if (GameScreen.player.hp > 0) {
			// With useWeights on, pickAttack picks the mode from attackWeights before the mode
			// switch below.
			if (useWeights) {
				pickAttack(attackWeights);
			}
			// Each routine does both movement and attack choice; an attackMode outside 1..6 from
			// attackWeights runs nothing.
			switch (attackMode) {
				case 1 :
					approachPlayer();
					break;
				case 2 :
					closeInOnPlayer();
					break;
				case 3 :
					meleeBehaviour();
					break;
				case 4 :
					rangedBehaviour();
					break;
				case 5 :
					rangedSpecialBehaviour();
					break;
				case 6 :
					chargeBehaviour();
					break;
			}
		}
	}

	/**
	 * Walks toward the player only while farther than attackRange; inside that range it does
	 * nothing and starts no attack. The enemy at larger x gets setFacingLeft(false) and kind 2.
	 */
	private void approachPlayer() {
		if (Math.abs(worldX - GameScreen.player.worldX) > attackRange) {
			if (worldX - GameScreen.player.worldX > 0) {
				setFacingLeft(false);
				changeState((byte) 2);
				moveForward();
			} else {
				setFacingLeft(true);
				changeState((byte) 3);
				moveForward();
			}
		}
	}

	private void closeInOnPlayer() {
		short offsetX = (short) (GameScreen.player.worldX - worldX);
		short distanceY = (short) (worldY - GameScreen.player.worldY);
		boolean playerBelowTop = GameScreen.player.worldY >= worldY + hitTop;
		// The player must be closer than reach in x,
		// with worldY - player.worldY at 0 or more, and player.worldY at least worldY + hitTop.
		boolean canReach = Math.abs(offsetX) < reach && distanceY >= 0
				&& playerBelowTop;
		if (offsetX > 0 && canReach && hp > 0) {
			// Inside attackRange it switches to the attack kind only once the current animation
			// has reached its last frame; outside it walks toward the player. With offsetX exactly
			// 0 and the player reachable, no branch runs.
			if (Math.abs(offsetX) <= attackRange) {
				if (kind != 77) {
					if (isAtLastFrame()) {
						setFacingLeft(true);
						changeState((byte) 77);
					}
				}
			} else {
				if (kind != 3) {
					setFacingLeft(true);
					changeState((byte) 3);
				}
				moveForward();
			}
		} else if (offsetX < 0 && canReach && hp > 0) {
			if (Math.abs(offsetX) <= attackRange) {
				if (kind != 76) {
					if (isAtLastFrame()) {
						setFacingLeft(false);
						changeState((byte) 76);
					}
				}
			} else {
				if (kind != 2) {
					setFacingLeft(false);
					changeState((byte) 2);
				}
				moveForward();
			}
		} else if (!canReach && hp > 0) {
			patrolChecked();
		}
	}

	/**
	 * Mode 3, type 14 by default. The -150 window reaches 150 px further than mode 6, and a charge
	 * tier under 50 px comes before the usual tiers. Type 14 at 100 px (attackRange 90, farRange
	 * 130): a roll at or under midChance 10 starts kind 72, otherwise retreatRight(80).
	 */
	private void meleeBehaviour() {
		checkInRange(-150);

		if (distanceX >= 0 && inRange && hp > 0) {
			setFacingLeft(true);
			// Seeing the player on this side clears the opposite latch, so a charge stops once the
			// player is passed.
			if (chargingLeft) {
				chargingLeft = false;
			}
			// 玩家和怪物相距不足50像素，准备撞
			if (Math.abs(distanceX) <= 50) {
				// Within 50 px, chargingRight latches once nearLeftEdge(60) is true. The enemy then
				// moves speed*3 per tick by a direct position change rather than through
				// moveHorizontal, until the player is on the other side.
				if (nearLeftEdge((byte) 60)) {
					chargingRight = true;
				}
				if (chargingRight) {
					worldX += speed * 3;
					// The position was changed directly, so screenX is recomputed from the current
					// scroll.
					mapOffsetX = GameScreen.world.scrollX;
					screenX = (short) (worldX - mapOffsetX);
				} else {
					if (kind != 3) {
						changeState((byte) 3);
					}
					moveHorizontal(speed + speed / 2);
				}
			} else if (Math.abs(distanceX) <= this.attackRange) {
				if (GameHelper.randomInRange(0, 100) <= nearChance) {
					if (kind != 77) {
						changeState((byte) 77);
					}
				} else {
					retreatRight(80);
				}
			} else if (Math.abs(distanceX) <= this.farRange
					&& this.farRange != -1) {
				if (GameHelper.randomInRange(0, 100) <= midChance) {
					if (kind != 72) {
						changeState((byte) 72);
					}
				} else {
					retreatRight(80);
				}
			} else {
				if (kind != 3) {
					changeState((byte) 3);
				}
				moveForward();
			}
		} else if (distanceX < 0 && inRange && hp > 0) {
			setFacingLeft(false);
			if (chargingRight) {
				chargingRight = false;
			}
			if (Math.abs(distanceX) <= 50) {
				if (nearRightEdge((byte) 60)) {
					chargingLeft = true;
				}
				if (chargingLeft) {
					worldX -= speed * 3;
					mapOffsetX = GameScreen.world.scrollX;
					screenX = (short) (worldX - mapOffsetX);
				} else {
					if (kind != 2) {
						changeState((byte) 2);
					}
					moveHorizontal(speed + speed / 2);
				}
			} else if (Math.abs(distanceX) <= this.attackRange) {
				if (GameHelper.randomInRange(0, 100) <= nearChance) {
					if (kind != 76) {
						changeState((byte) 76);
					}
				} else {
					retreatLeft(80);
				}
			} else if (Math.abs(distanceX) <= this.farRange
					&& this.farRange != -1) {
				if (GameHelper.randomInRange(0, 100) <= midChance) {
					if (kind != 72) {
						changeState((byte) 72);
					}
				} else {
					retreatLeft(80);
				}
			} else {
				if (kind != 2) {
					changeState((byte) 2);
				}
				moveForward();
			}
		} else if (!inRange && hp > 0) {
			patrol();
		}
	}

	/**
	 * Mode 4, type 13 by default. Edge and missing-ground checks come before any attack; missing
	 * ground returns to kind 0 or 1 so the shared block starts the fall. Type 13 uses attackRange
	 * 60 with nearChance 30 and farRange 90 with midChance 20.
	 */
	private void rangedBehaviour() {
		checkInRange(-16);
		if (nearEdge((byte) 10)) {
			turnAround();
		} else if (checkTileHit() == 0) {
			if (facingRight) {
				changeState((byte) 0);
			} else
				changeState((byte) 1);
		} else if (distanceX >= 0 && inRange && hp > 0) {
			setFacingLeft(true);
			if (Math.abs(distanceX) <= this.attackRange) {
				if (GameHelper.randomInRange(0, 100) <= nearChance) {
					if (kind != 77) {
						changeState((byte) 77);
					}
				} else {
					retreatRight(80);
				}
			} else if (Math.abs(distanceX) <= this.farRange
					&& this.farRange != -1) {
				if (GameHelper.randomInRange(0, 100) <= midChance) {
					if (kind != 72) {
						changeState((byte) 72);
					}
				} else {
					retreatRight(80);
				}
			} else {
				if (kind != 3) {
					changeState((byte) 3);
				}
				moveForward();
			}
		} else if (distanceX < 0 && inRange && hp > 0) {
			setFacingLeft(false);
			if (Math.abs(distanceX) <= this.attackRange) {
				if (GameHelper.randomInRange(0, 100) <= nearChance) {
					if (kind != 76) {
						changeState((byte) 76);
					}
				} else {
					retreatLeft(80);
				}
			} else if (Math.abs(distanceX) <= this.farRange
					&& this.farRange != -1) {
				if (GameHelper.randomInRange(0, 100) <= midChance) {
					if (kind != 72) {
						changeState((byte) 72);
					}
				} else {
					retreatLeft(80);
				}
			} else {
				if (kind != 2) {
					changeState((byte) 2);
				}
				moveForward();
			}
		} else if (!inRange && hp > 0) {
			patrolChecked();
		}
	}

	/**
	 * Mode 5, type 12. One roll is split into bands. In the near tier, with nearChance 20 and
	 * midChance 10, 0..20 starts kind 72, 21..30 starts the targeted kind 73 (or kind 0/1 if
	 * player.isReady()), and higher retreats. In the far tier, 0..10 starts 72 and 11..30 starts
	 * 74.
	 */
	private void rangedSpecialBehaviour() {
		checkInRange(-16);
		if (nearEdge((byte) 10)) {
			turnAround();
		} else if (checkTileHit() == 0) {
			if (facingRight) {
				changeState((byte) 0);
			} else
				changeState((byte) 1);
		} else if (distanceX >= 0 && inRange && hp > 0) {
			setFacingLeft(true);
			if (Math.abs(distanceX) <= this.attackRange) {
				int chance = GameHelper.randomInRange(0, 100);
				if (chance <= nearChance) {
					if (kind != 72) {
						changeState((byte) 72);
					}
				} else if (chance <= nearChance + midChance) {
					if (kind != 73) {
						if (!GameScreen.player.isReady()) {
							targetX = GameScreen.player.worldX;
							targetY = GameScreen.player.worldY;
							changeState((byte) 73);
						} else {
							changeState((byte) 0);
						}
					}
				} else {
					retreatRight(80);
				}
			} else if (Math.abs(distanceX) <= this.farRange
					&& this.farRange != -1) {
				int chance = GameHelper.randomInRange(0, 100);
				if (chance <= midChance) {
					if (kind != 72) {
						changeState((byte) 72);
					}
				} else if (chance <= midChance + farChance) {
					if (kind != 74) {
						changeState((byte) 74);
					}
				} else {
					retreatRight(80);
				}
			} else {
				if (kind != 3) {
					changeState((byte) 3);
				}
				moveForward();
			}
		} else if (distanceX < 0 && inRange && hp > 0) {
			setFacingLeft(false);
			if (Math.abs(distanceX) <= this.attackRange) {
				int chance = GameHelper.randomInRange(0, 100);
				if (chance <= nearChance) {
					if (kind != 72) {
						changeState((byte) 72);
					}
				} else if (chance <= nearChance + midChance) {
					if (kind != 73) {
						if (!GameScreen.player.isReady()) {
							targetX = GameScreen.player.worldX;
							targetY = GameScreen.player.worldY;
							changeState((byte) 73);
						} else {
							changeState((byte) 1);
						}
					}
				} else {
					retreatLeft(80);
				}
			} else if (Math.abs(distanceX) <= this.farRange
					&& this.farRange != -1) {
				int chance = GameHelper.randomInRange(0, 100);
				if (chance <= midChance) {
					if (kind != 72) {
						changeState((byte) 72);
					}
				} else if (chance <= midChance + farChance) {
					if (kind != 74) {
						changeState((byte) 74);
					}
				} else {
					retreatLeft(80);
				}
			} else {
				if (kind != 2) {
					changeState((byte) 2);
				}
				moveForward();
			}
		} else if (!inRange && hp > 0) {
			patrolChecked();
		}
	}

	/**
	 * Mode 6, for types 10, 11 and 15 to 19. Missing ground turns the enemy only when
	 * rollPercent(50) returns 0, while an edge always turns it (&& binds before ||). Type 10 at 80
	 * px, with attackRange 50 and farRange -1, just walks toward the player.
	 */
	private void chargeBehaviour() {
		checkInRange(0);
		if (checkTileHit() == 0 && GameHelper.rollPercent(50) == 0
				|| nearEdge((byte) 10)) {
			turnAround();
		} else if (distanceX >= 0 && inRange && hp > 0) {
			setFacingLeft(true);
			if (Math.abs(distanceX) <= this.attackRange) {
				if (GameHelper.randomInRange(0, 100) <= nearChance) {
					if (kind != 77) {
						changeState((byte) 77);
					}
				} else {
					retreatRight(80);
				}
			} else if (Math.abs(distanceX) <= this.farRange
					&& this.farRange != -1) {
				if (GameHelper.randomInRange(0, 100) <= midChance) {
					if (kind != 72) {
						changeState((byte) 72);
					}
				} else {
					retreatRight(80);
				}
			} else {
				if (kind != 3) {
					changeState((byte) 3);
				}
				moveForward();
			}
		} else if (distanceX < 0 && inRange && hp > 0) {
			setFacingLeft(false);
			if (Math.abs(distanceX) <= this.attackRange) {
				if (GameHelper.randomInRange(0, 100) <= nearChance) {
					if (kind != 76) {
						changeState((byte) 76);
					}
				} else {
					retreatLeft(80);
				}
			} else if (Math.abs(distanceX) <= this.farRange
					&& this.farRange != -1) {
				if (GameHelper.randomInRange(0, 100) <= midChance) {
					if (kind != 72) {
						changeState((byte) 72);
					}
				} else {
					retreatLeft(80);
				}
			} else {
				if (kind != 2) {
					changeState((byte) 2);
				}
				moveForward();
			}
		} else if (!inRange && hp > 0) {
			patrolChecked();
		}
	}

	/**
	 * Sets distanceX (player minus enemy, positive when the player is at larger x) and inRange.
	 * The player's worldY must lie between worldY + hitTop and worldY - minDistanceY, so -150 allows 150
	 * px more than 0 does.
	 */
	private void checkInRange(int minDistanceY) {
		inRange = false;
		distanceX = (short) (GameScreen.player.worldX - worldX);
		short distanceY = (short) (worldY - GameScreen.player.worldY);
		boolean playerBelowTop = GameScreen.player.worldY >= worldY + hitTop;
		if ((Math.abs(distanceX) < reach) && (distanceY >= minDistanceY)
				&& playerBelowTop) {
			// forceAttack skips the facing test; otherwise a player at smaller x while
			// facingRight, or at larger x while not, leaves inRange false.
			if (forceAttack) {
				inRange = true;
			} else if ((worldX > GameScreen.player.worldX && facingRight)
					|| (worldX < GameScreen.player.worldX && !facingRight)) {
				;
			} else
				inRange = true;
		}
	}

	/**
	 * Rolls |nextInt() % 5|, 0..4. With {{2, 1}, {5, 3}}, rolls 0 and 1 pick mode 1 and 2 to 4
	 * pick mode 3; if no threshold exceeds the roll, attackMode keeps the type default.
	 */
	private void pickAttack(int[][] data) {
		int roll = Math.abs(random.nextInt() % 5);
		for (int i = 0; i < data.length; i++) {
			if (roll < data[i][0]) {
				attackMode = data[i][1];
				break;
			}
		}
	}

	/**
	 * Unlike patrol, this also turns when checkTileHit() is 0. moveForward runs after any turn, so
	 * the enemy steps the new way in the same tick.
	 */
	private void patrolChecked() {
		swayOffset -= swayStep;
		if (nearEdge((byte) 10) || checkTileHit() == 0
				|| touchesSolid() == 1) {
			turnAround();
		} else if (swayOffset < 0) {
			swayStep = (byte) -speed;
			swayOffset = 0;
			turnAround();
		} else if (swayOffset > maxSway) {
			swayStep = speed;
			swayOffset = maxSway;
			turnAround();
		}
		moveForward();
	}

	private void patrol() {
		swayOffset -= swayStep;
		if (nearEdge((byte) 10) || touchesSolid() == 1) {
			turnAround();
		} else if (swayOffset < 0) {
			swayStep = (byte) -speed;
			swayOffset = 0;
			turnAround();
		} else if (swayOffset > maxSway) {
			swayStep = speed;
			swayOffset = maxSway;
			turnAround();
		}
		moveForward();
	}

	/**
	 * When rollPercent(chance) returns 0, it only calls changeState(2), which restarts the
	 * animation at frame 0. Otherwise it keeps a running kind 2 animation and steps once through
	 * retreatStep unless speed is 0.
	 */
	private void retreatLeft(int chance) {
		if (GameHelper.rollPercent(chance) == 0) {
			changeState((byte) 2);
		} else {
			if (kind != 2) {
				changeState((byte) 2);
			}
			if (speed != 0) {
				retreatStep();
			}
		}
	}

	/**
	 * Mirror of retreatLeft using kind 3.
	 */
	private void retreatRight(int chance) {
		if (GameHelper.rollPercent(chance) == 0) {
			changeState((byte) 3);
		} else {
			if (kind != 3) {
				changeState((byte) 3);
			}
			if (speed != 0) {
				retreatStep();
			}
		}
	}

	/**
	 * Type 10 in kinds 2 or 3 moves only on frames 1 to 4; all other cases move on every call. The
	 * 1 px step goes against facingRight and is undone on solid contact, a nearby edge, or, for
	 * type 11 on stage 4, leaving the screen.
	 */
	private void retreatStep() {
		if (type != 10 || (frameIndex <= 4 && frameIndex >= 1)
				|| (kind != 2 && kind != 3)) {
			if (facingRight) {
				worldX -= 1;
				if (touchesSolid() == 1 || nearEdge((byte) 10)) {
					worldX++;
				} else if (isOutsideScreen() && type == 11
						&& GameScreen.world.stage == 4) {
					worldX++;
				}
				mapOffsetX = GameScreen.world.scrollX;
				screenX = (short) (worldX - mapOffsetX);
			} else {
				worldX++;
				if (touchesSolid() == 1 || nearEdge((byte) 10)) {
					worldX--;
				} else if (isOutsideScreen() && type == 11
						&& GameScreen.world.stage == 4) {
					worldX--;
				}
				mapOffsetX = GameScreen.world.scrollX;
				screenX = (short) (worldX - mapOffsetX);
			}
		}
	}

	/**
	 * Flips facing, sets the matching kind, picks a new leg length and moves 8 px: left when it
	 * was facingRight, right otherwise.
	 */
	private void turnAround() {
		if (facingRight) {
			setFacingLeft(false);
			changeState((byte) 2);
			randomizeSway();
			worldX -= 8;
		} else {
			setFacingLeft(true);
			changeState((byte) 3);
			randomizeSway();
			worldX += 8;
		}
	}

	private void randomizeSway() {
		// Rolls 0..4 map to 200, 180, 160, 80 and 120; abs keeps negative remainders in that
		// range.
		switch (Math.abs(random.nextInt() % 5)) {
			case 0 :
				maxSway = 200;
				break;
			case 1 :
				maxSway = 180;
				break;
			case 2 :
				maxSway = 160;
				break;
			case 3 :
				maxSway = 80;
				break;
			case 4 :
				maxSway = 120;
				break;
		}
	}

	/**
	 * Acts only at the animation's last frame, moving to right when facingRight is set and to left
	 * otherwise.
	 */
	private void faceDirection(byte left, byte right) {
		if (isAtLastFrame()) {
			if (facingRight) {
				changeState(right);
			} else
				changeState(left);
		}
	}

	/**
	 * Spawn setup. swayStep is copied from speed before applyTypeStats rewrites speed for types
	 * 10 to 19, so their first sway leg steps by 4.
	 */
	@Override
	public final void initSpawn() {
		cooldownMs = 300;
		randomizeSway();
		// This overrides the randomized maxSway, so the first leg is 200 long and starts from that
		// bound.
		maxSway = 200;
		swayOffset = maxSway;
		speed = 4;
		initialJump = 12;
		accel = -8;
		switch (type) {
			case 1 :
				speed = 0;
				break;
			// Type 2 takes attackDamage 30 from its one-value row; type 7 takes 2000 hp from its
			// row.
			case 2 :
				speed = 10;
				attackDamage = typeStats[type][0];
				break;
			case 6 :
				// Consecutive type 6 spawns alternate speed 2 and 3 through the shared
				// spawnPending flag.
				if (LevelScene.spawnPending) {
					speed = 3;
					LevelScene.spawnPending = false;
				} else {
					speed = 2;
					LevelScene.spawnPending = true;
				}
				break;
			case 7 :
				hp = maxHp = typeStats[type][0];
				break;
			case 10 :
				// Type 10 uses a lower jump: verticalSpeed 2 and accel -4 instead of 12 and -8.
				initialJump = 2;
				accel = -4;
				break;
		}
		swayStep = speed;
		verticalSpeed = initialJump;
		stepSize = 2;
		// applyTypeStats runs after the defaults are seeded so its values replace them;
		// changeState(1) follows so the first animation uses the final type.
		applyTypeStats();
		setFacingLeft(false);
		changeState((byte) 1);
		// spawnFlag is a one-shot request. It sets reach and the start state, then is reset to -1
		// so the next spawn is normal. At 240 px screen width, reach becomes 480.
		if (LevelScene.spawnFlag > -1) {
			switch (LevelScene.spawnFlag) {
				case 1 :
					reach = GameScreen.screenWidth * 4 / 2;
					changeState((byte) 66);
					break;
				case 2 :
					reach = GameScreen.screenWidth * 4 / 2;
					changeState((byte) 1);
					break;
				case 3 :
					reach = GameScreen.screenWidth * 4 / 2;
					changeState((byte) 67);
					setFacingLeft(true);
					break;
				case 10 :
					reach = GameScreen.screenWidth * 2;
					changeState((byte) 76);
					break;
			}
			LevelScene.spawnFlag = -1;
		}
	}

	@Override
	public final void knockDown() {
		// Only kinds other than 42 and 43 enter 42, so repeated calls do not restart the death
		// animation.
		if (kind != 42 && kind != 43) {
			changeState((byte) 42);
		}
	}

	/**
	 * selectAnimation must set animIndex before frameCount is read from animSet.tileMap. If this
	 * throws, the error is logged and kind keeps its new value while frameCount keeps the old one.
	 */
	public final void changeState(byte newKind) {
		try {
			// frameIndex is reset before kind, so changing to the current kind still restarts its
			// animation at frame 0.
			frameIndex = 0;
			kind = newKind;
			selectAnimation();
			frameCount = (byte) animSet.tileMap[animIndex].length;
		} catch (Exception e) {
			GameHelper.logMessage("changeNowState怪物类型："
					+ type + "：发现错误");
			e.printStackTrace();
		}
	}

	/**
	 * Maps type and kind to animIndex; kinds not listed leave animIndex unchanged. Types 31 to 37
	 * get two entries each: type 33 uses 6 for kinds 0/1 and 7 for kinds 2/3.
	 */
	private void selectAnimation() {
		switch (type) {
			case 0 :
				switch (kind) {
					case 0 :
					case 1 :
						this.animIndex = 0;
						break;
					case 20 :
					case 21 :
						this.animIndex = 1;
						break;
				}
				break;
			case 1 :
				switch (kind) {
					case 72 :
						this.animIndex = 0;
						break;
					case 73 :
						this.animIndex = 1;
						break;
					case 74 :
						this.animIndex = 2;
						break;
				}
				break;
			case 2 :
				switch (kind) {
					case 0 :
					case 1 :
					case 2 :
					case 3 :
					case 10 :
					case 11 :
						this.animIndex = 0;
						break;
					case 20 :
					case 21 :
						this.animIndex = 1;
						break;
				}
				break;
			case 3 :
				switch (kind) {
					case 0 :
					case 1 :
						this.animIndex = 2;
						break;
					case 20 :
					case 21 :
						this.animIndex = 3;
						break;
				}
				break;
			case 4 :
				switch (kind) {
					case 0 :
					case 1 :
						this.animIndex = 4;
						break;
					case 20 :
					case 21 :
						this.animIndex = 5;
						break;
				}
				break;
			case 5 :
				switch (kind) {
					case 0 :
					case 1 :
						this.animIndex = 6;
						break;
				}
				break;
			case 6 :
				switch (kind) {
					case 0 :
					case 1 :
					case 2 :
					case 3 :
						this.animIndex = 0;
						break;
				}
				break;
			case 7 :
				switch (kind) {
					case 0 :
					case 1 :
					case 2 :
					case 3 :
						this.animIndex = 0;
						break;
					case 20 :
					case 21 :
						this.animIndex = 1;
						break;
					case 42 :
						this.animIndex = 2;
						break;
				}
				break;
			case 10 :
				switch (kind) {
					case 43 :
						this.animIndex = 11;
						break;
					case 66 :
					case 67 :
						this.animIndex = 10;
						break;
				}
				break;
			case 11 :
				switch (kind) {
					case 64 :
					case 65 :
						this.animIndex = 10;
						break;
					case 66 :
					case 67 :
						this.animIndex = 11;
						break;
					case 72 :
						this.animIndex = 12;
						break;
				}
				break;
			case 12 :
				switch (kind) {
					case 72 :
						this.animIndex = 10;
						break;
					case 73 :
						this.animIndex = 11;
						break;
					case 74 :
						this.animIndex = 12;
						break;
					case 75 :
						this.animIndex = 13;
						break;
				}
				break;
			case 13 :
			case 18 :
			case 19 :
				switch (kind) {
					case 72 :
						this.animIndex = 10;
						break;
				}
				break;
			case 14 :
				switch (kind) {
					case 72 :
						this.animIndex = 10;
						break;
				}
				break;
			case 15 :
			case 16 :
			case 17 :
				switch (kind) {
					case 43 :
						// For types 15 and 17, kind 43 keeps the previous animIndex; only type 16
						// has its own.
						if (type == 16) {
							this.animIndex = 10;
						}
						break;
					case 66 :
					case 67 :
						this.animIndex = 10;
						break;
				}
				break;
			case 30 :
				switch (kind) {
					case 0 :
					case 1 :
						this.animIndex = 0;
						break;
					case 64 :
					case 65 :
						this.animIndex = 1;
						break;
				}
				break;
			case 31 :
			case 32 :
			case 33 :
			case 34 :
			case 35 :
			case 36 :
			case 37 :
				switch (kind) {
					case 0 :
					case 1 :
						this.animIndex = (byte) ((type - 31) * 2 + 2);
						break;
					case 2 :
					case 3 :
						this.animIndex = (byte) ((type - 31) * 2 + 3);
						break;
				}
				break;
		}
		// The shared table for 10..29 runs after the type switch. The kinds it lists never overlap
		// the type entries above, which cover only 43, 64 to 67 and 72 to 75.
		if (type >= 10 && type < 30) {
			switch (kind) {
				case 0 :
				case 1 :
					this.animIndex = 0;
					break;
				case 2 :
				case 3 :
					this.animIndex = 1;
					break;
				case 4 :
				case 5 :
					this.animIndex = 6;
					break;
				case 20 :
				case 21 :
					this.animIndex = 2;
					break;
				case 38 :
				case 39 :
					this.animIndex = 5;
					break;
				case 40 :
				case 41 :
					this.animIndex = 7;
					break;
				case 42 :
					this.animIndex = 8;
					break;
				case 44 :
				case 45 :
					this.animIndex = 4;
					break;
				case 54 :
				case 55 :
					this.animIndex = 9;
					break;
				case 76 :
				case 77 :
					this.animIndex = 3;
			}
		}
	}

}
