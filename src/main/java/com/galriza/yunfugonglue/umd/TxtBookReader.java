/*
 * Reads a plain-text book file for the BookParser interface. open guesses the byte encoding from a
 * byte-order mark or the first 20 bytes, stores it in the static encodingType, and decodes the
 * first 204800 bytes into pages[0]. decodePage turns a raw byte range into chars; it trims or
 * completes characters split at either end of the range by reading extra bytes through the
 * CachedFileReader. buildPage moves chunks between the two pages slots and joins their text from
 * byte 0 up to byte 50, which getDescription shows. open must run before getDescription, and close
 * releases the reader and drops the chunks.
 */
package com.galriza.yunfugonglue.umd;

import android.graphics.Bitmap;

import com.galriza.yunfugonglue.book.PriceStamp;

import java.io.File;

public final class TxtBookReader implements BookParser {
	/** 4: GB/Big5 (decoded with charset), 8: UTF-8, 15: UTF-16LE, 16: UTF-16BE */
	public static int encodingType;

	private BookSource source;

	/**
	 * Byte length from the reader, cast to int. close sets it to 0, which makes buildPage return
	 * null.
	 */
	private int fileSize;

	private CachedFileReader reader;

	private boolean loading = false;

	private String bookName;

	/**
	 * Two chunk slots. In each TextChunk, offset is the file byte where its first char starts and
	 * length is the byte just past its end (offset plus bytes read), not a size.
	 */
	private TextChunk[] pages;

	/**
	 * Charset found by the first constructor run and reused by every later instance.
	 */
	public static String defaultCharset = null;
	private String charset = "";

	byte state = 0;
	private IndexEntry[] blocks;
	private PriceStamp[] sections; 
	/**
	 * While true, loadPageAt and close keep sleeping and polling.
	 */
	private boolean stopped;
	int[] offsets = new int[] { 0, 0, 0, 0, 0, 0 };
	char[] sentinels = new char[] { '章', '回', '卷', '节', '集', '部' };
	int sentinelIndex = 0;

	public TxtBookReader() {
		// Tries each candidate charset in order and keeps the first whose encoding of the
		// two-character probe string equals the four bytes in cn. If none matches, the last
		// candidate (the platform property, possibly null) stays.
		if (defaultCharset == null) {
			if (charset.length() <= 1) {
				String cs[] = new String[] { "GB2312", "GBK", "gb2312", "gbk",
						"Big5", "BIG5", System.getProperty("microedition.encoding") };
				byte cn[] = new byte[] { (byte) 0xd5, (byte) 0xc6, (byte) 0xb8, (byte) 0xbb };
				for (int i = 0; i < cs.length; i++) {
					charset = cs[i];
					if (matchesBytes("掌富", cn)) {
						break;
					}
				}
				defaultCharset = charset;
			} 
		}else
			charset = defaultCharset;
		// Both slots start as empty chunks so buildPage can read offset and length before any
		// load.
		pages = new TextChunk[2];
		pages[0] = new TextChunk();
		pages[1] = new TextChunk();
	}

