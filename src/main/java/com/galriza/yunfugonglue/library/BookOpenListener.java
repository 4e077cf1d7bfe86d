package com.galriza.yunfugonglue.library;

/**
 * 阅读电子书，调用阅读客户端看书。 
 */
public interface BookOpenListener {
	/**
	 * 打开一本书
	 * @param position bookEntry 标号
	 */
	void openBook(int position);
}
