/*
 * Provides short on-screen effects, each held in GameScreen.effects, whose draw both renders and
 * advances it. state chooses the renderer: 0 to 3 play an effectBank row, 4 and 5 a rising number,
 * 6 a capped count at a fixed screen spot, 7 a row of type 1 enemies' animSet, 8 systemBank row
 * 10, 9 a stage countdown and 10 row 12 of the world tile map. Each renderer ends by setting state
 * 14. The static banks are shared by all instances and must be filled by load before any effect is
 * built or drawn, because the constructor reads uiBank.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

/**
 * A short-lived effect whose behaviour is chosen by state. State 14 marks it finished, and the
 * next draw call removes it from GameScreen.effects.
 */
public final class PlayerEffects {

    /**
     * Shared by all instances; drawNumber overwrites it with the length of systemBank row 0, so
     * drawMiss uses whatever value was set last.
     */
    public static byte frameLimit = 6;
    public static Sprite effectBank;
    public static Sprite systemBank;
    public static Sprite uiBank;

    /**
     * Number shown by the stage countdown; starts at 5 and can be set with key 9.
     */
    public byte stage;
    /**
     * Value drawn by drawCount, capped at 99 when shown.
     */
    public short count;
    public short value;
    /**
     * Screen position, recomputed from world position and scroll at the start of every draw.
     */
    public int screenX, screenY;
    private byte mirror;
    /**
     * The state the effect was created with; drawEffect reads its row length to decide when to
     * end.
     */
    private byte bankIndex;
    /**
     * One more than the uiBank frame that drawStage shows for the current stage number.
     */
    public byte countdown;
    /**
     * Frame counter for the number, count and miss renderers.
     */
    private byte frame;
    /**
     * Frame counter for the renderers that play a whole sprite row (states 0 to 3, 7 and 10).
     */
    private byte frameIndex;
    public byte stageTicks;
    public int worldX, worldY;
    public byte state;

    /**
     * Each call raises worldY by 3 until frame reaches frameLimit, then resets frame and ends the
     * effect. With frameLimit 6, five calls lift it 15 pixels and the sixth ends it, and the
     * frames drawn are 1 to 5, then 0.
     */
    private void advanceFrame() {

    	frame++;

        if (frame < frameLimit) {

            worldY -= 3;

        } else if (frame >= frameLimit) {

            frame = 0;
            state = 14;
        }
    }

    /**
     * After this, load must run again before any effect is built or drawn.
     */
    public static void unload() {

        effectBank = null;
        systemBank = null;
        uiBank = null;
    }

    /**
     * Fills effectBank first, then systemBank and uiBank, each from its own resource opened and
     * closed on the same reader.
     */
    public static void load(PngReader reader) {

        loadEffects(reader);
        loadSystem(reader);
    }

    /**
     * Plays one frame of row state per call and ends after the last frame of row bankIndex, the
     * state the effect was made with.
     */
    private void drawEffect(Graphics g) {

        effectBank.drawFrame(this.screenX, this.screenY, this.state, this.frameIndex, this.mirror, g);

        if (++this.frameIndex >= effectBank.tileMap[this.bankIndex].length) {

            this.state = 14;
            this.frameIndex = 0;
        }
    }

    private static void loadEffects(PngReader reader) {

        reader.open("/effectAtt");
        effectBank = new Sprite(reader, 0);
        effectBank.setImage(reader.getImage(6));
        reader.close();
    }

    /**
     * The countdown starts at the frame count of uiBank row 0, so the first stage digit is drawn
     * at its last frame.
     */
    public PlayerEffects(int worldX, int worldY, byte mirror, byte state) {

        this.stage = 5;
        this.countdown = (byte) uiBank.tileMap[0].length;
        this.stageTicks = 0;
        this.worldX = worldX;
        this.worldY = worldY;
        this.mirror = mirror;
        this.state = state;
        this.bankIndex = state;
    }

    private void drawMiss(Graphics g) {

        this.advanceFrame();
        systemBank.drawFrame(this.worldX - GameScreen.world.scrollX, this.worldY - GameScreen.world.scrollY,
                10, this.frame % frameLimit, this.mirror, g);
    }

    private static void loadSystem(PngReader reader) {

        reader.open("/System");
        systemBank = new Sprite(reader, 21);
        systemBank.setImage(reader.getImage(27));
        uiBank = new Sprite(reader, 28);
        uiBank.setImage(reader.getImage(34));
        reader.close();
    }

