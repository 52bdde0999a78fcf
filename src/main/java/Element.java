import javax.microedition.lcdui.Graphics;
import java.util.Enumeration;
import java.util.Random;

/**
 * Abstract base class for NPC/enemy actors. Extends Actor with AI state,
 * health, item drops and rendering.
 */
public abstract class Element extends Actor {
	/** Shared random number generator for AI decisions. **/
	public static Random random = new Random();
	/** Drop item ids per enemy type. **/
	public static short[][] dropIds;
	/** Drop thresholds per enemy type, matched by index with dropIds. **/
	public static short[][] dropChances;

	static {
		// Indexed by enemy type. tryDrop picks one entry of the row at random.
		dropIds = new short[][] { //
				{}, // 0
				{}, // 1
				{}, // 2
				{ 0, 3 }, // 3
				{ 1, 4 }, // 4
				{}, // 5
				{}, // 6
				{}, // 7
				{}, // 8
				{}, // 9
				{ 0 }, // 10
				{ 0 }, // 11
				{ 0 }, // 12
				{ 0 }, // 13
				{ 0 }, // 14
				{ 10, 11, 12 }, // 15
				{ 10, 11, 12 }, // 16
				{ 20, 13 }, // 17
				{ 0 }, // 18
				{ 0 } // 19
		};
		// Row t pairs with dropIds[t]. The roll is 0 to 49 and a drop happens when the roll is not
		// above the entry. So 50 always passes, 10 passes 11 rolls in 50, and 0 passes only a roll
		// of 0.
		dropChances = new short[][] { //
				{}, // 0
				{}, // 1
				{}, // 2
				{ 50, 50 }, // 3
				{ 50, 50 }, // 4
				{}, // 5
				{}, // 6
				{}, // 7
				{}, // 8
				{}, // 9
				{ 0 }, // 10
				{ 0 }, // 11
				{ 0 }, // 12
				{ 0 }, // 13
				{ 0 }, // 14
				{ 50, 50, 10 }, // 15
				{ 50, 50, 10 }, // 16
				{ 50, 10 }, // 17
				{ 0 }, // 18
				{ 0 }, // 19
				{ 2, 2, 1 }, // 20
				{ 10, 10, 10, 10, 20, 20 }, // 21
				{}, // 22
				{ 5, 2, 2 }, // 23
				{ 2, 2 }, // 24
				{ 5, 2, 1 }, // 25
				{ 2, 2, 2 }, // 26
				{ 2, 2, 2 }, // 27
				{ 2, 2, 2 }, // 28
				{ 5, 5, 5, 5, 10, 10 }, // 29
				{ 5, 5, 5 } // 30
		};
	}

	public short spawnX;
	/** Cooldown in milliseconds compared against System.currentTimeMillis(). **/
	public short cooldownMs;
	/** Timestamp the cooldown is measured from. **/
	public long lastTick;
	/** Whether the enemy is ready to act (cooldown has elapsed). **/
	public boolean ready;
	public byte layer;
	/** Step size used by knockbackRight and knockbackLeft. **/
	public byte knockbackStep;
	/** Horizontal reach toward the player (starts at 100). **/
	public int reach;
	/** Whether this enemy has died. **/
	public boolean dead;

	/** Constructor. Initializes AI state to default values. **/
	public Element() {
		this.ready = true;
		this.layer = (byte) 1;
		this.knockbackStep = (byte) 4;
		this.dead = false;
		this.reach = 100;
	}

	/** Update the enemy's screen position = world position - world scroll. */
	private void updateScreenPos() {
		this.screenX = (short) ( this.worldX - GameScreen.world.scrollX );
		this.screenY = (short) ( this.worldY - GameScreen.world.scrollY );
	}

	/** Per-type setup of a spawned enemy, run once after loadNpc. */
	public abstract void initSpawn();


