/*
 * Reads numbered records from a named resource stream and decodes them either into tables of
 * numbers or into images. open parses a header holding a version marker and a table of record
 * start offsets. readRecord then moves forward through the stream by skipping and reopens it to go
 * back, with currentIndex tracking the last record read. decodeSamples expands a run-length
 * encoded record into a flat sample array that getByteTable and getShortTable split into rows,
 * while getImage rebuilds a full PNG file from a compacted chunk list. open must succeed before
 * any getter returns data.
 */
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Image;

public final class PngReader {
	/**
	 * Number of records, one less than the number of stored offsets, since record i spans
	 * offsets[i] to offsets[i + 1].
	 */
	private int entryCount;
	private int bytesRead;
	/**
	 * Index of the last record read, or -1 right after open or close; readRecord uses it to choose
	 * between skipping forward and reopening.
	 */
	private int currentIndex;
    private InputStream input;
    private String sourceName;
    private int[] offsets;
	
    /**
     * Byte groups that getImage copies by index: entry 0 is the PNG file signature, entries 1 to 4
     * are four-byte chunk types picked by a record's type code, and entry 5 is the twelve-byte
     * closing IEND chunk appended after the last chunk.
     */
    private static byte[][] PNG_CHUNK_TYPES = new byte[][] {
        new byte[] { (byte)0x89, (byte)0x50/*'P'*/, (byte)0x4e/*'N'*/, (byte)0x47/*'G'*/, (byte)0x0d, (byte)0x0a, (byte)0x1a, (byte)0x0a },
        new byte[] { (byte)0x49/*'I'*/, (byte)0x48/*'H'*/, (byte)0x44/*'D'*/, (byte)0x52/*'R'*/ },
        new byte[] { (byte)0x50/*'P'*/, (byte)0x4c/*'L'*/, (byte)0x54/*'T'*/, (byte)0x45/*'E'*/ },
        new byte[] { (byte)0x74/*'t'*/, (byte)0x52/*'R'*/, (byte)0x4e/*'N'*/, (byte)0x53/*'S'*/ },
        new byte[] { (byte)0x49/*'I'*/, (byte)0x44/*'D'*/, (byte)0x41/*'A'*/, (byte)0x54/*'T'*/ },
        new byte[] { 0, 0, 0, 0, (byte)0x49/*'I'*/, (byte)0x45/*'E'*/, (byte)0x4e/*'N'*/, (byte)0x44/*'D'*/, (byte)0xae, (byte)0x42/*'B'*/, (byte)0x60, (byte)0x82 },
    };
	
	public PngReader() {
        currentIndex = -1;
        input = null;
        sourceName = "";
        offsets = null;
	}

	/**
	 * Parses a header made of indexSize-byte fields. A first field whose middle byte is 0xff gives
	 * the version from its outer bytes, so 08 ff 01 gives the required 0x801. The next field is
	 * the offset count, followed by that many little-endian offsets.
	 */
	private final void readHeader(int indexSize) throws Exception {
		int version, idx = 0;
		if (offsets != null)
			offsets = null;
                byte[] buf = new byte[indexSize];
		bytesRead += input.read(buf);
		if (buf[1] == (byte)0xff) {
			version = ((((int) buf[0]) << 8) & 0xff00)
					| (((int) buf[2]) & 0x00ff);
			bytesRead += input.read(buf);
		} else
			version = 0;
		if (0x801 != version)
			throw new Exception("version no matching\n");
		entryCount = readLittleEndian(buf, 0, indexSize);
                byte[] offsetBytes = new byte[indexSize * entryCount];
		offsets = new int[entryCount];
		bytesRead += input.read(offsetBytes);
		while (idx < entryCount)
			offsets[idx] = readLittleEndian(offsetBytes, idx++ * indexSize, indexSize);
		// The last offset only marks where the final record ends, so the count of records is one
		// less than the count of offsets.
		--entryCount;
	}

	/**
	 * Returns the body of the record at index, or null for an index out of range, a one-byte
	 * record, no open stream or any exception. Going back reopens the stream; going forward skips
	 * from the end of the current record to the wanted one. For example, with offsets {0, 5, 9}
	 * and currentIndex -1, record 1 skips 5 bytes and has length 4.
	 */
	private byte[] readRecord(int index) {
		byte[] buf = null;
		try {
			if (null != input && index >= 0 && index < entryCount) {
				if (index <= currentIndex) {
					if (sourceName == null)
						return buf;
					open(sourceName);
				}
				int len = offsets[index + 1] - offsets[index];
				if (index > currentIndex + 1) {
					bytesRead += input.skip(offsets[index] - offsets[currentIndex + 1]);
				}
				currentIndex = index;
				// The first byte of each record is read and dropped, so the returned array holds
				// len - 1 bytes.
				input.read();
				bytesRead++;
				if (--len != 0) {
					byte[] data = new byte[len];
					bytesRead += input.read(data);
					buf = data;
				}
			}
		} catch (Exception ex) {
		}
		return buf;
	}

