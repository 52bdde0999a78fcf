import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.DirectUtils;

/**
 * Renders indexed sprites from sprite-sheet bitmaps, supporting per-frame
 * sub-tile layouts, flip/rotate transforms and clipping, drawn either through
 * Graphics.drawRegion or through Nokia DirectGraphics.
 */
public final class Sprite {
	/**
	 * true = draw through Graphics.drawRegion.
	 * false = draw through com.nokia.mid.ui.DirectUtils with manual
	 *     transform offsets.
	 */
	public static boolean useNativeDraw = true;

	/** Clip rectangles: current clip at 0..3, previous clip at 4..7. **/
	private static int[] clipStack = new int[8];

	/**
	 * Transform lookup table: transformTable[A][B] gives the combined
	 * transform when A is outer and B is inner: combined = transformTable[A][B].
	 */
	private static final byte[][] transformTable = new byte[][]{
			{ 0, 1, 2, 3, 4, 5, 6, 7 },
			{ 1, 0, 3, 2, 6, 7, 4, 5 },
			{ 2, 3, 0, 1, 5, 4, 7, 6 },
			{ 3, 2, 1, 0, 7, 6, 5, 4 },
			{ 4, 5, 6, 7, 0, 1, 2, 3 },
			{ 5, 4, 7, 6, 2, 3, 0, 1 },
			{ 6, 7, 4, 5, 1, 0, 3, 2 },
			{ 7, 6, 5, 4, 3, 2, 1, 0 } };

	static {
		String[] transformNames = { "TRANS_NONE-0", "TRANS_MIRROR_ROT180-1", "TRANS_MIRROR-2", "TRANS_ROT180-3",
				"TRANS_MIRROR_ROT270-4", "TRANS_ROT90-5", "TRANS_ROT270-6", "TRANS_MIRROR_ROT90-7" };
	}

	/**
	 * Number of drawCommands entries. drawFrameTiles ignores frame indices at or beyond it.
	 */
	private int frameCount;

	/** Sprite-sheet bitmap(s): single Image, or array of per-frame images
	 *  when useBank is true. **/
	private Image image = null;
	private Image[] imageBank;
	private boolean useBank = false;

	/** Per-tile (cell) sub-rect table: flat array of [x, y, w, h] groups.
	 *  frameInfo[i*4+0..3] = {x, y, width, height} for tile index i. **/
	public short[] frameInfo;
	/** Per-frame rectangle arrays, four shorts per rectangle. **/
	public short[][] vertices;
	/** Per-frame draw command arrays.
	 *  Each entry is a flat short[] encoding tile draws for one frame. **/
	public short[][] drawCommands;
	/**
	 * Number of animation sequences in tileMap. getTileIndex returns -1 for animations at or
	 * beyond it.
	 */
	private int animCount;
	/**
	 * Per-animation frame sequences: tileMap[anim][i] = frame index.
	 */
	public short[][] tileMap;

	public short[] anchors;
	public short[][] normals;

	/**
	 * Constructor: shares all data tables of another sprite.
	 * Image and imageBank are NOT copied (null), only structural data.
	 */
	public Sprite( Sprite src ) {
		// The tables are shared by reference, so edits to one sprite's arrays show in the other.
		// The image stays null until copyFrom or setImage is called.
		this.setData(
				src.frameInfo, src.vertices, src.drawCommands, src.tileMap, src.anchors, src.normals );
	}

	/**
	 * Constructor: load from PNG reader. Loads 6 sections:
	 * frameInfo, vertices, drawCommands, tileMap, anchors, normals.
	 */
	public Sprite( PngReader reader, int section ) {
		this.loadFrames( reader, section );
	}

	/**
	 * Push a clipping rectangle onto the stack. The current clip is
	 * shifted down by 4 entries, and the new rect is placed at index 0.
	 * @param x clip x
	 * @param y clip y
	 * @param w clip width
	 * @param h clip height
	 */
	public static void pushClip( int x, int y, int w, int h ) {
		// Only one previous clip is kept. A second push overwrites the rectangle saved by the
		// first.
		clipStack[4] = clipStack[0];
		clipStack[5] = clipStack[1];
		clipStack[6] = clipStack[2];
		clipStack[7] = clipStack[3];
		clipStack[0] = x;
		clipStack[1] = y;
		clipStack[2] = w;
		clipStack[3] = h;
	}

