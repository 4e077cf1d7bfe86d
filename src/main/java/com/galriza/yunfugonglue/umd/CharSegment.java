package com.galriza.yunfugonglue.umd;

/**
 * 字符片段
 * 
 */
public final class CharSegment {
	/**
	 * 字符数组
	 */
	public char[] chars;

	/**
	 * 片段大小
	 */
	public int size;

}
