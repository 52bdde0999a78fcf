import javax.microedition.lcdui.Graphics;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Manages projectiles (bullets): spawning, updating, removing expired ones
 * and drawing them.
 */
public final class ProjectileManager {
	/** Active bullet pool (Vector of bullets). Updated every frame. **/
	public static Vector bullets = null;

	/** Direction table: 36 entries in 10 degree steps covering 360 degrees,
	 *  starting straight up and turning clockwise.
	 *  directions[i][0] = x component, [i][1] = y component, scaled by 1024. **/
	public int[][] directions;

	/** Component values for the directions between the axes, scaled by 1024. **/
	public final short[] cosTable = new short[] { 160, 333, 496, 644, 773, 878, 956, 1005 };
	/**
	 * sinTable is cosTable reversed. initDirections mirrors these eight values into each quarter.
	 */
	public final short[] sinTable = new short[] { 1005, 956, 878, 773, 644, 496, 333, 160 };

	/**
	 * Constructor. Initializes bullet pool and direction table.
	 */
	public ProjectileManager() {
		int[] tanTable = { 181, 373, 591, 859, 1220, 1774, 2813, 5807 };
		this.initDirections();
	}

	/**
	 * Creates the bullet pool and fills the direction table.
	 */
	private void initDirections() {
		// bullets is static but recreated here, so constructing a manager drops all existing
		// bullets. spawn needs a manager to exist first.
		bullets = new Vector();
		this.directions = new int[36][2];
		int dir = 0;
		// dir equals i. The four axes are exact, and the other steps reuse the eight-value tables
		// by quarter. Example: i 12 (120 degrees) gives x = sinTable[2] = 878 and y = cosTable[2]
		// = 496, pointing right and down.
		for ( int i = 0; i < 36; i++ ) {
			if ( dir == 0 ) {// 0 degrees
				this.directions[ i ][ 0 ] = 0;
				this.directions[ i ][ 1 ] = -1024;
			}
			else if ( dir == 9 ) {// 90 degrees
				this.directions[ i ][ 0 ] = 1024;
				this.directions[ i ][ 1 ] = 0;
			}
			else if ( dir == 18 ) {// 180 degrees
				this.directions[ i ][ 0 ] = 0;
				this.directions[ i ][ 1 ] = 1024;
			}
			else if ( dir == 27 ) {// 270 degrees
				this.directions[ i ][ 0 ] = -1024;
				this.directions[ i ][ 1 ] = 0;
			}
			else if ( dir < 9 ) {// 10 to 80 degrees
				this.directions[ i ][ 0 ] = this.cosTable[ dir - 1 ];
				this.directions[ i ][ 1 ] = -this.sinTable[ dir - 1 ];
			}
			else if ( dir < 18 ) {// 100 to 170 degrees
				this.directions[ i ][ 0 ] = this.sinTable[ dir - 9 - 1 ];
				this.directions[ i ][ 1 ] = this.cosTable[ dir - 9 - 1 ];
			}
			else if ( dir < 27 ) {// 190 to 260 degrees
				this.directions[ i ][ 0 ] = -this.cosTable[ dir - 18 - 1 ];
				this.directions[ i ][ 1 ] = this.sinTable[ dir - 18 - 1 ];
			}
			else if ( dir < 36 ) {// 280 to 350 degrees
				this.directions[ i ][ 0 ] = -this.sinTable[ dir - 27 - 1 ];
				this.directions[ i ][ 1 ] = -this.cosTable[ dir - 27 - 1 ];
			}
			dir++;
		}
	}

	/**
	 * Spawns a new bullet into the pool.
	 */
	public static void spawn( int x, int y, int step, int kind, int direction, int offsetX, int offsetY, int damage, int facing, int animIndex ) {
		bullets.addElement( new Bullet( x, y, step, kind, direction, offsetX, offsetY, damage, facing, animIndex ) );
	}

	/**
	 * Updates all active bullets. Bullets that leave the play area or finish
	 * are marked done; done bullets are removed once their counter reaches 3.
	 */
	public final void updateBullets() {
		for ( int i = 0; i < bullets.size(); i++ ) {
			// fixedX has 10 fraction bits, so >> 10 gives pixels. update is skipped when either
			// edge test already holds. It runs before the done test, so done bullets keep
			// updating. Bullets with kind3 4 are never marked here.
			if ( ( ( (Bullet) bullets.elementAt( i ) ).fixedX >> 10 <= 20
					|| ( (Bullet) bullets.elementAt( i ) ).fixedX >> 10 > GameScreen.world.getPixelWidth() - 20
					|| ( (Bullet) bullets.elementAt( i ) ).update( this )
					|| Math.abs( ( ( (Bullet) bullets.elementAt( i ) ).fixedX >> 10 ) - GameScreen.player.worldX ) > GameScreen.screenWidth + 20 )
					&& !( (Bullet) bullets.elementAt( i ) ).done && ( (Bullet) bullets.elementAt( i ) ).kind3 != 4 ) {
				( (Bullet) bullets.elementAt( i ) ).done = true;
				( (Bullet) bullets.elementAt( i ) ).hitCount = 0;
			}
			if ( ( (Bullet) bullets.elementAt( i ) ).done && ( (Bullet) bullets.elementAt( i ) ).hitCount >= 3 ) {
				// Stepping i back keeps the element that shifts into slot i from being skipped.
				bullets.removeElementAt( i );
				i--;
			}
		}
	}

	/**
	 * Draws all active bullets on the canvas.
	 */
	public final void drawBullets( Graphics g ) {
		for ( Enumeration e = bullets.elements(); e.hasMoreElements(); ( (Bullet) e.nextElement() ).draw( g ) );
	}
}