	/**
	 * 判断字符编码是否为小端
	 * 
	 * @param rawtext
	 * @return -1表示一定不是，0表示可能是。1表示一定是。
	 */
	private static byte detectLittleEndianText(byte[] rawtext) {
		// Pairs are read low byte first. Returns -1 if any pair is neither 10..127 nor in the CJK
		// or CJK-punctuation ranges. If every pair fits and only one kind occurs, returns 1 unless
		// every high byte (odd index) is zero; otherwise returns 0. Example: 41 00 42 00 gives two
		// ASCII pairs with both high bytes zero, so 0, while a sample of only CJK pairs gives 1.
		if (rawtext.length == 0 || 0 != rawtext.length % 2) {
			return -1;
		}
		try {
			byte ascii = 0;
			byte chinese = 0;
			char ch;
			int i = 0;
			while (i < rawtext.length) {
				ch = bytesToChar(rawtext[i + 1], rawtext[i]);
				if (ch >= '\n' && ch <= 127) { // 有可能是ascii
					ascii++;
				} else if ((ch >= 0x4e00 && ch <= 0x9fcf)
						|| (ch >= 0x3000 && ch <= 0x303F)) {
					chinese++;
				}
				i = i + 2;
			}
			if (0 == (ascii + chinese) * 2 - rawtext.length) {
				if ((chinese == 0 || ascii == 0)) {
					byte zeroNum = 0;
					for (i = 0; i < rawtext.length; i++) {
						if (rawtext[i] == 0) {
							if (0 == (i + 1) % 2) {
								zeroNum++;
							}
						}
					}
					if (zeroNum != rawtext.length / 2) {
						return 1; // 一定是
					}
				}
			} else {
				return -1; // 一定不是
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * The first argument becomes the high byte: (0x4E, 0x2D) gives 0x4E2D.
	 */
	private static char bytesToChar(byte raw, byte raw2) {
		return (char) (((raw & 0xFF) << 8) | (raw2 & 0xFF));
	}

	/**
	 * Walks page.chars from page.offset, estimating each char's byte width from the shared
	 * encodingType (GB: 1 for ASCII, else 2; UTF-8: 1, 2 or 3 by code point; otherwise 2). Appends
	 * every char whose byte position is in [startOffset, startOffset+length) and returns the
	 * position of the first char at or past startOffset, or startOffset if there is none. Example:
	 * a GB chunk at 100 holding 'a', a CJK char and 'b' has them at 100, 101 and 103; startOffset
	 * 101 with length 3 appends the last two and returns 101.
	 */
	private static int appendPageChars(int startOffset, int length,
			TextChunk page, StringBuffer sb) {
		boolean start = true;
		int offset = page.offset;
		int pos = startOffset + length;
		int result = startOffset;
		switch (encodingType) {
		case 4:
			for (int i = 0; i < page.chars.length; i++) {
				if (offset >= startOffset) {
					if (start) {
						start = false;
						result = offset;
					}
					if (offset < pos) {
						sb.append(page.chars[i]);
					} else {
						break;
					}
				}
				if (page.chars[i] <= 127) {
					offset++;
				} else {
					offset += 2;
				}
			}
			break;
		case 8:
			for (int i = 0; i < page.chars.length; i++) {
				if (offset >= startOffset) {
					if (start) {
						start = false;
						result = offset;
					}
					if (offset < pos) {
						sb.append(page.chars[i]);
					} else {
						break;
					}
				}
				if (page.chars[i] <= 0x007F) {
					offset++;
				} else if (page.chars[i] <= 0x07FF) {
					offset += 2;
				} else {
					offset += 3;
				}
			}
			break;
		default:
			for (int i = 0; i < page.chars.length; i++) {
				if (offset >= startOffset) {
					if (start) {
						start = false;
						result = offset;
					}
					if (offset < pos) {
						sb.append(page.chars[i]);
					} else {
						break;
					}
				}
				offset += 2;

			}
			break;
		}
		return result;
	}

	/**
	 * Reads up to 204800 bytes from offset. An offset below 20480, negative ones included, reads
	 * from 0 instead and widens the length by offset, so o-204800 reads exactly bytes 0..o; for
	 * example, -204770 reads the first 30 bytes. The length is clamped at fileSize.
	 */
	private TextChunk loadPageAt(int offset) throws InterruptedException {
		while (stopped)
			Thread.sleep(300);

		int length = 204800;
		if (offset < length / 10) {
			length = length + offset;
			offset = 0;
		}

		if (offset + length > fileSize) {
			length = (int) (fileSize - offset);
		}
		byte[] bytes = reader.readRange(offset, length);
		return decodePage(bytes, encodingType, offset);
	}

	/**
	 * Decodes bytes read at file position offset into a TextChunk. Any throwable, checked ones
	 * included, leaves unchanged through sneakyThrow.
	 */
	private TextChunk decodePage(byte[] data, int encoding, int offset) {
		try {
			int endOfs = data.length - 1;
			int startOfs = 0;
			StringBuffer sb = new StringBuffer();
			TextChunk page = new TextChunk();

			// UTF-16LE: the second byte of each pair is the high byte. The loop stops before
			// endOfs, so an odd final byte is not decoded.
			if (15 == encoding) {
				for (int i = startOfs; i < endOfs; i = i + 2) {
					char ch = (char) (((data[i + 1] & 0xff) << 8) | (data[i] & 0xff));
					sb.append(ch);
				}
				// startOfs is still 0 here, so length becomes the end byte offset.
				page.length = data.length + offset - startOfs;
				page.offset = offset;
			} else if (16 == encoding) {
				for (int i = startOfs; i < endOfs; i = i + 2) {
					char ch = (char) ((data[i] << 8) & 0xff00
							| (data[i + 1] & 0xff));
					sb.append(ch);
				}
				page.length = data.length + offset - startOfs;
				page.offset = offset;
			} else if (8 == encoding) {

				// skip continuation bytes at both ends of the chunk
				int i = startOfs;
				while (i < data.length) {
					if (0x80 != (data[i] & 0xc0)) {
						break;
					}
					i = i + 1;
				}
				startOfs = i;

				// endOfs moves back onto the last lead byte, whose character may be cut off by the
				// chunk end.
				i = endOfs;
				while (i >= 0) {
					if (0x80 != ((data[i]) & 0xc0)) {
						break;
					}
					i = i - 1;
				}
				endOfs = i;

				// bytecount is the full length of the sequence that this lead byte starts.
				int bytecount = 0;
				if (0 == (data[endOfs] & 0x80)) {
					bytecount = 1; /* 1 byte. 0xxxxxxx */
				} else if (0xC0 == (data[endOfs] & 0xE0)) {
					bytecount = 2; /* 2 byte. 110xxxxx */
				} else if (0xE0 == (data[endOfs] & 0xF0)) {
					bytecount = 3; /* 3 byte. 1110xxxx */
				} else if (0xF0 == (data[endOfs] & 0xF8)) {
					bytecount = 4; /* 4 byte. 11110xxx */
				} else if (0xF8 == (data[endOfs] & 0xFC)) {
					bytecount = 5;
				} else {
					bytecount = 6; // 误
				}

				int left = 0;
				// Decodes everything before the last lead byte. decodeUtf8Into reads continuation
				// bytes without checking its end, so only complete sequences may be passed to it.
				decodeUtf8Into(data, startOfs, endOfs - startOfs, sb);

				if (bytecount > 0) {
					byte[] bb = new byte[bytecount];
					// left is the number of bytes of that last sequence that lie past the chunk.
					// For example, a chunk ending E4 B8 gives bytecount 3 with two bytes present,
					// so left is 1 and one byte is read from the file just after the chunk.
					left = bytecount - (data.length - endOfs);
					int j = 0;
					for (i = endOfs; i < data.length; i++) {
						bb[j++] = data[i];
					}
					if (left > 0) {
						System.arraycopy(reader.readRange(data.length + offset,
								left), 0, bb, j, left);
					}
					decodeUtf8Into(bb, 0, bb.length, sb);
				}
				// length includes the extra bytes so the next chunk starts after the completed
				// character; offset skips the leading continuation bytes.
				page.length = data.length + left + offset;
				page.offset = offset + startOfs;
			} else {
				// Finds the first byte 10 directly followed by 13 (or endOfs if there is none) and
				// checks whether the bytes before it read as whole GB units. If they don't, the
				// first byte is taken as the second half of a pair and skipped (startOfs 1).
				int i = startOfs;
				while (i < endOfs) {
					if (10 == data[i] && 13 == data[i + 1]) {
						break;
					}
					i = i + 1;
				}

				startOfs = isValidGbkText(data, 0, i - 1) ? 0 : 1;

				// Same test on the span from the last 10,13 to the end. endOfs now counts bytes
				// left off the end: 1 when the last byte starts a pair cut by the chunk end.
				i = endOfs;
				while (i > 0) {
					if (13 == data[i] && 10 == data[i - 1]) {
						break;
					}
					i = i - 1;
				}
				endOfs = isValidGbkText(data, i, endOfs) ? 0 : 1;

				String str = null;
				try {
					str = new String(data, startOfs, data.length - startOfs
							- endOfs, charset);
					// The cut pair is rebuilt from the chunk's last byte and the next byte in the
					// file, and decoded on its own.
					if (endOfs > 0) {
						byte[] buffer = new byte[2];
						buffer[0] = data[data.length - 1];
						buffer[1] = reader.readRange(data.length + offset, endOfs)[0];
						str += new String(buffer, charset);
					}
				} catch (NullPointerException e) {
				} catch (Exception e) {
					// Decoding errors are rethrown with a fixed message followed by the cause's
					// text.
					throw new Exception(
							"\u62b1\u6b49\uff0c\u6682\u65f6\u4e0d\u652f\u6301GB\u7f16\u7801\u7684txt\u6587\u4ef6\u8bfb\u53d6\u3002\u8bf7\u8f6c\u6362\u4e3autf-8\u6216utf-16\u7f16\u7801\u7684txt\u6587\u672c\u3002"
									+ e.toString());
				}

				page.chars = str.toCharArray();
				// length counts the one extra byte read, so the next chunk begins after the
				// completed pair.
				page.length = data.length + endOfs + offset;
				page.offset = offset;
				return page;
			}
			page.chars = new char[sb.length()];
			sb.getChars(0, page.chars.length, page.chars, 0);
			return page;
		} catch (Throwable ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Appends the UTF-8 bytes utf8[offset..offset+count) to sb, one char per sequence of 1 to 3
	 * bytes. A sequence of 4, 5 or 6 bytes becomes two fixed placeholder chars; their widths as
	 * counted by appendPageChars (2+2, 2+3, 3+3) equal the skipped length, which keeps byte
	 * positions in step. An invalid lead byte gives '?'.
	 */
	private static void decodeUtf8Into(byte[] utf8, int offset, int count,
			StringBuffer sb) {
		int endPos = offset + count;
		char ch;
		while (offset < endPos) {
			if (0 == (utf8[offset] & 0x80))
				ch = (char) utf8[offset];
			else if (0xC0 == (utf8[offset] & 0xE0)) {
				ch = (char) (((utf8[offset++] & 0x1F) << 6) | ((utf8[offset] & 0x3F) << 0));
			} else if (0xE0 == ((utf8[offset]) & 0xF0)) {
				ch = (char) (((utf8[offset++] & 0x0F) << 12)
						| ((utf8[offset++] & 0x3F) << 6) | ((utf8[offset] & 0x3F) << 0));
			} else if (0xF0 == ((utf8[offset]) & 0xF8)) {
				// 4 byte.
				sb.append('\u07b4');
				offset += 3;
				ch = '\u07b4';
			} else if (0xF8 == ((utf8[offset]) & 0xFC)) {
				sb.append('\u07b4');
				offset += 4;
				ch = '\u0808';
			} else if (0xFC == ((utf8[offset]) & 0xFE)) {
				sb.append('\u0808');
				offset += 5;
				ch = '\u0808';
			} else
				ch = '?';
			sb.append(ch);
			offset++;
		}
	}

	/**
	 * True when the string encoded with the current charset matches the start of cs byte for byte.
	 * An unsupported or null charset, or an encoding longer than cs, throws inside and gives
	 * false.
	 */
	private boolean matchesBytes(String string, byte[] cs) {
		boolean b = false;
		try {
			byte[] buffer = string.getBytes(charset);
			int i = 0;
			while (i < buffer.length) {
				if (buffer[i] != cs[i]) {
					break;
				}
				i = i + 1;
			}

			if (i >= buffer.length) {
				b = true;
			}
		} catch (Exception e) {
			/* ignore */
		}
		return b;
	}

	/**
	 * 判断字符编码是否为大端
	 * 
	 * @param rawtext
	 * @return -1表示一定不是，0表示可能是。1表示一定是。
	 */
	private static byte detectBigEndianText(byte[] rawtext) {
		// Mirror of detectLittleEndianText with the first byte of each pair as the high byte, so
		// the zero test counts bytes at even indexes.
		if (rawtext.length == 0 || 0 != rawtext.length % 2) {
			return -1;
		}
		try {
			byte ascii = 0;
			byte chinese = 0;
			char ch;
			int i = 0;
			while (i < rawtext.length) {
				ch = bytesToChar(rawtext[i], rawtext[i + 1]);
				if (ch >= '\n' && ch <= 127) { // 有可能是ascii
					ascii++;
				} else if ((ch >= 0x4e00 && ch <= 0x9fcf)
						|| (ch >= 0x3000 && ch <= 0x303F)) {
					chinese++;
				}
				i = i + 2;
			}
			if (0 == (ascii + chinese) * 2 - rawtext.length) {
				if ((chinese == 0 || ascii == 0)) {
					byte zeroNum = 0;
					for (i = 0; i < rawtext.length; i++) {
						if (rawtext[i] == 0) {
							if (0 != (i + 1) % 2) {
								zeroNum++;
							}
						}
					}
					if (zeroNum != rawtext.length / 2) {
						return 1; // 一定是
					}
				}
			} else {
				return -1; // 一定不是
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * A byte from 10 to 127 counts as one unit; anything else has to begin a pair in
	 * 0xA1A0..0xFE4F or the result is false. A pair's second byte may lie past end, but a first
	 * half that is the last byte of data gives false. It is true only if at least one unit was
	 * seen, so an empty range gives false.
	 */
	private static boolean isValidGbkText(byte[] data, int start, int end) {
		if (data.length == 0) {
			return false;
		}

		char ch;
		boolean b = false; // 探测用
		if (end >= data.length) {
			end = data.length - 1;
		}
		try {
			int i = start;
			while (i <= end) {
				ch = (char) (data[i] & 0xFF);
				if (ch >= 10 && ch <= 127) { // 有可能是ascii
					b = true;
					i++;
				} else {
					if (i > end) {
						return false;
					}
					ch = bytesToChar(data[i], data[i + 1]);
					i++;
					// Example: bytes B0 A1 give 0xB0A1, which is inside the range.
					if (ch >= 41376 && ch <= 65103) { // 0xA1A0至0xFE4F
						b = true;
						i++;
					} else { // 一定不是
						return false;
					}
				}
			}
		} catch (Exception e) {
			return false;
		}

		return b;
	}

	/**
	 * Produces the file's text from byte 0 up to byte 50; size is the byte position of the first
	 * char taken. A chunk that starts after 0 is shifted to pages[1], and bytes before it are
	 * loaded into pages[0]. A chunk from 0 that ends before byte 50 becomes previous, and the
	 * chunk after it becomes current. Errors are printed and the partly built result is returned.
	 */
	private CharSegment buildPage() {
		loading = true;
		CharSegment result = null;
		if (fileSize > 0)
			try {
				result  = new CharSegment();
				TextChunk current;
				TextChunk previous = null;

				// After open on a file of at least 50 bytes that begins at a character start,
				// pages[0] spans 0 to at least 50, so the second branch takes it as current
				// directly.
				if (0 < pages[0].offset) {
					pages[1] = pages[0];
					if (50 <= pages[0].offset) {
						if (pages[0].offset - 204800 <= 0) {
							// The argument is never positive here, so loadPageAt reads exactly the
							// bytes before the shifted chunk.
							pages[0] = loadPageAt(pages[0].offset
									- 204800);
						} else {
							pages[0] = loadPageAt(0);
						}
						current = pages[0];
					}

					else {
						current = pages[0];
						pages[0] = loadPageAt(pages[0].offset
								- 204800);
						previous = pages[0];
					}
				} else if (0 < pages[0].length) {
					if (50 <= pages[0].length) {
						current = pages[0];
					} else {
						previous = pages[0];
						if (pages[0].length != pages[1].offset) {
							pages[1] = loadPageAt(pages[0].length);
						}
						current = pages[1];
					}
				} else if (0 < pages[1].offset) {
					if (50 <= pages[1].offset) {
						if (pages[1].offset - 204800 <= 0) {
							pages[0] = loadPageAt(pages[1].offset
									- 204800);
						} else {
							pages[0] = loadPageAt(0);
						}
						current = pages[0];
					}

					else {
						current = pages[1];
						pages[0] = loadPageAt(pages[1].offset
								- 204800);
						previous = pages[0];
					}
				} else {
					if (0 < pages[1].length) {
						if (50 > pages[1].length) {
							pages[0] = pages[1];
							previous = pages[0];
							pages[1] = loadPageAt(pages[0].length);
						}
					} else {
						pages[0] = pages[1];

						if (50 <= pages[1].length
								+ 204800) {
							pages[1] = loadPageAt(pages[1].length);
						} else {
							pages[1] = loadPageAt(0);
						}
					}
					current = pages[1];
				}

				StringBuffer sb = new StringBuffer();
				if (null != previous) {
					// text of the previous chunk followed by the current one
					result.size = appendPageChars(0, previous.length,
							previous, sb);
					// Takes current's chars from its start up to byte 50. For example, previous
					// ending at 30 and current starting at 30 adds bytes 30..49.
					appendPageChars(current.offset, 50 - current.offset,
							current, sb);
				} else {
					// Without previous, only chars at byte positions below 50 are taken.
					result.size = appendPageChars(0, 50, current, sb);
				}
				result.chars = new char[sb.length()];
				sb.getChars(0, sb.length(), result.chars, 0);
			} catch (Exception e) {
				System.out.println("getnewpage error:" + e.toString());
			}
		// Cleared even after an error, because the catch does not rethrow.
		loading = false;
		return result;
	}

	@Override
	public Bitmap getCover() {
		return null;
	}

	@Override
	public boolean open(BookSource source) {
		this.source = source;
		reader = new CachedFileReader(this.source.path);
		// The title is the path after the last separator, minus a .txt suffix in any letter case.
		bookName = this.source.path.substring(source.path
				.lastIndexOf(File.separatorChar) + 1);
		if (bookName.toLowerCase().endsWith(".txt"))
			bookName = bookName.substring(0, bookName.length() - 4);
		fileSize = (int) reader.getLength();
		
		byte[] data = reader.readRange(0L, 204800);
		// Byte-order marks decide first: EF BB BF is UTF-8, FE FF is big-endian UTF-16, FF FE is
		// little-endian UTF-16.
		if (data[0] == (byte) 0xEF && data[1] == (byte) 0xBB
				&& data[2] == (byte) 0xBF) {
			encodingType = 8;
		} else if (data[0] == (byte) 0xFE && data[1] == (byte) 0xFF) {
			encodingType = 16;
		} else if (data[0] == (byte) 0xFF && data[1] == (byte) 0xFE) {
			encodingType = 15;
		} else {
			byte sample[] = new byte[20];
			System.arraycopy(data, 0, sample, 0, sample.length);

			// data, not sample: a pair cut by the sample's end takes its second byte from the file
			if (isValidGbkText(data, 0, sample.length - 1)) {
				encodingType = 4;
			} else {
				// Jumps by the length each lead byte announces and rejects on the first byte that
				// is not a valid lead (a continuation byte, FE or FF). Continuation bytes
				// themselves are not inspected.
				boolean isUtf8 = true;
				int i = 0;
				while (i < sample.length - 1) {
					if (0 == (sample[i] & 0x80)) {
						i = i + 1;
						isUtf8 = true;
						continue;
					}

					if (0xC0 == (sample[i] & 0xE0)) {
						i = i + 2;
						isUtf8 = true;
						continue;
					}

					if (0xE0 == (sample[i] & 0xF0)) {
						i = i + 3;
						isUtf8 = true;
						continue;
					}

					if (0xF0 == (sample[i] & 0xF8)) {
						i = i + 4;
						isUtf8 = true;
						continue;
					}

					if (0xF8 == (sample[i] & 0xFC)) {
						i = i + 5;
						isUtf8 = true;
						continue;
					}

					if (0xFC == (sample[i] & 0xFE)) {
						i = i + 6;
						isUtf8 = true;
						continue;
					}

					isUtf8 = false;
					break;
				}

				if (isUtf8) {
					encodingType = 8;
				} else { // not GBCODE or UTF-8/16
					// Otherwise falls back to UTF-16: big-endian, unless the big-endian test gives
					// -1 and the little-endian test gives 0 or 1.
					byte bigEndian = detectBigEndianText(sample);
					if (0 == bigEndian) { // 判断是否为大端
						encodingType = 16;
					} else { // 判断是否为小端
						if (1 == bigEndian) {
							encodingType = 16;
						} else {
							encodingType = 16;
							if (0 <= detectLittleEndianText(sample)) {
								encodingType = 15;
							}
						}

					}
				}
			}
		}


		// parsing pages
		pages[0] = decodePage(data, encodingType, 0);
		return false;
	}
	@Override
	public void close() {
		// fileSize is zeroed first so a later buildPage returns null. The loop then waits until
		// stopped is false before the reader is closed.
		fileSize = 0;
		try {
			while (stopped) {
				Thread.sleep(100);
			}
		} catch (Exception e) {
		}
		if (reader != null){
			reader.close();
			reader=null;
		}
		blocks = null;
		pages = null;
		reader = null;
		sections = null;
		state = 0;		
	}
	@Override
	public String getDescription() {
		// Puts a fixed label before the buildPage excerpt; open must have run first.
		String txt ="\u7b80\u4ecb\uff1a\n"+ new String(buildPage().chars);
		return txt;
	}
	@Override
	public String getTitle() {
		return bookName;
	}
	@Override
	public String getAuthor() {
		return "\u6682\u65e0";
	}
	@Override
	public int getChapterFlag() {
		return 0;
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// At call sites T is inferred as RuntimeException, so no throws clause is needed. The
		// return type lets callers write throw sneakyThrow(ex).
		throw (T) thrown;
	}
}
