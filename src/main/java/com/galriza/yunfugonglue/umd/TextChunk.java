package com.galriza.yunfugonglue.umd;

/**
 * 文本片段描述
 * 
 */
public final class TextChunk {
	/**
	 * 文本内容的开始偏移量
	 */
	public int offset;

	/**
	 * 文本内容的长度
	 */
	public int length;

	/**
	 * 文本块的索引值
	 */
	public int index = -1;

	/**
	 * 文本内容
	 */
	public char[] chars;
}