	/**
	 * Load enemy sprite data for a specific enemy type.
	 * @param type enemy ID
	 * @param reader PNG reader to load sprite data from
	 */
	public final void loadNpc( byte type, PngReader reader ) {
		// shareLoadedSprite closes the reader when it shares a sprite. Otherwise sections 0 to 5 hold the
		// tables and section 6 holds the image.
		if ( !this.shareLoadedSprite( type, reader ) ) {
			this.animSet = new Sprite( reader, 0 );
			this.animSet.setImage( reader.getImage( 6 ) );
			reader.close();
		}
	}

	/**
	 * Opens the sprite file for the type group and, if an enemy of the same
	 * group is already loaded, shares its sprite and closes the reader.
	 * @param type the enemy type to check for duplicates
	 * @param reader PNG reader to load from if no duplicate found
	 * @return true if an existing sprite was shared, false if it must be loaded
	 */
	private boolean shareLoadedSprite( byte type, PngReader reader ) {
		// Types 2 to 5 share the file /npc2, and types from 30 up share /npc30. The reader is
		// opened before the search, so both paths must close it.
		if ( type >= 2 && type <= 5 ) {
			type = (byte) 2;
		}
		else if ( type >= 30 ) {
			type = (byte) 30;
		}
		reader.open( "/npc" + type );
		boolean existing = false;
		Enumeration enemies = GameScreen.enemies.elements();
		while ( enemies.hasMoreElements() ) {
			Element other = (Element) enemies.nextElement();
			// if type match, or both types are in 2..5, or both are 30 or above
			if ( type != other.getType() && ( type != 2 || other.getType() < 2 || other.getType() > 5 ) && ( type != 30 || other.getType() < 30 ) ) continue;
			// Tables are shared by reference, and copyFrom then takes the other sprite's image.
			this.animSet = new Sprite( other.animSet );
			this.animSet.copyFrom( other.animSet );
			reader.close();
			existing = true;
			break;
		}
		return existing;
	}

