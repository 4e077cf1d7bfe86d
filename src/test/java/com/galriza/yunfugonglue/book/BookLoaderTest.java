/*
 * Writes small books into a temporary folder and checks the BookInfo that BookLoader.loadBook
 * returns for each: text in three encodings, a UMD file built tag by tag with one chapter and a
 * PNG cover, and an AES-encrypted .brm file. The last test passes a loaded book to BookCover.
 */
package com.galriza.yunfugonglue.book;

import static org.junit.Assert.*;

import com.galriza.yunfugonglue.library.BookCover;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String TEXT = "第一章 开头\r\n天色将晚，城门外的小路上走来一个背着书箱的少年。他停下脚步，望着远处的灯火。\r\n";

	/**
	 * Writes the BOM, which may be empty, before the body; the file name without its extension
	 * comes back as the title.
	 */
	String write(String name, byte[] bom, byte[] body) throws Exception {
		File f = new File(tmp.getRoot(), name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bom);
		out.write(body);
		Files.write(f.toPath(), out.toByteArray());
		return f.getPath();
	}

	@Test
	public void txtBooksGiveTheirNameAndOpeningTextInEachEncoding() throws Exception {
		// UTF-8 and UTF-16LE carry their standard byte order marks, while GB2312 has none and must
		// be recognised from the bytes alone.
		String[] paths = {
				write("utf8.txt", new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF }, TEXT.getBytes(StandardCharsets.UTF_8)),
				write("gb.txt", new byte[0], TEXT.getBytes(Charset.forName("GB2312"))),
				write("utf16.txt", new byte[] { (byte) 0xFF, (byte) 0xFE }, TEXT.getBytes(StandardCharsets.UTF_16LE)) };
		String[] titles = { "utf8", "gb", "utf16" };
		for (int i = 0; i < paths.length; i++) {
			BookInfo info = BookLoader.loadBook(paths[i]);
			assertEquals(titles[i], info.title);
			assertEquals("暂无", info.author);
			assertTrue(info.intro, info.intro.startsWith("简介：\n"));
			assertTrue(info.intro, info.intro.contains("第一章 开头\r\n天色将晚"));
			assertEquals(paths[i], info.filePath);
		}

		// Without a BOM, Chinese-only UTF-16 is told big- from little-endian by its byte shapes
		String plain = "辉煌的城市灯火通明夜色迷人辉煌的城市灯火通明夜色迷人";
		assertTrue(BookLoader.loadBook(write("be.txt", new byte[0], plain.getBytes(StandardCharsets.UTF_16BE))).intro.contains("辉煌的城市"));
		assertTrue(BookLoader.loadBook(write("le.txt", new byte[0], plain.getBytes(StandardCharsets.UTF_16LE))).intro.contains("辉煌的城市"));
	}

	/** One '#' record of a UMD file: tag, flag, length, payload. */
	static void tag(ByteBuffer b, int tag, byte[] payload) {
		// The length byte counts the five header bytes ('#', 2-byte tag, flag, length) too, so the
		// 6-byte title 测试书 records 11.
		b.put((byte) '#').putShort((short) tag).put((byte) 0).put((byte) (5 + payload.length)).put(payload);
	}

	/** One '$' block of a UMD file: id, length, data. */
	static void block(ByteBuffer b, int id, byte[] data) {
		// The length counts the nine header bytes ('$', 4-byte id, 4-byte length), so ints(0) as
		// data records 13.
		b.put((byte) '$').putInt(id).putInt(9 + data.length).put(data);
	}

	static byte[] utf16(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	static byte[] ints(int... values) {
		ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) {
			b.putInt(v);
		}
		return b.array();
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(4, 6, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A standard UMD text book with one chapter and a PNG cover. */
	String writeUmd(String name) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0xde9a9b89);
		tag(b, 1, new byte[] { 1, 0x12, 0x34 });
		tag(b, 2, utf16("测试书"));
		tag(b, 3, utf16("作者甲"));
		tag(b, 4, utf16("2010"));
		tag(b, 5, utf16("5"));
		tag(b, 6, utf16("1"));
		tag(b, 7, utf16("小说"));
		tag(b, 11, ints(8));
		tag(b, 0x83, ints(0x3001));
		block(b, 0x3001, ints(0));
		byte[] chapterTitle = utf16("第一章");
		ByteBuffer titles = ByteBuffer.allocate(1 + chapterTitle.length).put((byte) chapterTitle.length).put(chapterTitle);
		tag(b, 0x84, ints(0x3002));
		block(b, 0x3002, titles.array());
		block(b, 0x3003, new byte[] { 0x78, (byte) 0x9c, 3, 0, 0, 0, 0, 1 });
		tag(b, 0x81, ints(0x3004));
		block(b, 0x3004, ints(0x3003));
		// The last four bytes read little-endian as 0x3005, the id of the PNG block below.
		tag(b, 0x82, new byte[] { 1, 5, 0x30, 0, 0 });
		block(b, 0x3005, png());
		// This tag takes 9 bytes (5 header, 4 payload), so the value written equals the file's
		// final length.
		tag(b, 12, ints(b.position() + 9));
		return write(name, new byte[0], Arrays.copyOf(b.array(), b.position()));
	}

	@Test
	public void umdBookGivesItsTagsAndCover() throws Exception {
		BookInfo info = BookLoader.loadBook(writeUmd("book.umd"));
		assertEquals("测试书", info.title);
		assertEquals("作者甲", info.author);
		assertTrue(info.intro, info.intro.contains("\n作者：作者甲\n日期：2010-5-1\n类别：小说"));
		assertEquals(4, info.cover.getWidth());
		assertEquals(6, info.cover.getHeight());
	}

	/** A .brm book: a header encrypted as UmdBook.open decrypts it, then title, author and chapters. */
	String writeBrm(String name, int chapters) throws Exception {
		// A 4-byte int plus four entries, each a 2-byte tag and a 4-byte offset, make 28; this
		// puts 0018 and (28 - 4) / 6 = 4 into the key.
		int headerLength = 4 + 6 * 4;
		// Offsets from the file start: magic 4, length 4 and 32 encrypted bytes put the title at
		// 40, the author at 52, the entries at 64 and the chapter list 9 bytes later at 73.
		int title = 8 + 32;
		int author = title + utf16("加密书").length;
		int entries = author + utf16("作者乙").length;
		int chapterList = entries + 9;
		// The buffer is 32 bytes, not 28, because AES without padding takes whole 16-byte blocks;
		// the last 4 bytes stay zero.
		ByteBuffer h = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		h.putInt(0);
		h.putShort((short) 2).putInt(title).putShort((short) 3).putInt(author);
		h.putShort((short) 12).putInt(entries).putShort((short) 17).putInt(chapterList);
		byte[] header = h.array();
		// The key is 8 hex digits, 4 hex digits, 12 fixed characters and 8 decimal digits, 32
		// bytes in all, an AES-256 key; the header is then encrypted sixteen times over with it.
		String key = String.format("%08x%04x!A-nEw=H0Pe*%08d", 0x66fe8f89, headerLength - 4, (headerLength - 4) / 6);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
		for (int i = 0; i < 16; i++) {
			header = cipher.doFinal(header);
		}

		ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x66fe8f89).putInt(headerLength).put(header);
		b.put(utf16("加密书")).put(utf16("作者乙"));
		b.put((byte) 0).putInt(0).putInt(0x8000);
		// Each record is 19 bytes: id, text offset and length of 4 bytes each, a title length
		// byte, and the 6 UTF-8 bytes of 第一. The size counts its own 4 bytes, so one chapter gives
		// 23 and the text starts at 96.
		int chapterBytes = 4 + chapters * (13 + 6);
		int text = chapterList + chapterBytes;
		b.putInt(chapterBytes);
		for (int i = 0; i < chapters; i++) {
			b.putInt(i + 1).putInt(text).putInt(4).put((byte) 6).put("第一".getBytes(StandardCharsets.UTF_8));
		}
		b.put(utf16("正文"));
		return write(name, new byte[0], Arrays.copyOf(b.array(), b.position()));
	}

	@Test
	public void brmBookOfOneChapterGivesItsHeaderFields() throws Exception {
		BookInfo info = BookLoader.loadBook(writeBrm("one.brm", 1));
		assertEquals("加密书", info.title);
		assertEquals("作者乙", info.author);
		assertEquals("\n作者：作者乙", info.intro);
		assertNull(info.cover);

		assertNull(BookLoader.loadBook(writeBrm("two.brm", 2)));
	}

	@Test
	public void remoteOtherAndEmptyFilesGiveNull() throws Exception {
		assertNull(BookLoader.loadBook("http://example.com/book.txt"));
		assertNull(BookLoader.loadBook(write("book.pdf", new byte[0], TEXT.getBytes(StandardCharsets.UTF_8))));
		assertNull(BookLoader.loadBook(write("empty.txt", new byte[0], new byte[0])));
		assertNull(BookLoader.loadBook(write("empty.umd", new byte[0], new byte[0])));
	}

	@Test
	public void coverIsSavedAsJpegAndThePathTakesTheTitle() throws Exception {
		BookCover cover = new BookCover(BookLoader.loadBook(writeUmd("book.umd")));
		File saved = new File(cover.coverPath);
		try {
			// The folder part is lower-cased and the file name is replaced by the title, keeping
			// the extension.
			assertEquals(tmp.getRoot().getPath().toLowerCase() + "/测试书.umd", cover.filePath);
			assertEquals("/sdcard/apkbook/.c/" + cover.filePath.replace("/", "_"), cover.coverPath);
			byte[] jpeg = Files.readAllBytes(saved.toPath());
			// FF D8 opens every JPEG, so the PNG cover was re-encoded rather than copied.
			assertEquals((byte) 0xFF, jpeg[0]);
			assertEquals((byte) 0xD8, jpeg[1]);
			assertEquals("测试书", cover.title);
			assertEquals("作者甲", cover.author);
		} finally {
			// BookCover writes to the real card folder with a .nomedia file, outside the temporary
			// folder; folders are deleted innermost first because delete fails on a non-empty one.
			saved.delete();
			new File("/sdcard/apkbook/.c/.nomedia").delete();
			new File("/sdcard/apkbook/.c").delete();
			new File("/sdcard/apkbook").delete();
		}
	}
}
