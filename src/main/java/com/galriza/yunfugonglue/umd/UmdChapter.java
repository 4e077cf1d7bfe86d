/*
 * One chapter table record from UmdBook.loadChapters: id, data offset, byte length and UTF-8
 * title.
 */
package com.galriza.yunfugonglue.umd;

/**
 * UMD电子书的章节描述
 * 
 */
public final class UmdChapter {
	/**
	 * 所属的umd对象
	 */
	final UmdBook owner;

	public UmdChapter(UmdBook owner) {
		this.owner = owner;
	}

	/**
	 * 章节号
	 */
	int chapterId;

	/**
	 * 章节在文件中的偏移值
	 */
	int offset;

	/**
	 * 章节长度
	 */
	int length;

	/**
	 * 章节标题
	 */
	String title;

}