	/**
	 * Main enemy draw routine. Sets up frame data, draws the shadow and the
	 * sprite frame when on screen, and triggers effect particles.
	 */
	public final void draw( Graphics g ) {
		this.updateScreenPos();
		this.updateFrame();
		// The frame count is taken once, from the sequence of the animation that is current on the
		// first draw.
		if ( !this.frameCountSet ) {
			this.frameCount = (byte) this.animSet.tileMap[this.animIndex].length;
			this.frameCountSet = true;
		}
		// Clip, shadow and sprite are drawn only when isOnScreen(30) holds. drawEffects below runs
		// either way.
		if ( this.isOnScreen( 30 ) ) {
			g.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
			if ( this.type < 10 || this.type == 14 || this.type == 31 ) {
				// These types get their shadow at the ground below them, using landingY from
				// findGroundTile. The remaining types under 10 draw no shadow.
				if ( this.type == 14 || this.type == 31 || this.type == 0 || this.type == 2 || this.type == 3 || this.type == 4 || this.type == 7 ) {
					this.findGroundTile();
					g.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
					g.setColor( 0 );
					// The ellipse is 30 wide and 10 tall, and its left edge sits 15 px left of
					// screenX.
					g.fillArc( this.screenX + LevelScene.shakeX - 15,
							this.landingY + LevelScene.shakeY, 30, 10, 0, 360 );
				}
			}
			else {
				int offsetY = -3;
				if ( this.type == 16 || this.type == 18 ) {
					offsetY = 1;
				}
				else if ( this.type == 19 ) {
					offsetY = -5;
				}
				else if ( this.type == 37 ) {
					offsetY = 0;
				}
				g.setClip( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
				g.setColor( 0 );
				g.fillArc( this.screenX + LevelScene.shakeX - 15,
						this.screenY + LevelScene.shakeY + offsetY, 30, 10, 0, 360 );
			}
			// state is passed as the transform, so values outside 0 to 7 draw nothing.
			this.animSet.drawFrame(
					this.screenX + LevelScene.shakeX,
					this.screenY + LevelScene.shakeY,
					this.animIndex, this.frameIndex, this.state, g );
		}
		this.drawEffects();
	}

	/**
	 * Moves against the facing direction, undoing the move when it runs into
	 * a solid tile or an edge.
	 * @param distance distance to move
	 */
	public final void moveHorizontal( int distance ) {
		// The step runs against the facing direction. A type 11 enemy on stage 4 is also held
		// inside the screen. screenX is refreshed after any undo.
		if ( this.facingRight ) {
			this.worldX -= distance;
			if ( this.touchesSolid() == 1
					|| this.nearEdge( (byte) 10 ) ) {
				this.worldX += distance;
			}
			if ( this.isOutsideScreen()
					&& this.type == 11 && GameScreen.world.stage == 4 ) {
				this.worldX += distance;
			}
			this.mapOffsetX = GameScreen.world.scrollX;
			this.screenX = (short) ( this.worldX - this.mapOffsetX );
		}
		else {
			this.worldX += distance;
			if ( this.touchesSolid() == 1
					|| this.nearEdge( (byte) 10 ) ) {
				this.worldX -= distance;
			}
			if ( this.isOutsideScreen()
					&& this.type == 11 && GameScreen.world.stage == 4 ) {
				this.worldX -= distance;
			}
			this.mapOffsetX = GameScreen.world.scrollX;
			this.screenX = (short) ( this.worldX - this.mapOffsetX );
		}
	}

	/**
	 * Check if sprite is within visible bounds.
	 * @param margin extra pixels to add as tolerance around screen edges
	 */
	public final boolean isOnScreen( int margin ) {
		return this.screenX >= -margin
				&& this.screenX <= GameScreen.world.getPixelWidth() + margin
				&& this.screenY >= -margin
				&& this.screenY <= GameScreen.world.getPixelHeight() + margin;
	}

	/** Spawns effect particles for enemy types 31 to 36. */
	private void drawEffects() {
		if ( this.type >= 31 && this.type <= 36 ) {
			// The enemy whose type matches the chapter has its particles raised by triggerDelay.
			if ( this.type == GameScreen.activeTrigger + 31 ) {
				if ( this.exclaimMarked ) {
					GameScreen.drawExclaimMarker(
							this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY + -this.hitHeight + 6 - GameScreen.triggerDelay );
				}
				if ( this.questionMarked ) {
					GameScreen.drawQuestionMarker(
							this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY + -this.hitHeight + 6 - GameScreen.triggerDelay );
				}
			}
			else {
				if ( this.exclaimMarked ) {
					GameScreen.drawExclaimMarker(
							this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY + -this.hitHeight + 6 );
				}
				if ( this.questionMarked ) {
					GameScreen.drawQuestionMarker(
							this.screenX + LevelScene.shakeX, this.screenY + LevelScene.shakeY + -this.hitHeight + 6 );
				}
			}
		}
	}

	/**
	 * Set the enemy type.
	 * @param type enemy type ID
	 */
	public final void setType( byte type ) {
		this.type = type;
	}

	/**
	 * May spawn an item drop picked from the tables for this type. Types 10
	 * to 14 never drop. Active tasks 22 to 24 replace the drop with their own item.
	 */
	public final void tryDrop() {
		switch ( this.type ) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
				break;
			default:
				// Math.abs of a value modulo 50 keeps chance in 0 to 49.
				int chance = Math.abs( random.nextInt() % 50 );
				int dropIndex = Math.abs( random.nextInt() % Element.dropIds[ this.type ].length );
				// Forcing chance to 5 makes the drop pass for any entry of 5 or more while one of
				// these tasks is active.
				if ( GameScreen.tryActivateTask(22) || GameScreen.taskStates[23] == 2 || GameScreen.taskStates[24] == 2 ) {
					chance = 5;
				}
				if ( chance > Element.dropChances[ this.type ][ dropIndex ] ) return;
				short dropId = Element.dropIds[ this.type ][ dropIndex ];
				// The task item replaces whatever entry was picked.
				if ( GameScreen.tryActivateTask(22) ) {
					dropId = 20;
				}
				else if ( GameScreen.taskStates[23] == 2 ) {
					dropId = 21;
				}
				else if ( GameScreen.taskStates[24] == 2 ) {
					dropId = 22;
				}
				// Task items drop only if their task can be activated; otherwise nothing drops.
				switch ( dropId ) {
					case 10:
						if ( !GameScreen.tryActivateTask(6) ) return;
						break;
					case 11:
						if ( !GameScreen.tryActivateTask(7) && !GameScreen.tryActivateTask(8) ) return;
						break;
					case 20:
						if ( !GameScreen.tryActivateTask(22) ) return;
						GameScreen.guildFlag = true;
						break;
					case 21:
						if ( !GameScreen.tryActivateTask(23) ) return;
						GameScreen.guildFlag = true;
						break;
					case 22:
						if ( !GameScreen.tryActivateTask(24) ) return;
						GameScreen.guildFlag = true;
						break;
					default:
						break;
				}
				GameScreen.pickups.addElement( new ItemPickup( this.worldX, this.worldY, dropId ) );
				break;
		}
	}

