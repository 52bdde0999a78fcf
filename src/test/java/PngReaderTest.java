/*
 * Round-trips a pack file. writeFile builds one with PackWriter before any test and stores it at
 * the root of the test classpath. readsTablesRunsNullRecordsAndImages then reads each record back
 * through PngReader by index, including going back to an earlier record after later ones.
 * refusesMissingFilesAndForeignData checks that open returns false for a missing resource and for
 * bytes PackWriter did not write.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PngReaderTest {
    /**
     * Values such as 300 and -129 lie outside the byte range, so they survive only if the table is
     * stored as shorts.
     */
    static final int[][] EVEN = { { 1, 2, 3 }, { -4, 300, -129 } };
    /**
     * Rows of lengths 1, 0 and 10, so each row's length, including the empty one, must be kept on
     * its own.
     */
    static final int[][] RAGGED = { { 7 }, {}, { 5, 5, 5, 5, 5, 1000, 1000, 1000, 1000, -128 } };

    @BeforeAll
    static void writeFile() throws Exception {
        // Built only for its side effect of setting up the emulated device, so that lcdui Image
        // objects can be made.
        new Phone();
        BufferedImage picture = new BufferedImage(6, 4, BufferedImage.TYPE_INT_ARGB);
        picture.setRGB(2, 1, 0xff00ff00);
        // Records 0 to 4 in order: EVEN, an absent record, RAGGED, a 6x4 image with one green
        // pixel at (2, 1), and a table of two empty rows.
        byte[] file = PackWriter.pack(List.of(PackWriter.table(EVEN), PackWriter.none(), PackWriter.table(RAGGED),
                PackWriter.image(picture), PackWriter.table(new int[][] { {}, {} })));
        File dir = new File(PngReaderTest.class.getResource("/").toURI());
        // Written at the classpath root, so that "/packtest" resolves as a resource.
        Files.write(new File(dir, "packtest").toPath(), file);
    }

    private static void assertTable(int[][] expected, short[][] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i].length, actual[i].length, "row " + i);
            for (int j = 0; j < expected[i].length; j++) {
                assertEquals(expected[i][j], actual[i][j], "row " + i + " column " + j);
            }
        }
    }

    @Test
    void readsTablesRunsNullRecordsAndImages() {
        PngReader reader = new PngReader();
        assertTrue(reader.open("/packtest"));
        assertTable(EVEN, reader.getShortTable(0));
        assertNull(reader.getShortTable(1));
        assertTable(RAGGED, reader.getShortTable(2));
        Image image = reader.getImage(3);
        assertEquals(6, image.getWidth());
        assertEquals(4, image.getHeight());
        int[] argb = new int[1];
        // Reads only the pixel at (2, 1) into argb[0], with offset 0 and scan length 1.
        image.getRGB(argb, 0, 1, 2, 1, 1, 1);
        assertEquals(0xff00ff00, argb[0]);
        assertEquals(2, reader.getByteTable(4).length);
        // Going back reopens the file and skips its header.
        byte[][] bytes = reader.getByteTable(0);
        // Record 0 read as bytes: EVEN[1][0] is -4, which fits in a byte.
        assertEquals(-4, bytes[1][0]);
        assertArrayEquals(new short[] { 1, 2, 3 }, reader.getShorts(0));
        // Index 5 is past the last record, 4, so no table comes back.
        assertNull(reader.getShortTable(5));
        reader.close();
    }

    @Test
    void refusesMissingFilesAndForeignData() throws Exception {
        PngReader reader = new PngReader();
        assertFalse(reader.open("/no-such-file"));
        File dir = new File(PngReaderTest.class.getResource("/").toURI());
        // Six bytes that PackWriter did not write, so open must reject them.
        Files.write(new File(dir, "notpacked").toPath(), new byte[] { 1, 2, 3, 4, 5, 6 });
        assertFalse(reader.open("/notpacked"));
    }
}
