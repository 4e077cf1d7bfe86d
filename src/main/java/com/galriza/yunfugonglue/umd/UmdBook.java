/*
 * Parses a UMD e-book through one CachedFileReader. open checks the leading id, decrypts the
 * header with 16 AES passes and stores each numbered header field's absolute offset in
 * headerFields, then reads the content entry table at headerFields[12]. Chapters, block records,
 * title and author are read lazily on first request and cached. Their lengths are not stored, so
 * getDistanceToNext takes the gap to the next known offset. open must run first; close drops the
 * reader.
 */
package com.galriza.yunfugonglue.umd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * UMD电子书解析器
 * 
 */
public final class UmdBook implements BookParser {
	/**
	 * 构造函数
	 */
	public UmdBook() {
		textChunks[0] = new TextChunk();
		textChunks[1] = new TextChunk();
	}

	/**
	 * 电子书源信息
	 */
	private BookSource source;

	/**
	 * 带缓存的读取器
	 */
	private CachedFileReader reader;

	/**
	 * 标题
	 */
	private String title;

	/**
	 * 作者
	 */
	private String author;

	/**
	 * 描述
	 */
	private String description;

	/**
	 * UMD文件头段值列表，各段的偏移量(绝对值)
	 */
	private int[] headerFields = new int[28];

	/**
	 * 所有偏移量的数组
	 */
	private int[] offsets;

	/**
	 * 计算指定偏移量到下一个更大的已知偏移量之间的距离
	 */
	private int getDistanceToNext(int offset) {
		// Built once from chapter, content entry and header offsets, then reused.
		if (offsets == null) {
			int count = headerFields.length;
			if (chapters == null) {
				loadChapters();
			}
			int chapterCount = (chapters != null && chapters.length > 0) ? chapters.length : 0;
			int entryCount = (contentEntries != null && contentEntries.length > 0) ? contentEntries.length : 0;
			offsets = new int[count + chapterCount + entryCount];
			if (chapterCount > 0) {
				for (int i = 0; i < chapters.length; i++) {
					offsets[i] = chapters[i].offset;
				}
			}
			if (entryCount > 0) {
				for (int i = 0; i < contentEntries.length; i++) {
					offsets[i + chapterCount] = (int) contentEntries[i].offset;
				}
			}
			count = chapterCount + entryCount;
			for (int i = 0; i < headerFields.length; i++) {
				offsets[i + count] = headerFields[i];
			}
		}
		// Picks the smallest known offset above the argument: e.g. offsets {10, 50, 30} and 20
		// give 30, a distance of 10; with none larger the result is 0.
		int next = offset;
		for (int i = 0; i < offsets.length; i++) {
			if (offsets[i] > offset) {
				if (next <= offset || offsets[i] < next) {
					next = offsets[i];
				}
			}
		}
		return next - offset;
	}

	/**
	 * 返回UMD文件中所有章节块
	 */
	private UmdChapter[] chapters;

