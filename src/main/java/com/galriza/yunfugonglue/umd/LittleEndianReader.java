/*
 * Reads 2- and 4-byte integers least-significant byte first from any InputStream and counts the
 * bytes consumed; UmdBook uses it on the file and on a decrypted header in memory.
 */
package com.galriza.yunfugonglue.umd;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 将多字节数据类型，以小端模式读出
 * 
 */
public final class LittleEndianReader {
	/**
	 * 构造函数
	 * 
	 * @param input
	 */
	public LittleEndianReader(InputStream input) {
		this.input = input;
	}

	/**
	 * 读取字节，已读取的字节数后移
	 * 
	 * @param buf
	 *            存放被读取的字节的存储空间
	 * @return 被读取字节数，-1表示读取结束
	 * @throws IOException
	 */
	public final int readBytes(byte[] buf) throws IOException {
		// The count grows by the full buffer length even when read returns fewer bytes.
		bytesRead += buf.length;
		return input.read(buf, 0, buf.length);
	}

	/**
	 * 读取短整数，已读取的字节数后移
	 * 
	 * @return 读出的内容
	 * @throws IOException
	 */
	public final short readShort() throws IOException {
		bytesRead += 2;
		int ch1 = input.read();
		int ch2 = input.read();
		// A -1 from either read makes the OR negative, meaning end of stream.
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		// e.g. bytes 0x34, 0x12 give 0x1234.
		return (short) ((ch1 << 0) + (ch2 << 8));
	}

	/**
	 * 读取整数，已读取的字节数后移
	 * 
	 * @return 读出的内容
	 * @throws IOException
	 */
	public final int readInt() throws IOException {
		bytesRead += 4;
		int ch1 = input.read();
		int ch2 = input.read();
		int ch3 = input.read();
		int ch4 = input.read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		return ((ch1 << 0) + (ch2 << 8) + (ch3 << 16) + (ch4 << 24));
	}

	/**
	 * 跳过一个整数的字节数
	 * 
	 * @return 实际跳过的字节数
	 * @throws IOException
	 */
	public final int skipInt() throws IOException {
		bytesRead += 4;
		int i;
		int skipped;
		// skip may move fewer bytes than asked, so it loops until 4 are skipped or skip makes no
		// progress; the result may then be under 4.
		for (i = 0; i < 4; i += skipped) {
			skipped = (int) input.skip(4 - i);
			if (skipped <= 0) {
				break;
			}
		}
		return i;
	}

	/**
	 * 已读取的字节数
	 */
	private int bytesRead = 0;

	/**
	 * 输入流对象
	 */
	private volatile InputStream input;

	/**
	 * 关闭本对象
	 * 
	 * @throws IOException
	 */
	public final void close() throws IOException {
		input.close();
	}

}