	/**
	 * Decodes the record named by param[0] and reports its shape through param: [1] row count, [2]
	 * row length or total value count, [3] sample count, [4] 1 when row lengths are stored per
	 * row. A record of a single zero byte yields null, like a missing record.
	 */
	private final short[] decodeSamples(int[] param) {
        int idx = 0;
        short[] samples = null; 
        byte[] buf = readRecord(param[0]);
        if ((null != buf) && ((1 != buf.length) || (0 != buf[0]))) {
            int pos;
            for (pos = 0; pos < 4;)
                    idx = ((idx << 8) | (buf[pos++] & 0xff));
            // The first four bytes form a big-endian word: the high 16 bits are the row count, bit
            // 15 is the per-row length flag, and the low 15 bits are the row length or value
            // count.
            int vWidth = idx >>> 16;
            int vHeight = idx & 0x7fff;
            if (0 == vHeight) {
                param[1] = vWidth;
                param[2] = 0;
                param[3] = 0;
                param[4] = 0;
                samples = new short[0];
            } else {
                boolean hasCompression = (0 < (idx & 0x8000));
                // With the flag, the samples are vWidth row lengths followed by vHeight values;
                // without it, they are vWidth full rows of vHeight.
                int limit = hasCompression ? vHeight + vWidth : vWidth * vHeight;
                samples = new short[limit];
                for (idx = 0; idx < limit; ) {
                    // Any signed byte other than -128 is one literal sample.
                    int repeat = buf[pos++];
                    if ((byte)0x80 != repeat) {
                        samples[idx++] = (short) repeat;
                        continue;
                    }
                    // escape: low 12 bits give the count, high 4 bits the mode
                    repeat = ((buf[pos++] << 8) | (buf[pos++] & 0xff));
                    int count = repeat & 0xfff;
                    repeat >>= 12;
                    int value;
                    // Mode 2 repeats one signed byte count times, mode 1 copies count big-endian
                    // 16-bit values, and any other mode repeats one 16-bit value. For example, 80
                    // 20 05 07 gives five 7s.
                    switch (repeat) {
                    default:
                            value = (buf[pos++] << 8) | (buf[pos++] & 0xff);
                            break;
                    case 2:
                            value = buf[pos++];
                            break;
                    case 1:
                            while (0 != count--) {
                                    samples[idx] = (short) (buf[pos++] << 8);
                                    samples[idx] |= buf[pos++] & 0xff;
                                    ++idx;
                            }
                            continue;
                    }
                    while (0 != count--)
                            samples[idx++] = (short) value;
                }
                param[1] = vWidth;
                param[2] = vHeight;
                param[3] = limit;
                param[4] = hasCompression ? 1 : 0;
            }
        }
        return samples;
    }

	/**
	 * Reads dimensionSize bytes least significant first and sign-extends only the most significant
	 * byte, so 01 02 ff gives 0xffff0201, a negative value.
	 */
	private static int readLittleEndian(byte[] buf, int offset, int dimensionSize) {
		int result = 0, index = dimensionSize;
		while (0 <= --index) {
			int mask = (index == dimensionSize - 1) ? -1 : 0xff;
			result = ((result << 8) | (mask & buf[offset + index]));
		}
		return result;
	}

	public final void close() {
		if (null != input) {
			try {
				input.close();
			} catch (Exception ex) {
			}
			input = null;
		}
		// sourceName, offsets and entryCount are kept, so reopening the same name later skips
		// header parsing.
		currentIndex = -1;
	}

	// <editor-fold defaultstate="collapsed" desc="[ Array Retrieving ]">
	public final short[] getShorts(int index) {
		// Returns the first row, or null when the record is missing or has no rows.
		short[][] table = getShortTable(index);
		return null != table && 0 < table.length ? table[0] : null;
	}

	/**
	 * Splits the samples into rows the same way getShortTable does, except that each sample is cut
	 * to its low 8 bits.
	 */
	public final byte[][] getByteTable(int index) {
		byte[][] arrays = null;
		int[] param = { index, 0, 0, 0, 0 };
		short[] values = decodeSamples(param);
		if (null != values) {
			int len, offset;
			int vWidth = param[1];
			int vHeight = param[2];
			if (0 == vHeight)
				arrays = new byte[vWidth][0];
			else {
				// 检查是否有压缩存储。
				int limit = param[3];
				boolean isCompress = 1 == param[4];

				arrays = new byte[vWidth][];
				len = 0;
				offset = isCompress ? vWidth : 0;
				int idx = vWidth;
				// Rows are filled from the last row and last sample backwards; with per-row
				// lengths, the loop stops at the first vWidth samples because they hold the
				// lengths. For example, width 2, lengths {1, 2} and values {a, b, c} give rows [a]
				// and [b, c].
				while (limit > offset) {
					if (0 == len) {
						// 下一个子集开始
						--idx;
						len = isCompress ? values[idx] : vHeight;
						arrays[idx] = new byte[len];
					}
					// A stored length of zero leaves that row empty, and the next pass moves on to
					// the row before it.
					if (0 < len) {
						arrays[idx][--len] = (byte) values[--limit];
					}
				}
				// Rows left unfilled once the samples run out become empty arrays.
				while (0 < idx)
					arrays[--idx] = new byte[0];
			}
		}
		return arrays;
	}

