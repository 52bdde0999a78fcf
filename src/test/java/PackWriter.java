import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's packed resource files, as the inverse of PngReader's reading: a version marker,
 * an offset table, then records (tables of values, images, or null records), each led by one byte
 * that the reader skips.
 */
final class PackWriter {

    private PackWriter() {
    }

    /** The whole file: marker 08 ff 01, the offset count and the offsets (3 bytes each, low byte first), then the records. */
    static byte[] pack(List<byte[]> records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x08);
        out.write(0xff);
        out.write(0x01);
        writeLittle3(out, records.size() + 1);
        int offset = 0;
        writeLittle3(out, offset);
        for (byte[] record : records) {
            offset += record.length;
            writeLittle3(out, offset);
        }
        for (byte[] record : records) {
            out.writeBytes(record);
        }
        return out.toByteArray();
    }

    private static void writeLittle3(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
    }

    /** A record that the reader returns as null. */
    static byte[] none() {
        return new byte[] { 0 };
    }

    /**
     * A table of rows. Rows of one length are stored plain; rows of different lengths are stored
     * compressed: the row lengths first, then the values. Runs of four or more equal values are
     * stored as one repeated value.
     */
    static byte[] table(int[][] rows) {
        boolean even = true;
        int count = 0;
        for (int[] row : rows) {
            even &= row.length == rows[0].length;
            count += row.length;
        }
        boolean compress = !even;
        int[] values = new int[(compress ? rows.length : 0) + count];
        int n = 0;
        if (compress) {
            for (int[] row : rows) {
                values[n++] = row.length;
            }
        }
        for (int[] row : rows) {
            for (int v : row) {
                values[n++] = v;
            }
        }
        int valueCount = compress ? count : (rows.length == 0 ? 0 : rows[0].length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        int header = rows.length << 16 | (compress ? 0x8000 : 0) | valueCount;
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write(header >> shift);
        }
        if (valueCount == 0) {
            return out.toByteArray();
        }
        for (int i = 0; i < values.length; ) {
            int run = 1;
            while (i + run < values.length && values[i + run] == values[i] && run < 0xfff) {
                run++;
            }
            int v = values[i];
            boolean isByte = v >= -128 && v <= 127;
            if (run >= 4) {
                out.write(0x80);
                out.write((isByte ? 0x20 : 0) | run >> 8);
                out.write(run);
                if (!isByte) {
                    out.write(v >> 8);
                }
                out.write(v);
                i += run;
            } else if (isByte && v != -128) {
                out.write(v);
                i++;
            } else {
                out.write(0x80);
                out.write(0x10);
                out.write(1);
                out.write(v >> 8);
                out.write(v);
                i++;
            }
        }
        return out.toByteArray();
    }

    /** An image: its PNG chunks without the signature and IEND, each as length, inline type, data and CRC. */
    static byte[] image(BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png.toByteArray()));
        in.skipBytes(8);
        ByteArrayOutputStream chunks = new ByteArrayOutputStream();
        int chunkCount = 0;
        while (true) {
            int length = in.readInt();
            byte[] typeDataCrc = new byte[4 + length + 4];
            in.readFully(typeDataCrc);
            if (new String(typeDataCrc, 0, 4, "ISO-8859-1").equals("IEND")) {
                break;
            }
            chunks.write(length >> 8);
            chunks.write(length);
            chunks.write(0);
            chunks.writeBytes(typeDataCrc);
            chunkCount++;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(chunkCount);
        out.writeBytes(chunks.toByteArray());
        return out.toByteArray();
    }
}
