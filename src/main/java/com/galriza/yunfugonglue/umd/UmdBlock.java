/*
 * One record of the UMD block table parsed by UmdBook.loadBlockInfos; getCover treats a record of
 * kind 0 as the cover image.
 */
package com.galriza.yunfugonglue.umd;

/**
 * UMD文件中的信息数据块描述
 * 
 */
public final class UmdBlock {
	/**
	 * 所属的umd对象
	 */
	public final UmdBook owner;

	/**
	 * 所属章节号
	 */
	int chapterId;

	/**
	 * 数据块类型
	 */
	int kind;

	/**
	 * 数据块的数据偏移量
	 */
	int offset;

	/**
	 * 数据块的字节数
	 */
	int count;

	/**
	 * 数据区域的标志
	 */
	int flags;
	
	/**
	 * 类构造函数
	 * @param owner
	 */
	public UmdBlock(UmdBook owner) {
		this.owner = owner;
	}

}