	/**
	 * Draw a region of a source image with transform, supporting two
	 * rendering paths: Graphics.drawRegion and
	 * DirectUtils.drawImage (DirectGraphics mode).
	 */
	private static void drawTransformed(
			Graphics g, Image img,
			int srcX, int srcY, int srcW, int srcH,
			int transform, int dstX, int dstY ) {
		// Transforms 4 to 7 turn the region by a quarter turn, so on screen it is srcH wide and
		// srcW tall.
		if ( transform < 4 ) {
			// Narrowing the clip to the destination is what limits the DirectGraphics path, which
			// draws the whole image, to the requested region.
			g.clipRect( dstX, dstY, srcW, srcH );
		}
		else {
			g.clipRect( dstX, dstY, srcH, srcW );
		}
		if ( Sprite.useNativeDraw ) {
			// Anchor 20 is TOP | LEFT (16 | 4).
			g.drawRegion( img, srcX, srcY, srcW, srcH, transform, dstX, dstY, 20 );
		}
		else {
			// Shift the whole image so the clipped region lands at dstX/dstY
			int px, py, manipulation;
			// These are the margins right of and below the region. A flip moves the region to the
			// opposite margin, so the image is shifted by that margin instead. Example: image
			// width 64, srcX 16, srcW 16 gives rightX 32. Mirrored, the region starts 32 px in, so
			// px = dstX - 32.
			int rightX = img.getWidth() - srcW - srcX;
			int bottomY = img.getHeight() - srcH - srcY;
			// Manipulation codes are DirectGraphics FLIP_HORIZONTAL (8192), FLIP_VERTICAL (16384)
			// and rotations in degrees, summed when combined. For example, 16474 is FLIP_VERTICAL
			// plus 90.
			switch ( transform ) {
				case 1:
					px = ( dstX - srcX );
					py = ( dstY - bottomY );
					manipulation = 16384;
					break;
				case 2:
					px = ( dstX - rightX );
					py = ( dstY - srcY );
					manipulation = 8192;
					break;
				case 3:
					px = ( dstX - rightX );
					py = ( dstY - bottomY );
					manipulation = 180;
					break;
				case 4:
					px = ( dstX - srcY );
					py = ( dstY - srcX );
					manipulation = 16474;
					break;
				case 5:
					px = ( dstX - bottomY );
					py = ( dstY - srcX );
					manipulation = 270;
					break;
				case 6:
					px = ( dstX - srcY );
					py = ( dstY - rightX );
					manipulation = 90;
					break;
				case 7:
					px = ( dstX - bottomY );
					py = ( dstY - rightX );
					manipulation = 8282;
					break;
				default:
					px = ( dstX - srcX );
					py = ( dstY - srcY );
					manipulation = transform;
			}
			DirectUtils.getDirectGraphics( g ).drawImage( img, px, py, 20, manipulation );
		}
	}

	/**
	 * Load all frame data from a PNG reader at a given section offset.
	 * Reads 6 structured sections: frameInfo, vertices, drawCommands,
	 * tileMap, anchors, normals.
	 */
	private void loadFrames( PngReader reader, int section ) {
		// 0=frameInfo
		// 1=vertices
		// 2=drawCommands
		// 3=tileMap
		// 4=anchors
		// 5=normals
		int idx = section;
		// Six consecutive sections are read from section, in this fixed order. loadNpc starts at 0 and
		// reads the image from section 6, right after them.
		short[] frameInfo = reader.getShorts( idx++ );//0
		short[][] vertices = reader.getShortTable( idx++ );//1
		short[][] drawCommands = reader.getShortTable( idx++ );//2
		short[][] tileMap = reader.getShortTable( idx++ );//3
		short[] anchors = reader.getShorts( idx++ );//4
		short[][] normals = reader.getShortTable( idx++ );
		this.setData( frameInfo, vertices, drawCommands, tileMap, anchors, normals );
	}

	private void setData(
			short[] frameInfo, short[][] vertices, short[][] drawCommands, short[][] tileMap, short[] anchors, short[][] normals ) {
		this.frameInfo = frameInfo;
		this.vertices = vertices;
		this.drawCommands = drawCommands;
		this.tileMap = tileMap;
		this.anchors = anchors;
		this.normals = normals;
		// A null table leaves its count unchanged, which is 0 on a new sprite, so every lookup
		// into it is rejected.
		if ( this.drawCommands != null ) {
			this.frameCount = this.drawCommands.length;
		}
		if ( this.tileMap != null ) {
			this.animCount = this.tileMap.length;
		}
	}

	/**
	 * Test if two AABBs intersect.
	 */
	private static boolean rectsIntersect(
			int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2 ) {
		// Touching edges count as overlap, so a tile lying right on the clip border is still
		// drawn.
		return ( y2 + h2 >= y1 ) && ( y2 <= y1 + h1 )
				&& ( x2 + w2 >= x1 ) && ( x2 <= x1 + w1 );
	}

	/**
	 * Draw a single animation frame at (dx, dy) with the given transform.
	 * Looks up the frame for (anim, step) and delegates to drawFrameTiles.
	 */
	public final void drawFrame(
			int dstX, int dstY,
			int anim, int step,
			int transform, Graphics g ) {
		// An index of -1 from getTileIndex makes drawFrameTiles draw nothing.
		this.drawFrameTiles( dstX, dstY, this.getTileIndex( anim, step ), transform, g );
	}