	public final short[][] getShortTable(int index) {
		short[][] arrays = null;
		int[] param = { index, 0, 0, 0, 0 };
		short[] values = decodeSamples(param);
		if (null != values) {
			int len, offset;
			int vWidth = param[1];
			int vHeight = param[2];
			if (0 == vHeight)
				arrays = new short[vWidth][0];
			else {
				// 检查是否有压缩存储。
				int limit = param[3];
				boolean isCompress = 1 == param[4];

				arrays = new short[vWidth][];
				len = 0;
				offset = isCompress ? vWidth : 0;
				int idx = vWidth;
				// Fills rows backwards from the last sample; with per-row lengths, the first
				// vWidth samples are the lengths and are not copied.
				while (limit > offset) {
					if (0 == len) {
						// 下一个子集开始
						--idx;
						len = isCompress ? values[idx] : vHeight;
						arrays[idx] = new short[len];
					}
					if (0 < len) {
						arrays[idx][--len] = values[--limit];
					}
				}
				// Rows left unfilled once the samples run out become empty arrays.
				while (0 < idx)
					arrays[--idx] = new short[0];
			}
		}
		return arrays;
	}
	// </editor-fold>

	public final Image getImage(int index) {
		Image picture = null;
		// The record starts with a chunk count. Each chunk then has a two-byte big-endian data
		// length, a type code, four type bytes only when the code is 0, and then the data with its
		// four trailing CRC bytes.
		byte[] header = readRecord(index);
		if ((null != header) && ((1 != header.length) || (0 != header[0]))) {
            int offset, length;
            int idx = 0, chunkCount = header[idx++];
            byte[][] chunks = new byte[chunkCount + 2][];
            
            // PNG signature first, IEND chunk last
            chunks[0] = PNG_CHUNK_TYPES[0];
            chunks[chunkCount + 1] = PNG_CHUNK_TYPES[5];
			
			offset = 4;
			length = 4;
			for (int idn = 1; idn <= chunkCount; idn++) {
				int dataLength = ((header[idx++] & 0xff) << 8) | (header[idx++] & 0xff);
				byte type = header[idx++];
                
				// Length field, type, data and CRC take dataLength + 12 bytes. Only the low two bytes of
				// the length are set, so data is limited to 65535 bytes.
				chunks[idn] = new byte[dataLength + 12];
				chunks[idn][length - 2] |= dataLength >>> 8;
				chunks[idn][length - 1] |= dataLength & 0xff;
				// A positive type code picks a stored four-byte type from PNG_CHUNK_TYPES, while
				// zero means the type bytes follow in the record.
				if (type > 0)
					System.arraycopy(PNG_CHUNK_TYPES[type], 0, chunks[idn], offset, length);
				else {
					System.arraycopy(header, idx, chunks[idn], offset, length);
					idx += length;
				}
				// Copies the data plus the four record bytes after it, which close the chunk.
				System.arraycopy(header, idx, chunks[idn], offset + length, dataLength + length);
				idx += dataLength + length;
			}
			// Joins the signature, the chunks and the end chunk into one buffer for
			// Image.createImage; a decode failure leaves the result null.
			int total = 0;
			for (idx = 0; idx < chunkCount + 2; idx++)
                            total += chunks[idx].length;
			byte[] buffer = new byte[total];
			total = 0;
			for (idx = 0; idx < chunkCount + 2; total += chunks[idx++].length)
                            System.arraycopy(chunks[idx], 0, buffer, total, chunks[idx].length);
                        try {
                            picture = Image.createImage(buffer, 0, buffer.length);
                        } catch (Exception ex) {
                        }
		}
		return picture;
	}

	/**
	 * Returns true once the stream is open and positioned after the header. For a name matching
	 * sourceName, the header is skipped as 3 bytes then 3 * (entryCount + 2) while the parsed
	 * offsets are reused, so 2 records skip 15 bytes. Other names are parsed with readHeader, and
	 * a failure prints a stack trace and returns false.
	 */
	public final boolean open(String name) {
		boolean exists = false;
		if (null != input)
			close();
		if (null != name) {
			try {
				input = MIDPHelper.d(name.getClass(), name);
				if (name.equals(sourceName)) {
					int offset = 3;
					bytesRead += input.skip(offset);
					offset = (entryCount + 2) * offset;
					bytesRead += input.skip(offset);
				} else {
					readHeader(3);
					sourceName = name;
				}
				currentIndex = -1;
				exists = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return exists;
	}
}
