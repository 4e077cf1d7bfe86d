package com.galriza.yunfugonglue.umd;

import android.graphics.Bitmap;

/**
 * 电子书解析器接口
 * 
 */
public interface BookParser {

	/**
	 * 打开电子书文件，初始化相关信息
	 * 
	 * @param source
	 *            需要打开的电子书源
	 */
	boolean open(BookSource source);

	/**
	 * 关闭，如果有的话
	 */
	void close();

	/**
	 * 获取电子书的标题
	 * 
	 * @return 标题
	 */
	String getTitle();

	/**
	 * 获取电子书的作者
	 * 
	 * @return 作者
	 */
	String getAuthor();

	/**
	 * 获取电子书的描述信息
	 * 
	 * @return 描述
	 */
	String getDescription();

	/**
	 * 获取电子书的封面彩图
	 * 
	 * @return 彩图
	 */
	Bitmap getCover();

	/**
	 * 获取章节模式标志
	 * 
	 * @return 0 无章节模式; 1 有章节模式
	 */
	int getChapterFlag();
}
