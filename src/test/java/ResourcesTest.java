/*
 * Opens each resource file the game ships, builds Sprites from its records, and asserts the
 * structural limits and minimum animation counts that the game's code indexes into. The sprite
 * helper holds the shared checks: every tile a draw command names lies inside the image, and every
 * animation frame names an existing draw command. Collision grids, PNGs and MIDI files get their
 * own checks of shape.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reads every shipped resource through PngReader and Sprite as the game does, and checks the counts the code relies on. */
class ResourcesTest {
    /**
     * One reader shared by all tests; each use opens a file and closes it before the next open.
     */
    static final PngReader reader = new PngReader();

    @BeforeAll
    static void phone() throws Exception {
        new Phone();
    }

    /** Records s..s+5 and the image at s+6; draw commands, tiles and animations must fit together. */
    static Sprite sprite(String file, int s) {
        // A Sprite reads six consecutive records starting at s, and its image follows at s + 6, so
        // a file holds several sprites at offsets 0, 7, 14 and so on.
        assertTrue(reader.open(file), file);
        Sprite sprite = new Sprite(reader, s);
        Image image = reader.getImage(s + 6);
        reader.close();
        assertNotNull(image, file + " image " + (s + 6));
        sprite.setImage(image);
        assertTrue(sprite.vertices.length >= sprite.drawCommands.length, file + " vertices");
        for (short[] draw : sprite.drawCommands) {
            assertEquals(0, draw.length % 4, file + " draw command");
            for (int i = 0; i < draw.length; i += 4) {
                short[] f = sprite.frameInfo;
                // A draw command is a run of groups of four shorts, and the first short of each
                // group names a tile. frameInfo holds four shorts per tile: x, y, width and
                // height. So tile 3 starts at index 12, and that tile must fit inside the image.
                int t = draw[i] * 4;
                assertTrue(f[t] >= 0 && f[t + 1] >= 0 && f[t + 2] > 0 && f[t + 3] > 0 && f[t] + f[t + 2] <= image.getWidth()
                        && f[t + 1] + f[t + 3] <= image.getHeight(), file + " tile " + draw[i]);
            }
        }
        for (short[] row : sprite.tileMap) {
            // An animation must hold between 1 and 127 frames.
            assertTrue(row.length > 0 && row.length < 128, file + " animation length");
            for (short frame : row) {
                // Only the low byte of a frame is its draw command index; for example, frame
                // 0x0205 names command 5.
                assertTrue((frame & 0xff) < sprite.drawCommands.length, file + " frame " + frame);
            }
        }
        return sprite;
    }

    /** Rectangle k (1 body, 2 attack) of the first frame of an animation, unmirrored. */
    static boolean hasBox(Sprite sprite, int row, int k) {
        int[] box = new int[4];
        // box is read as left, top, right, bottom: the rectangle counts only if its width and
        // height are both positive.
        sprite.fillTransformedCoords(box, sprite.getTileIndex(row, 0), k, 0);
        return box[2] > box[0] && box[3] > box[1];
    }

    @Test
    void system() {
        Sprite back = sprite("/System", 0);
        // Lower bounds on animation counts and lengths at the indexes the game reads.
        assertTrue(back.tileMap.length >= 20 && back.tileMap[0].length >= 26 && back.tileMap[17].length >= 2);
        Sprite ui = sprite("/System", 7);
        assertTrue(ui.tileMap.length >= 91 && ui.tileMap[3].length >= 3 && ui.drawCommands.length >= 58);
        Sprite icons = sprite("/System", 14);
        for (int kind = 0; kind <= 28; kind++) {
            // Item kinds 0 to 28 use icon animations 15 to 43, and each needs a body rectangle.
            assertTrue(hasBox(icons, 15 + kind, 1), "pickup box of item " + kind);
        }
        assertTrue(sprite("/System", 21).tileMap.length >= 12);
        assertTrue(sprite("/System", 28).tileMap[0].length >= 6);
        assertTrue(sprite("/System", 35).tileMap.length >= 43);
    }

    @Test
    void menu() {
        Sprite title = sprite("/Menu", 0);
        assertTrue(title.tileMap.length >= 13);
        assertTrue(reader.open("/Menu"));
        assertNotNull(reader.getImage(7));
        assertNotNull(reader.getImage(8));
        reader.close();
        sprite("/Menu", 9);
        sprite("/Menu", 16);
    }

