package com.galriza.yunfugonglue.umd;

/**
 * 索引条目
 * 
 */
public final class IndexEntry {
	/**
	 * 索引值
	 */
	public int index;

	/**
	 * 文本内容块在文件中的绝对偏移量
	 */
	public long offset;

	/**
	 * 块的大小
	 */
	public int size;

	/**
	 * 文本内容块的大小
	 */
	public int blockSize;

	/**
	 * 之前各块大小的累计值
	 */
	public int startOffset = -1;

}
