package com.galriza.yunfugonglue.umd;

/**
 * 电子书源描述
 *
 * 
 */
public final class BookSource
{
	/**
	 * 完整路径
	 */
	public String path;
	
	/**
	 * 起始索引
	 */
	public int startIndex = -1;
	
	/**
	 * 结束索引
	 */
	public int endIndex = -1;
}