    @Test
    void player() {
        Sprite body = sprite("/role", 0);
        Sprite main = sprite("/role", 7);
        Sprite alt = sprite("/role", 14);
        sprite("/role", 21);
        // The body sprite has exactly 36 animations, and rows 20 to 25 are the only ones with an
        // attack rectangle: row 19 must have none, and row 22 must have one.
        assertEquals(36, body.tileMap.length);
        assertTrue(main.tileMap.length >= 38 && alt.tileMap.length >= 32);
        for (int row = 0; row < 36; row++) {
            assertTrue(hasBox(body, row, 1), "hurt box " + row);
            assertEquals(row >= 20 && row <= 25, hasBox(body, row, 2), "attack box " + row);
        }
        for (int row = 20; row < 36; row++) {
            // Both weapon sprites carry an attack rectangle on every row from 20 to 35.
            assertTrue(hasBox(main, row, 2) && hasBox(alt, row, 2), "weapon attack box " + row);
        }
        for (int row = 23; row <= 25; row++) {
            assertTrue(body.tileMap[row].length >= 14, "combo " + row);
        }
        assertTrue(main.tileMap[26].length >= 11 && main.tileMap[34].length >= 3 && hasBox(main, 36, 2));
    }

    @Test
    void effectsCloudsAndMaps() throws Exception {
        assertTrue(sprite("/effectAtt", 0).tileMap.length >= 4);
        assertTrue(sprite("/clouds", 0).drawCommands.length >= 5);
        int[] rows = { 17, 4, 2, 1, 13, 1, 6 };
        for (int m = 0; m < rows.length; m++) {
            // Exact animation counts of map0 to map6, in that order.
            assertEquals(rows[m], sprite("/map" + m, 0).tileMap.length, "map" + m);
        }
        assertTrue(reader.open("/map3"));
        assertNotNull(reader.getImage(7));
        reader.close();
    }

    @Test
    void npcs() {
        for (int type : new int[] { 0, 1, 2, 6, 7, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 30 }) {
            Sprite npc = sprite("/npc" + type, 0);
            assertTrue(npc.tileMap.length >= 20 && npc.tileMap[12].length >= 17, "npc" + type);
            assertTrue(hasBox(npc, 0, 1) && !hasBox(npc, 0, 2), "npc" + type + " idle boxes");
            // Only types 7 to 29 have an attack rectangle on animation 3; types below 7 and type
            // 30 must not. Every type needs a rectangle on animation 17.
            assertEquals(type >= 7 && type < 30, hasBox(npc, 3, 2), "npc" + type + " attack box");
            assertTrue(hasBox(npc, 17, 2), "npc" + type + " projectile box");
        }
    }

    @Test
    void collisionGrids() {
        // entry points (stage, column, row; -1 is the right end) and widths the stage scripts need
        int[][] entries = { { 0, 3, 13 }, { 1, 3, 13 }, { 1, -1, 13 }, { 2, 3, 11 }, { 3, 3, 12 }, { 4, 3, 17 },
                { 4, -1, 11 }, { 5, 3, 17 }, { 6, 3, 17 }, { 7, 13, 17 }, { 7, 18, 17 }, { 7, 29, 5 }, { 8, 3, 14 },
                { 9, 3, 14 }, { 10, 3, 14 }, { 11, 10, 15 }, { 12, 3, 10 }, { 13, 3, 10 }, { 14, 3, 10 } };
        int[] widths = { 37, 59, 21, 59, 41, 62, 40, 53, 26, 93, 101, 18, 106, 106, 115 };
        for (int stage = 0; stage < 15; stage++) {
            assertTrue(reader.open("/crashData"));
            // The reader is reopened for each stage, and record n of crashData is stage n's grid:
            // 20 rows and at most 127 columns.
            byte[][] grid = reader.getByteTable(stage);
            reader.close();
            assertEquals(20, grid.length, "rows of stage " + stage);
            assertTrue(grid[0].length >= widths[stage] && grid[0].length <= 127, "columns of stage " + stage);
            for (int[] e : entries) {
                // An entry column of -1 picks the second-to-last column, so a grid 59 wide is
                // entered at column 57.
                int column = e[1] < 0 ? grid[0].length - 2 : e[1];
                boolean floor = false;
                // Runs only for entries of the current stage, scanning from the entry row through
                // row 19; any nonzero cell there counts as floor.
                for (int row = e[2]; e[0] == stage && row < 20; row++) {
                    floor |= grid[row][column] != 0;
                }
                assertTrue(e[0] != stage || floor, "floor under stage " + stage + " entry " + column);
            }
        }
    }

    @Test
    void imagesAndSounds() throws Exception {
        for (String name : new String[] { "/logo0.png", "/logo1.png", "/gameName.png" }) {
            try (InputStream in = ResourcesTest.class.getResourceAsStream(name)) {
                Image image = Image.createImage(in);
                // Each image must fit the 240x320 screen and have a height divisible by 4.
                assertTrue(image.getWidth() <= 240 && image.getHeight() <= 320 && image.getHeight() % 4 == 0, name);
            }
        }
        for (int id = 0; id <= 8; id++) {
            try (InputStream in = ResourcesTest.class.getResourceAsStream("/sound/" + id + ".mid")) {
                // Each of sounds 0 to 8 must be a MIDI sequence with exactly one track.
                assertEquals(1, MidiSystem.getSequence(in).getTracks().length, "sound " + id);
            }
        }
    }
}
