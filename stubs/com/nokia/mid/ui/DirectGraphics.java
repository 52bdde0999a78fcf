/*
 * Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): drawImage with the flips
 * and counter-clockwise rotations of a manipulation code, done through MIDP's Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 8192;
    public static final int FLIP_VERTICAL = 16384;

    /** MIDP transforms for a mirror (index 0 none, 1 mirrored) and a clockwise rotation in quarter turns. */
    private static final int[][] TRANSFORMS = {
        { Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 },
        { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 },
    };

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** The image is flipped first, then turned counter-clockwise by the degrees left in the code (0, 90, 180, 270). */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int degrees = manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL);
        // A vertical flip is a mirror turned half round.
        int quarters = ((360 - degrees % 360) / 90 + (flipV ? 2 : 0)) % 4;
        int transform = TRANSFORMS[flipH != flipV ? 1 : 0][quarters];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