	/**
	 * Draw one animation frame's sub-tiles at (dx, dy) with the given
	 * transform, applying per-tile offset and clipping.
	 *
	 * <p>DrawCommands encoding (4 shorts per tile entry):
	 * <ul>
	 *   <li>[0]: tile index</li>
	 *   <li>[1]: sub-region transform</li>
	 *   <li>[2]: offset x</li>
	 *   <li>[3]: offset y</li>
	 * </ul>
	 *
	 * <p>FrameInfo (4 shorts per entry): source rect (x, y, w, h).
	 */
	public final void drawFrameTiles(
			int dx, int dy, int frameIdx, int transform, Graphics g ) {
		// This guard also covers a null drawCommands, since frameCount is then 0.
		if ( frameIdx < 0 || frameIdx >= this.frameCount || transform < 0 || transform > 0x7 ) return;
		short[] frame = this.drawCommands[ frameIdx ];
		int length = frame.length;
		int i = 0;
		// Commands come in groups of four shorts. A length that is not a multiple of 4 reads past
		// the end.
		while ( i < length ) {
			// infoOffset is the offset into frameInfo. The else branch advances it by at most 3, so
			// infoOffset >> 2 still gives the tile index. Example: tile 3 gives infoOffset 12, reading
			// frameInfo[12..15].
			int infoOffset = frame[ i++ ] << 2;
			int subTransform = frame[ i++ ];
			int offX = frame[ i++ ];
			int offY = frame[ i++ ];
			int postX;
			int postY;
			int srcX;
			int srcY;
			int srcW;
			int srcH;
			if ( this.useBank ) {
				srcX = 0;
				srcY = 0;
				srcW = this.imageBank[ infoOffset >> 2 ].getWidth();
				srcH = this.imageBank[ infoOffset >> 2 ].getHeight();
			}
			else {
				srcX = this.frameInfo[ infoOffset++ ];
				srcY = this.frameInfo[ infoOffset++ ];
				srcW = this.frameInfo[ infoOffset++ ];
				srcH = this.frameInfo[ infoOffset ];
			}
			if ( transform > 0 ) {
				// Row 0 of the table is the identity, so skipping the lookup for transform 0
				// changes nothing.
				subTransform = transformTable[ transform ][ subTransform ];
			}
			int w, h;// size as drawn after the sub-transform
			if ( subTransform < 4 ) {
				w = srcW;
				h = srcH;
			}
			else {
				w = srcH;
				h = srcW;
			}
			// The outer transform mirrors or swaps the offsets. On a mirrored axis the tile's size
			// is subtracted so its far edge lands on the mirrored offset. Example: transform 2,
			// offX 10, w 16 gives postX = dx - 26, covering dx - 26 to dx - 10, the mirror of dx +
			// 10 to dx + 26.
			switch ( transform ) {
				case 1:
					postX = dx + offX;
					postY = dy - offY - h;
					break;
				case 2:
					postX = dx - offX - w;
					postY = dy + offY;
					break;
				case 3:
					postX = dx - offX - w;
					postY = dy - offY - h;
					break;
				case 4:
					postX = dx + offY;
					postY = dy + offX;
					break;
				case 5:
					postX = dx - offY - h;
					postY = dy + offX;
					break;
				case 6:
					postX = dx + offY;
					postY = dy - offX - w;
					break;
				case 7:
					postX = dx - offY - h;
					postY = dy - offX - w;
					break;
				default:
					postX = dx + offX;
					postY = dy + offY;
					break;
			}
			if ( rectsIntersect( postX, postY, w, h, clipStack[0], clipStack[1], clipStack[2], clipStack[3] ) ) {
				// The clip is reset for each tile because drawTransformed narrows it to the
				// previous tile's area.
				g.setClip( clipStack[0], clipStack[1], clipStack[2], clipStack[3] );
				if ( this.useBank ) {
					drawTransformed(
							g, this.imageBank[ infoOffset >> 2 ], 0, 0, srcW, srcH, subTransform, postX, postY );
				}
				else {
					drawTransformed(
							g, this.image, srcX, srcY, srcW, srcH, subTransform, postX, postY );
				}
			}
		}
	}

	/**
	 * Copies the image reference from another sprite.
	 */
	public final void copyFrom( Sprite other ) {
		// Both references are cleared first so that only the one matching this sprite's useBank is
		// set.
		this.image = null;
		this.imageBank = null;
		if ( this.useBank ) {
			this.imageBank = other.imageBank;
		}
		else {
			this.image = other.image;
		}
	}

	/**
	 * Sets the sprite's image.
	 */
	public final void setImage( Image source ) {
		this.image = null;
		this.imageBank = null;
		this.image = source;
	}

