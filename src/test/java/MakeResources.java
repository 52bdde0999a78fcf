import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes every resource the game opens, in plainest working form:
 * flat-coloured placeholder art, sprite tables the code can animate, one plain level per stage and
 * one-note MIDI files. args[0] is the output folder (src/main/resources).
 */
final class MakeResources {
    static final int PLAYER = 0x3060e0, WEAPON = 0xc0e0ff, ENEMY = 0xd03030, NPC = 0x30a040, ITEM = 0xe0c020,
            GROUND = 0x806040, PLATFORM = 0xb09060, WATER = 0x3080ff, UI = 0x909090, EFFECT = 0xff8000,
            CLOUD = 0xf0f0f0, SKY = 0x80c0ff;
    /** Frame kinds. A frame is {kind, width, height}; frame i draws tile i, the image's top-left w x h. */
    static final int BLANK = 0, BODY = 1, STRIKE = 2, SWING = 3, SHOT = 4, LUNGE = 5;
    /** Collision grid value that is painted as water but stored as empty. */
    static final byte WET = 9;
    /** Per stage 0-14: map width in tiles and floor row (tile 1 from there to row 19). */
    static final int[][] STAGES = { { 48, 15 }, { 64, 15 }, { 40, 17 }, { 64, 13 }, { 64, 19 }, { 64, 19 },
            { 40, 19 }, { 64, 19 }, { 40, 19 }, { 100, 19 }, { 110, 19 }, { 20, 19 }, { 112, 19 }, { 112, 19 },
            { 120, 19 } };
    /** Per map file: tileMap rows, then (stage, row of its layer 2) pairs, as in LevelScene.layerTable. */
    static final int[][] MAPS = { { 17, 0, 2, 1, 6, 2, 10, 3, 14 }, { 4, 4, 2 }, { 2, 5, 0, 6, 1 }, { 1, 7, 0 },
            { 13, 8, 2, 9, 6, 10, 10 }, { 1, 11, 0 }, { 6, 12, 2, 13, 4, 14, 5 } };
    static final int[] NPCS = { 0, 1, 2, 6, 7, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 30 };

    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[0]);
        int[][] mark = { { BODY, 8, 8 } };
        List<byte[]> system = new ArrayList<>();
        int[][] back = rows(20, 6, 0);
        back[0] = fill(26, 0);
        back[16] = fill(7, 0);
        back[17] = fill(5, 0);
        system.addAll(block(UI, mark, back));
        int[][] ui = rows(96, 1, 0);
        ui[3] = fill(6, 0);
        int[][] digits = new int[58][];
        Arrays.fill(digits, new int[] { BODY, 4, 6 });
        system.addAll(block(UI, digits, ui));
        system.addAll(block(ITEM, new int[][] { { BODY, 16, 16 } }, rows(48, 1, 0)));
        system.addAll(block(EFFECT, new int[][] { { BODY, 6, 8 } }, rows(12, 6, 0)));
        system.addAll(block(UI, mark, rows(11, 6, 0)));
        system.addAll(block(UI, mark, rows(96, 1, 0)));
        write(out, "System", system);

        int[][] title = rows(13, 1, 0);
        title[0] = fill(4, 0);
        title[3] = title[4] = fill(6, 0);
        List<byte[]> menu = new ArrayList<>(title());
        menu.add(PackWriter.image(flat(60, 60, UI)));
        menu.add(PackWriter.image(flat(200, 60, UI)));
        menu.addAll(block(UI, mark, title));
        menu.addAll(block(UI, mark, rows(13, 1, 0)));
        write(out, "Menu", menu);

        int[][] body = rows(36, 6, 0);
        int[][] weapon = rows(38, 6, 0);
        for (int r = 20; r < 36; r++) {
            int n = r < 23 ? 16 : r < 26 ? 20 : 12;
            body[r] = fill(n, r < 26 ? 1 : 0);
            weapon[r] = fill(n, 1);
        }
        weapon[36] = weapon[37] = fill(3, 2);
        int[][] swing = { { BLANK, 1, 1 }, { SWING, 36, 32 }, { SHOT, 16, 16 } };
        List<byte[]> role = new ArrayList<>(block(PLAYER, new int[][] { { BODY, 24, 48 }, { STRIKE, 24, 48 } }, body));
        role.addAll(block(WEAPON, swing, weapon));
        role.addAll(block(WEAPON, swing, Arrays.copyOf(weapon, 36)));
        role.addAll(block(EFFECT, new int[][] { { BODY, 16, 16 } }, rows(1, 8, 0)));
        write(out, "role", role);

        write(out, "effectAtt", block(EFFECT, new int[][] { { BODY, 16, 16 } }, rows(4, 6, 0)));
        int[] blank = { BLANK, 1, 1 };
        write(out, "clouds", block(CLOUD, new int[][] { blank, blank, blank, { BODY, 48, 16 }, { BODY, 32, 12 } },
                new int[][] { { 3, 4 } }));
        for (int m = 0; m < MAPS.length; m++) {
            write(out, "map" + m, map(MAPS[m]));
        }
        List<byte[]> crash = new ArrayList<>();
        for (int s = 0; s < STAGES.length; s++) {
            byte[][] g = grid(s);
            int[][] t = new int[20][g[0].length];
            for (int r = 0; r < 20; r++) {
                for (int c = 0; c < g[r].length; c++) {
                    t[r][c] = g[r][c] == WET ? 0 : g[r][c];
                }
            }
            crash.add(PackWriter.table(t));
        }
        write(out, "crashData", crash);
        for (int type : NPCS) {
            write(out, "npc" + type, npc(type));
        }

        ImageIO.write(flat(240, 320, PLAYER), "png", out.resolve("logo0.png").toFile());
        ImageIO.write(flat(240, 320, ENEMY), "png", out.resolve("logo1.png").toFile());
        ImageIO.write(flat(160, 80, ITEM), "png", out.resolve("gameName.png").toFile());
        Files.createDirectories(out.resolve("sound"));
        for (int id = 0; id <= 8; id++) {
            Files.write(out.resolve("sound/" + id + ".mid"), midi(60 + id));
        }
    }

    /** Per type: body size and colour; rows 13-18 are projectile frames (drawn with every enemy's sprite). */
    static List<byte[]> npc(int type) throws IOException {
        boolean boss = type >= 12 && type <= 14 || type >= 18 && type < 30;
        int w = type == 1 ? 32 : type == 6 ? 80 : boss ? 32 : 24;
        int h = type == 1 ? 136 : type == 6 ? 32 : type == 2 ? 32 : boss ? 56 : type == 0 || type == 30 ? 48 : 40;
        int rgb = type == 1 ? PLATFORM : type == 2 ? ITEM : type == 6 ? CLOUD : type == 30 ? NPC : ENEMY;
        // Enemy sheets face left untransformed (Actor.setFacingLeft mirrors them to face right), so
        // their strike reaches left.
        int[][] frames = { { BODY, w, h }, { LUNGE, w, h }, { SHOT, 16, 16 }, { BODY, 32, 160 } };
        int[][] anims = rows(20, 8, 0);
        anims[12] = fill(20, 0);
        for (int r = 13; r <= 18; r++) {
            anims[r] = fill(8, 2);
        }
        if (type >= 7 && type < 30) {
            anims[3] = anims[10] = fill(8, 1);
        }
        if (type == 30) {
            // rows 2-15 are the town people 31-37; the teleporter (37, rows 14-15) is tall enough
            // to be reached from the platform at row 10 (y <= 200 picks the upper towers).
            anims[13] = fill(8, 0);
            anims[14] = anims[15] = fill(8, 3);
        }
        return block(rgb, type == 30 ? frames : Arrays.copyOf(frames, 3), anims);
    }

    /** The plainest level: floor from row F down, steps to the chests, water gaps, the town's floors. */
    static byte[][] grid(int s) {
        byte[][] g = new byte[20][STAGES[s][0]];
        for (int r = STAGES[s][1]; r < 20; r++) {
            Arrays.fill(g[r], (byte) 1);
        }
        if (s <= 1) {
            int chest = s == 0 ? 12 : 22;
            put(g, 12, chest - 5, chest - 2, 2);
            put(g, 9, chest - 2, chest + 2, 2);
        } else if (s <= 3) {
            int c = s == 2 ? 24 : 12;
            for (byte[] row : g) {
                Arrays.fill(row, c, c + 3, (byte) 0);
            }
            put(g, 18, c, c + 2, WET);
            put(g, 19, c, c + 2, WET);
        } else if (s == 7) {
            put(g, 7, 20, 41, 2);
            put(g, 10, 40, 51, 2);
            put(g, 13, 50, 55, 2);
            put(g, 16, 54, 58, 2);
        }
        return g;
    }

    static void put(byte[][] g, int row, int from, int to, int value) {
        Arrays.fill(g[row], from, to + 1, (byte) value);
    }

    /**
     * A map sprite: frame 0 blank, frame 1+i paints stage i's grid, the last frame is a rain drop
     * (map4 row 12). Layers 2-4 are drawn at (1048 - scrollX, 1048 - scrollY), so the paint is
     * offset by -1048. Tiles: band b (ground, platform, water) k tiles wide is tile b*8+k-1.
     */
    static List<byte[]> map(int[] m) throws IOException {
        int n = (m.length - 1) / 2;
        BufferedImage image = flat(128, 48, GROUND);
        for (int y = 16; y < 48; y++) {
            for (int x = 0; x < 128; x++) {
                image.setRGB(x, y, 0xff000000 | (y < 32 ? PLATFORM : WATER));
            }
        }
        int[] info = new int[25 * 4];
        for (int t = 0; t < 24; t++) {
            System.arraycopy(new int[] { 0, t / 8 * 16, (t % 8 + 1) * 16, 16 }, 0, info, t * 4, 4);
        }
        System.arraycopy(new int[] { 0, 32, 4, 8 }, 0, info, 96, 4);
        int[][] draws = new int[n + 2][];
        draws[0] = new int[0];
        draws[n + 1] = new int[] { 24, 0, -2, -8 };
        int[][] anims = rows(m[0], 1, 0);
        for (int i = 0; i < n; i++) {
            byte[][] g = grid(m[1 + 2 * i]);
            List<Integer> cmds = new ArrayList<>();
            for (int r = 0; r < 20; r++) {
                for (int c = 0; c < g[r].length; ) {
                    int v = g[r][c], k = 1;
                    while (v != 0 && k < 8 && c + k < g[r].length && g[r][c + k] == v) {
                        k++;
                    }
                    if (v != 0) {
                        cmds.addAll(List.of((v == 1 ? 0 : v == 2 ? 8 : 16) + k - 1, 0, c * 16 - 1048, r * 16 - 1048));
                    }
                    c += k;
                }
            }
            draws[i + 1] = cmds.stream().mapToInt(Integer::intValue).toArray();
            anims[m[2 + 2 * i]] = new int[] { i + 1 };
        }
        if (m[0] > 12) {
            anims[12] = fill(6, n + 1);
        }
        List<byte[]> records = records(info, new int[n + 2][12], draws, anims, image);
        if (m[1] == 7) {
            records.add(PackWriter.image(flat(120, 320, SKY)));
        }
        return records;
    }

    /** A sprite block of one flat colour; the image is as large as the largest frame. */
    static List<byte[]> block(int rgb, int[][] frames, int[][] anims) throws IOException {
        int width = 1, height = 1;
        int[] info = new int[frames.length * 4];
        int[][] draws = new int[frames.length][];
        int[][] boxes = new int[frames.length][];
        for (int i = 0; i < frames.length; i++) {
            int kind = frames[i][0], w = frames[i][1], h = frames[i][2];
            width = Math.max(width, w);
            height = Math.max(height, h);
            System.arraycopy(new int[] { 0, 0, w, h }, 0, info, i * 4, 4);
            // rectangles: 0 the drawing, 1 the body (hurt) box, 2 the attack box
            int[] body = { -w / 2, -h, w - w / 2, 0 }, none = new int[4];
            int[] reach = { 0, 4 - h, w / 2 + 28, -4 }, lunge = { -w / 2 - 28, 4 - h, 0, -4 }, swing = { 4, -40, 4 + w, h - 40 };
            int[] shot = { -w / 2, -h / 2, w - w / 2, h - h / 2 };
            int[][] r = kind == BLANK ? new int[][] { none, none, none }
                    : kind == BODY ? new int[][] { body, body, none }
                    : kind == STRIKE ? new int[][] { body, body, reach }
                    : kind == LUNGE ? new int[][] { body, body, lunge }
                    : kind == SWING ? new int[][] { swing, none, swing } : new int[][] { shot, shot, shot };
            draws[i] = kind == BLANK ? new int[0] : new int[] { i, 0, r[0][0], r[0][1] };
            boxes[i] = new int[12];
            for (int k = 0; k < 3; k++) {
                System.arraycopy(r[k], 0, boxes[i], k * 4, 4);
            }
        }
        return records(info, boxes, draws, anims, flat(width, height, rgb));
    }

    /**
     * The title sheet: frame 0 a screen-sized backdrop (animation 0), frame 1 blank (animations 1-4), frames
     * 2-9 a light bar of its own width for each menu entry (animations 5-12).
     */
    static List<byte[]> title() throws IOException {
        BufferedImage image = flat(240, 332, 0x202040);
        image.createGraphics().drawImage(flat(240, 12, CLOUD), 0, 320, null);
        int[] info = new int[40];
        int[][] draws = new int[10][], boxes = new int[10][12], anims = new int[13][];
        System.arraycopy(new int[] { 0, 0, 240, 320, 0, 0, 1, 1 }, 0, info, 0, 8);
        draws[0] = new int[] { 0, 0, -120, -160 };
        draws[1] = new int[0];
        anims[0] = new int[] { 0 };
        anims[1] = anims[2] = new int[] { 1 };
        anims[3] = anims[4] = fill(6, 1);
        for (int k = 2; k < 10; k++) {
            System.arraycopy(new int[] { 0, 320, 24 * (k - 1), 12 }, 0, info, k * 4, 4);
            draws[k] = new int[] { k, 0, -12 * (k - 1), 40 };
            anims[k + 3] = new int[] { k };
        }
        return records(info, boxes, draws, anims, image);
    }

    /** Records s..s+6 as Sprite reads them; anchors and normals are never read, so they are null. */
    static List<byte[]> records(int[] info, int[][] boxes, int[][] draws, int[][] anims, BufferedImage image)
            throws IOException {
        return new ArrayList<>(List.of(PackWriter.table(new int[][] { info }), PackWriter.table(boxes),
                PackWriter.table(draws), PackWriter.table(anims), PackWriter.none(), PackWriter.none(),
                PackWriter.image(image)));
    }

    static int[][] rows(int n, int length, int frame) {
        int[][] rows = new int[n][];
        for (int i = 0; i < n; i++) {
            rows[i] = fill(length, frame);
        }
        return rows;
    }

    static int[] fill(int length, int frame) {
        int[] row = new int[length];
        Arrays.fill(row, frame);
        return row;
    }

    static BufferedImage flat(int w, int h, int rgb) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, 0xff000000 | rgb);
            }
        }
        return image;
    }

    /** A format-0 Standard MIDI File: one track, one quarter note, end of track. */
    static byte[] midi(int note) {
        byte[] track = { 0, (byte) 0x90, (byte) note, 0x60, 0x60, (byte) 0x80, (byte) note, 0x40, 0, (byte) 0xff,
                0x2f, 0 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60, 'M', 'T', 'r', 'k', 0, 0,
                0, (byte) track.length });
        out.writeBytes(track);
        return out.toByteArray();
    }

    static void write(Path out, String name, List<byte[]> records) throws IOException {
        Files.write(out.resolve(name), PackWriter.pack(records));
    }
}
