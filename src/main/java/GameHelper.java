/*
 * Static helpers for a MIDP game, grouped around three jobs. Sound uses one shared Player:
 * playSound stops the previous one through stopSound, has loadSound create a new one for the id,
 * then realizes, prefetches, sets the volume and starts it, recording the id in currentSound. Each
 * drawTransition call paints one frame of a full-screen 240 by 320 wipe through fillRectAlpha,
 * advances transitionStep by 2 and clears transitionActive once the step reaches transitionRange.
 * saveToSlot and loadFromSlot move a byte record between a RecordStore named by saveFilePrefix
 * plus the slot number and the game state, through saveGame and loadGame, which must keep the same
 * field order; the rest are drawing, random and logging helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 工具类。
public final class GameHelper {
    /**
     * Chooses the sense of the transition: 0 uses transitionRange - transitionStep, so the covered
     * area or alpha shrinks as the step grows, while any other value uses transitionStep and grows
     * it.
     */
    public static byte direction;
    public static int transitionType;
    /**
     * Volume level; playSound skips playback at 0 and passes volume * 20 to VolumeControl, so the
     * default 2 gives 40 and 5 gives the control's maximum of 100.
     */
    private static byte volume = 2;
    /**
     * Id of the last requested sound, -1 for none. playSound sets it even when sound is off or
     * muted, and it is saved and restored with the game.
     */
    public static byte currentSound = -1;
    /**
     * loadSound only knows "wav" and "mid"; any other type leaves the player unchanged.
     */
    private static String defaultSoundType = "mid";
    private static String soundType = GameHelper.defaultSoundType;
    public static boolean soundEnabled = true;
    private static Player player = null;
    /**
     * Record store names are this prefix followed by the slot number, so slot 2 uses "save2".
     */
    private static String saveFilePrefix = "save";
    public static Random random = new Random();
    /**
     * Chooses how fillRectAlpha draws translucent colors; while false they go through an ARGB
     * pixel buffer.
     */
    private static boolean alphaBlend = false;
    /**
     * Progress of the running transition; drawTransition adds 2 after each frame drawn and stops
     * once it reaches transitionRange.
     */
    public static int transitionStep = 0;
    /**
     * ARGB color whose alpha byte is 0xFF, so fillRectAlpha draws it as a plain opaque fill; the
     * fade case replaces that byte with its own alpha.
     */
    private static int transitionColor = -16777216;
    /**
     * End value of transitionStep. Starting from 0 with the default 16, frames are drawn at steps
     * 0, 2, ... 16, nine in all, and the ninth turns the transition off. The strip wipes divide by
     * transitionRange - 10.
     */
    public static int transitionRange = 16;
    public static boolean transitionActive = false;
    
    /**
     * Each sound replaces whatever played before it: the old Player is stopped and closed before a
     * new one is created, so only one is alive at a time. loop true repeats without end; false
     * plays once.
     */
    public static final void playSound(byte id, boolean loop) {
        if (GameHelper.currentSound != -1) {
            stopSound(GameHelper.currentSound);
        }
        // Recorded before the enabled check, so a muted request still changes which sound is saved
        // as current.
        GameHelper.currentSound = id;
        if (GameHelper.soundEnabled && GameHelper.volume != 0) {
            try {
                loadSound(id, GameHelper.soundType);
                // realize and prefetch come before the VolumeControl lookup and start; any
                // exception from these calls ends in the catch and is only logged, leaving
                // currentSound set to id.
                GameHelper.player.realize();
                GameHelper.player.prefetch();
                ((VolumeControl)GameHelper.player.getControl("VolumeControl")).setLevel(GameHelper.volume * 20);
                if (loop) {
                    // A loop count of -1 repeats until stopped.
                    GameHelper.player.setLoopCount(-1);
                }
                else {
                    GameHelper.player.setLoopCount(1);
                }
                GameHelper.player.start();
            }
            catch (Exception e) {
                System.out.println("playSound=" + id);
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Debug output joined by "::"; arguments 1, 2, 3 print ::1::2::3.
     */
    public static void logThreeInts(final int first, final int second, final int third) {
        System.out.println("::" + first + "::" + second + "::" + third);
    }
    
    public static void logFourInts(final int first, final int second, final int third, final int fourth) {
        System.out.println("::" + first + "::" + second + "::" + third + "::" + fourth);
    }
    
    /**
     * Three nested fills, each inset one pixel, leave a one-pixel ring of outerColor, then one of
     * middleColor, around an innerColor body. The clip is set to the box and left there, so later
     * drawing on g is cut to it until the caller resets the clip.
     */
    public static void drawTripleFrame(final int outerColor, final int middleColor, final int innerColor, final int x, final int y, final int width, final int height, final Graphics g) {
        g.setClip(x, y, width, height);
        g.setColor(outerColor);
        g.fillRect(x, y, width, height);
        g.setColor(middleColor);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(innerColor);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
    }
    
    /**
     * Fills the box with borderColor, then draws a fillColor outline inside it. Like
     * drawTripleFrame it leaves the clip set to the box.
     */
    public static void drawBevelBox(final int borderColor, final int fillColor, final int x, final int y, final int width, final int height, final Graphics g) {
        g.setClip(x, y, width, height);
        g.setColor(borderColor);
        g.fillRect(x, y, width, height);
        g.setColor(fillColor);
        // A one-pixel outline inset by one pixel: drawRect spans width - 2 by height - 2, so one
        // pixel of border stays on every side and the inside keeps the border color.
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }
    
    /**
     * Draws a framed list with every line centered horizontally, the block of lines centered
     * vertically, and a bar behind the selected line that is 6 pixels wider than its text.
     * selected must index lines. Unlike drawTripleFrame, the clip is not touched.
     */
    public static void drawHighlightedList(final int x, final int y, final int width, final int height, final int lineHeight, final int selected, final String[] lines, final Graphics g, final Font font) {
        g.setColor(5195524);
        g.fillRect(x, y, width, height);
        g.setColor(16251781);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(0);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        // A lineHeight of 0 or less draws only the frame.
        if (lineHeight > 0) {
            g.setColor(16251781);
            // The block top is height / 2 + y - lines.length * lineHeight / 2. With y 0, height
            // 100 and four lines of 20, the top is 10, so selected 2 puts the bar at y 50.
            g.fillRect(width / 2 + x - font.stringWidth(lines[selected]) / 2 - 3, height / 2 + y - lines.length * lineHeight / 2 + selected * lineHeight, font.stringWidth(lines[selected]) + 6, lineHeight);
            for (int i = 0; i < lines.length; ++i) {
                g.setColor(16777215);
                // Each row's text top is offset by lineHeight / 2 - font height / 2 to center it
                // in its row; anchor 0 is read as top-left.
                g.drawString(lines[i], width / 2 + x - font.stringWidth(lines[i]) / 2, height / 2 + y - lines.length * lineHeight / 2 + lineHeight / 2 - font.getHeight() / 2 + i * lineHeight, 0);
            }
        }
    }
    
    /**
     * Draws value as frames firstFrame + 0 to firstFrame + 9 of sprite, one digit per digitWidth.
     * Digits are drawn from the last one leftward at columns 10, 9, 8 ..., and column startColumn
     * lands at x.
     */
    public static void drawNumber(final int x, final int y, final int digitWidth, int value, final int transform, final Sprite sprite, final int firstFrame, final boolean rightAligned, final Graphics g) {
        int startColumn;
        // Left-aligned: startColumn is 10 minus (digit count - 1), so the first digit sits at x.
        // For 345, startColumn 8 places 5 at x + 2 * digitWidth, 4 at x + digitWidth and 3 at x.
        // Only up to five digits are counted; a sixth would fall at x - digitWidth.
        if (!rightAligned) {
            if (value > 9999) {
                startColumn = 6;
            }
            else if (value > 999) {
                startColumn = 7;
            }
            else if (value > 99) {
                startColumn = 8;
            }
            else if (value > 9) {
                startColumn = 9;
            }
            else {
                startColumn = 10;
            }
        }
        else {
            // Right-aligned: the last digit sits at x and earlier ones go left, so 345 draws 3 at
            // x - 2 * digitWidth.
            startColumn = 10;
        }
        int column = 10;
        // do-while, so 0 still draws one digit.
        do {
            sprite.drawFrame(x + (column - startColumn) * digitWidth, y, firstFrame + value % 10, transform, 0, g);
            --column;
        } while ((value /= 10) != 0);
    }
    
    /**
     * Draws a framed box with message wrapped inside it and, when showButtons is non-zero, two
     * labels along the bottom: the left one at x + 4 and the right one ending 4 pixels from the
     * right edge, their tops one font height plus 3 pixels above the bottom. The labels reuse the
     * color drawWrappedText leaves set, and the clip stays on the box.
     */
    public static void drawConfirmDialog(final int x, final int y, final int width, final int height, final int showButtons, final String message, final Graphics g, final Font font) {
        g.setClip(x, y, width, height);
        g.setColor(0);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(9854020);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        // Text starts 3 pixels in from the frame corner with no indent and wraps at width - 4.
        drawWrappedText(16777215, message, (short)(width - 4), (short)(x + 3), (short)(y + 3), (short)0, g, font);
        if (showButtons != 0) {
            g.drawString("\u786e\u5b9a", x + 4, y + height - 3 - font.getHeight(), 0);
            g.drawString("\u8fd4\u56de", x + width - font.stringWidth("\u8fd4\u56de") - 4, y + height - 3 - font.getHeight(), 0);
        }
    }
    
    /**
     * Same digit layout as drawNumber, worked the same way, but each digit goes through
     * sprite.drawFrameTiles with no transform argument.
     */
    public static void drawNumberCompact(final int x, final int y, final int digitWidth, int value, final Sprite sprite, final int firstFrame, final boolean rightAligned, final Graphics g) {
        int startColumn;
        if (!rightAligned) {
            if (value > 9999) {
                startColumn = 6;
            }
            else if (value > 999) {
                startColumn = 7;
            }
            else if (value > 99) {
                startColumn = 8;
            }
            else if (value > 9) {
                startColumn = 9;
            }
            else {
                startColumn = 10;
            }
        }
        else {
            startColumn = 10;
        }
        int column = 10;
        do {
            sprite.drawFrameTiles(x + (column - startColumn) * digitWidth, y, firstFrame + value % 10, 0, g);
            --column;
        } while ((value /= 10) != 0);
    }
    
    // '$' and '^' force a line break and are not drawn; narrow characters pull the next glyph half a cell left.
    public static void drawWrappedText(final int color, final String text, final short maxWidth, final short x, short y, final short indent, final Graphics g, final Font font) {
        final char[] chars = text.toCharArray();
        // Every glyph is placed on a fixed grid of this width, taken from one wide reference
        // character; both width and line height are stored in bytes.
        final byte charWidth = (byte)font.charWidth('\u4eba');
        // Lines are 2 pixels tighter than the font height.
        final byte lineHeight = (byte)(font.getHeight() - 2);
        int column = 0;
        g.setColor(color);
        // indent offsets only the first line; each wrap resets lineX to x.
        short lineX = (short)(x + indent);
        for (int i = 0; i < chars.length; ++i) {
            // column is this char's grid cell on the current line, starting at 1.
            ++column;
            // A char fits while the right edge of its cell, column * charWidth + lineX, stays
            // within x + maxWidth. With x 0, maxWidth 100, charWidth 12 and no shifts, cells 1 to
            // 8 fit (96) and the ninth wraps (108).
            if (column * charWidth + lineX <= x + maxWidth && chars[i] != '$' && chars[i] != '^') {
                // After a digit, lower-case letter, '.', ':', '(', ')', '+', '-' or either of two
                // listed punctuation marks, lineX moves back half a cell. The shift lasts for the
                // rest of the line, so each narrow char pulls every later one closer and lets more
                // chars fit before the wrap.
                if (i > 0 && ((chars[i - 1] >= '0' && chars[i - 1] <= '9') || chars[i - 1] == '.' || (chars[i - 1] >= 'a' && chars[i - 1] <= 'z') || chars[i - 1] == '\uff0c' || chars[i - 1] == ':' || chars[i - 1] == '(' || chars[i - 1] == ')' || chars[i - 1] == '+' || chars[i - 1] == '-' || chars[i - 1] == '\u3002')) {
                    lineX -= charWidth / 2;
                }
            }
            else {
                // A wrap puts the char in cell 1 of a new line; the half-cell shift for a narrow
                // char before it is not applied here.
                lineX = x;
                y += lineHeight;
                column = 1;
                if (chars[i] == '$' || chars[i] == '^') {
                    // A break char is skipped; setting lineX one cell left of x makes the next
                    // char, in cell 2, land exactly at x.
                    lineX = (short)(x - charWidth);
                    continue;
                }
            }
            // Lines above 0 or below the screen height are not drawn, but the layout still
            // advances.
            if (y <= GameScreen.screenHeight && y >= 0) {
                g.drawChar(chars[i], lineX + (column - 1) * charWidth, y, 0);
            }
        }
    }
    
    /**
     * Draws a frame sized to its text and centered on the screen, with a bar behind the selected
     * line. The width comes from the line with the most chars, which may not be the widest in
     * pixels; ties keep the first. lines must be non-empty and selected must index it.
     */
    public static void drawCenteredDialog(final int selected, final String[] lines, final Graphics g, final Font font) {
        int longest = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (lines[longest].length() < lines[i].length()) {
                longest = i;
            }
        }
        final int lineHeight = font.getHeight();
        // 6 pixels of margin on each side; three lines in a 16-pixel font give a box 54 pixels
        // high.
        final int boxWidth = font.stringWidth(lines[longest]) + 12;
        final int boxHeight = lines.length * lineHeight + 6;
        // Centered with GameScreen.screenWidth and screenHeight; a box larger than the screen gets
        // negative coordinates.
        final int boxX = (GameScreen.screenWidth - boxWidth) / 2;
        final int boxY = (GameScreen.screenHeight - boxHeight) / 2;
        g.setColor(0);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(16111261);
        g.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        g.setColor(9854020);
        g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
        if (lineHeight > 0) {
            g.setColor(0);
            // Same row layout as drawHighlightedList, applied to the computed box.
            g.fillRect(boxWidth / 2 + boxX - font.stringWidth(lines[selected]) / 2 - 3, boxHeight / 2 + boxY - lines.length * lineHeight / 2 + selected * lineHeight, font.stringWidth(lines[selected]) + 6, lineHeight);
            for (int j = 0; j < lines.length; ++j) {
                g.setColor(16777215);
                g.drawString(lines[j], boxWidth / 2 + boxX - font.stringWidth(lines[j]) / 2, boxHeight / 2 + boxY - lines.length * lineHeight / 2 + lineHeight / 2 - font.getHeight() / 2 + j * lineHeight, 0);
            }
        }
    }
    
    /**
     * fillArc's bounding box is the 2 * radius square around the center; radius 5 at (20, 30) uses
     * (15, 25, 10, 10).
     */
    public static void drawFilledCircle(final int color, final int centerX, final int centerY, final int radius, final Graphics g) {
        g.setColor(color);
        g.fillArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
    }
    
    /**
     * Replaces the shared player with a new one for /sound/<id> with the type's extension, passing
     * the path through MIDPHelper.d. Only "wav" (content type audio/x-wav) and "mid" (audio/midi)
     * are handled. Creation errors are logged and leave player as it was, which playSound then
     * uses.
     */
    private static void loadSound(final int id, final String type) {
        // Asks for garbage collection before a new Player is allocated.
        System.gc();
        try {
            if (type.equals("wav")) {
                GameHelper.player = Manager.createPlayer(MIDPHelper.d(Runtime.getRuntime().getClass(), "/sound/" + id + ".wav"), "audio/x-" + type);
            }
            else if (type.equals("mid")) {
                GameHelper.player = Manager.createPlayer(MIDPHelper.d(Runtime.getRuntime().getClass(), "/sound/" + id + ".mid"), "audio/" + type + "i");
            }
        }
        catch (Exception ex) {
            System.out.println("loadSoundsID=" + id);
            ex.printStackTrace();
        }
    }
    
    /**
     * Draws one frame of the transition over the whole 240 by 320 screen and moves the step on;
     * nothing happens while transitionActive is false. The clip is reset to the full screen first.
     */
    public static void drawTransition(final Graphics g) {
        // Set on every call, so the switch always takes case 6, whatever a caller stored in
        // transitionType.
        GameHelper.transitionType = 6;
        if (GameHelper.transitionActive) {
            g.setClip(0, 0, 240, 320);
            switch (GameHelper.transitionType) {
                case 0: {
                    // Grid of squares centered on points every transitionRange pixels; the step is
                    // lifted to at least 6 first.
                    if (GameHelper.transitionStep < 6) {
                        GameHelper.transitionStep = 6;
                    }
                    int size;
                    if (GameHelper.direction == 0) {
                        // Shift binds looser than subtraction, so this is (range - step) * 2: with
                        // range 16 and step 6, squares 20 pixels wide that overlap their 16-pixel
                        // grid.
                        size = GameHelper.transitionRange - GameHelper.transitionStep << 1;
                    }
                    else {
                        size = GameHelper.transitionStep << 1;
                    }
                    // Rows 320 down to 0 and columns 240 down to 0 in steps of 16 give 21 by 16
                    // centers, so the edges are covered.
                    for (int row = 320; row > -GameHelper.transitionRange; row -= GameHelper.transitionRange) {
                        for (int col = 240; col > -GameHelper.transitionRange; col -= GameHelper.transitionRange) {
                            fillRectAlpha(g, col - (size >> 1), row - (size >> 1), size, size, GameHelper.transitionColor);
                        }
                    }
                    break;
                }
                case 1: {
                    int barHeight;
                    if (GameHelper.direction == 0) {
                        // Two bars from the top and bottom edges; with range 16, step 0 gives 160,
                        // and two bars of 161 cover the full height.
                        barHeight = (GameHelper.transitionRange - GameHelper.transitionStep) * 320 / 32;
                    }
                    else {
                        barHeight = GameHelper.transitionStep * 320 / 32;
                    }
                    fillRectAlpha(g, 0, 0, 240, barHeight + 1, GameHelper.transitionColor);
                    fillRectAlpha(g, 0, 320 - (barHeight + 1), 240, barHeight + 1, GameHelper.transitionColor);
                    break;
                }
                case 2: {
                    int barWidth;
                    if (GameHelper.direction == 0) {
                        // Side bars of up to 120 pixels each at range 16, meeting in the middle.
                        barWidth = (GameHelper.transitionRange - GameHelper.transitionStep) * 240 / 32;
                    }
                    else {
                        barWidth = GameHelper.transitionStep * 240 / 32;
                    }
                    fillRectAlpha(g, 0, 0, barWidth, 320, GameHelper.transitionColor);
                    fillRectAlpha(g, 240 - barWidth, 0, barWidth, 320, GameHelper.transitionColor);
                    break;
                }
                case 3: {
                    int ellipseWidth;
                    if (GameHelper.direction == 0) {
                        ellipseWidth = (GameHelper.transitionRange - GameHelper.transitionStep) * 720 / 32;
                    }
                    else {
                        ellipseWidth = GameHelper.transitionStep * 720 / 32;
                    }
                    int ellipseHeight;
                    if (GameHelper.direction == 0) {
                        ellipseHeight = (GameHelper.transitionRange - GameHelper.transitionStep) * 960 / 32;
                    }
                    else {
                        ellipseHeight = GameHelper.transitionStep * 960 / 32;
                    }
                    g.setColor(GameHelper.transitionColor);
                    // An ellipse centered on the screen, drawn with setColor rather than
                    // fillRectAlpha; at range 16 it reaches 360 by 480, large enough to cover the
                    // corners. (240 - w) >> 1 because shift binds looser than subtraction.
                    g.fillArc(240 - ellipseWidth >> 1, 320 - ellipseHeight >> 1, ellipseWidth, ellipseHeight, 0, 360);
                    break;
                }
                case 4: {
                    // Fade: the transition color's alpha byte is replaced by an alpha scaled from
                    // 0 to 255; range 16 and step 8 give 127 in either direction. Direction 0
                    // starts opaque and clears.
                    fillRectAlpha(g, 0, 0, 240, 320, (((GameHelper.direction == 0) ? ((GameHelper.transitionRange - GameHelper.transitionStep) * 255 / GameHelper.transitionRange) : (GameHelper.transitionStep * 255 / GameHelper.transitionRange)) << 24) | (GameHelper.transitionColor & 0xFFFFFF));
                    break;
                }
                case 5: {
                    for (int strip = 0; strip <= 10; ++strip) {
                        // Eleven strips 32 high reach 352 pixels, past the bottom. Strip i lags i
                        // steps behind: with range 16 the divisor is 6, so at step 8 strip 2 gets
                        // 32, filled, and strip 5 gets 16. The value is not clamped, so it falls
                        // below 0 for strips ahead of the step and exceeds 32 behind it.
                        final int stripHeight = (GameHelper.transitionStep - strip) * 32 / (GameHelper.transitionRange - 10);
                        if (GameHelper.direction == 0) {
                            // Direction 0 fills the part of the strip below stripHeight, which
                            // shrinks as the step grows; other directions fill the part above it,
                            // which grows.
                            fillRectAlpha(g, 0, strip * 32 + stripHeight, 240, 32 - stripHeight, GameHelper.transitionColor);
                        }
                        else {
                            fillRectAlpha(g, 0, strip * 32, 240, stripHeight, GameHelper.transitionColor);
                        }
                    }
                    break;
                }
                case 6: {
                    for (int strip = 0; strip <= 10; ++strip) {
                        // The case that runs: eleven strips 24 wide from x 0 to 264. With range
                        // 16, stripWidth is (step - strip) * 4, so at step 8 strip 2 is 24 wide
                        // and strip 5 is 12; strips the step has not reached get a negative value.
                        final int stripWidth = (GameHelper.transitionStep - strip) * 24 / (GameHelper.transitionRange - 10);
                        if (GameHelper.direction == 0) {
                            // Direction 0 fills the strip to the right of stripWidth, so the
                            // screen clears left to right; other directions fill from the strip's
                            // left edge.
                            fillRectAlpha(g, strip * 24 + stripWidth, 0, 24 - stripWidth, 320, GameHelper.transitionColor);
                        }
                        else {
                            fillRectAlpha(g, strip * 24, 0, stripWidth, 320, GameHelper.transitionColor);
                        }
                    }
                    break;
                }
                case 7: {
                    int barHeight;
                    if (GameHelper.direction == 0) {
                        // Nine bars 40 apart, the last at y 320 off screen; at range 16 and step 0
                        // each is 41 high, covering its gap.
                        barHeight = (GameHelper.transitionRange - GameHelper.transitionStep) * 80 / 32;
                    }
                    else {
                        barHeight = GameHelper.transitionStep * 80 / 32;
                    }
                    for (int bar = 0; bar <= 8; ++bar) {
                        fillRectAlpha(g, 0, bar * 320 / 8 + 0, 240, barHeight + 1, GameHelper.transitionColor);
                    }
                    break;
                }
                default: {
                    // An unknown type ends the transition after this frame.
                    GameHelper.transitionStep = GameHelper.transitionRange;
                    break;
                }
            }
            // Checked after drawing, so the frame at step == transitionRange is still drawn before
            // the transition turns off; a step that passes the range, such as 17 from an odd
            // start, also ends it.
            if (GameHelper.transitionStep >= GameHelper.transitionRange) {
                GameHelper.transitionActive = false;
            }
            else {
                GameHelper.transitionStep += 2;
            }
        }
    }
    
    // Without alpha blending, translucent colors are drawn as an ARGB pixel buffer.
    private static void fillRectAlpha(final Graphics g, final int x, final int y, final int width, final int height, final int argb) {
        // With alphaBlend on, any non-zero alpha goes straight to setColor, which takes only the
        // RGB bits, so a translucent color is drawn opaque; alpha 0 draws nothing in either mode.
        if (alphaBlend) {
            if ((argb & 0xFF000000) == 0xFF000000) {
                g.setColor(argb);
                g.fillRect(x, y, width, height);
            }
            else if ((argb & 0xFF000000) != 0x0) {
                g.setColor(argb);
                g.fillRect(x, y, width, height);
            }
        }
        else if ((argb & 0xFF000000) == 0xFF000000) {
            g.setColor(argb);
            g.fillRect(x, y, width, height);
        }
        else if ((argb & 0xFF000000) != 0x0) {
            // Needs width * height of at least 1, since the first pixel is written before any
            // copy.
            final int[] pixels = new int[width * height];
            pixels[0] = argb;
            // Fills by doubling: each pass copies the filled prefix after itself. For 10 pixels
            // the copies are 1, 2, 4 and then the last 2, four arraycopy calls instead of nine
            // writes.
            for (int i = 1; i < pixels.length; i += i) {
                System.arraycopy(pixels, 0, pixels, i, (i + i > pixels.length) ? (pixels.length - i) : i);
            }
            // scanlength equals width, and processAlpha true blends each pixel with what is
            // already drawn.
            g.drawRGB(pixels, 0, width, x, y, width, height, true);
        }
    }
    
    public static void logMessage(final String message) {
        System.out.println(message);
    }
    
    public static void logTwoStrings(final String first, final String second) {
        System.out.println("::" + first + "::" + second);
    }
    
    public static void logFourStrings(final String first, final String second, final String third, final String fourth) {
        System.out.println("::" + first + "::" + second + "::" + third + "::" + fourth);
    }
    
    /**
     * id is used only in the error log; the shared player is stopped, closed and dropped whatever
     * sound it holds. If stop or close throws, player keeps its old reference.
     */
    public static final void stopSound(final int id) {
        try {
            if (GameHelper.player != null) {
                GameHelper.player.stop();
                GameHelper.player.close();
                GameHelper.player = null;
            }
        }
        catch (Exception ex) {
            System.out.println("stopSound=" + id);
            ex.printStackTrace();
        }
    }
    
    /**
     * Returns a value from min up to max - 1: nextInt % (max - min) lies strictly between -(max -
     * min) and max - min, and abs folds it to 0 .. max - min - 1. For min 5 and max 8 the results
     * are 5, 6 or 7. max must differ from min, since a zero divisor throws.
     */
    public static int randomInRange(final int min, final int max) {
        return Math.abs(GameHelper.random.nextInt() % (max - min)) + min;
    }
    
    /**
     * Reads fields in exactly the order saveGame writes them, so a change to one must be mirrored
     * in the other. Array lengths come from the current arrays, so resizing skillTypes,
     * skillValues, skillUnlocked or taskStates changes how older saves are read. An exception stops
     * reading part way, leaves the earlier fields already overwritten, and is only logged.
     */
    private static void loadGame(final DataInputStream dataInputStream) {
        try {
            GameScreen.player.level = dataInputStream.readByte();
            GameScreen.player.maxHpBonus = dataInputStream.readShort();
            GameScreen.player.maxMpBonus = dataInputStream.readShort();
            for (int i = 0; i < GameScreen.player.skillTypes.length; ++i) {
                GameScreen.player.skillTypes[i] = dataInputStream.readByte();
            }
            for (int j = 0; j < GameScreen.player.skillValues.length; ++j) {
                GameScreen.player.skillValues[j] = dataInputStream.readByte();
            }
            // Runs once level, the two bonuses and both skill arrays are loaded, and before hp and
            // mp are read.
            GameScreen.player.recalcStats();
            GameScreen.world.stage = dataInputStream.readByte();
            GameScreen.world.scrollX = dataInputStream.readShort();
            GameScreen.world.scrollY = dataInputStream.readShort();
            for (int k = 0; k < GameScreen.player.skillUnlocked.length; ++k) {
                GameScreen.player.skillUnlocked[k] = dataInputStream.readBoolean();
            }
            GameScreen.player.unlockedAll = dataInputStream.readBoolean();
            GameScreen.player.unlimitedMana = dataInputStream.readBoolean();
            GameScreen.player.worldX = dataInputStream.readShort();
            GameScreen.player.worldY = dataInputStream.readShort();
            GameScreen.player.hp = dataInputStream.readShort();
            GameScreen.player.mp = dataInputStream.readShort();
            GameScreen.player.type = dataInputStream.readByte();
            GameScreen.player.experience = dataInputStream.readInt();
            GameScreen.player.gold = dataInputStream.readInt();
            GameScreen.player.roleEnergy0 = dataInputStream.readShort();
            GameScreen.player.roleEnergy1 = dataInputStream.readShort();
            GameScreen.player.roleEnergy2 = dataInputStream.readShort();
            GameScreen.player.quickItemKind = dataInputStream.readByte();
            GameScreen.player.quickItemCount = dataInputStream.readByte();
            // The slot count is a signed byte, matching the single byte saveGame writes for the
            // inventory size.
            final byte slotCount = dataInputStream.readByte();
            // Each row has five bytes but only the first two, kind and count, are read from the
            // record; loadItems gets the whole array.
            final byte[][] slotData = new byte[slotCount][5];
            for (byte index = 0; index < slotCount; ++index) {
                slotData[index][0] = dataInputStream.readByte();
                slotData[index][1] = dataInputStream.readByte();
            }
            GameScreen.inventory.loadItems(slotData);
            GameScreen.inventory.maxSlots = dataInputStream.readByte();
            GameScreen.hintCount = dataInputStream.readByte();
            GameScreen.crushCount = dataInputStream.readByte();
            for (int l = 0; l < GameScreen.taskStates.length; ++l) {
                GameScreen.taskStates[l] = dataInputStream.readByte();
            }
            GameScreen.levelReady = dataInputStream.readBoolean();
            GameScreen.bossReady = dataInputStream.readBoolean();
            GameScreen.nightMode = dataInputStream.readBoolean();
            GameScreen.dialogShown = dataInputStream.readBoolean();
            GameScreen.mode = dataInputStream.readByte();
            // Sound settings are restored too, but no sound is started here.
            GameHelper.volume = dataInputStream.readByte();
            GameHelper.currentSound = dataInputStream.readByte();
            GameHelper.soundEnabled = dataInputStream.readBoolean();
        }
        catch (Exception ex) {
            logMessage("loadGame_err" + ex.getMessage());
        }
    }
    
    /**
     * Writes the field sequence loadGame reads, each with the same width: bytes, shorts, ints and
     * booleans in turn. Errors are logged and leave a partly written stream, which saveToSlot
     * still stores.
     */
    private static void saveGame(final DataOutputStream dataOutputStream) {
        try {
            dataOutputStream.writeByte(GameScreen.player.level);
            dataOutputStream.writeShort(GameScreen.player.maxHpBonus);
            dataOutputStream.writeShort(GameScreen.player.maxMpBonus);
            for (int i = 0; i < GameScreen.player.skillTypes.length; ++i) {
                dataOutputStream.writeByte(GameScreen.player.skillTypes[i]);
            }
            for (int j = 0; j < GameScreen.player.skillValues.length; ++j) {
                dataOutputStream.writeByte(GameScreen.player.skillValues[j]);
            }
            dataOutputStream.writeByte(GameScreen.world.stage);
            dataOutputStream.writeShort(GameScreen.world.scrollX);
            dataOutputStream.writeShort(GameScreen.world.scrollY);
            for (int k = 0; k < GameScreen.player.skillUnlocked.length; ++k) {
                dataOutputStream.writeBoolean(GameScreen.player.skillUnlocked[k]);
            }
            dataOutputStream.writeBoolean(GameScreen.player.unlockedAll);
            dataOutputStream.writeBoolean(GameScreen.player.unlimitedMana);
            dataOutputStream.writeShort(GameScreen.player.worldX);
            dataOutputStream.writeShort(GameScreen.player.worldY);
            dataOutputStream.writeShort(GameScreen.player.hp);
            dataOutputStream.writeShort(GameScreen.player.mp);
            dataOutputStream.writeByte(GameScreen.player.type);
            dataOutputStream.writeInt(GameScreen.player.experience);
            dataOutputStream.writeInt(GameScreen.player.gold);
            dataOutputStream.writeShort(GameScreen.player.roleEnergy0);
            dataOutputStream.writeShort(GameScreen.player.roleEnergy1);
            dataOutputStream.writeShort(GameScreen.player.roleEnergy2);
            dataOutputStream.writeByte(GameScreen.player.quickItemKind);
            dataOutputStream.writeByte(GameScreen.player.quickItemCount);
            // The inventory size goes out as one byte, so it reads back unchanged only up to 127
            // entries; each entry writes its kind, then its count.
            dataOutputStream.writeByte(GameScreen.inventory.items.size());
            for (int l = 0; l < GameScreen.inventory.items.size(); ++l) {
                dataOutputStream.writeByte(((Slot)GameScreen.inventory.items.elementAt(l)).kind);
                dataOutputStream.writeByte(((Slot)GameScreen.inventory.items.elementAt(l)).count);
            }
            dataOutputStream.writeByte(GameScreen.inventory.maxSlots);
            dataOutputStream.writeByte(GameScreen.hintCount);
            dataOutputStream.writeByte(GameScreen.crushCount);
            for (int n = 0; n < GameScreen.taskStates.length; ++n) {
                dataOutputStream.writeByte(GameScreen.taskStates[n]);
            }
            dataOutputStream.writeBoolean(GameScreen.levelReady);
            dataOutputStream.writeBoolean(GameScreen.bossReady);
            dataOutputStream.writeBoolean(GameScreen.nightMode);
            dataOutputStream.writeBoolean(GameScreen.dialogShown);
            dataOutputStream.writeByte(GameScreen.mode);
            // volume, currentSound and soundEnabled travel with the save, so loading a slot also
            // changes the sound settings.
            dataOutputStream.writeByte(GameHelper.volume);
            dataOutputStream.writeByte(GameHelper.currentSound);
            dataOutputStream.writeBoolean(GameHelper.soundEnabled);
        }
        catch (Exception ex) {
            logMessage("saveGame_err" + ex.getMessage());
        }
    }
    
    /**
     * Returns 1 with a chance of percent out of 100, otherwise 0: abs of nextInt % 100 falls in 0
     * .. 99, and 1 comes only below percent. 30 gives 1 for 0 .. 29; 100 or more always gives 1, 0
     * or less never.
     */
    public static int rollPercent(final int percent) {
        final int abs = Math.abs(GameHelper.random.nextInt() % 100);
        return (abs < 0 || abs >= percent) ? 0 : 1;
    }
    
    /**
     * Reports whether slot has a stored record and, when it does, copies that record's first byte
     * into GameScreen.slotAmounts[slot]. A slot with no store makes openRecordStore throw, which
     * returns false.
     */
    public static boolean hasSaveSlot(final byte slot) {
        RecordStore store = null;
        try {
            // false means an existing store is required; checking creates nothing.
            store = RecordStore.openRecordStore(GameHelper.saveFilePrefix + slot, false);
            if (store != null && store.getNumRecords() > 0) {
                // The first byte of the record is the level that saveGame writes first, the same
                // value saveToSlot stores in slotAmounts.
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                GameScreen.slotAmounts[slot] = dataInputStream.readByte();
                return true;
            }
            return false;
        }
        catch (Exception ex) {
            logMessage("=======CheckloadGame_err=" + slot);
            return false;
        }
        finally {
            // Runs after either return; when opening failed, store is null and the resulting
            // exception is ignored.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Serializes the game with saveGame and stores it as record 1 of the slot's store, creating
     * the store if needed. Failures are printed, and nothing reports them to the caller.
     */
    public static void saveToSlot(final byte slot) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        RecordStore store = null;
        try {
            // slotAmounts is updated before the write, so it shows the new level even when storing
            // fails.
            GameScreen.slotAmounts[slot] = GameScreen.player.level;
            saveGame(dataOutputStream);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            store = RecordStore.openRecordStore(GameHelper.saveFilePrefix + slot, true);
            // Record 1 is overwritten when present; in a new store addRecord creates the first
            // record, whose id is 1, the record hasSaveSlot and loadFromSlot read.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            else {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            store.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception ex) {
            System.out.println("======save save.dat erorr ==========" + slot);
            // A failed write leaves the store open; store is null if opening failed, as in hasSaveSlot.
            try {
                store.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
    
    /**
     * Edges are excluded: with x 10 and width 20, px 11 to 29 is inside, while 10 and 30 are not.
     */
    public static boolean isPointInRect(final int px, final int py, final int x, final int y, final int width, final int height) {
        return px > x && px < x + width && py > y && py < y + height;
    }
    
    /**
     * Deletes the slot's whole record store; a missing store or other error is logged.
     */
    public static boolean deleteSaveSlot(final byte slot) {
        try {
            RecordStore.deleteRecordStore(GameHelper.saveFilePrefix + slot);
        }
        catch (Exception ex) {
            logMessage("DeletSaveGame_err=" + slot);
            ex.printStackTrace();
        }
        // Returns false on both paths.
        return false;
    }
    
    /**
     * Picks one of two ranges with a 50% rollPercent, then draws from it as randomInRange does,
     * min inclusive and max exclusive.
     */
    public static int randomInEitherRange(final int min1, final int max1, final int min2, final int max2) {
        if (rollPercent(50) == 0) {
            return Math.abs(GameHelper.random.nextInt() % (max1 - min1)) + min1;
        }
        return Math.abs(GameHelper.random.nextInt() % (max2 - min2)) + min2;
    }
    
    /**
     * Returns false when the store is missing, empty or cannot be opened; otherwise loads record 1
     * into the game through loadGame and returns true.
     */
    public static boolean loadFromSlot(final byte slot) {
        boolean loaded = true;
        try {
            final RecordStore store = RecordStore.openRecordStore(GameHelper.saveFilePrefix + slot, false);
            if (store.getNumRecords() > 0) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(store.getRecord(1));
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                // loadGame catches its own errors, so a truncated or mismatched record still
                // returns true after overwriting the fields read before the failure.
                loadGame(dataInputStream);
                dataInputStream.close();
                byteArrayInputStream.close();
                store.closeRecordStore();
            }
            else {
                store.closeRecordStore();
                loaded = false;
            }
        }
        catch (Exception ex) {
            System.out.println("==============laod save.dat eorr===========" + slot);
            loaded = false;
        }
        return loaded;
    }
}