	/**
	 * Writes rectangle tileIdx of frame frameIdx into outCoord, remapped
	 * for one of the 8 transforms. When the indices or the array are out of
	 * range, outCoord is cleared and false is returned.
	 */
	public final boolean fillTransformedCoords(
			int[] outCoord,
			int frameIdx, int tileIdx, int transform ) {
		if ( outCoord == null ) return false;
		// On failure every entry of outCoord is zeroed, whatever its length.
		if ( frameIdx < 0 || frameIdx >= this.frameCount
				|| this.vertices == null || tileIdx < 0 ) {
			for ( int i = 0; i < outCoord.length; i++ ) {
				outCoord[ i ] &= 0;
			}
			return false;
		}
		int offsetIndex = tileIdx << 2;
		// The whole rectangle must fit, so tileIdx 2 needs at least 12 shorts in the frame.
		if ( offsetIndex > this.vertices[ frameIdx ].length - 4
				|| outCoord.length < 4 ) {
			for ( int i = 0; i < outCoord.length; i++ ) {
				outCoord[ i ] &= 0;
			}
			return false;
		}
		short[] frame = this.vertices[ frameIdx ];
		// Negated values trade slots, so a rectangle stored as left, top, right, bottom keeps that
		// order. Example: {-4, -10, 8, 0} under transform 2 becomes {-8, -10, 4, 0}.
		switch ( transform ) {
			case 1:
				outCoord[ 0 ] = frame[ offsetIndex++ ];
				outCoord[ 3 ] = -frame[ offsetIndex++ ];
				outCoord[ 2 ] = frame[ offsetIndex++ ];
				outCoord[ 1 ] = -frame[ offsetIndex ];
				break;
			case 2:
				outCoord[ 2 ] = -frame[ offsetIndex++ ];
				outCoord[ 1 ] = frame[ offsetIndex++ ];
				outCoord[ 0 ] = -frame[ offsetIndex++ ];
				outCoord[ 3 ] = frame[ offsetIndex ];
				break;
			case 3:
				outCoord[ 2 ] = -frame[ offsetIndex++ ];
				outCoord[ 3 ] = -frame[ offsetIndex++ ];
				outCoord[ 0 ] = -frame[ offsetIndex++ ];
				outCoord[ 1 ] = -frame[ offsetIndex ];
				break;
			case 4:
				outCoord[ 1 ] = frame[ offsetIndex++ ];
				outCoord[ 0 ] = frame[ offsetIndex++ ];
				outCoord[ 3 ] = frame[ offsetIndex++ ];
				outCoord[ 2 ] = frame[ offsetIndex ];
				break;
			case 5:
				outCoord[ 1 ] = frame[ offsetIndex++ ];
				outCoord[ 2 ] = -frame[ offsetIndex++ ];
				outCoord[ 3 ] = frame[ offsetIndex++ ];
				outCoord[ 0 ] = -frame[ offsetIndex ];
				break;
			case 6:
				outCoord[ 3 ] = -frame[ offsetIndex++ ];
				outCoord[ 0 ] = frame[ offsetIndex++ ];
				outCoord[ 1 ] = -frame[ offsetIndex++ ];
				outCoord[ 2 ] = frame[ offsetIndex ];
				break;
			case 7:
				outCoord[ 3 ] = -frame[ offsetIndex++ ];
				outCoord[ 2 ] = -frame[ offsetIndex++ ];
				outCoord[ 1 ] = -frame[ offsetIndex++ ];
				outCoord[ 0 ] = -frame[ offsetIndex ];
				break;
			default:
				outCoord[ 0 ] = frame[ offsetIndex++ ];
				outCoord[ 1 ] = frame[ offsetIndex++ ];
				outCoord[ 2 ] = frame[ offsetIndex++ ];
				outCoord[ 3 ] = frame[ offsetIndex ];
				break;
		}
		return true;
	}

	/**
	 * Looks up the frame index for an animation step.
	 * Returns -1 if the index is out of range.
	 *
	 * @param anim animation index (0..numAnimations-1)
	 * @param step step within the animation, wrapped to its length
	 * @return frame index to use for drawFrameTiles
	 */
	public final int getTileIndex( int anim, int step ) {
		// Negative steps are rejected rather than wrapped. An empty sequence also yields -1.
		if ( anim < 0 || anim >= this.animCount || step < 0 || this.tileMap[ anim ].length == 0 ) return -1;
		if ( step >= this.tileMap[ anim ].length ) {
			// Example: a sequence of 6 steps with step 14 gives step 2.
			step %= this.tileMap[ anim ].length;
		}
		// The stored value is read as unsigned 0 to 255, so a stored -1 gives frame 255.
		return this.tileMap[ anim ][ step ] & 0xFF;
	}
}