	/** Steps right by knockbackStep, undoing the step when blocked or off screen. */
	public final void knockbackRight() {
		// Unlike moveForward, this undoes the step whenever the enemy leaves the screen, for every
		// type.
		this.worldX += this.knockbackStep;
		if ( this.nearEdge( (byte) 10 )
				|| this.touchesSolid() == 1
				|| this.isOutsideScreen() ) {
			this.worldX -= this.knockbackStep;
		}
	}

	/**
	 * Steps left by knockbackStep, undoing the step when blocked or off screen.
	 */
	public final void knockbackLeft() {
		this.worldX -= this.knockbackStep;
		if ( this.nearEdge( (byte) 10 )
				|| this.touchesSolid() == 1
				|| this.isOutsideScreen() ) {
			this.worldX += this.knockbackStep;
		}
	}

	/**
	 * Moves by speed in the facing direction, undoing the move when blocked.
	 * Type 10 in kinds 2 and 3 only moves on frames 1 to 4.
	 */
	@Override
	public final void moveForward() {
		if ( this.type != 10 || this.frameIndex <= 4 && this.frameIndex >= 1 || this.kind != 2 && this.kind != 3 ) {
			if ( this.facingRight ) {
				this.worldX += this.speed;//right
				if ( this.touchesSolid() == 1
						|| this.nearEdge( (byte) 10 ) ) {
					this.worldX -= this.speed;
				}
				if ( this.isOutsideScreen()
						&& this.type == 11 && GameScreen.world.stage == 4 ) {
					this.worldX -= this.speed;
				}
				this.mapOffsetX = GameScreen.world.scrollX;
				this.screenX = (short) ( this.worldX - this.mapOffsetX );
			}
			else {//left
				this.worldX -= this.speed;
				if ( this.touchesSolid() == 1
						|| this.nearEdge( (byte) 10 ) ) {
					this.worldX += this.speed;
				}
				if ( this.isOutsideScreen()
						&& this.type == 11 && GameScreen.world.stage == 4 ) {
					this.worldX += this.speed;
				}
				this.mapOffsetX = GameScreen.world.scrollX;
				this.screenX = (short) ( this.worldX - this.mapOffsetX );
			}
		}
	}

	/**
	 * Returns the enemy type.
	 */
	public final byte getType() {
		return this.type;
	}

	/**
	 * Returns true if kind is none of 20/21/10/11/66/67/43/64/65/44/45/38/39/4/5/40/41/42.
	 * */
	public final boolean isNotSpecial() {
		return this.kind != 20 && this.kind != 21 && this.kind != 10 && this.kind != 11 && this.kind != 66 && this.kind != 67 && this.kind != 43
				&& this.kind != 64 && this.kind != 65 && this.kind != 44 && this.kind != 45 && this.kind != 38 && this.kind != 39 && this.kind != 4
				&& this.kind != 5 && this.kind != 40 && this.kind != 41 && this.kind != 42;
	}

	public final boolean isReady() {
		// Once the cooldown has passed, ready stays true here, since this method never clears it.
		// Example: cooldownMs 500 turns ready true from lastTick + 501.
		if ( System.currentTimeMillis() - this.lastTick > this.cooldownMs ) {
			this.ready = true;
		}
		return this.ready;
	}

	public abstract boolean tryEnterHurtState();

	public abstract void respawn();

}