    /**
     * Sets the shared frameLimit before advanceFrame, so a number floats for as many calls as
     * systemBank row 0 has frames.
     */
    private void drawNumber(Graphics g) {

        frameLimit = (byte) systemBank.tileMap[0].length;

        this.advanceFrame();

        short remaining = this.value;

        byte digitIndex = 0;

        // draws the digits from right to left, then the symbol in front of them
        while (true) {

            // The loop draws at least one digit, so 0 is shown as a single 0. For 123, the digits
            // 3, 2 and 1 are drawn 0, 10 and 20 pixels left of the base.
            byte digit = (byte) (remaining % 10);
            systemBank.drawFrame(this.worldX - GameScreen.world.scrollX - digitIndex * 10, this.worldY - GameScreen.world.scrollY, digit, this.frame % frameLimit, 0, g);
            ++digitIndex;

            // width comes from the value's digits (1 to 3, then 5 and 6), and the symbol in row 11
            // is drawn (width + 1) * 11 pixels left of the base: 22 for one digit, 44 for three.
            if ((remaining /= 10) == 0) {
                byte width;
                if (this.value < 10) {
                    width = 1;
                } else if (this.value < 100) {
                    width = 2;
                } else if (this.value < 1000) {
                    width = 3;
                } else if (this.value < 10000) {
                    width = 5;
                } else if (this.value < 100000) {
                    width = 6;
                } else {
                    width = 0;
                }
                int baseX = this.worldX - GameScreen.world.scrollX;
                ++width;
                systemBank.drawFrame(baseX - width * 11, this.worldY - GameScreen.world.scrollY, 11, this.frame % frameLimit, 0, g);
                return;
            }
        }
    }

    private void drawCount(Graphics g) {

        // Ends after one pass over uiBank row 0; the position is fixed to the screen, not the
        // world.
        byte frameCount = (byte) uiBank.tileMap[0].length;
        short shown = this.count;

        // The cap keeps the count at two digits.
        if (shown > 99) {
            shown = 99;
        }

        GameHelper.drawNumber(GameScreen.screenWidth * 3 / 4 + 35, GameScreen.screenHeight / 4 - 2, 16,
                shown, this.frame % frameCount, uiBank, 0, false, g);

        uiBank.drawFrame(GameScreen.screenWidth * 3 / 4 - 5, GameScreen.screenHeight / 4, 10, this.frame % frameCount, 0, g);
        ++this.frame;

        if (this.frame >= frameCount) {

            this.frame = 0;
            this.state = 14;
        }
    }

    /**
     * Draws the stage number at screen centre with frame countdown - 1, counting down by one each
     * call. With a row of 10 frames, each stage value is drawn for ten calls, frames 9 down to 0:
     * the last six raise stageTicks, and the sixth of those refills countdown and lowers stage.
     */
    private void drawStage(Graphics g) {

        GameHelper.drawNumber(GameScreen.screenWidth / 2, GameScreen.screenHeight / 2, 16, this.stage,
                this.countdown - 1, uiBank, 0, false, g);

        --this.countdown;

        if (this.countdown <= 5) {

            ++this.stageTicks;

            if (this.stageTicks > 5) {

                this.stageTicks = 0;
                this.countdown = (byte) uiBank.tileMap[0].length;

                --this.stage;
            }
        }

        if (this.stage == 0) {

            // When stage reaches 0, the arena flag is cleared and rendering is turned back on;
            // until then, each call keeps rendering off.
            GameScreen.arenaEntered = false;
            GameScreen.setRenderEnabled(true);
            this.state = 14;

        } else {

            GameScreen.setRenderEnabled(false);
        }
    }

    private void updatePosition() {

        this.screenX = this.worldX - GameScreen.world.scrollX;
        this.screenY = this.worldY - GameScreen.world.scrollY;
    }

    /**
     * Keys match the states whose renderer reads the value: 4 and 5 set value, 6 sets count, 9
     * sets stage; any other key is ignored.
     */
    public final void setAttribute(byte key, short amount) {

        if (key != 4 && key != 5) {

            if (key == 6) {

                this.count = amount;

            } else if (key == 9) {

                this.stage = (byte) amount;
            }

        } else {

            this.value = amount;
        }
    }

    public final void draw(Graphics g) {

        this.updatePosition();

        switch (this.state) {

            case 0:
            case 1:
            case 2:
            case 3:
                this.drawEffect(g);
                break;
            case 4:
            case 5:
                this.drawNumber(g);
                break;
            case 6:
                this.drawCount(g);
                break;
            case 7:
                // frameIndex advances once per type 1 enemy, so with several such enemies the row
                // plays faster and ends early.
                Enumeration enemies = GameScreen.enemies.elements();
                while (enemies.hasMoreElements()) {
                	Element enemy = (Element) enemies.nextElement();

                    if (enemy.type == 1) {
                        enemy.animSet.drawFrame(this.screenX, this.screenY, 1, this.frameIndex, this.mirror, g);
                        if (++this.frameIndex >= enemy.animSet.tileMap[1].length) {
                            this.state = 14;
                            this.frameIndex = 0;
                        }
                    }
                }
                break;
            case 8:
                this.drawMiss(g);
                break;
            case 9:
                this.drawStage(g);
                break;
            case 10:
                GameScreen.world.tileMap.drawFrame(this.screenX, this.screenY, 12, this.frameIndex, 0, g);
                if (++this.frameIndex >= GameScreen.world.tileMap.tileMap[12].length) {
                    this.state = 14;
                    this.frameIndex = 0;
                }
                break;
            case 14:
                // Removal happens on the draw after the state was set to 14, so that call renders
                // nothing.
                GameScreen.effects.removeElement(this);
        }

    }
}
