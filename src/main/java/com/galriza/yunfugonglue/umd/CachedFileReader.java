/*
 * Reads byte ranges from one file through a single shared FileInputStream that only moves forward.
 * position records how far it has read, so a later offset is reached by skipping, and an earlier
 * offset forces a reopen from the start. The file length is fixed at construction and every read
 * is clamped to it. openReader and openDataStream return separate streams that don't touch
 * position. After close, file is null and readRange returns null.
 */
package com.galriza.yunfugonglue.umd;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * 带缓存的文件读取器
 * 
 */
public final class CachedFileReader {
	public FileInputStream stream;
	/**
	 * 类构造函数
	 * 
	 * @param path
	 *            文件路径
	 */
	public CachedFileReader(String path) {
		// A missing file is created empty, giving length 0 so every readRange returns null;
		// creation errors escape unchecked.
		file = new File(path);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
			throw sneakyThrow(e);
		}
		length = file.length();
	}

	/**
	 * 当前已读的字节数。下次读取将从本字段值的位置起读取。
	 */
	public long position = 0;
	
	/**
	 * 读取操作要使用的文件对象
	 */
	private File file;

	/**
	 * 文件的总字节数
	 */
	private long length;

	/**
	 * 打开读取文件的适配器
	 * 
	 * @return 小端模式读取器，如果文件不存在或无法读取，则为null
	 */
	public final LittleEndianReader openReader() {
		LittleEndianReader reader = null;
		try {
			reader = new LittleEndianReader(new FileInputStream(file));
		} catch (Exception e) {
		}
		return reader;
	}

	/**
	 * 读取指定偏移量、指定长度的字节，并更新已读取字节值
	 * 
	 * @param offset
	 *            偏移量
	 * @param length
	 *            长度
	 * @return 字节数组，如果读取失败则返回null
	 */
	public final byte[] readRange(long offset, int length) {
		if (file != null)  {
			if (stream == null) {
				try {
					stream = new FileInputStream(file);
					position = 0;
				} catch (Exception e) {
				}
			}
			// 如果要求的内容偏移量小于当前偏移量，就需要从头开始读
			if (offset < position) {
				try {
					stream.close();
					stream = null;
				} catch (Exception e) {
				}
				try {
					stream = new FileInputStream(file);
					position = 0;
				} catch (Exception e) {
				}
			}

			if (offset < this.length) {
				if (offset + length > this.length) {
					// Clamped to the file end, e.g. file length 100, offset 90 and a request of 20
					// read 10 bytes.
					length = (int) (this.length - offset);
				}
				byte[] buffer = null;
				try {
					if (position < offset) {
						stream.skip(offset - position);
					}
					position = offset;
					int len = 0;
					buffer = new byte[length];
					// Reads at most 1024 bytes per call until the buffer is full or the file ends;
					// unread bytes stay zero.
					while (len < length) {
						int size;
						if (length - len <= 1024) {
							size = stream.read(buffer, len, length - len);
						} else {
							size = stream.read(buffer, len, 1024);
						}
						if (size == -1) {
							break;
						}
						len += size;
					}
					// position advances by the bytes actually read.
					position += len;
				} catch (Exception e) {
				}
				return buffer;
			}
		}
		return null;
	}

	/**
	 * 打开数据读取流
	 * 
	 * @return 数据输入流，如果无对应文件或无法读取，则为null
	 */
	public final DataInputStream openDataStream() {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(new FileInputStream(file));
		} catch (Exception e) {
		}
		return stream;
	}

	/**
	 * 返回本读取对象所读文件的长度
	 * 
	 * @return 长度值
	 */
	public final long getLength() {
		return length;
	}

	/**
	 * 关闭方法
	 */
	public final void close() {
		try {
			stream.close();
			file = null;
			stream = null;
		} catch (Exception e) {

		}
	}

	/**
	 * 不经声明地抛出受检异常
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