	/**
	 * 查找到指定章节在章节块数组中的索引值
	 * 
	 * @param chapterId
	 *            要查找的章节号
	 * @return 在章节块数组中的索引值
	 */
	private int findChapterIndex(int chapterId) {
		// Returns -1 when chapters is null or no id matches.
		if (chapters != null) {
			for (int i = 0; i < chapters.length; i++) {
				if (chapterId == chapters[i].chapterId) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * UMD文件中的内容转换块
	 */
	private IndexEntry[] contentEntries;

	/**
	 * 文本片段
	 */
	private TextChunk[] textChunks = new TextChunk[2];

	/**
	 * 章节管理模式
	 */
	private int chapterFlag = 0;

	/**
	 * 载入内容转换块
	 */
	private void loadContentEntries() throws IOException {
		// 读取8个字节：块数目与块大小
		byte[] b = reader.readRange(headerFields[12] + 1, 8);
		// Eight bytes at headerFields[12] + 1: the entry count, then a block size.
		if (b == null || b.length < 8) {
			throw new IOException("Invalid content entries");
		}
		byte[] b1 = new byte[4];
		byte[] b2 = new byte[4];
		System.arraycopy(b, 0, b1, 0, 4);
		System.arraycopy(b, 4, b2, 0, 4);
		int entryCount = ByteUtils.toLittleEndianInt(b1);
		// Each entry takes 8 bytes, so a count below zero or beyond file length / 8 is rejected
		// before allocating.
		if (entryCount < 0 || (long) entryCount * 8 > reader.getLength()) {
			throw new IOException("Invalid content entries");
		}
		contentEntries = new IndexEntry[entryCount];
		int blockSize = ByteUtils.toLittleEndianInt(b2) / 2;
		LittleEndianReader input = new LittleEndianReader(new ByteArrayInputStream(reader.readRange(headerFields[12] + 9, contentEntries.length * 8)));
		int startOffset = 0;
		for (int i = 0; i < contentEntries.length; i++) {
			IndexEntry entry = new IndexEntry();
			entry.offset = input.readInt();
			entry.size = input.readInt();
			// All entries share one blockSize, so entry i starts at i * blockSize, e.g. blockSize
			// 100 puts entry 2 at 200.
			entry.startOffset = startOffset;
			entry.blockSize = blockSize;
			entry.index = i;
			startOffset += entry.blockSize;
			contentEntries[i] = entry;
		}
	}

	/**
	 * 获取UMD电子书的章节列表
	 * 
	 * @return 章节列表数组
	 */
	private UmdChapter[] loadChapters() {
		if (chapters != null) {
			return chapters;
		} else {
			Vector vector = new Vector();
			// 读取章节段
			try {
				int index =  headerFields[17];
				// The table's 4-byte length includes its own prefix, so end is the start plus that
				// length.
				int end = index + ByteUtils.toLittleEndianInt(reader.readRange(index, 4));
				index += 4;
				// Each record is three ints (id, offset, length), a one-byte title length and that
				// many UTF-8 bytes.
				while (index < end) {
					UmdChapter chapter = new UmdChapter(this);
					chapter.chapterId = ByteUtils.toLittleEndianInt(reader.readRange(index, 4));
					index += 4;
					chapter.offset = ByteUtils.toLittleEndianInt(reader.readRange(index, 4));
					index += 4;
					chapter.length = ByteUtils.toLittleEndianInt(reader.readRange(index, 4));
					index += 4;
					byte[] b = reader.readRange(index, 1);
					int len = b[0];
					index += 1;
					b = reader.readRange(index, len & 0xff);
					chapter.title = new String(b, "UTF8");
					index += b.length;
					vector.addElement(chapter);
				}
			} catch (Exception e) {
			}
			// Records read before any failure are kept; with none, chapters stays null and is
			// retried on the next call.
			if (vector.size() > 0) {
				this.chapters = (UmdChapter[]) vector.toArray(new UmdChapter[vector.size()]);
				if (this.chapters != null && this.chapters.length > 1) {
					chapterFlag = 1;
				}
			} else {
				chapters = null;
			}
			return chapters;
		}
	}

	/**
	 * 封面区块数组
	 */
	private UmdBlock[] blockInfos;

	/**
	 * 载入封面等信息块
	 * 
	 * @return 块对象数组
	 */
	private UmdBlock[] loadBlockInfos() {
		if (blockInfos != null) {
			return blockInfos;
		}
		Vector vector = new Vector();
		if (chapters == null) {
			loadChapters();
		}
		if (chapters != null) {
			try {
				int index = headerFields[23];
				// No table length is stored: the table ends at the next known offset after
				// headerFields[23].
				int next = getDistanceToNext(headerFields[23]) + index;
				while (index < next) {
					UmdBlock block = new UmdBlock(this);
					block.chapterId = ByteUtils.toLittleEndianInt(reader.readRange(index, 4));
					index += 4;
					// Records are 17 bytes; parsing stops at the first id that matches no chapter.
					if (findChapterIndex(block.chapterId) >= 0) {
						block.kind = ByteUtils.toLittleEndianInt(reader.readRange(index, 4));
						index += 4;
						block.offset = ByteUtils.toLittleEndianInt(reader.readRange(index, 4));
						index += 4;
						block.count = ByteUtils.toLittleEndianInt(reader.readRange(index, 4));
						index += 4;
						block.flags = reader.readRange(index, 1)[0] & 0xff;
						index += 1;
						vector.addElement(block);
					} else
						break;
				}
			} catch (Exception e) {
			}
		}
		if (vector.size() > 0) {
			this.blockInfos = (UmdBlock[]) vector.toArray(new UmdBlock[vector.size()]);
		} else {
			this.blockInfos = null;
		}
		return this.blockInfos;
	}

	@Override
	public final Bitmap getCover() {
		if (blockInfos == null) {
			loadBlockInfos();
		}
		if (blockInfos != null) {
			for (int i = 0; i < blockInfos.length; i++) {
				// The first kind-0 block is the cover; its image bytes are the linked chapter's
				// range.
				if (blockInfos[i].kind == 0) {
					int index = findChapterIndex(blockInfos[i].chapterId);
					byte[] b = reader.readRange(chapters[index].offset, chapters[index].length);
					return BitmapFactory.decodeByteArray(b, 0, b.length);
				}
			}
		}
		return null;
	}

	@Override
	public final boolean open(BookSource source) {
		try {
			this.source = source;
			reader = new CachedFileReader(this.source.path);
			LittleEndianReader input = reader.openReader();
			int fileid = input.readInt();
			// The first int must equal this constant or the file is rejected.
			if (fileid != 0x66fe8f89) {
				input.close();
				throw new Exception("It's not a umd file!");
			}
			int fileHeaderLength = input.readInt();
			// The header must fit after the 8 bytes already read and leave room for rounding up to
			// 16.
			if (fileHeaderLength < 0 || fileHeaderLength > reader.getLength() - 8
					|| fileHeaderLength > Integer.MAX_VALUE - 16) {
				input.close();
				throw new Exception("Invalid umd header length!");
			}
			byte[] headerSource;
			// The key is formed before rounding from the id as 8 hex digits, the header length
			// minus 4 as 4 hex digits, and the 6-byte record count as 8 decimal digits, around
			// fixed text.
			String key = String.format("%08x%04x!A-nEw=H0Pe*%08d", fileid, fileHeaderLength - 4, (fileHeaderLength - 4) / 6);
			// Rounded up to a multiple of 16 for the no-padding cipher, e.g. 100 becomes 112.
			if (fileHeaderLength % 16 != 0) {
				fileHeaderLength = fileHeaderLength - fileHeaderLength % 16 + 16;
			}
			headerSource = new byte[fileHeaderLength];
			input.readBytes(headerSource);
			// Each of the 16 passes decrypts the previous pass's output.
			for (int i = 0; i < 16; i++) {
				headerSource = AesUtil.decrypt(key.getBytes(), headerSource);
			}
			LittleEndianReader temp = new LittleEndianReader(new ByteArrayInputStream(headerSource));
			// After 4 skipped bytes come 6-byte records of a 2-byte field number and a 4-byte
			// value; the count uses the rounded length, e.g. 112 gives 18.
			temp.skipInt();
			for (int i = 0; i < (fileHeaderLength - 4) / 6; i++) {
				short field = temp.readShort();
				int value = temp.readInt();
				// Field numbers outside 0-27 are ignored; a repeated number keeps the last value.
				if (field >= 0 && field < headerFields.length) {
					headerFields[field] = value;
				}
			}
			temp.close();
			loadContentEntries();
			return false;
		} catch (Throwable t) {
			// Every failure, checked ones included, leaves unchecked.
			throw sneakyThrow(t);
		}
	}

	@Override
	public final void close() {
		if (reader != null) {
			reader.close();
			reader = null;
		}
		contentEntries = null;
		textChunks = null;
	}

	/**
	 * 获取简介
	 * 
	 * @return 简介字符串
	 */
	@Override
	public final String getDescription() {
		// Built once as a newline, the author label and getAuthor()'s result.
		if (description == null || description.length() <= 0) {
			description = (description == null ? "" : description) + "\n作者：" + getAuthor();
		}
		return description;
	}

	/**
	 * 获取标题
	 * 
	 * @return 标题字符串
	 */
	@Override
	public final String getTitle() {
		if (title == null || title.length() <= 0) {
			// Fallback from the file name without a .brm suffix, kept if the header read below
			// fails.
			title = source.path.substring(source.path.lastIndexOf(File.separatorChar) + 1);
			if (title.toLowerCase().endsWith(".brm")) {
				title = title.substring(0, title.length() - 4);
			}
			try {
				// UTF-16LE text from headerFields[2] up to the next known offset.
				title = new String(reader.readRange(headerFields[2], getDistanceToNext(headerFields[2])), "UTF-16LE");
			} catch (Exception e) {
			}
		}
		return title;
	}

	/**
	 * 获取作者
	 * 
	 * @return 作者字符串
	 */
	@Override
	public final String getAuthor() {
		if (author == null || author.length() <= 0) {
			try {
				// UTF-16LE text from headerFields[3] to the next known offset; any failure sets a
				// fixed default name.
				author = new String(reader.readRange(headerFields[3], getDistanceToNext(headerFields[3])), "UTF-16LE");
			} catch (Exception e) {
				author = "无名氏";
			}
		}
		return author;
	}

	/**
	 * 获取章节管理模式
	 * 
	 * @return 0 无章节模式; 1 有章节模式(多于一个章节)
	 */
	@Override
	public final int getChapterFlag() {
		// Loading chapters sets chapterFlag as a side effect.
		if (chapters == null) {
			loadChapters();
		}
		return chapterFlag;
	}

	/**
	 * 不经声明地抛出受检异常
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
